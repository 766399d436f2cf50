/*
 * Exports a database loaded from the Reports PubIt file and reads the workbook back with jxl.
 */
package velvozo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteXLSTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everySaleIsExportedWithItsTitle() throws Exception {
		Bakery bakery = Bakery.createBakery(tmp.newFile("sales.db").getPath());
		new LoadPubIt(bakery, Reports.pubIt(tmp.newFile("p.xls")));
		File file = tmp.newFile("export.xls");

		new WriteXLS(bakery, file.getPath()).write();

		Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
		// A header row plus the three PubIt sales; the blank report row adds nothing.
		assertEquals(4, sheet.getRows());
		assertEquals("Title", sheet.getCell(2, 0).getContents());
		assertEquals("Royalty %", sheet.getCell(10, 0).getContents());
		assertEquals("Moon Novel", sheet.getCell(2, 1).getContents());
		assertEquals("Sun Story", sheet.getCell(2, 2).getContents());
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// jxl gives date cells as GMT instants, so formatting in GMT keeps 20110302 from shifting
		// by a day.
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals("20110302", day.format(((DateCell) sheet.getCell(3, 2)).getDate()));
		assertEquals(3, ((NumberCell) sheet.getCell(7, 1)).getValue(), 0);
		// Money and rate are stored as cents and percent, and the export divides them by 100: 649
		// gives 6.49 and 65 gives 0.65.
		assertEquals(6.49, ((NumberCell) sheet.getCell(6, 1)).getValue(), 0.0001);
		assertEquals(0.65, ((NumberCell) sheet.getCell(10, 1)).getValue(), 0.0001);
	}
}
