package velvozo;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Base class of the Load* classes: turns the text cells of a sales report into the values the
 * loaders bind.
 */
public abstract
class DataLoader
{
	/**
	 * Reads the sign and the digits of the text as an int, so money such as "$4.99" gives 499
	 * cents, "1,234" gives 1234 and "-2" gives -2. Text without a digit gives 0.
	 */
	protected static int
	intValue(String text)
	{
		String digits = text.replaceAll("[^0-9]", "");
		if(digits.length() == 0)
			return 0;
		int value = Integer.parseInt(digits);
		// a minus sign before the first digit makes the value negative
		return text.matches("[^0-9]*-.*") ? -value : value;
	}

	/**
	 * Undoes what a failed load has written and turns auto-commit back on; the loader throws the
	 * IOException returned, so its caller learns of the failure.
	 */
	protected static IOException
	failed(Bakery bakery, Exception e)
	{
		try
		{
			bakery.getConn().rollback();
			bakery.getConn().setAutoCommit(true);
		}
		catch(SQLException rollbackError)
		{
			// a failure before the load turned auto-commit off has nothing to undo
		}
		return new IOException(e);
	}

	/**
	 * Drops one pair of surrounding double quotes; text without them comes back as it is.
	 */
	protected static String
	unquote(String text)
	{
		if(text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
			return text.substring(1, text.length() - 1);
		return text;
	}
}
