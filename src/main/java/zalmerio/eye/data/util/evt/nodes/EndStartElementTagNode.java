/*
 * Handles the one-byte token that ends a start tag's attribute list and emits ">". It leaves the
 * element stack alone, so the element stays open until an EndElementTagNode pops it.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtChunk;

public class EndStartElementTagNode extends BinaryXmlNode
{
	public EndStartElementTagNode()
	{
	}

	public EndStartElementTagNode(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		chunk.getReader().setOffset(start);
		chunk.getReader().readByte();
		length = 1;
	}

	/**
	 * Has no children: the whole token is the single byte read in init.
	 */
	public void parseDown() throws Exception
	{
	}

	public String getXml(DataInformation info)
	{
		return ">\n";
	}
}
