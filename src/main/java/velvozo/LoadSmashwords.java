/*
 * Loads a tab-separated report with quoted fields and inserts one sales row for each line except
 * the header and "SUM" lines. Row 0 must have column 12 starting with a quoted "smashwords". Each
 * data line takes its date from column 19 and widens the earliest and latest dates held in sd and
 * ed. The first line registers the source with its own date, and after the loop the source period
 * is replaced by the full range. Costs from four columns are summed, and a rate is derived from
 * net earnings and list price.
 */
package velvozo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;

public
class LoadSmashwords extends DataLoader 
{
	public
	LoadSmashwords(Bakery bakery, String source) 
		throws IOException
	{
		// The index is the column and the value is the parameter. Column 3 is used for the title
		// id, columns 7 and 16 bind as floats to 12 and 7, and columns 8 and 17 bind as text to 8
		// and 6; entries that are not positive are not bound.
		int mapping[] = { -1, -14, -1, 14, -1, -3, -1, 12, 8, -1, -1, -1,
					-1, -1, -1, -1, 7, 6, -1, -4, -1};

		BufferedReader readbuf = null;
		try {
			PreparedStatement bps = bakery.getInsertBookPS();
			if(bps == null)
				throw new IOException();
			Connection conn = bakery.getConn();

			boolean doneColHeader =  false;
			String vendor = "Smashwords";

			int sourceID = 0;

			MyDate md = new MyDate();
			MyDate sd = null, ed = null;

			readbuf = new BufferedReader(new FileReader(source));

			String strRead; 
			conn.setAutoCommit(false);

			int rowNum = 0;
			while( (strRead = readbuf.readLine()) != null) {
				String cols[] = strRead.split("\t");
				if(cols.length > 0) {
					if(rowNum == 0) {
						// A header line with fewer than 13 fields has no cols[12]; the exception
						// ends the load through failed.
						System.out.println("cols[12] is '" + cols[12] + "'");
						if(!cols[12].startsWith("\"smashwords")) {
							System.out.println("Apparently not a Smashwords file");
							throw new IOException();// ends the load; the caller is told
						}
					} else if(!cols[17].startsWith("\"SUM")) {
						// date at index 19
						md.setCal(unquote(cols[19]));
							
						if(sd==null) sd = new MyDate(md.toString());
						if(ed==null) ed = new MyDate(md.toString());
						// sd and ed only ever widen, so after the loop they hold the earliest and
						// latest dates seen.
						if(sd.valueOf() > md.valueOf())
							sd = new MyDate(md.toString());
						if(ed.valueOf() < md.valueOf())
							ed = new MyDate(md.toString());
						// The first data line registers the source with its own date as both ends;
						// the range is corrected after the loop.
						if(sourceID == 0)
							sourceID = bakery.addSource(source, vendor, sd.toString(), ed.toString());

						md.setCal(unquote(cols[19]));
						bps.setInt(1, sourceID);
						bps.setString(2, vendor);

						bps.setString(4, md.toString());
						if(sd==null) sd = new MyDate(md.toString());
						if(sd.valueOf() > md.valueOf())
							sd = new MyDate(md.toString());
						bps.setString(5, md.toString());
						if(ed==null) ed = new MyDate(md.toString());
						if(ed.valueOf() < md.valueOf())
							ed = new MyDate(md.toString());
						bps.setInt(9, 0); 
						bps.setInt(10, intValue(cols[8]));
							bps.setString(15, 
								unquote(cols[1]) );

							// Empty fields are skipped so that only present values are parsed and
							// added.
							int cost = 0;
							if(cols[11].length() > 0)
							cost += intValue( cols[11]);
							if(cols[13].length() > 0)
							cost += intValue( cols[13]);
							if(cols[14].length() > 0)
							cost += intValue( cols[14]);
							if(cols[15].length() > 0)
							cost += intValue( cols[15]);
							bps.setFloat(13, cost);
							// Negated so that netearn + cost below is the net earnings minus the
							// costs.
							cost = -cost;

							int netearn = intValue(cols[16]);

							int list = intValue(cols[7]);
							// With list 299, net earnings 170 and costs of 10, the rate is 100 *
							// 160 / 299 = 53.5, which binds as 53. A list of zero gives an
							// infinite or NaN double, and the int cast turns these into the
							// largest int or zero.
							double rate = 100.0 * (netearn + cost) / list;
							bps.setInt(11, (int)rate);

						for(int j=1; j < cols.length; j++) {
								if(mapping[j] > 0) {
									if(j == 3) {
										int title_id = bakery.getTitleId(unquote(cols[j]));
										if(title_id < 0)
											title_id = bakery.addTitle(unquote(cols[j]), 0, 0);
										bps.setInt(3, title_id);
									} else if(j == 16 || j == 7) {
											bps.setFloat(mapping[j], 
												intValue(cols[j]));
 									} else {
										bps.setString(mapping[j], 
												unquote(cols[j]) );
									}
								}
						}	

							// Each line runs as its own one-row batch.
							bps.addBatch();
							bps.executeBatch();
					}
				}
				rowNum ++;
			}
			conn.setAutoCommit(true);
			// A file with no data lines leaves sd null, so this call throws and the load ends
			// through failed.
			bakery.updateSourceDates(sourceID, sd.toString(), ed.toString());
		} catch (Exception e) { System.err.println(e.toString()); 
			e.printStackTrace();
			throw failed(bakery, e);
		} finally {
			// The reader is closed whether the load succeeds or fails.
			if(readbuf != null) readbuf.close();
		} // catch
	}
}
