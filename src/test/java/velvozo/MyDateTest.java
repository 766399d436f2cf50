/*
 * Checks that MyDate reads each text format the loaders meet and prints it as yyyyMMdd.
 */
package velvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MyDateTest {
	@Test
	public void eachFormatGivesItsDate() {
		// Times are dropped, a two-digit year 11 means 2011, and a month without a day gives its
		// first day.
		String[][] dates = {
			{ "02/15/2011", "20110215" },
			{ "25-Dec-2011", "20111225" },
			{ "20111031", "20111031" },
			{ "02/15/2011 10:20:30", "20110215" },
			{ "2011-02-15 10:20:30", "20110215" },
			{ "Feb 15, 2011", "20110215" },
			{ "February 2011", "20110201" },
			{ "02/15/11", "20110215" } };
		for (String[] date : dates) {
			assertEquals(date[0], date[1], new MyDate(date[0]).toString());
		}
	}

	@Test
	public void unparseableTextIsNotGood() {
		assertFalse(new MyDate("next Tuesday").isGood());
	}
}
