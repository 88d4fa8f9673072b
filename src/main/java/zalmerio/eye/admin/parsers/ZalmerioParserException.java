package zalmerio.eye.admin.parsers;

/**
 * Thrown when a pattern cannot be parsed. It can carry the pattern, the parser error and the
 * range of the pattern where the error was found (-1 when unknown).
 */
public class ZalmerioParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	protected String pattern;
	protected String error;
	protected int startErrorIndex = -1;
	protected int endErrorIndex = -1;

	public ZalmerioParserException()
	{
		super();
	}

	public ZalmerioParserException(String message)
	{
		super(message);
	}

	public ZalmerioParserException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public int getStartErrorIndex()
	{
		return startErrorIndex;
	}

	public void setStartErrorIndex(int startErrorIndex)
	{
		this.startErrorIndex = startErrorIndex;
	}

	public int getEndErrorIndex()
	{
		return endErrorIndex;
	}

	public void setEndErrorIndex(int endErrorIndex)
	{
		this.endErrorIndex = endErrorIndex;
	}
}
