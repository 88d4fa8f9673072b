/*
 * Handles an attribute token: it reads a 4-byte offset to the attribute's name and resolves that
 * name through the chunk's name-string cache. On output it emits "name=" followed by the inherited
 * rendering, with the in-attribute flag set so the value node that follows wraps its text in
 * quotes.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.NameString;

public class AttributeNode extends BinaryXmlNode
{
	protected int pointer = 0;

	public AttributeNode()
	{
	}

	public AttributeNode(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		readOpcode();
		// Chunk offset of the NameString holding the attribute's name.
		pointer = reader.readInt();
		// Header is 1 opcode byte plus the 4-byte pointer.
		tagLength = 5;
		dataLength = length - tagLength;
	}

	public void parseDown() throws Exception
	{
		// A pointer before this node means the name was stored earlier in the chunk and its bytes
		// are not part of this node. In that case the name is parsed only if it is not already
		// cached, and the node stays 5 bytes long. Otherwise the name sits inline after the
		// header. For example, a 20-byte inline name gives a length of 25.
		if (pointer < start)
		{
			if (chunk.getNameString(pointer) == null)
			{
				NameString nameString = new NameString(chunk, this, pointer, dataLength);
				nameString.init();
				nameString.parseDown();
				chunk.setNameString(pointer, nameString);
			}
			dataLength = 0;
		}
		else
		{
			NameString nameString = new NameString(chunk, this, pointer, dataLength);
			nameString.init();
			nameString.parseDown();
			chunk.setNameString(pointer, nameString);
			dataLength = nameString.getLength();
		}
		length = tagLength + dataLength;
	}

	public String getXml(DataInformation info)
	{
		NameString nameString = chunk.getNameString(pointer);
		String result = "";
		// If the name is missing from the cache, the result is an empty string and the attribute
		// flag is left unchanged.
		if (nameString != null)
		{
			result = nameString.getName() + "=";
			info.setInAttribute(true);
			result += super.getXml(info);
		}
		return result;
	}
}
