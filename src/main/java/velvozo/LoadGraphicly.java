package velvozo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.commons.lang.time.DateUtils;

public
class LoadGraphicly extends DataLoader 
{
	public
	LoadGraphicly(Bakery bakery, String source)
		throws IOException
	{
		Workbook wb = null;
		try {
			wb = Workbook.getWorkbook(new File(source));
			doLoadGraphicly(wb, bakery, source);
		} catch (BiffException e) {
			throw new IOException(e);
		} finally {
			if(wb != null) wb.close();
		}
	}
	public LoadGraphicly(Workbook wkbk, Bakery bakery, String source) throws IOException
	{
		doLoadGraphicly(wkbk, bakery, source);
	}
	private void doLoadGraphicly(Workbook wkbk, Bakery bakery, String source)
			throws IOException
	{
		int coltypes[] = bakery.getSalesColTypes();

		try {
			PreparedStatement bps = bakery.getInsertBookPS();
			if(bps == null)
				throw new IOException();
			for ( int sheet = 0; sheet < wkbk.getNumberOfSheets();
							sheet++) {
				Sheet s = wkbk.getSheet(sheet);
				Cell row[] = null;

				boolean doneColHeader =  false;
				String currency = "Currency";
				String date1 = "Start Date";
				String date2 = "End Date";
				String vendor = "Graphicly";

	boolean firstAfterHeader = false;

				int sourceID = 0;
				Connection conn = bakery.getConn();
				conn.setAutoCommit(false);

				for(int line=0; line < s.getRows(); line++) {
					row = s.getRow(line);
					// Empty rows start with doLine false, so they never reach the insert below.
					boolean doLine = row.length > 0;
					if(row.length > 0) {
						String firstWord = row[0].getContents();

						if(line == 2) {
							String reportMonth = row[3].getContents();
							if(!reportMonth.startsWith("Report for")) {
								System.out.println("Expected 'Report for' " +
									"found '" + reportMonth + "'");
								conn.setAutoCommit(true);
								return;
							}
							// Drops the 11-character prefix "Report for ", leaving the year or
							// month text.
							String monthYear = reportMonth.substring(11);

							if(monthYear.startsWith("20")) { // crude sanity check
								// Text starting with "20" is taken as a bare year and covers the
								// whole year.
								date1 = monthYear + "0101"; date2 = monthYear + "1231";
							}
							else {
								MyDate md = new MyDate(monthYear);
								// period runs to the last day of the month
								date1 = md.toString();
								// Adds one month to the parsed date and steps back one day, giving
								// the last day of that period.
								date2 = md.getStrDate(
										DateUtils.addDays(
												DateUtils.addMonths(md.getDate(),1), -1));
							}
							if(sourceID == 0)
								sourceID = bakery.addSource(source, vendor, date1, date2);
							doLine = false;
						}
						// Header lines always continue to the next line, whether or not one has
						// been seen before.
						if(firstWord.equals("Title Of Book")) {
firstAfterHeader = true;
							doLine = false; // col title line
							
							if(doneColHeader) { // skip repeated headers
								doLine = false;
								continue;
							}
							else {
								doneColHeader = true;
								continue;	// skip to next line
							}
						}
						if(firstWord.equals("")) {
							doLine = false; // empty line
							continue;
						}
						// Lines whose first cell starts with "Total " are totals and are not
						// inserted.
						if(firstWord.startsWith("Total ")) {
							doLine = false; // totals line
							continue;
						}
						if(doLine && sourceID != 0) {
							bps.setInt(1, sourceID);
							bps.setString(2, vendor);

							int title_id = bakery.getTitleId(row[0].getContents());
							if(title_id < 0)
								title_id = bakery.addTitle(row[0].getContents(), 0, 0);
							bps.setInt(3, title_id);

							bps.setString(4, date1);
							bps.setString(5, date2);
							bps.setInt(9, 0); 

						} // done with single line firstwords
					}
					// The index is the cell column and the value is the parameter: columns 2, 4, 8
					// and 13 go to parameters 8, 7, 12 and 6, and entries that are not positive
					// are not bound.
					int mapping[] = { 3, -1, 8, -1, 7, -1, -1, -1, 12, -1, -1, -1, -1, 6 };

					if(doLine && sourceID != 0) {
						// Stops before the last cell, so the final column of a row is never bound.
						for(int j=1; j < row.length - 1; j++) {
							if(mapping[j] > 0) {
								// DECIMAL cells are read as numbers and scaled by 100, INTEGER
								// cells are parsed from their text, and column 2 is also copied to
								// parameter 10. DATE columns are left unbound, and other types
								// bind as text.
								switch(coltypes[mapping[j] -1]) { // -1 for src
								case Types.DECIMAL:
									float val = (float)((NumberCell)row[j])
												.getValue() * 100;
									bps.setFloat(mapping[j], val);
									break;
								case Types.INTEGER:
									bps.setInt(mapping[j], 
										intValue((row[j]).getContents() ) );
									if(j == 2) {
										bps.setInt(10, 
											intValue( (row[2]). getContents() ) );
									}
									break;
								case Types.DATE: // ignored
									break;
								default:
									bps.setString(mapping[j], row[j].getContents() );
								 }
							}
						}
						// Each line runs as its own one-row batch.
						bps.addBatch();
						bps.executeBatch();
					}
				}
				conn.setAutoCommit(true);
			}
		} catch (Exception e) { System.err.println(e.toString()); 
			e.printStackTrace();
			throw failed(bakery, e);
		} // catch
	} 
}
