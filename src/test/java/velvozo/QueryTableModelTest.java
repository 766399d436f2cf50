/*
 * Checks how QueryTableModel shows the cells of a small SQLite table of currency, netsold and
 * royalty, where money is held in cents.
 */
package velvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sqlite.SQLiteJDBCLoader;

public class QueryTableModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private QueryTableModel model = new QueryTableModel();

	@Before
	public void connect() throws Exception {
		String path = tmp.newFile("model.db").getPath();
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
		conn.createStatement().executeUpdate("create table sales(currency, netsold, royalty)");
		PreparedStatement ins = conn.prepareStatement("insert into sales values (?, ?, ?)");
		// Royalties are cents stored as REAL, so 1250 should show as 12.50, 499 as 4.99 and 80 as
		// 0.80.
		Object[][] rows = { { "USD", 12, 1250f }, { "GBP", 3, 499f }, { "EUR", 1, 80f } };
		for (Object[] row : rows) {
			ins.setString(1, (String) row[0]);
			ins.setInt(2, (Integer) row[1]);
			ins.setFloat(3, (Float) row[2]);
			ins.executeUpdate();
		}
		conn.close();
		// The model opens the file by URL after the setup connection is closed.
		model.setHostURL("jdbc:sqlite:" + path);
	}

	@Test
	public void integersComeBackRawAndMoneyGetsTheSymbolOfItsCurrency() {
		model.setQuery("select * from sales");

		// Integers come back as Integer on either engine, so this check runs before the
		// assumption.
		assertEquals(12, model.getValueAt(0, 1));
		assumeNativeEngine();
		// The symbol follows the currency in the same row: USD gives $, GBP gives £ and EUR gives
		// €.
		assertEquals("$ 12.50", model.getValueAt(0, 2));
		assertEquals("\u00a3 4.99", model.getValueAt(1, 2));
		assertEquals("\u20ac 0.80", model.getValueAt(2, 2));
	}

	@Test
	public void withoutACurrencyColumnMoneyHasNoSymbol() {
		model.setQuery("select royalty from sales");
		assumeNativeEngine();

		// With no currency column the amount gets two decimals and no symbol.
		assertEquals("12.50", model.getValueAt(0, 0));
	}

	// the driver's pure-Java engine, used where it has no native library (Arm), reports REAL
	// values as text, which the model shows as they are
	private static void assumeNativeEngine() {
		assumeTrue(SQLiteJDBCLoader.isNativeMode());
	}
}
