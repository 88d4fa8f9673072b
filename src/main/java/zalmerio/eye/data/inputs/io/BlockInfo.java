package zalmerio.eye.data.inputs.io;

import java.io.Serializable;

/**
 * A block of bytes read from a file and the file position it was read at; used to recognize a
 * file again by its content.
 */
public class BlockInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long point;

	public byte[] bytes;

	public BlockInfo()
	{
	}

	public BlockInfo(long point, byte[] bytes)
	{
		this.point = point;
		this.bytes = bytes;
	}

	public long getPoint()
	{
		return point;
	}

	public void setPoint(long point)
	{
		this.point = point;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public String toString()
	{
		return "BlockInfo[point=" + point + ", length=" + (bytes == null ? 0 : bytes.length) + "]";
	}
}
