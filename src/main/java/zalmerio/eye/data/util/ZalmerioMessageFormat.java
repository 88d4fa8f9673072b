package zalmerio.eye.data.util;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A MessageFormat whose parse can be told not to throw: with exceptions off, text that does not
 * match the pattern gives null instead of an error.
 */
public class ZalmerioMessageFormat extends MessageFormat
{
	private static final long serialVersionUID = 1L;

	protected boolean throwExceptions = true;

	public ZalmerioMessageFormat(String pattern)
	{
		super(pattern);
	}

	public boolean isThrowExceptions()
	{
		return throwExceptions;
	}

	public void setThrowExceptions(boolean throwExceptions)
	{
		this.throwExceptions = throwExceptions;
	}

	/**
	 * The arguments found in the text; when it does not match, null with exceptions off, else an
	 * IllegalArgumentException holding the ParseException.
	 */
	@Override
	public Object[] parse(String source)
	{
		ParsePosition pos = new ParsePosition(0);
		Object[] result = parse(source, pos);
		if (pos.getIndex() == 0)
		{
			if (!throwExceptions)
			{
				return null;
			}
			throw new IllegalArgumentException(new ParseException("MessageFormat parse error!", pos.getErrorIndex()));
		}
		return result;
	}
}
