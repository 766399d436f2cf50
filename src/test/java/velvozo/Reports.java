package velvozo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes the small vendor reports the tests load, and reads rows back from a database.
 */
class Reports {

	/** A workbook with one sheet; a Number becomes a number cell, anything else a label. */
	static String xls(File file, Object[][] rows) throws Exception {
		WritableWorkbook work = Workbook.createWorkbook(file);
		WritableSheet sheet = work.createSheet("Sheet1", 0);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				Object cell = rows[r][c];
				sheet.addCell(cell instanceof Number
					? new jxl.write.Number(c, r, ((Number) cell).doubleValue())
					: new Label(c, r, (String) cell));
			}
		}
		work.write();
		work.close();
		return file.getPath();
	}

	/** A text file of lines, each a row of tab-separated cells. */
	static String text(File file, String charset, String[][] rows) throws Exception {
		Writer out = new OutputStreamWriter(new FileOutputStream(file), charset);
		for (String[] row : rows) {
			out.write(String.join("\t", row) + "\n");
		}
		out.close();
		return file.getPath();
	}

	/** A CreateSpace report with two sales in February 2011. */
	static String createSpace(File file) throws Exception {
		String csv = "CreateSpace Royalty Report,\n"
			+ "Author,Jane\n"
			+ "Start Date,02/01/2011\n"
			+ "End Date,02/28/2011\n"
			+ "\n"
			+ "Title,ISBN,Format,Pages,List,Channel,Quantity,Royalty\n"
			+ "Moon Novel,978000001,Paperback,200,$9.99,Amazon,\"1,204\",\"$1,562.50\"\n"
			+ "\"Sun Story, Part 1\",978000002,Paperback,120,$6.99,eStore,3,$5.01\n";
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		out.write(csv);
		out.close();
		return file.getPath();
	}

	/**
	 * A PubIt report: a sale in February 2011, a blank row, a return and a free book's sales in
	 * March.
	 */
	static String pubIt(File file) throws Exception {
		return xls(file, new Object[][] {
			{ "Date Of Sale", "BN ID", "ISBN", "Title", "List Price", "Format", "Sold",
				"Returned", "Net", "Royalty" },
			{ "02/15/2011", "BN1", "978000001", "Moon Novel", "$4.99", "NOOK", "3", "1", "2",
				"$6.49" },
			{ },
			{ "03/02/2011", "BN2", "978000002", "Sun Story", "$12.99", "NOOK", "0", "1", "-1",
				"-$5.20" },
			{ "03/05/2011", "BN3", "978000003", "Free Sample", "$0.00", "NOOK", "40", "0", "40",
				"$0.00" } });
	}

	/** Each row of the query, its values joined by '|'. */
	static List<String> rows(Bakery bakery, String query) throws Exception {
		Statement stat = bakery.getConn().createStatement();
		ResultSet rs = stat.executeQuery(query);
		ResultSetMetaData meta = rs.getMetaData();
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= meta.getColumnCount(); i++) {
				row.append('|').append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		rs.close();
		return rows;
	}
}
