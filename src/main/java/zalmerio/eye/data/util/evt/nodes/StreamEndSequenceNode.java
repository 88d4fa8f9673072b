/*
 * Handles the one-byte token that ends a token stream; it records endOfStream as the offset just
 * past that byte, which parents pass upward and RootNode uses as the start of the sub-array.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.EvtChunk;

public class StreamEndSequenceNode extends BinaryXmlNode
{
	public StreamEndSequenceNode()
	{
	}

	public StreamEndSequenceNode(EvtChunk chunk, BinaryXmlNode parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		chunk.getReader().setOffset(start);
		chunk.getReader().readByte();
		length = 1;
		endOfStream = start + length;
	}

	public void parseDown() throws Exception
	{
	}
}
