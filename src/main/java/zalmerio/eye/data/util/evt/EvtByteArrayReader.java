package zalmerio.eye.data.util.evt;

import java.io.EOFException;

/**
 * Reads little-endian values from the bytes of an event log chunk at a movable offset. Every read
 * starts at the current offset and moves it past the bytes read.
 */
public class EvtByteArrayReader
{
	protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	protected byte[] bytes = null;

	protected int offset = 0;

	public EvtByteArrayReader(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public int getLength()
	{
		return bytes.length;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	protected void checkAvailable(int count) throws EOFException
	{
		if ((offset < 0) || (offset + count > bytes.length))
		{
			throw new EOFException("Cannot read " + count + " bytes at offset " + offset + " of " + bytes.length);
		}
	}

	public byte readByte() throws EOFException
	{
		checkAvailable(1);
		return bytes[offset++];
	}

	public short readShort() throws EOFException
	{
		checkAvailable(2);
		int value = (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
		offset += 2;
		return (short) value;
	}

	public int readInt() throws EOFException
	{
		checkAvailable(4);
		int value = (bytes[offset] & 0xFF)
				| ((bytes[offset + 1] & 0xFF) << 8)
				| ((bytes[offset + 2] & 0xFF) << 16)
				| ((bytes[offset + 3] & 0xFF) << 24);
		offset += 4;
		return value;
	}

	/**
	 * An unsigned 32-bit value, e.g. the bytes FF FF FF FF give 4294967295.
	 */
	public long readUInt() throws EOFException
	{
		return readInt() & 0xFFFFFFFFL;
	}

	public long readLong() throws EOFException
	{
		long low = readUInt();
		long high = readUInt();
		return (high << 32) | low;
	}

	/**
	 * Fills the array from the current offset.
	 */
	public void readBytes(byte[] dest) throws EOFException
	{
		checkAvailable(dest.length);
		System.arraycopy(bytes, offset, dest, 0, dest.length);
		offset += dest.length;
	}

	/**
	 * Moves to the given offset, then fills the array from there.
	 */
	public void readBytes(int offset, byte[] dest) throws EOFException
	{
		this.offset = offset;
		readBytes(dest);
	}

	/**
	 * A GUID in its registry form, e.g. {54849625-5478-4994-A5BA-3E3B0328C30D}: the first three
	 * groups are stored little-endian, the last eight bytes in order.
	 */
	public String readGuid() throws EOFException
	{
		long data1 = readUInt();
		int data2 = readShort() & 0xFFFF;
		int data3 = readShort() & 0xFFFF;
		byte[] data4 = new byte[8];
		readBytes(data4);

		StringBuilder sb = new StringBuilder(38);
		sb.append('{');
		appendHex(sb, data1, 8);
		sb.append('-');
		appendHex(sb, data2, 4);
		sb.append('-');
		appendHex(sb, data3, 4);
		sb.append('-');
		sb.append(bytesToHex(data4, 0, 2));
		sb.append('-');
		sb.append(bytesToHex(data4, 2, 6));
		sb.append('}');
		return sb.toString();
	}

	protected static void appendHex(StringBuilder sb, long value, int digits)
	{
		for (int i = digits - 1; i >= 0; i--)
		{
			sb.append(HEX_CHARS[(int) ((value >> (i * 4)) & 0x0F)]);
		}
	}

	/**
	 * Upper case hex of the bytes with no separators, e.g. {0x0A, 0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes)
	{
		if (bytes == null)
		{
			return "";
		}
		return bytesToHex(bytes, 0, bytes.length);
	}

	public static String bytesToHex(byte[] bytes, int from, int count)
	{
		char[] chars = new char[count * 2];
		for (int i = 0; i < count; i++)
		{
			int b = bytes[from + i] & 0xFF;
			chars[i * 2] = HEX_CHARS[b >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[b & 0x0F];
		}
		return new String(chars);
	}
}
