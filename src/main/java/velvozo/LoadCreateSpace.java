/*
 * Reads a CSV sales report and inserts one sales row for each data line. Row 0 must start with
 * "CreateSpace". Rows 2 and 3 carry the start and end dates in column 1, and row 1, row 5 and
 * lines with an empty first column are skipped. Every other line registers the source once, then
 * binds fixed values together with columns 0, 5, 6 and 7. Auto-commit is off for the whole run and
 * is restored at the end, and the elapsed time is printed in the finally block.
 */
package velvozo;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

public
class LoadCreateSpace extends DataLoader 
{
	public
	LoadCreateSpace(Bakery bakery, String source)
		throws IOException
	{
		int mapping[] = { 3, -1, -1, -1, -1, 14, 10, 7 };
		long starttime = System.currentTimeMillis();
		CSVReader readcsv = null;
		try {
			Connection conn = bakery.getConn();
			PreparedStatement bps = bakery.getInsertBookPS();
			if(bps == null)
				throw new IOException();
			boolean doneColHeader =  false;
			String vendor = "CreateSpace";

			int sourceID = 0;

			// these dates get set once for the entire run
			MyDate md = new MyDate();
			// Empty until rows 2 and 3 are read; the source is registered with whatever these hold
			// when the first data line arrives.
			String sdate = "";
			String edate = "";
			readcsv = new CSVReader(new FileReader(source));

			int rowNum = 0;
			String cols[]; 
			conn.setAutoCommit(false);

			while( (cols = readcsv.readNext()) != null ) {
				if(cols.length >= 0) {
				if(rowNum == 0) {
					System.out.println("cols[0] is '" + cols[0] + "'");
					if(!cols[0].startsWith("CreateSpace")) {
						System.out.println("Apparently not a CreateSpace file");
						throw new IOException(); // ends the load; the caller is told
					}
				} else {
					if(cols[0].length() == 0 
							|| rowNum == 1) {
						// skip blank lines and row 1
					} else if(rowNum == 2) {
						// MyDate parses the text in column 1, and its string form is kept as the
						// period start; row 3 does the same for the end.
						md.setCal(cols[1]);
						sdate = md.toString();
					} else if(rowNum == 3) {
						md.setCal(cols[1]);
						edate = md.toString();
					} else if(rowNum == 5) { // skip col name
					} else {
						// Only the first data line registers the source; later lines reuse its id.
						if(sourceID == 0)
							sourceID = bakery.addSource(source, vendor, sdate, edate);
						bps.setInt(1, sourceID);
						bps.setString(2, vendor);

						bps.setString(4, sdate);
						bps.setString(5, edate);
						bps.setString(6, "USD");
						// Column 6 is parsed once for parameter 8 and again for parameter 10.
						bps.setInt(8, intValue(cols[6]));
						// Parameters 11 and 12 are bound as SQL NULL of FLOAT type.
						bps.setNull(11, Types.FLOAT);
						bps.setNull(12, Types.FLOAT);
						bps.setFloat(13, 0);
						bps.setString(15, "");
						String title = unquote(cols[0]);

						int title_id = bakery.getTitleId(title);
						if(title_id < 0)
							title_id = bakery.addTitle(title, 0, 0);
						bps.setInt(3, title_id);

						// Column 7 is parsed as an integer and then bound as a float.
						bps.setFloat(7, intValue(cols[7]));
						bps.setInt(9, 0);
						bps.setInt(10, intValue(cols[6]));
						bps.setString(14, unquote(cols[5]));
						bps.addBatch();
						bps.executeBatch();
					}
				}
				}
				rowNum ++;
			}
			conn.setAutoCommit(true);
		} catch (Exception e) { System.err.println(e.toString()); 
			e.printStackTrace();
			throw failed(bakery, e);
		} finally {
			// Runs on success and on failure, so the reader is closed and the timing is printed
			// either way.
			if(readcsv != null) readcsv.close();
			long now = System.currentTimeMillis();
			now -= starttime;
			System.out.println("took " + now + " msec");
		} // catch
	}
}
