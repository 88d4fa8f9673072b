package zalmerio.eye.data.util.evt;

/**
 * A template definition stored in the chunk: 4-byte offset of the next template, 16-byte GUID,
 * 4-byte data size, then the template's binary XML up to its stream end.
 */
public class TemplateXMLNode extends BinaryXmlNode
{
	protected int nextOffset = 0;
	protected byte[] guid = new byte[16];

	public TemplateXMLNode()
	{
	}

	public TemplateXMLNode(EvtChunk chunk, BinaryXmlNode parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		nextOffset = reader.readInt();
		reader.readBytes(guid);
		dataLength = reader.readInt();
		tagLength = 24;
		length = tagLength + dataLength;
	}

	public int getNextOffset()
	{
		return nextOffset;
	}

	public byte[] getGuid()
	{
		return guid;
	}
}
