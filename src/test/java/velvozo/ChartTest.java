/*
 * Checks the datasets behind the vendor pie chart and the month charts. Both are built over one
 * database loaded from two Reports files: CreateSpace (two February sales) and PubIt (a February
 * sale, a March return and a free book).
 */
package velvozo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.ApplicationFrame;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The charts' data, from a database holding a CreateSpace and a PubIt report.
 */
public class ChartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Bakery bakery;

	@Before
	public void loadSales() throws Exception {
		bakery = Bakery.createBakery(tmp.newFile("sales.db").getPath());
		new LoadCreateSpace(bakery, Reports.createSpace(tmp.newFile("cs.csv")));
		new LoadPubIt(bakery, Reports.pubIt(tmp.newFile("p.xls")));
	}

	/**
	 * Each chart frame's content pane is a ChartPanel, whose plot holds the dataset.
	 */
	private static Object plot(ApplicationFrame chart) {
		return ((ChartPanel) chart.getContentPane()).getChart().getPlot();
	}

	@Test
	public void theVendorChartSumsNetSalesForEachVendorInAllCurrencies() throws Exception {
		// Moves the PubIt return (net -1) to EUR, yet the sums still count it: CreateSpace 1204 +
		// 3 = 1207, PubIt 2 - 1 + 40 = 41.
		bakery.getConn().createStatement().executeUpdate(
			"update booksales set currency = 'EUR' where netsold < 0");
		PieDataset pie = ((PiePlot) plot(new VendorPieChart("Vendors", bakery))).getDataset();

		assertEquals(Arrays.asList("PubIt", "CreateSpace"), pie.getKeys());
		assertEquals(1207, pie.getValue("CreateSpace").intValue());
		assertEquals(41, pie.getValue("PubIt").intValue());
	}

	@Test
	public void theMonthChartHasAValueForEachTitleAndMonth() {
		CategoryDataset months = ((CategoryPlot) plot(
			new SalesDateChart("Months", bakery, false))).getDataset();

		assertEquals(Arrays.asList("201102", "201103"), months.getColumnKeys());
		// Moon Novel in February adds CreateSpace's 1204 and PubIt's net 2. The four rows are Moon
		// Novel, Sun Story, Sun Story, Part 1 and Free Sample.
		assertEquals(1206, months.getValue("Moon Novel", "201102").intValue());
		assertEquals(40, months.getValue("Free Sample", "201103").intValue());
		assertEquals(4, months.getRowCount());
	}

	@Test
	public void withoutFreeTitlesTheMonthChartDropsThem() {
		CategoryDataset paid = ((CategoryPlot) plot(
			new SalesDateChart("Paid", bakery, true))).getDataset();

		// With true only Moon Novel and Sun Story remain; Free Sample and Sun Story, Part 1 are
		// absent.
		assertEquals(Arrays.asList("Moon Novel", "Sun Story"), paid.getRowKeys());
	}
}
