/*
 * Drives the main window through the public methods its menu actions call, so no dialog opens, and
 * reads the table and status bar back.
 */
package velvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the main window as startup does once the expiry check has passed.
 */
public class VelvozoViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VelvozoView view;

	@Before
	public void buildWindow() {
		// Clears any database left open on the application, so each test starts with none and
		// useBakery has nothing to close.
		VelvozoApp.getApplication().setBakery(null);
		view = new VelvozoView(VelvozoApp.getApplication());
	}

	private JTable table() {
		return (JTable) ((JScrollPane) view.getComponent()).getViewport().getView();
	}

	private String status() {
		return ((JLabel) view.getStatusBar()).getText();
	}

	@Test
	public void aLoadedReportShowsOnceAndCustomViewsNarrowIt() throws Exception {
		view.createBakery(tmp.newFile("sales.db").getPath());
		String report = Reports.createSpace(tmp.newFile("cs.csv"));
		view.loadReport("CreateSpace", report);
		assertEquals(2, table().getRowCount());
		// Column 2 of currentview is the title. The status line gives the row count and the period
		// from the CreateSpace header.
		assertEquals("Moon Novel", table().getValueAt(0, 2));
		assertEquals("2 sales from 20110201 to 20110228", status());

		// Loading the same path again stops at isLoaded and leaves the table unchanged.
		view.loadReport("CreateSpace", report);
		assertEquals(report + " is already loaded.", status());

		view.customView("select * from booksales where totsold > 100");
		assertEquals(1, table().getRowCount());
		// A bad select is reported in the status bar and the table keeps its one-row view;
		// allSales then brings back both rows.
		view.customView("select nothing from nowhere");
		assertTrue(status(), status().startsWith("java.sql.SQLException"));
		assertEquals(1, table().getRowCount());
		view.allSales();
		assertEquals(2, table().getRowCount());
	}

	@Test
	public void aFileThatIsNotADatabaseIsNotOpened() throws Exception {
		String path = tmp.newFile("other.db").getPath();
		view.openBakery(path);
		assertEquals(path + " is not a MagicVelvozo database.", status());
	}

	@Test
	public void withNoDatabaseOpenTheStatusBarSaysSo() {
		view.vendorChart();
		assertEquals("Open or create a database first.", status());
	}
}
