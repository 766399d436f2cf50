package velvozo;

import java.awt.Window;
import java.sql.Date;

import javax.swing.JOptionPane;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */

public class VelvozoApp extends SingleFrameApplication {
		
	/**
	 * At startup create and show the main frame of the application.
	 */
	@Override protected void startup() {
			Date now, warndate, expires;

			// The current time is compared against two fixed dates. Past the warning date a notice
			// is shown; past the expiry date an error is shown and exit is requested. Both happen
			// before the main view is built.
			now = new Date(System.currentTimeMillis());
			
			expires = Date.valueOf("2011-10-01");
			warndate = Date.valueOf("2011-09-01");

			if ( now.after(warndate) )
			{
				if ( now.after(expires) )
				{
					JOptionPane.showMessageDialog(null, 
										"MagicVelvozo 0.5 alpha.\n" +
										"Sorry, this development version expired 01-Oct-2011.\n" +
										"Please visit downloads.example for a new version.",
										"Software expired", JOptionPane.ERROR_MESSAGE);
						exit();
				}
				else
				{
					JOptionPane.showMessageDialog(null, 
										"MagicVelvozo 0.5 alpha.\n" +
										"This development version will expire 01-Oct-2011.\n" +
										"Please visit downloads.example for a new version.",
										"Software expiring soon", JOptionPane.WARNING_MESSAGE);

				}
			}

			// bakeview stays null until here, so setStatus, setBusy and viewAllSales ignore calls
			// made earlier.
			bakeview = new VelvozoView(this);
			show(bakeview);

	}

	/**
	 * Leaves the specified window unchanged.
	 *
	 * @param root window in application
	 */
	@Override protected void configureWindow(Window root) {
	}

	/**
	 * A convenient static getter for the application instance.
	 * @return the instance of velvozoApp
	 */
		public static VelvozoApp getApplication() {
			// Returns the single instance that launch created.
			return Application.getInstance(VelvozoApp.class);
		}

	/**
	 * Main method launching the application.
	 */
	public static void main(String[] args) {
		launch(VelvozoApp.class, args);
	}

	/**
	 * Set the bakery connection.
	 * @param bakery connection
	 */
	public void setBakery(Bakery bakery)
	{
		// myBakery is null until this is called, and getBakery returns it as is.
		myBakery = bakery;
	}

	/**
	 * Return the bakery connection.
	 * @return connection
	 */
	public Bakery getBakery() { return myBakery; }

	/**
	 * Connect to status bar
	 * @param message
	 */
	public void setStatus(String message) {
		if ( bakeview != null )
		{
			bakeview.setStatusMsg(message);
		}
	}

	/**
	 * Turn on/off busy cursor
	 * @param busy 
	 */
	public void setBusy(boolean busy) {
		if ( bakeview != null )
		{
			bakeview.setBusy(busy);
		}
	}

	/**
	 * View all sales in the database
	 */
	public void viewAllSales() {
		if ( bakeview != null )
		{
			bakeview.viewAllSales();
		}
	}

	private Bakery myBakery;
	private VelvozoView bakeview;
}
