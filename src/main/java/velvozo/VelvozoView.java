package velvozo;

import java.awt.Cursor;

import javax.swing.ActionMap;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

/**
 * The main window: a table of the current view of the open database, a status bar, and a menu
 * item for each job. Each action that asks for something hands the answer to a method that does
 * the work, so the work can also be run without a dialog.
 */
public class VelvozoView extends FrameView {

	public VelvozoView(SingleFrameApplication app) {
		super(app);

		salesModel = new QueryTableModel();
		setComponent(new JScrollPane(new JTable(salesModel)));
		statusLabel = new JLabel(" ");
		setStatusBar(statusLabel);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(createMenu("fileMenu", "newDatabase", "openDatabase", "exportToExcel",
			"quit"));
		menuBar.add(createMenu("loadMenu", "loadComixology", "loadCreateSpace", "loadGoogle",
			"loadGraphicly", "loadPubIt", "loadSmashwords"));
		menuBar.add(createMenu("viewMenu", "allSales", "customView", "vendorChart",
			"salesByMonth", "paidSalesByMonth"));
		setMenuBar(menuBar);
	}

	// the view's action map falls back to the application's, which holds quit
	private JMenu createMenu(String name, String... actionNames) {
		JMenu menu = new JMenu(getResourceMap().getString(name + ".text"));
		ActionMap actions = getContext().getActionMap(this);
		for (String actionName : actionNames)
		{
			menu.add(actions.get(actionName));
		}
		return menu;
	}

	/**
	 * Show a message in the status bar.
	 * @param message
	 */
	public void setStatusMsg(String message) {
		statusLabel.setText(message);
	}

	/**
	 * Turn on/off the busy cursor of the frame.
	 * @param busy
	 */
	public void setBusy(boolean busy) {
		getFrame().setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) :
			Cursor.getDefaultCursor());
	}

	/**
	 * Show currentview of the open database in the table, with its row count and date range in
	 * the status bar.
	 */
	public void viewAllSales() {
		Bakery bakery = currentBakery();
		if ( bakery == null ) return;
		// the model reconnects only when another file is open
		salesModel.setHostURL("jdbc:sqlite:" + bakery.getDbName());
		salesModel.setQuery("select * from currentview");
		try
		{
			setStatusMsg(salesModel.getRowCount() + " sales from " + bakery.getMinDate() +
				" to " + bakery.getMaxDate());
		}
		catch (Exception e)
		{
			report(e);
		}
	}

	@Action
	public void newDatabase() {
		String path = chooseFile("New Database", true);
		if ( path != null ) createBakery(path);
	}

	public void createBakery(String path) {
		try
		{
			useBakery(Bakery.createBakery(path));
		}
		catch (Exception e)
		{
			report(e);
		}
	}

	@Action
	public void openDatabase() {
		String path = chooseFile("Open Database", false);
		if ( path != null ) openBakery(path);
	}

	public void openBakery(String path) {
		try
		{
			Bakery bakery = Bakery.openBakery(path);
			if ( bakery == null )
			{
				setStatusMsg(path + " is not a MagicVelvozo database.");
			}
			else
			{
				useBakery(bakery);
			}
		}
		catch (Exception e)
		{
			report(e);
		}
	}

	// closes the database open before and shows the new one
	private void useBakery(Bakery bakery) throws Exception {
		Bakery before = VelvozoApp.getApplication().getBakery();
		if ( before != null ) before.close();
		VelvozoApp.getApplication().setBakery(bakery);
		viewAllSales();
	}

	@Action
	public void exportToExcel() {
		if ( currentBakery() == null ) return;
		String path = chooseFile("Export to Excel", true);
		if ( path != null ) exportToExcel(path);
	}

	public void exportToExcel(String path) {
		Bakery bakery = currentBakery();
		if ( bakery == null ) return;
		try
		{
			new WriteXLS(bakery, path).write();
			setStatusMsg("Exported to " + path);
		}
		catch (Exception e)
		{
			report(e);
		}
	}

	@Action
	public void loadComixology() { loadReport("Comixology"); }

	@Action
	public void loadCreateSpace() { loadReport("CreateSpace"); }

	@Action
	public void loadGoogle() { loadReport("Google"); }

	@Action
	public void loadGraphicly() { loadReport("Graphicly"); }

	@Action
	public void loadPubIt() { loadReport("PubIt"); }

	@Action
	public void loadSmashwords() { loadReport("Smashwords"); }

	private void loadReport(String vendor) {
		if ( currentBakery() == null ) return;
		String path = chooseFile(vendor + " Report", false);
		if ( path != null ) loadReport(vendor, path);
	}

	/**
	 * Load a vendor's sales report into the open database, unless that file is loaded already.
	 * @param vendor Comixology, CreateSpace, Google, Graphicly, PubIt or Smashwords
	 * @param path the report file
	 */
	public void loadReport(String vendor, String path) {
		Bakery bakery = currentBakery();
		if ( bakery == null ) return;
		try
		{
			if ( bakery.isLoaded(path) )
			{
				setStatusMsg(path + " is already loaded.");
				return;
			}
			setBusy(true);
			if ( vendor.equals("Comixology") ) new LoadComix2(bakery, path);
			else if ( vendor.equals("CreateSpace") ) new LoadCreateSpace(bakery, path);
			else if ( vendor.equals("Google") ) new LoadGoogle(bakery, path);
			else if ( vendor.equals("Graphicly") ) new LoadGraphicly(bakery, path);
			else if ( vendor.equals("PubIt") ) new LoadPubIt(bakery, path);
			else if ( vendor.equals("Smashwords") ) new LoadSmashwords(bakery, path);
			viewAllSales();
		}
		catch (Exception e)
		{
			report(e);
		}
		finally
		{
			setBusy(false);
		}
	}

	@Action
	public void allSales() {
		Bakery bakery = currentBakery();
		if ( bakery == null ) return;
		try
		{
			bakery.resetView();
			viewAllSales();
		}
		catch (Exception e)
		{
			report(e);
		}
	}

	@Action
	public void customView() {
		if ( currentBakery() == null ) return;
		String query = JOptionPane.showInputDialog(getFrame(), "Select statement for the view:");
		if ( query != null ) customView(query);
	}

	/**
	 * Make the select statement the current view; on an SQL error the table stays as it was.
	 * @param query a complete select statement
	 */
	public void customView(String query) {
		Bakery bakery = currentBakery();
		if ( bakery == null ) return;
		try
		{
			bakery.setView(query);
			viewAllSales();
		}
		catch (Exception e)
		{
			report(e);
		}
	}

	@Action
	public void vendorChart() {
		Bakery bakery = currentBakery();
		if ( bakery != null ) showChart(new VendorPieChart("Vendor Chart", bakery));
	}

	@Action
	public void salesByMonth() {
		Bakery bakery = currentBakery();
		if ( bakery != null )
			showChart(new SalesDateChart("Sales by Title and Month", bakery, false));
	}

	@Action
	public void paidSalesByMonth() {
		Bakery bakery = currentBakery();
		if ( bakery != null )
			showChart(new SalesDateChart("Paid Sales by Title and Month", bakery, true));
	}

	private void showChart(ApplicationFrame chart) {
		chart.pack();
		RefineryUtilities.centerFrameOnScreen(chart);
		chart.setVisible(true);
	}

	// the open database, or null with a word in the status bar
	private Bakery currentBakery() {
		Bakery bakery = VelvozoApp.getApplication().getBakery();
		if ( bakery == null ) setStatusMsg("Open or create a database first.");
		return bakery;
	}

	private String chooseFile(String title, boolean save) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		int answer = save ? chooser.showSaveDialog(getFrame()) :
			chooser.showOpenDialog(getFrame());
		if ( answer != JFileChooser.APPROVE_OPTION ) return null;
		return chooser.getSelectedFile().getPath();
	}

	private void report(Exception e) {
		e.printStackTrace();
		setStatusMsg(e.toString());
	}

	private QueryTableModel salesModel;
	private JLabel statusLabel;
}
