package velvozo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * This class handles the database representation of the sales history
 * data the program loads.  The JDBC sqlite connection is a member of
 * this class, which allows other parts of the program to do low-level
 * queries.
 */
public class Bakery {
	/**
	 * Null once close has run. Every instance method then returns its empty default instead of
	 * querying.
	 */
	private Connection conn;
	private String myDbName;

	// schema is in flux, so the table builder and the table loader both
	// hang off this
	private static int[] coltypes = {  Types.INTEGER, Types.CHAR,
	Types.CHAR, Types.DATE, Types.DATE, Types.CHAR, Types.DECIMAL,
	Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, 
	Types.DECIMAL, Types.DECIMAL, Types.CHAR, Types.CHAR };


// WARNING: changes to schema must be reflected in increment to the
// version
// User fields need to be added and handled here as well

	// the Bakery "magic string" is looked for in the bakeshopid table

	/**
	 * Create a Bakery.
	 * This may only be called by other methods in this class.
	 */
	protected Bakery() {
		conn = null;
	}

	/**
	 * Open an existing Bakery database, first testing to be sure that
	 * it is indeed a Bakery file, optionally subjecting an opened
	 * file to the scrutiny of {@link #checkBakeryVersion}.
	 *
	 * @param dbname Name of the database file
	 * @param test Test for magic string and correct version
	 *
	 * @return Bakery
	 *
	 * @exception Exception
	 */
	public static Bakery openBakery(String dbname, boolean test)
            throws Exception {
		Bakery bakedb;

		bakedb = new Bakery();
		Class.forName("org.sqlite.JDBC");

		// The sqlite driver creates an empty database file when none exists at this path, so
		// opening does not fail just because the file is missing.
		bakedb.conn = DriverManager.getConnection("jdbc:sqlite:" + 
			dbname);
		// Stays null when test is false. Only a passed check or createBakery records the name.
		bakedb.myDbName = null;
		// Any failed check closes the connection and returns null instead of throwing: no
		// bakeshopid row, a rejected version, or an SQLException (on an empty new file, from the
		// missing table).
		if ( test )
		{
			try
			{
				Statement stat = bakedb.conn.createStatement();
				ResultSet rs = stat.executeQuery("select * from "
					+ "bakeshopid;");

				if (rs.next()) 
				{
					String version = rs.getString("version");
					rs.close();
					// This may rewrite an older schema in place before returning true.
					if ( checkBakeryVersion(bakedb, version) )
					{
						bakedb.myDbName = dbname;
					}
					else // version failure
					{
						bakedb.conn.close();
						bakedb = null;
					}
				} // next
				else // "magic" not found
				{
					rs.close();
					bakedb.conn.close();
					bakedb = null;
				}

				// The view is rebuilt only after the version check because it joins titleinfo,
				// which an older file gets only from updateSchema425.
				if ( null != bakedb ) 
				{
					// rebuild the default view in case it was changed

					stat = bakedb.conn.createStatement();
					stat.executeUpdate("drop view if exists currentview");
					stat.executeUpdate("create view currentview as " +
						"select sourceid, vendor, title, sdate, edate, currency, " +
						"royalty, totsold, returns, netsold, royrate, listprice, " +
						"deductions, vendorsid, channel from booksales, titleinfo "+
						"where titleinfo.title_id = booksales.title_id;");
				}
			} // try

			catch (SQLException e)
			{
				e.printStackTrace();
				bakedb.conn.close();
				bakedb = null;
			}
		} // test

		return bakedb;
	}

	/**
	 * Open an existing Bakery database, with check for compatibility.
	 *
	 * @param dbname Name of the database file
	 *
	 * @return Bakery
	 *
	 * @exception Exception
	 */
	public static Bakery openBakery(String dbname)
            throws Exception {
		return openBakery(dbname, true);
	}

	/**
	 * Create, open, and initialize a Bakery database file.
	 *
	 * @param dbname Name of the database file
	 * 
	 * @return Bakery
	 *
	 * @exception Exception
	 */
	public static Bakery createBakery(String dbname)
            throws Exception {

		// Passing false skips the bakeshopid lookup, which a new file could not satisfy yet.
		Bakery bakedb = Bakery.openBakery(dbname, false);

		// reset, nuke, and pave
		Statement stat = bakedb.conn.createStatement();
		stat.executeUpdate("drop table if exists datasource;");
		stat.executeUpdate("drop table if exists booksales;");
		stat.executeUpdate("drop table if exists titleinfo;");
		stat.executeUpdate("drop table if exists alt_title;");
		stat.executeUpdate("drop table if exists authinfo;");
		stat.executeUpdate("drop table if exists alt_auth;");
		stat.executeUpdate("drop table if exists bakeshopid;");
		stat.executeUpdate("drop view if exists currentview;");

		stat.executeUpdate("create table datasource(filename char, " +
			"vendor char, datefrom date, dateto date, loaded date);");

		// There are fifteen columns. Their order must match coltypes and the fifteen placeholders
		// in getInsertBookPS.
		String bookfields = "sourceid integer, vendor char, title_id " +
			"integer, sdate date, edate date, currency char, " +
			"royalty decimal, totsold integer, returns integer,";

		bookfields += "netsold integer, royrate integer, " +
			"listprice decimal, deductions decimal, vendorsid char, " +
			"channel char";

		// create tables and view
		stat.executeUpdate("create table booksales(" + bookfields +	");");

		stat.executeUpdate("create table titleinfo(title_id " +
			"integer primary key autoincrement, title, length, "+
			"auth_id);");

		stat.executeUpdate("create table alt_title(id, title);");

		stat.executeUpdate("create table authinfo(auth_id integer " +
			"primary key autoincrement, pen_name, real_name);");

		stat.executeUpdate("create table alt_auth(id, authname);");


// WARNING: changes to schema must be reflected in increment to the
// magic string below.
// User fields need to be added and handled here as well

		stat.executeUpdate("create table bakeshopid(idstring, " +
			"version, created);");

		stat.executeUpdate("create view currentview as select " +
			"sourceid, vendor, title, sdate, edate, currency, " +
			"royalty, totsold, returns, netsold, royrate, "+
			"listprice, deductions, vendorsid, channel from booksales, "+
			" titleinfo where titleinfo.title_id = booksales.title_id;");

		// Exactly one bakeshopid row is written. openBakery reads only the version of the first
		// row it gets.
		String insrt = "insert into bakeshopid values (";
		insrt += "\"MAGIC VELVOZO\", ";
		insrt += "\"" + VERSION + "\", ";
		insrt += "\"201108115\");";
		stat.executeUpdate(insrt);

		bakedb.myDbName = dbname;
		return bakedb;
	}

	/**
	 * VERSION must agree with V_MAJOR and V_MINOR: an exact string match is accepted outright, and
	 * anything else is judged by those numbers.
	 */
	private static final String VERSION = "0.5.0";
	private static final byte V_MAJOR = 0;
	private static final byte V_MINOR = 5;
	private static final byte V_POINT = 0;

	/**
	 * Close the connection to the database.  All Bakery objects
	 * become invalid after this method is called.
	 */
	public void close() throws Exception {
		// Calling this a second time does nothing.
		if (conn != null ) { conn.close(); conn = null; }
	}

	public static boolean checkBakeryVersion(Bakery bakedb, String version)
            throws Exception {
		boolean isOkay = false;

		// For example, "0.4.2" gives major 0 and minor 4, passes both tests below and is
		// converted. "0.6.0" has minor 6, which is not below 5, so it is rejected.
		if ( VERSION.equals(version) ) { isOkay = true; }
		else
		{
			int major, minor, point;

			major = 0; minor = 0; point = 0;
			System.out.println("VERSION: '" + VERSION + "', version: '" + 
			                   version + "'");
			// version needs at least major.minor. A null, a string without a dot or non-numeric
			// parts throw here instead of returning false.
			String[] vInfo = version.split("\\.");
			System.out.println("after split, vInfo.length = " + vInfo.length);
			major = Integer.valueOf(vInfo[0]);
			minor = Integer.valueOf(vInfo[1]);
			// only older minor versions can be converted
			if ( major < V_MAJOR | minor >= V_MINOR )
			{}
			else if ( minor <= 4 )
			{
				System.out.println("Database in version " + version + " format,");
				System.out.println("auto-converting to 0.5.0 format.");
				updateSchema425(bakedb);
				isOkay = true;
			}
		}

		return isOkay;
	}

	/**
	 * Turns the text title column of booksales into a title_id pointing into titleinfo. The steps
	 * must stay in order: titles are collected before the old table is renamed, and the copy joins
	 * on the old title text before old_sales is dropped.
	 */
	public static void updateSchema425(Bakery bakedb)
            throws Exception {
		Statement stat = bakedb.conn.createStatement();

		// create tables
		stat.executeUpdate("create table titleinfo(title_id " +
			"integer primary key autoincrement, title, length, "+
			"auth_id);");

		stat.executeUpdate("create table alt_title(id, title);");

		stat.executeUpdate("create table authinfo(auth_id integer " +
			"primary key autoincrement, pen_name, real_name);");

		stat.executeUpdate("create table alt_auth(id, authname);");

		// dump titles to new table
		stat.executeUpdate("insert into titleinfo select distinct" +
			" null, title, 0, 0 from booksales;");

		stat.executeUpdate("insert into alt_title select title_id, title from titleinfo;");

		// save old sales table
		stat.executeUpdate("alter table booksales rename to old_sales;");

		// recreate booksales table with ptr to title table
		stat.executeUpdate("create table booksales as select " +
			"sourceid, vendor, titleinfo.title_id, sdate, edate, " +
			"currency, royalty,totsold, returns, netsold, royrate, " +
			"listprice, deductions, vendorsid, channel from " +
			"old_sales, titleinfo where old_sales.title = " +
			"titleinfo.title;" );

		stat.executeUpdate("drop table old_sales;");
		// This runs last, so the stored version changes only after every earlier statement ran
		// without throwing.
		stat.executeUpdate("update bakeshopid set version = '" + VERSION + "';");
	}

	/**
	 * Set the currentview Sqlite view.
	 *
	 * @param query The new view 
	 *
	 * @exception Exception
	 */
	public void setView(String query)
            throws Exception {
		if ( conn != null )
		{
			Statement stat = null;
        
			stat = conn.createStatement();
			// query is appended as SQL text and must be a complete select statement. Nothing
			// happens while the connection is closed.
			stat.executeUpdate("drop view if exists currentview");
			stat.executeUpdate("create view currentview as " +
				query);
		}
	}

	/**
	 * Reset currentview to full range of books 
	 *
	 * @exception Exception
	 */
	public void resetView() 
	throws Exception {
		setView("select sourceid, vendor, title, sdate, edate, currency, "+
		        "royalty, totsold, returns, netsold, royrate, listprice, "+
		        "deductions, vendorsid, channel from booksales, titleinfo " +
			"where titleinfo.title_id = booksales.title_id;");
	}

	/**
	 * Check to see if a source document has been loaded.
	 *
	 * @param source The filename of the document 
	 *
	 * @return true if the document is in the database
	 *
	 * @exception Exception
	 */
	public boolean isLoaded(String source)
            throws Exception {
		if ( conn == null ) return false;
		PreparedStatement stat = conn.prepareStatement("select * from datasource where " +
			"filename = ?;");
		stat.setString(1, source);
		ResultSet rs = stat.executeQuery();
		if ( rs.next() )
		{
			rs.close();
			stat.close();
			return true;
		}
		else 
		{
			rs.close();
			stat.close();
			return false;
		}
	}

	/**
	 * Add information about a source document to the database.
	 *
	 * @param source The filename of the document 
	 * @param vendor User-supplied string indicating vendor 
	 * @param fmdate Earliest source data in the document 
	 * @param todate Most recent source data in the document 
	 *
	 * @return rowID for the new row
	 *
	 * @exception Exception
	 */
	public int addSource(String source, String vendor, 
			String fmdate, String todate)
            throws Exception {

		if ( conn == null ) return -1;
		PreparedStatement ins = conn.prepareStatement("insert into datasource " +
			"values (?, ?, ?, ?, ?);");
		ins.setString(1, source);
		ins.setString(2, vendor);
		ins.setString(3, fmdate);
		ins.setString(4, todate);
		ins.setString(5, new MyDate().toString());
		ins.executeUpdate();
		ins.close();
		// The rowid is found again by filename, so filenames are expected to be unique in
		// datasource. -1 means no row was found.
		PreparedStatement sel = conn.prepareStatement("select rowid from " +
			"datasource where filename = ?;");
		sel.setString(1, source);
		ResultSet rs = sel.executeQuery();
		int rval = -1;
		if ( rs.next() ) { rval = rs.getInt("rowid"); }
		rs.close();
		sel.close();
		return rval;
	}

	/**
	 * Add a title to the database.
	 *
	 * @param title 
	 * @param wordcount reported number of words in the book
	 * @param author_id not yet implemented, should always be zero
	 *
	 * @return rowID for the new row
	 *
	 * @exception Exception
	 */
	public int addTitle(String title, int wordcount, int author_id)
            throws Exception {
		if ( conn == null ) return -1;
		PreparedStatement ins = conn.prepareStatement("insert into titleinfo " +
			"values (null, ?, ?, ?);");
		ins.setString(1, title);
		ins.setInt(2, wordcount);
		ins.setInt(3, author_id);
		ins.executeUpdate();
		ins.close();

		// This is the same lookup by text, so titles are expected to be unique. The id found is
		// stored with the title in alt_title.
		PreparedStatement sel = conn.prepareStatement("select title_id from " +
			"titleinfo where title = ?;");
		sel.setString(1, title);
		ResultSet rs = sel.executeQuery();
		int rval = -1;
		if ( rs.next() ) { rval = rs.getInt("title_id"); }
		rs.close();
		sel.close();

		// the title is also recorded as its own alternate title
		PreparedStatement alt = conn.prepareStatement("insert into alt_title " +
			"values (?, ?);");
		alt.setInt(1, rval);
		alt.setString(2, title);
		alt.executeUpdate();
		alt.close();
		return rval;
	}

	/**
	 * Adjust the dates for a data source. Normally this will
	 * expand the period of coverage with each new month's data
	 * loaded
	 *
	 * @param row The unique id for the source document
	 * @param fmdate Earliest source data in the document 
	 * @param todate Most recent source data in the document 
	 *
	 * @exception Exception
	 */
	public void updateSourceDates(int row, String fmdate, String todate)
            throws Exception {

		if ( conn == null ) return;
		PreparedStatement stat = conn.prepareStatement("update datasource " +
			"set datefrom = ?, dateto = ? where rowid = ?");
		stat.setString(1, fmdate);
		stat.setString(2, todate);
		stat.setInt(3, row);
		stat.executeUpdate();
		stat.close();

		int rval = -1;
	}

	public Connection getConn() { return conn; }

	public String getDbName() { return myDbName; }

	// this is handled in one place, so that code can be changed to
	// correspond to changed db schema
	public int[] getSalesColTypes() { return coltypes; }

	/**
	 * Return the earliest date for a sale in booksales.
	 *
	 * @return The first date with sales reported
	 *
	 * @exception Exception
	 */
	public String getMinDate() 
            throws Exception {
		String rval = "";

		if ( conn == null ) return rval;
		Statement stat = conn.createStatement();
		// min over an empty table still returns one row holding null, so this yields null when no
		// sales are loaded. The empty string means only a closed connection.
		ResultSet rs  = stat.executeQuery("select min(sdate) as mindate " +
			"from booksales;");
		if ( rs.next() ) { rval = rs.getString("mindate"); }
		rs.close();
		return rval;
	}

	/**
	 * Return the most recent date for a sale in booksales.
	 *
	 * @return The last date with sales reported
	 *
	 * @exception Exception
	 */
	public String getMaxDate() 
            throws Exception {
		String rval = "";

		if ( conn == null ) return rval;
		Statement stat = conn.createStatement();


		// Same null-on-empty rule as getMinDate. This reads edate, while getMinDate reads sdate.
		ResultSet rs  = stat.executeQuery("select max(edate) as maxdate " +
			"from booksales;");
		if ( rs.next() ) { rval = rs.getString("maxdate"); }
		rs.close();
		return rval;
	}

	// looks the title up among the alternate titles
	public int getTitleId(String title) 
	throws Exception {
		int rval = -1;

		if ( conn == null ) return rval;

		// Looking in alt_title instead of titleinfo lets any recorded variant of a title map to
		// the same id. -1 when none matches.
		PreparedStatement stat = conn.prepareStatement("select id from alt_title " +
			"where title = ?;");
		stat.setString(1, title);
		ResultSet rs = stat.executeQuery();

		if ( rs.next() )  { rval = rs.getInt("id"); rs.close(); }
		else rval = -1;
		stat.close();

		return rval;
	}

	/**
	 * Create prepared statement for inserting book sales data.
	 *
	 * @return The prepared insert statement, or null if it could not be created
	 */
	public PreparedStatement getInsertBookPS() {

		PreparedStatement rval;

		if ( conn == null ) return null;

		try {
			// Fifteen placeholders in booksales column order, typed by getSalesColTypes. A failure
			// is printed and reported as null, not thrown.
			rval = conn.prepareStatement("insert into booksales " +
				"values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
				"?, ?);");
		}
		catch ( Exception e )
		{
			System.out.println("Exception thrown preparing statement " +
				"in getInsertBookPS.");
			rval = null;
		}

		return rval;
	}

	/**
	 * Simple test/demo of velvozo database.
	 * Creates database, opens file and inserts one source record,
	 * then closes it again.
	 *
	 * @exception Exception
	 */
	public static void main(String[] args) 
            throws Exception {
		// open without checking the integrity of the file

		Bakery myBakery = Bakery.createBakery("unittest.db");
		System.out.println("Bakery opened.");

		int srcid = myBakery.addSource("dummySales.xls", "noVendor", 
			"07/04/76", "09/11/01");

		System.out.println("source " + srcid + " added");
		
		myBakery.close();
		System.out.println("...and closed.");
	}
}
