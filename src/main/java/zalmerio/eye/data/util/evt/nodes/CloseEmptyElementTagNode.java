/*
 * Handles the one-byte token that ends an element with no content; rendering closes the tag with
 * "/>" and pops the element that OpenStartElementTagNode.getXml pushed.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtChunk;

public class CloseEmptyElementTagNode extends BinaryXmlNode
{
	public CloseEmptyElementTagNode()
	{
	}

	public CloseEmptyElementTagNode(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		chunk.getReader().setOffset(start);
		chunk.getReader().readByte();
		length = 1;
	}

	public String getXml(DataInformation info)
	{
		// Popping here keeps the element stack in step, so a later EndElementTagNode names the
		// right enclosing element.
		info.removeLastElement();
		return "/>\n";
	}
}
