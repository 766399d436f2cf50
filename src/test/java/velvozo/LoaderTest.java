package velvozo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Bakery bakery;

	private static final String SALES = "select title, sdate, edate, currency, totsold, netsold, "
		+ "royalty, listprice, royrate from currentview order by title";

	@Before
	public void createBakery() throws Exception {
		bakery = Bakery.createBakery(tmp.newFile("sales.db").getPath());
	}

	@Test
	public void comixologyTitleTotalsLoadForTheQuarterInTheFileName() throws Exception {
		File file = new File(tmp.getRoot(), "Sales_Q3 2012 x.xls");
		new LoadComix2(bakery, Reports.xls(file, new Object[][] {
			{ "Payee: Jane Author" },
			{ "Row Labels", "Country", "Units", "Price", "Currency", "Net", "Earned" },
			{ "Moon Novel", "US", "12", 1.99, "USD", "12", 11.94 },
			{ "Moon Novel Total", "", "", 1.99, "USD", "12", 11.94 },
			{ "Sun Story Total", "", "", 0.99, "USD", "1,204", 2.5 },
			{ "Grand Total", "", "", 0.0, "", "1216", 14.44 } }));

		assertEquals(Arrays.asList(
			"Moon Novel|20120701|20120930|USD|null|12|1194|null|null",
			"Sun Story|20120701|20120930|USD|null|1204|250|null|null"),
			Reports.rows(bakery, SALES));
	}

	@Test
	public void createSpaceRowsLoadForThePeriodInTheHeader() throws Exception {
		new LoadCreateSpace(bakery, Reports.createSpace(tmp.newFile("cs.csv")));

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
			{ "Sun Story", "", "1,204", "", 12.0, "", "", "", 0.99, "", "", "", "", "GBP", "-" },
			{ "Total sales", "", "1208", "", 17.5, "", "", "", 0.0, "", "", "", "", "", "-" } }));

		assertEquals(Arrays.asList(
			"Moon Novel|20110201|20110228|USD|4|4|550|199|null",
			"Sun Story|20110201|20110228|GBP|1204|1204|1200|99|null"),
			Reports.rows(bakery, SALES));
	}

	@Test
	public void pubItRowsLoadOnTheirOwnDatesWithAGuessedRate() throws Exception {
		new LoadPubIt(bakery, Reports.xls(tmp.newFile("p.xls"), new Object[][] {
			{ "Date Of Sale", "BN ID", "ISBN", "Title", "List Price", "Format", "Sold",
				"Returned", "Net", "Royalty" },
			{ "02/15/2011", "BN1", "978000001", "Moon Novel", "$4.99", "NOOK", "3", "1", "2",
				"$6.49" },
			{ "03/02/2011", "BN2", "978000002", "Sun Story", "$12.99", "NOOK", "1", "0", "1",
				"$5.20" } }));

		assertEquals(Arrays.asList(
			"Moon Novel|20110215|20110215|USD|3|2|649|499|65",
			"Sun Story|20110302|20110302|USD|1|1|520|1299|40"),
			Reports.rows(bakery, SALES));
	}

	@Test
	public void aFileOfAnotherKindLoadsNothing() throws Exception {
		String csv = Reports.createSpace(tmp.newFile("cs.csv"));
		String xls = Reports.xls(tmp.newFile("Sales_Q1 2012.xls"), new Object[][] {
			{ "Date Of Sale", "BN ID", "ISBN", "Title", "List Price" },
			{ "02/15/2011", "BN1", "978000001", "Moon Novel", "$4.99" },
			{ "02/16/2011", "BN1", "978000001", "Moon Novel", "$4.99" } });

		new LoadComix2(bakery, xls);
		new LoadCreateSpace(bakery, xls);
		new LoadGraphicly(bakery, xls);
		new LoadPubIt(bakery, csv);

		assertEquals(Arrays.asList("0"), Reports.rows(bakery, "select count(*) from booksales"));
	}
}
