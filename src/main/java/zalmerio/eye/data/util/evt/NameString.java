package zalmerio.eye.data.util.evt;

/**
 * An element or attribute name stored in the chunk: 4-byte offset of the next name, 2-byte hash,
 * 2-byte character count, the UTF-16LE characters and a 2-byte terminator.
 */
public class NameString extends BinaryXmlNode
{
	protected int nextOffset = 0;
	protected int hash = 0;
	protected String name = "";

	public NameString()
	{
	}

	public NameString(EvtChunk chunk, BinaryXmlNode parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		nextOffset = reader.readInt();
		hash = 0xffff & reader.readShort();
		int charCount = 0xffff & reader.readShort();
		tagLength = 8;
		dataLength = charCount * 2 + 2;
		length = tagLength + dataLength;
	}

	public void parseDown() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start + tagLength);
		byte[] bytes = new byte[dataLength - 2];
		reader.readBytes(bytes);
		name = new String(bytes, "UTF-16LE");
	}

	public String getName()
	{
		return name;
	}

	public int getHash()
	{
		return hash;
	}

	public int getNextOffset()
	{
		return nextOffset;
	}

	public String toString()
	{
		return name;
	}
}
