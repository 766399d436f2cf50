/*
 * Checks how Bakery creates, opens and converts database files, each in a JUnit temporary folder.
 * A file created twice over still opens with its path as its name, and an empty file is refused. A
 * file that oldBakery writes in an older layout is converted when opened, while a newer version
 * number is refused.
 */
package velvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BakeryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aBakeryCreatedTwiceOpensWithItsName() throws Exception {
		String path = tmp.newFile("sales.db").getPath();
		Bakery.createBakery(path).close();
		// Creating over an existing database must not fail, and the file it leaves must still
		// open.
		Bakery.createBakery(path).close();

		Bakery bakery = Bakery.openBakery(path);
		assertEquals(path, bakery.getDbName());
		bakery.close();
	}

	@Test
	public void aFileThatIsNotABakeryGivesNull() throws Exception {
		// An empty file holds no tables, so openBakery answers null rather than throwing.
		assertNull(Bakery.openBakery(tmp.newFile("other.db").getPath()));
	}

	@Test
	public void anOlderLayoutIsConvertedAndANewerOneRefused() throws Exception {
		String older = oldBakery("0.4.2");
		Bakery bakery = Bakery.openBakery(older);
		// After conversion the sales come back through currentview with their titles, titleinfo
		// lists each title once, and the stored version reads 0.5.0.
		assertEquals(Arrays.asList("Moon Novel|20110201", "Sun Story|20110301"), Reports.rows(
			bakery, "select title, sdate from currentview order by title"));
		assertEquals(Arrays.asList("Moon Novel", "Sun Story"), Reports.rows(bakery,
			"select title from titleinfo order by title"));
		assertEquals(Arrays.asList("0.5.0"), Reports.rows(bakery, "select version from bakeshopid"));
		bakery.close();

		// Version 0.6.0 is newer than the 0.5.0 layout, so openBakery returns null.
		assertNull(Bakery.openBakery(oldBakery("0.6.0")));
	}

	// a file in the 0.4.x layout: booksales holds the title text
	private String oldBakery(String version) throws Exception {
		String path = tmp.newFile().getPath();
		// Loads the SQLite JDBC driver so DriverManager can open the jdbc:sqlite URL.
		Class.forName("org.sqlite.JDBC");
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
		Statement stat = conn.createStatement();
		stat.executeUpdate("create table bakeshopid(idstring, version, created)");
		stat.executeUpdate("create table booksales(sourceid integer, vendor char, title char, "
			+ "sdate date, edate date, currency char, royalty decimal, totsold integer, "
			+ "returns integer, netsold integer, royrate integer, listprice decimal, "
			+ "deductions decimal, vendorsid char, channel char)");
		PreparedStatement id = conn.prepareStatement("insert into bakeshopid values (?, ?, ?)");
		id.setString(1, "MAGIC VELVOZO");
		id.setString(2, version);
		id.setString(3, "20110601");
		id.executeUpdate();
		// Only sourceid, vendor, title and dates are set; each sale starts and ends on the same
		// day.
		PreparedStatement sale = conn.prepareStatement("insert into booksales (sourceid, vendor, "
			+ "title, sdate, edate) values (1, 'PubIt', ?, ?, ?)");
		for (String[] row : new String[][] { { "Moon Novel", "20110201" },
				{ "Sun Story", "20110301" } }) {
			sale.setString(1, row[0]);
			sale.setString(2, row[1]);
			sale.setString(3, row[1]);
			sale.executeUpdate();
		}
		conn.close();
		return path;
	}
}
