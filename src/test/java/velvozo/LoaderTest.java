/*
 * Runs each vendor loader on a small report written by Reports and reads the stored sales back
 * through currentview, with the values joined by '|'. Money comes back in cents and rates as whole
 * percentages, and blank or total rows are left out. The last two tests give loaders files of the
 * wrong kind, or a file that breaks partway. They check that nothing is stored and auto-commit is
 * left on.
 */
package velvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Bakery bakery;

	/**
	 * Columns chosen so one string holds the period, currency, counts, money in cents and rate; a
	 * column with no value prints as null.
	 */
	private static final String SALES = "select title, sdate, edate, currency, totsold, netsold, "
		+ "royalty, listprice, royrate from currentview order by title";

	@Before
	public void createBakery() throws Exception {
		bakery = Bakery.createBakery(tmp.newFile("sales.db").getPath());
	}

	@Test
	public void comixologyTitleTotalsLoadForTheQuarterInTheFileName() throws Exception {
		// The quarter and year in the file name give the period: Q3 2012 becomes 20120701 to
		// 20120930.
		File file = new File(tmp.getRoot(), "Sales_Q3 2012 x.xls");
		new LoadComix2(bakery, Reports.xls(file, new Object[][] {
			{ "Payee: Jane Author" },
			{ "Row Labels", "Country", "Units", "Price", "Currency", "Net", "Earned" },
			{ "Moon Novel", "US", "12", 1.99, "USD", "12", 11.94 },
			{ "Moon Novel Total", "", "", 1.99, "USD", "12", 11.94 },
			{ "Sun Story Total", "", "", 0.99, "USD", "1,204", 2.5 },
			{ "Grand Total", "", "", 0.0, "", "1216", 14.44 } }));

		// Both Total rows are stored under the title without that word, but neither the plain Moon
		// Novel row nor Grand Total is. Earned 11.94 becomes 1194 cents and net "1,204" becomes
		// 1204.
		assertEquals(Arrays.asList(
			"Moon Novel|20120701|20120930|USD|null|12|1194|null|null",
			"Sun Story|20120701|20120930|USD|null|1204|250|null|null"),
			Reports.rows(bakery, SALES));
	}

	@Test
	public void createSpaceRowsLoadForThePeriodInTheHeader() throws Exception {
		new LoadCreateSpace(bakery, Reports.createSpace(tmp.newFile("cs.csv")));

		// The Start Date and End Date rows give the period. Quoted "1,204" and "$1,562.50" become
		// 1204 and 156250 cents, and the quoted title keeps its comma.
		assertEquals(Arrays.asList(
			"Moon Novel|20110201|20110228|USD|1204|1204|156250|null|null",
			"Sun Story, Part 1|20110201|20110228|USD|3|3|501|null|null"),
			Reports.rows(bakery, SALES));
	}

	@Test
	public void graphiclyRowsLoadForTheReportMonth() throws Exception {
		new LoadGraphicly(bakery, Reports.xls(tmp.newFile("g.xls"), new Object[][] {
			{ "Graphicly" },
			{ "" },
			{ "", "", "", "Report for February 2011" },
			{ "Title Of Book", "", "Sold", "", "Earned", "", "", "", "List", "", "", "", "",
				"Currency", "Notes" },
			{ "Moon Novel", "", "4", "", 5.5, "", "", "", 1.99, "", "", "", "", "USD", "-" },
			{ },
			{ "Sun Story", "", "1,204", "", 12.0, "", "", "", 0.99, "", "", "", "", "GBP", "-" },
			{ "Total sales", "", "1208", "", 17.5, "", "", "", 0.0, "", "", "", "", "", "-" } }));

		// "Report for February 2011" gives 20110201 to 20110228, and 5.5 and 1.99 become 550 and
		// 199 cents. The empty row and the Total sales row are skipped, so booksales holds two
		// rows.
		assertEquals(Arrays.asList(
			"Moon Novel|20110201|20110228|USD|4|4|550|199|null",
			"Sun Story|20110201|20110228|GBP|1204|1204|1200|99|null"),
			Reports.rows(bakery, SALES));
		assertEquals(Arrays.asList("2"), Reports.rows(bakery, "select count(*) from booksales"));
	}

	@Test
	public void pubItRowsLoadOnTheirOwnDatesWithAGuessedRate() throws Exception {
		new LoadPubIt(bakery, Reports.pubIt(tmp.newFile("p.xls")));

		// Each row keeps its own date of sale. Rate 65 matches 649 / (2 × 499) = 0.65, and Sun
		// Story's 40 matches -520 / (-1 × 1299) = 0.40. The free book at list 0 is also expected
		// to get 40.
		assertEquals(Arrays.asList(
			"Free Sample|20110305|20110305|USD|40|40|0|0|40",
			"Moon Novel|20110215|20110215|USD|3|2|649|499|65",
			"Sun Story|20110302|20110302|USD|0|-1|-520|1299|40"),
			Reports.rows(bakery, SALES));
		// Ordered by title the BN IDs follow Free Sample, Moon Novel, Sun Story, and deductions
		// are stored as 0.
		assertEquals(Arrays.asList("BN3|0", "BN1|0", "BN2|0"), Reports.rows(bakery,
			"select vendorsid, deductions from currentview order by title"));
	}

	@Test
	public void googleRowsLoadWithTheirTitles() throws Exception {
		// Google's report is UTF-16 text with tab-separated cells; its Totals row must not be
		// stored.
		new LoadGoogle(bakery, Reports.text(tmp.newFile("google.txt"), "UTF-16", new String[][] {
			{ "Title", "Author", "ISBN", "Format", "List Price", "Channel", "Country", "Sold",
				"Returned", "Net", "Earned" },
			{ "Moon Novel", "Jane", "978000001", "ebook", "$4.99", "Play", "US", "3", "1", "2",
				"$6.99" },
			{ "Sun Story", "Jane", "978000002", "ebook", "$0.99", "Play", "US", "12", "0", "12",
				"$8.34" },
			{ "Totals", "", "", "", "", "", "", "15", "1", "14", "$15.33" } }));

		assertEquals(Arrays.asList(
			"Moon Novel|20110201|20110228|USD|3|2|699|499|null",
			"Sun Story|20110201|20110228|USD|12|12|834|99|null"),
			Reports.rows(bakery, SALES));
		// The datasource row records the same period as the stored sales.
		assertEquals(Arrays.asList("20110201|20110228"),
			Reports.rows(bakery, "select datefrom, dateto from datasource"));
	}

	@Test
	public void smashwordsRowsLoadWithARateFromTheirFees() throws Exception {
		// Twenty empty quoted cells with the report's name in cell 12; the refusal test puts other
		// text in that cell.
		String[] header = new String[20];
		Arrays.fill(header, "\"\"");
		header[12] = "\"smashwords sales report\"";
		String file = Reports.text(tmp.newFile("sw.txt"), "UTF-8", new String[][] { header,
			smashwordsRow("\"Moon Novel\"", "\"$2.99\"", "\"3\"", "\"$2.00\"", "\"USD\"",
				"\"2011-03-09 10:20:30\""),
			smashwordsRow("\"Sun Story\"", "\"$9.99\"", "\"1\"", "\"$7.00\"", "\"USD\"",
				"\"2011-02-14 08:00:00\""),
			smashwordsRow("", "", "\"4\"", "\"$9.00\"", "\"SUM\"", "\"2011-03-31 00:00:00\"") });
		new LoadSmashwords(bakery, file);

		// Sun Story's 66 matches (700 - 40) / 999 = 0.66, and the untitled SUM row is not stored.
		assertEquals(Arrays.asList(
			"Moon Novel|20110309|20110309|USD|3|3|200|299|53",
			"Sun Story|20110214|20110214|USD|1|1|700|999|66"),
			Reports.rows(bakery, SALES));
		// The datasource spans the earliest and latest stored sale, so the SUM row's 2011-03-31 is
		// not counted.
		assertEquals(Arrays.asList("20110214|20110309"),
			Reports.rows(bakery, "select datefrom, dateto from datasource"));
	}

	// fees of 10 cents in each of the four fee columns: (200 - 40) / 299 gives a rate of 53
	private static String[] smashwordsRow(String title, String list, String sold, String net,
			String currency, String date) {
		return new String[] { "\"1\"", "\"Smashwords\"", "\"Jane\"", title, "\"ebook\"",
			"\"SW1\"", "\"\"", list, sold, "\"\"", "\"\"", "\"$0.10\"", "\"\"", "\"$0.10\"",
			"\"$0.10\"", "\"$0.10\"", net, currency, "\"\"", date };
	}

	@Test
	public void aFileOfAnotherKindIsRefusedOrLoadsNothing() throws Exception {
		// Each file is valid for one vendor and is handed to loaders of other vendors.
		String csv = Reports.createSpace(tmp.newFile("cs.csv"));
		String xls = Reports.xls(tmp.newFile("Sales_Q1 2012.xls"), new Object[][] {
			{ "Date Of Sale", "BN ID", "ISBN", "Title", "List Price" },
			{ "02/15/2011", "BN1", "978000001", "Moon Novel", "$4.99" },
			{ "02/16/2011", "BN1", "978000001", "Moon Novel", "$4.99" } });
		String[] cells = new String[13];
		Arrays.fill(cells, "Moon Novel");
		cells[12] = "\"another shop\"";
		// Thirteen cells, with wrong text in the cell that holds the Smashwords report name.
		String tabs = Reports.text(tmp.newFile("tabs.txt"), "UTF-16", new String[][] { cells, cells });

		// The Comixology and Graphicly loaders read a PubIt-shaped workbook without throwing but
		// store nothing. Every other mismatch throws IOException.
		new LoadComix2(bakery, xls);
		new LoadGraphicly(bakery, xls);
		assertThrows(IOException.class, () -> new LoadComix2(bakery, csv));
		assertThrows(IOException.class, () -> new LoadGraphicly(bakery, csv));
		assertThrows(IOException.class, () -> new LoadPubIt(bakery, csv));
		assertThrows(IOException.class, () -> new LoadCreateSpace(bakery, xls));
		assertThrows(IOException.class, () -> new LoadGoogle(bakery, tabs));
		assertThrows(IOException.class, () -> new LoadSmashwords(bakery, tabs));

		assertEquals(Arrays.asList("0"), Reports.rows(bakery, "select count(*) from booksales"));
		// Each refused load must leave auto-commit on.
		assertTrue(bakery.getConn().getAutoCommit());
	}

	@Test
	public void aLoadThatFailsPartwayIsUndoneAndReported() throws Exception {
		String csv = Reports.createSpace(tmp.newFile("cs.csv"));
		// Appending a two-cell row makes the CreateSpace load fail after its good rows.
		Files.write(Paths.get(csv), "Short Row,978000003\n".getBytes(), StandardOpenOption.APPEND);

		assertThrows(IOException.class, () -> new LoadCreateSpace(bakery, csv));
		assertTrue(bakery.getConn().getAutoCommit());
		// Neither the two good rows nor the datasource record survive the failure.
		assertEquals(Arrays.asList("0|0"), Reports.rows(bakery,
			"select (select count(*) from booksales), (select count(*) from datasource)"));
	}
}
