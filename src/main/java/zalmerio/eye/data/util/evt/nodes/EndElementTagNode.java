/*
 * Handles the one-byte token that closes an element: it pops the most recent open element from the
 * DataInformation stack and emits a closing tag with that element's name.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtChunk;

public class EndElementTagNode extends BinaryXmlNode
{
	public EndElementTagNode()
	{
	}

	public EndElementTagNode(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		chunk.getReader().setOffset(start);
		chunk.getReader().readByte();
		length = 1;
		tagLength = 1;
		dataLength = 0;
	}

	public String getXml(DataInformation info)
	{
		BinaryXmlNode node = info.getLastElement();
		// The pop happens whatever the popped node is, so each end token consumes exactly one
		// stack entry.
		info.removeLastElement();

		// Only OpenStartElementTagNode entries carry a tag name; any other entry renders as an
		// empty string.
		if (node instanceof OpenStartElementTagNode)
		{
			String tagName = ((OpenStartElementTagNode) node).getTagName();

			return "\n</" + tagName + ">\n";
		}
		else
			return "";
	}
}
