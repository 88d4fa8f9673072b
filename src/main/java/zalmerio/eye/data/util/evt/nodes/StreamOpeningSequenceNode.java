/*
 * Consumes a 4-byte stream header of two single bytes and a short, read from wherever the reader
 * currently is, since init does not set the offset; the node has no content beyond those bytes.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.EvtChunk;

public class StreamOpeningSequenceNode extends BinaryXmlNode
{
	public StreamOpeningSequenceNode()
	{
	}

	public StreamOpeningSequenceNode(EvtChunk chunk, BinaryXmlNode parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		chunk.getReader().readByte();
		chunk.getReader().readByte();
		chunk.getReader().readShort();
		length = 4;
		tagLength = 4;
		dataLength = 0;
	}

	public void parseDown() throws Exception
	{
	}
}
