/*
 * Reads an Excel sales workbook sheet by sheet and inserts one sales row for each data row. On
 * each sheet, the first non-empty row registers the source with an empty period. Rows whose first
 * cell starts with "Date Of " are headers. Every other row uses its column 0 date as both the
 * start and end of its period, binds columns 1 to 9 through a column-to-parameter table, and sets
 * parameter 11 from the list price.
 */
package velvozo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public
class LoadPubIt extends DataLoader 
{
	public
	LoadPubIt(Bakery bakery, String source)
		throws IOException
	{
		Workbook wb = null;
		try {
			wb = Workbook.getWorkbook(new File(source));
			doLoadPubIt(wb, bakery, source);
		} catch (BiffException e) {
			throw new IOException(e);
		} finally {
			if(wb != null) wb.close();
		}
	}
	public LoadPubIt(Workbook wkbk, Bakery bakery, String source)
			throws IOException
	{
		doLoadPubIt(wkbk, bakery, source);
	}
	private void doLoadPubIt(Workbook wkbk, Bakery bakery, String source)
			throws IOException
	{
		try {
			PreparedStatement bps = bakery.getInsertBookPS();
			if(bps == null)
				throw new IOException();

			Connection conn = bakery.getConn();

			for ( int sheet = 0; sheet < wkbk.getNumberOfSheets();
							sheet++) {
				Sheet s = wkbk.getSheet(sheet);
				Cell row[] = null;

				boolean doneColHeader =  false;
				String currency = "USD";
				String vendor = "PubIt";

				int sourceID = 0;

				// The cast selects the String constructor; the calendar is set from each row's
				// date before it is used.
				MyDate md = new MyDate((String)null);

				conn.setAutoCommit(false);

				for(int i=0; i<s.getRows(); i++) {
					System.out.println("Doing row: " + i);
					row = s.getRow(i);
					boolean doRow = row.length > 0;
					if(row.length > 0) {

						String firstWord = row[0].getContents();
						if(firstWord.startsWith("Date Of ")) {
							doRow = false; // header line
						}
						// Runs before the header test, so the header row itself registers the
						// source when it comes first.
						if(sourceID == 0)
							sourceID = bakery.addSource(source, vendor, "", "");
						if(doRow && sourceID != 0) {
							md.setCal(row[0].getContents());
							bps.setInt(1, sourceID);
							bps.setString(2, vendor);
									
							bps.setString(4, md.toString());
							bps.setString(5, md.toString());
							bps.setString(6, currency); 
							bps.setFloat(13, 0);
						}
					}
					int mapping[] = {4, 14, -1, 3, 12, -1, 8, 9, 10, 7};

					if(doRow && sourceID != 0) {
						for(int j=1; j<row.length; j++) {
							if(mapping[j] > 0) {
								// Columns 4 and 9 are parsed as integers and bound as floats to
								// parameters 12 and 7. Columns 6 to 8 bind as integers to 8, 9 and
								// 10, and column 5 has a negative entry and is skipped.
								if(j >= 4) {
							if(j == 4 || j == 9) {
								bps.setFloat(mapping[j], 
										intValue(row[j].getContents()) );
							}
							else {
									bps.setInt(mapping[j], 
											intValue(row[j].getContents()) );
								}
								}
								else if(j == 3) {
									int title_id = bakery.getTitleId(row[j].getContents());
									if(title_id < 0)
										title_id = bakery.addTitle(row[j].getContents(), 0, 0);
									bps.setInt(3, title_id);
								}
								else
									bps.setString(mapping[j], row[j].getContents() );
							}
						}	
						// Reads column 4 directly, so a data row needs at least five cells. A list
						// price of 499 binds 65, while 199 or 1299 binds 40.
						int listprice = intValue(row[4].getContents());
						if(listprice >= 299 && listprice <= 999) {
							// hard coded guesses
							bps.setInt(11, 65);
						}
						else {
							bps.setInt(11, 40);
						}
						// Each row runs as its own one-row batch.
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
