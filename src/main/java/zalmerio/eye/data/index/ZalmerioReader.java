/*
 * Pulls characters one at a time from the wrapped stream until it yields END_OF_BUFFER_CHAR; close
 * leaves the stream untouched.
 */
package zalmerio.eye.data.index;

import java.io.Reader;

import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioCharStream;

/**
 * Adapts an ZalmerioCharStream to java.io.Reader for the index code.
 */
public class ZalmerioReader extends Reader
{
	public static final char END_OF_BUFFER_CHAR = 65535;

	private ZalmerioCharStream cs = null;

	public ZalmerioReader()
	{
	}

	public ZalmerioReader(ZalmerioCharStream cs)
	{
		this.cs = cs;
	}

	public void close()
	{
	}

	public int read(char[] cbuf, int off, int len)
	{
		int count = 0;
		try
		{
			for(int i = off; i < off + len; i++)
			{
				cbuf[i] = cs.readChar();
				// The end marker is written into cbuf but not counted, so callers never see it.
				if(cbuf[i] == END_OF_BUFFER_CHAR)
					break;
				count++;
			}
		}
		catch(Exception e)
		{
		}

		// -1, Reader's end-of-stream signal, comes back whenever nothing was read, including after
		// an exception or with no stream set.
		return count == 0 ? -1 : count;
	}

	public ZalmerioCharStream getCs()
	{
		return cs;
	}

	public void setCs(ZalmerioCharStream cs)
	{
		this.cs = cs;
	}
}
