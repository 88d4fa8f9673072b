/*
 * Top node of a record's binary XML. It parses the token stream through the inherited parseDown,
 * then parses the SubArray of substitution values that follows the stream's end, which the
 * substitution nodes later query by index.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.EvtChunk;

public class RootNode extends BinaryXmlNode
{
	protected SubArray array = new SubArray();

	public RootNode()
	{
	}

	public RootNode(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		tagLength = 0;
		dataLength = length;
		// Positions the reader at start, because StreamOpeningSequenceNode reads from the current
		// offset without setting it.
		chunk.getReader().setOffset(start);
	}

	public void parseDown() throws Exception
	{
		super.parseDown();
		// The sub-array runs from the stream end to the node's end: with a start of 100, a length
		// of 200 and an endOfStream of 220, it spans 80 bytes.
		array = new SubArray(chunk, this, endOfStream, length - endOfStream + start);
		array.init();
		array.parseDown();
	}

	public String getXmlFromSubArray(int index)
	{
		return array.getXmlObject(index);
	}
}
