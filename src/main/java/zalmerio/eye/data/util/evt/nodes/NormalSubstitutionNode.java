/*
 * Handles a 4-byte value-substitution token: the opcode, a 2-byte index into the root node's
 * SubArray and a 1-byte type. Rendering looks the value up by index and quotes it when it is an
 * attribute value.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;

public class NormalSubstitutionNode extends BinaryXmlNode
{
	protected int index = 0;
	protected int type = 0;

	public NormalSubstitutionNode()
	{
	}

	public NormalSubstitutionNode(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		readOpcode();
		index = reader.readShort();
		type = 0xff & reader.readByte();

		// The length stays 4 because the data is held in the sub-array after the token stream.
		length = 4;
		tagLength = 4;
		dataLength = 0;
	}

	public String getXml(DataInformation info)
	{
		String result = "";

		// Yields an empty string for an index outside the array or for a slot left null by an
		// unknown type.
		result = info.getRootNode().getXmlFromSubArray(index);
		if (info.isInAttribute())
			result = "\"" + result + "\" ";
		// Reset so that following element content is not wrapped in quotes.
		info.setInAttribute(false);
		return result;
	}
}
