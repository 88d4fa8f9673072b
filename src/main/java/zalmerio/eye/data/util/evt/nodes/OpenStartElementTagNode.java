/*
 * Parses an element's start tag and its content. The header holds the opcode, a skipped 2-byte
 * field, a 4-byte data size and a 4-byte name pointer. parseDown resolves the name, either from
 * the cache or inline, and skips the attribute-list size when flag bit 0x04 is set. parseDown0
 * then turns the remaining bytes into child nodes through the inherited parseSubNode. On output,
 * getXml pushes this node onto the element stack that the end and close-empty tokens later pop.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.NameString;

public class OpenStartElementTagNode extends BinaryXmlNode
{
	/**
	 * Read once from configuration and defaulting to true. When true, children are parsed until an
	 * end or close-empty token appears, whatever the declared size. When false, parsing stops once
	 * the declared bytes are used up or a child reports the end of the stream.
	 */
	protected static final boolean LOOK_FOR_ELEMENT_CLOSE;
	protected int pointer = 0;
	protected String tagName = "";
	
	static
	{
		Configuration config = Configuration.getInstance();
		LOOK_FOR_ELEMENT_CLOSE = config.getPropertiesManager().getPropertyAsBoolean("winevent.evtx.lookForCloseElement", true);
	}

	public OpenStartElementTagNode()
	{
	}

	public OpenStartElementTagNode(EvtChunk chunk, BinaryXmlNode parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		readOpcode();
		reader.readShort();
		// The size counts the bytes after the size field. The 7 bytes before its end (opcode,
		// 2-byte field, 4-byte size) are added to it, so a size of 40 gives a length of 47.
		int len = reader.readInt();
		dataLength = len;

		length = dataLength + 7;
		pointer = reader.readInt();
		// 7 header bytes plus the 4-byte name pointer.
		tagLength = 11;
	}

	public void parseDown() throws Exception
	{
		NameString nameString = null;
		EvtByteArrayReader reader = chunk.getReader();
		// A pointer before this node refers to a name defined earlier, whose bytes are not added
		// to tagLength. Parsing an uncached name moves the reader, so the offset is restored to
		// the first byte after the header.
		if (pointer < start)
		{
			if ((flags & 0x04) != 0)
			{
			}
			nameString = chunk.getNameString(pointer);
			if (nameString == null)
			{
				nameString = new NameString(chunk, this, pointer, dataLength);
				nameString.init();
				nameString.parseDown();
				chunk.setNameString( pointer, nameString);
				reader.setOffset(start + tagLength);
			}
		}
		else
		{
			// The name sits inline after the header, so its byte length extends the tag before the
			// child data starts.
			nameString = new NameString(chunk, this, pointer, dataLength);
			nameString.init();
			nameString.parseDown();
			chunk.setNameString(pointer, nameString);
			if ((flags & 0x04) != 0)
			{
				tagLength += nameString.getLength();
			}
			else
				tagLength += nameString.getLength();
		}

		tagName = nameString.getName();
		if ((flags & 0x04) != 0)
		{
			// element carries an attribute list: skip its 4-byte size field
			int dataPos = start + tagLength;
			reader.setOffset(dataPos);
			reader.readInt();
			tagLength += 4;
			reader.setOffset(start + tagLength);
		}

		// Bytes left for children: with a length of 47 and a tagLength of 11 + 20 (name) + 4
		// (attribute size) = 35, dataLength is 12.
		dataLength = length - tagLength;

		parseDown0();
	}

	public void parseDown0() throws Exception
	{
		int dataPos = start + tagLength;
		int dataLen = dataLength;

		boolean foundEndTag = false;

		BinaryXmlNode child;
		// endOfStream comes from the most recent child, so a stream end inside the content halts
		// the size-bounded mode.
		while ((LOOK_FOR_ELEMENT_CLOSE && !foundEndTag) || (!LOOK_FOR_ELEMENT_CLOSE && ((dataLen > 0) && (endOfStream <= 0))))
		{
			child = parseSubNode(dataPos, dataLen);
			// A null child stops parsing at once, and the remaining bytes are not consumed.
			if (child == null)
				break;
			if ((child instanceof EndElementTagNode) || (child instanceof CloseEmptyElementTagNode))
			{
				foundEndTag = true;
			}
			// Each child is added first, then initialised and parsed, and its final length is used
			// to advance the position.
			children.add(child);
			child.init();
			child.parseDown();
			endOfStream = child.getEndOfStream();

			dataPos += child.getLength();
			dataLen -= child.getLength();

		}

		// If the children ran past the declared size, the overrun is added to length so the parent
		// skips every byte consumed; for example, a dataLen of -3 makes length 3 larger.
		if (dataLen < 0)
		{
			length -= dataLen;
		}
	}

	public String getXml(DataInformation info)
	{
		String result = "";
		// An element with an empty name renders nothing and is not pushed onto the element stack.
		if (tagName.length() > 0)
		{
			info.addElement(this);
			result = "<" + tagName + " ";
			result += super.getXml(info);
		}
		return result;
	}

	public String getTagName()
	{
		return tagName;
	}

	public void setTagName(String tagName)
	{
		this.tagName = tagName;
	}
}
