/*
 * Handles a 4-byte substitution token made of the opcode, a 2-byte index and a 1-byte value type.
 * The value itself lives in the root node's SubArray, so rendering fetches it by index. The text
 * is quoted when it follows an attribute name, and the attribute flag is then cleared.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;

public class ConditionalSubstitutionNode extends BinaryXmlNode
{
	protected int index = 0;
	protected int type = 0;

	public ConditionalSubstitutionNode()
	{
	}

	public ConditionalSubstitutionNode(EvtChunk chunk, Object parent, int start, int length)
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

		// The length is fixed at 4 because the substituted data is stored in the sub-array, not
		// after this token.
		length = 4;
		tagLength = 4;
		dataLength = 0;
	}

	public String getXml(DataInformation info)
	{
		String result = "";

		// An out-of-range index, or a slot whose type was unknown, yields an empty string.
		result = info.getRootNode().getXmlFromSubArray(index);
		if (info.isInAttribute())
			result = "\"" + result + "\" ";
		// Cleared so that values after the attribute are not quoted.
		info.setInAttribute(false);
		return result;
	}
}
