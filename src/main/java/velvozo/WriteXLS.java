/*
 * Exports the booksales table to a one-sheet Excel workbook through the jxl library: a header row,
 * then one row per sale with fifteen typed columns. write creates the file, has writeDataToSheet
 * fill the sheet, and only then writes and closes the workbook. Each sale's title is looked up in
 * titleinfo by title_id, dates are parsed with MyDate, and money and percent values stored in
 * hundredths are divided by 100.
 */
package velvozo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class WriteXLS {
    private WritableWorkbook work;
    private String fname;
    private Bakery myshop;
    
    public WriteXLS(Bakery shop, String filename) {
        myshop = shop;
        fname = filename;
    }
    
    /**
     * The workbook is written and closed even when filling the sheet failed, since
     * writeDataToSheet catches its own exceptions.
     */
    public void write() throws IOException, WriteException {
        WorkbookSettings wbs = new WorkbookSettings( );
        wbs.setLocale(new Locale("en", "EN"));
        work = Workbook.createWorkbook(new File(fname), wbs);
        WritableSheet sheet = work.createSheet("Sales Data", 0);
        writeDataToSheet(sheet);
        work.write();
        work.close();
    }
    
    private void writeDataToSheet(WritableSheet sheet) {
        // dbcols and headers are parallel: index i names the column read and the header shown for
        // sheet column i, and both need the 15 entries the loops assume.
        final String[] dbcols = new String[] { 
            "sourceid", "vendor", "title",  "sdate",
            "edate",    "currency", "royalty", "totsold",
            "returns",   "netsold", "royrate", "listprice",
            "deductions", "vendorsid", "channel" };

        final String[] headers = new String[] { "Source ID", "Vendor",
            "Title",  "From Date", "To Date",
            "Currency",  "Earned",  "Total Sold",
            "Returns",  "Net Sold", "Royalty %",
            "List Price", "Deductions", "Vendor's ID", "Sales Channel" };

        int row = 0;
        try {
            for (int col = 0; col < 15; col++){
                Label lbl = new Label(col, row, headers[col]);
                sheet.addCell(lbl);
            }
            row++;
            
            Connection conn = myshop.getConn();
	    Statement stat = conn.createStatement();
	    ResultSet rs = stat.executeQuery("select * from booksales;");
            // booksales holds each sale's title_id; the title text is in titleinfo
            PreparedStatement titleStat = conn.prepareStatement(
                "select title from titleinfo where title_id = ?;");
            while (rs.next()) {
                String value;
                // One lookup per sale; a title_id with no titleinfo row gives a null title.
                titleStat.setInt(1, rs.getInt("title_id"));
                ResultSet titles = titleStat.executeQuery();
                String title = titles.next() ? titles.getString("title") : null;
                titles.close();
                for (int col = 0; col < 15; col++){
                    // Column 2 uses the looked-up title, so dbcols[2] is never read from
                    // booksales.
                    value = (col == 2) ? title : rs.getString(dbcols[col]);

                    Double dval;
                    WritableCellFormat fmt; 
                    jxl.write.Number num;
                    
                    switch (col){
                        case 0:  // source id
                        case 1:  // Vendor
                        case 2:  // Title
                        case 5:  // Currency
                        case 13: // Vendor's ID
                        case 14: // channel
                        {
                            Label lbl = new Label(col, row, value);
                            sheet.addCell(lbl);
                            break;
                        }   
                        case 3: // Start date
                        case 4: { // End Date
                            // A null date gives the current time and an unparseable one the epoch,
                            // per MyDate.
                            MyDate md = new MyDate(value);
                            DateTime dt = new DateTime(col, row, md.getDate());
                            sheet.addCell(dt);
                            break;    
                        } 
                        case 6: // Money Earned
                        case 11: // list price 
                        case 12: { // deductions
                            // A null value or one starting with "n", as the text NULL would,
                            // leaves the cell blank; otherwise "1250" becomes 12.5.
                            if (value == null) {
                                dval = new Double("0");
                            } else {
                                if (value.startsWith("n")){  // NULL
                                    dval = new Double("0");
                                } else {
                                    dval = (new Double(value)) / 100.0;
                                    fmt = new WritableCellFormat(NumberFormats.FLOAT); 
                                    num = new jxl.write.Number(col, row, dval, fmt); 
                                    sheet.addCell(num);
                                }
                            }
                            break;     
                        }   
                        case 7: // Total Sold
                        case 8: // Returns
                        case 9: { // Net sold 
                            if (value == null) {
                                dval = new Double("0");
                            } else {
                                // Count columns always get a cell; a null becomes 0.
                                dval = new Double(value);
                            }
                            fmt = new WritableCellFormat(NumberFormats.INTEGER);
                            num = new jxl.write.Number(col, row, dval, fmt); 
                            sheet.addCell(num);
                            break;     
                        }   
                        case 10: { // royalty %
                            if (value == null || value.startsWith("n")){
                                dval = new Double("0");
                            } else {
                                // Percent cells hold a fraction: "15" becomes 0.15, shown as 15%.
                                dval = (new Double(value)) / 100.0;
                                fmt = new WritableCellFormat(NumberFormats.PERCENT_INTEGER);
                                num = new jxl.write.Number(col, row, dval, fmt); 
                                sheet.addCell(num);
                            }
                            break;      
                        }
                    } 
                }
                // Data starts at row 1 under the headers, so sheet row n holds the nth sale.
                row++;
            }
            rs.close();
            titleStat.close();
            stat.close();
        } catch (Exception e){
            // Any failure, such as a non-numeric value, ends the export there, keeping the rows
            // already added.
            e.printStackTrace();
        }
    }
}
