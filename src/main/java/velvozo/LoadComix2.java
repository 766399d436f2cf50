/*
 * Reads an Excel sales report sheet by sheet and inserts one sales row for each per-title total
 * line, through the insert statement that Bakery supplies. The first line of each sheet must start
 * with "Payee". The reporting quarter comes from the source file name, and that line also
 * registers the source. Lines starting with "Row ", blank lines, "Grand Total" and lines not
 * ending in "Total" are skipped. Each remaining line resolves or creates its title, binds its
 * cells through a column-to-parameter table, and runs at once as a one-row batch.
 */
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

public
class LoadComix2 extends DataLoader
{
	/**
	 * Opens the named file as a workbook and closes it in the finally block, so it is closed
	 * whether loading succeeds or throws.
	 */
	public
	LoadComix2(Bakery bakery, String source)
		throws IOException
	{
		// An unreadable workbook (BiffException) loads nothing and is reported as an IOException.
		Workbook wb = null;
		try {
			wb = Workbook.getWorkbook(new File(source));
			doLoadComix2(wb, bakery, source);
		} catch (BiffException e) {
			throw new IOException(e);
		} finally {
			if(wb != null) wb.close();
		}
	}

	/**
	 * Loads from a workbook the caller has already opened; nothing here closes it, so the caller
	 * keeps ownership.
	 */
	public
	LoadComix2(Workbook wkbk, Bakery bakery, String source)
		throws IOException
	{
		doLoadComix2(wkbk, bakery, source);
	}

	private void
	doLoadComix2(Workbook wkbk, Bakery bakery, String source)
		throws IOException
	{
		// Indexed by statement parameter number minus one; it decides how each mapped cell is
		// bound below.
		int coltypes[] = bakery.getSalesColTypes();

		try {
			PreparedStatement bps = bakery.getInsertBookPS();
			// Without an insert statement nothing can be loaded; this exception is caught below
			// and rethrown through failed.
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
				String vendor = "Comixology";
				String saveTitle = "Title";

				// Stays zero until the Payee line registers the source, and rows are only inserted
				// while it is nonzero, so a sheet whose year check fails inserts nothing.
				int sourceID = 0;

				Connection conn = bakery.getConn();
				conn.setAutoCommit(false);

				for(int line=0; line < s.getRows(); line++) {
					row = s.getRow(line);
					boolean doLine = true;
					if(row.length > 0) {
						String firstWord = row[0].getContents();

					System.out.println("line " + line +
						" firstword: '" + firstWord + "'");

						// A first line that does not start with Payee ends the whole load quietly,
						// and later sheets are not read either.
						if(line == 0) { // check Payee line
							if(!firstWord.startsWith("Payee")) {
								System.out.println("Expected 'Payee' " +
									"found '" + firstWord + "'");
								conn.setAutoCommit(true);
								return;
							}
							// dates & calendar bits are dependent
							//  on the name of the imported file
							String sWords[] = source.split(" ");
							// now sWords[1] is a year & sWords[0] ends in a quarter
							String year = sWords[1];
							String qStr = 
								sWords[0].substring(sWords[0].lastIndexOf('_')+1);
							System.out.println("report for '" + year +
									"', Q" + qStr);
							if(year.startsWith("20")) { // crude sanity check
								// For a source named "comix_Q3 2012", sWords[0] is "comix_Q3", so
								// qStr is "Q3" and substring(1) gives quarter 3, which selects
								// 0701 to 0930 of "2012".
								int quarter = intValue(qStr.substring(1));
								switch(quarter) {
								case 1: date1 = year + "0101"; date2 = year + "0331";
									break;
								case 2: date1 = year + "0401"; date2 = year + "0630";
									break;
								case 3: date1 = year + "0701"; date2 = year + "0930";
									break;
								case 4: date1 = year + "1001"; date2 = year + "1231";
									break;
								// Any quarter number outside 1 to 4 falls back to the whole year.
								default: date1 = year + "0101"; date2 = year + "1231";
									break;
								}
								if(sourceID == 0)
									sourceID = bakery.addSource(source, vendor, date1, date2);
								doLine = false;
							}
						}
						if(firstWord.startsWith("Row ")) {
							doLine = false;
							if(row[1].getContents().startsWith("Country")) {
								doneColHeader = true;
							}
							continue;	// skip to next line
						}
						if(firstWord.equals("")) {
							continue;
						}
						if(firstWord.equals("Grand Total")) {
							doLine = false;
							continue;
						}
						// After the skips above, only lines whose first cell ends in "Total" go on
						// to be inserted.
						if(!firstWord.endsWith("Total")){
							doLine = false;
							continue;
						}

						saveTitle = firstWord;

					System.out.println("doLine = "+doLine);
						if(doLine && sourceID != 0) {
							bps.setInt(1, sourceID);
							bps.setString(2, vendor);

							// title is the first cell without its " Total" suffix
							String title = firstWord.substring(0, firstWord.length() - 6);
							int title_id = bakery.getTitleId(title);
							// A negative id means the title is unknown, so it is added and the new
							// id is used.
							if(title_id < 0)
								title_id = bakery.addTitle(title, 0, 0);
							bps.setInt(3, title_id);

							bps.setString(4, date1);
							bps.setString(5, date2);
							bps.setString(6, "USD"); 
							bps.setInt(9, 0); 

						} // done with single line firstrow
						// The index is the cell column and the value is the statement parameter;
						// entries that are not positive are not bound. Column 0 is handled above
						// as the title, and columns 5 and 6 go to parameters 10 and 7.
						int mapping[] = { 3, -1, -1, -12, -6, 10, 7 };

						if(doLine && sourceID != 0) {
							for(int j=1; j < row.length; j++) {
								if(mapping[j] > 0) {
									// DECIMAL cells are read as numbers and scaled by 100, so 4.99
									// binds as 499.0. INTEGER cells are parsed from their text,
									// DATE columns are left unbound, and any other type is bound
									// as the cell's text.
									switch(coltypes[mapping[j] -1]) { // -1 for src
									case Types.DECIMAL:
										System.out.println("decimal expected" +
											" at " + line + ", " + j + " found '"
											+ row[j].getContents() + "'");
										float val = (float)((NumberCell)row[j])
													.getValue() * 100;
										bps.setFloat(mapping[j], val);
										break;
									case Types.INTEGER:
										bps.setInt(mapping[j],
												intValue(row[j].getContents() ) );
										if(j == 2) {
											bps.setInt(10,
												intValue( row[2].getContents() ) );
										}
										break;
									case Types.DATE: // ignored
										break;
									default:
										bps.setString(mapping[j], row[j].getContents() );
									 }
								}
							}
							// Each line runs as its own one-row batch, so rows inserted before a
							// failure have already been sent.
							bps.addBatch();
							bps.executeBatch();
						}
					}
					conn.setAutoCommit(true);
				}
			}
		} catch (Exception e) { System.err.println(e.toString()); 
			e.printStackTrace();
			// Every exception, including the IOException for a missing statement, is printed and
			// then replaced by whatever failed(bakery, e) returns.
			throw failed(bakery, e);
		} // catch
	} 
}
