/*
 * Loads a tab-separated report in UTF-16 and inserts one sales row for each line except the header
 * and "Totals" lines. Row 0 must have a second column starting with "Author". Every data line is
 * given the same period, hard-coded here, for both the source record and the row. Columns are
 * bound through the index-to-parameter table, and column 0 gives the title id.
 */
package velvozo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;

public
class LoadGoogle extends DataLoader 
{
	public
	LoadGoogle(Bakery bakery, String source) 
		throws IOException
	{
		// The index is the column, and the value is the statement parameter. Columns 4 and 10 are
		// bound as integers, and others are bound as strings only where the value is positive.
		// Column 0 gives the title id.
		int mapping[] = { -3, -1, 14, -1, 12, 15, -1, 8, 9, 10, 7 };
		BufferedReader readbuf = null;
		try {
			Connection conn = bakery.getConn();
			PreparedStatement bps = bakery.getInsertBookPS();
			if(bps == null)
				throw new IOException();
			boolean doneColHeader =  false;
			String currency = "USD";
			String vendor = "Google";

			int sourceID = 0;

			MyDate md = new MyDate();

			// google comes in utf-16
			readbuf = new BufferedReader(new InputStreamReader( 
							new FileInputStream(source), "UTF-16"));

			String strRead; 
			conn.setAutoCommit(false);

			int rowNum = 0;
			while( (strRead = readbuf.readLine()) != null) {
				// String.split drops trailing empty fields, so a line with empty trailing columns
				// yields fewer values. The parameters for those columns keep whatever the previous
				// line bound.
				String cols[] = strRead.split("\t");
				System.out.println("Doing row: " + rowNum);
				if(cols.length > 0) {
					if(rowNum == 0) {
						// A header line without a tab has no cols[1]; the resulting exception ends
						// the load through failed.
						System.out.println("cols[1] is '" + cols[1] + "'");
						if(!cols[1].startsWith("Author")) {
							System.out.println("Apparently not a Google file");
							throw new IOException(); // ends the load; the caller is told
						}
					} else {
						// Totals lines are read but produce no insert.
						if(cols[0].startsWith("Totals")) {
						}
						else {
							// The first data line registers the source with the same fixed period
							// that is bound to parameters 4 and 5.
							if(sourceID == 0)
								sourceID = bakery.addSource(source, vendor, "20110201", "20110228");
							bps.setInt(1, sourceID);
							bps.setString(2, vendor);

							bps.setString(4, "20110201");
							bps.setString(5, "20110228");
							bps.setString(6, currency);
							bps.setInt(13, 0);

							for(int j=0; j < cols.length; j++) {
							if(j == 0) {
								// Column 0 is the title; an unknown one is added. Its table entry
								// is negative, so it is not also bound as a string.
								int title_id = bakery.getTitleId(cols[j]);
								if(title_id < 0)
									title_id = bakery.addTitle(cols[j], 0, 0);
								bps.setInt(3, title_id);
							}
									
							// Columns 4 and 10 are parsed and bound as integers to parameters 12
							// and 7. Every other column is bound as text, and only where its table
							// entry is positive.
							if(j != 4 && j != 10) {
								if(mapping[j] > 0) {
									bps.setString(mapping[j], cols[j]);
								}
							} else {
								bps.setInt(mapping[j], intValue(cols[j]));
							}
							}
							// Each line runs as its own one-row batch.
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
			if(readbuf != null) readbuf.close();
		} // catch
	}
}
