/*
 * Handles an inline typed value: the opcode is followed by a 1-byte type code, and the value bytes
 * start at start+2. Those bytes are decoded by the VarientType the factory picks, and the node's
 * length becomes 2 plus the value's reported length.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class ValueNode extends BinaryXmlNode
{
	protected int type = 0;
	protected VarientType result = null;

	public ValueNode()
	{
	}

	public ValueNode(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		readOpcode();
		type = 0xff & reader.readByte();

		length = 2;
		tagLength = 2;
		// The value is created with length 0 here, so its real size comes from its getLength after
		// parsing.
		dataLength = length - 2;
	}

	public void parseDown() throws Exception
	{
		result = VarientType.createNewVarient(type, chunk, start + 2, dataLength, 0);
		// For an unknown type code, length stays 2 and the parent advances only past the header.
		if (result != null)
		{
			result.init();
			result.parseDown();
			dataLength = result.getLength();
			length = dataLength + tagLength;
		}

	}

	public String getXml(DataInformation info)
	{
		VarientType value = result;
		String result = "";
		if (value != null)
		{
			boolean inAtt = info.isInAttribute();
			result = value.getXml();
			if (inAtt)
				result = "\"" + result + "\" ";
		}
		// Cleared even when there is no value, so a failed attribute value does not quote later
		// text.
		info.setInAttribute(false);
		return result;
	}
}
