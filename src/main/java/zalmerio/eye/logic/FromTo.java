package zalmerio.eye.logic;

/**
 * An inclusive range of column indexes, from the first column to the last; both 0 until set.
 */
public class FromTo
{
	protected int from;
	protected int to;

	public FromTo()
	{
	}

	public FromTo(int from, int to)
	{
		this.from = from;
		this.to = to;
	}

	public int getFrom()
	{
		return from;
	}

	public void setFrom(int from)
	{
		this.from = from;
	}

	public int getTo()
	{
		return to;
	}

	public void setTo(int to)
	{
		this.to = to;
	}

	public String toString()
	{
		return from + "-" + to;
	}
}
