/*
 * Handles a token that refers to a template definition. It reads the opcode, one skipped byte, a
 * 4-byte template id and a 4-byte chunk offset of the template. Templates are parsed once and
 * cached in the chunk by that offset, and rendering delegates to the cached template.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.TemplateXMLNode;

public class TemplateInstanceNode extends BinaryXmlNode
{
	protected int templateId = 0;
	protected int pointer = 0;

	public TemplateInstanceNode()
	{
	}

	public TemplateInstanceNode(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		readOpcode();
		reader.readByte();
		templateId = reader.readInt();
		pointer = reader.readInt();

		// 1 opcode byte, 1 skipped byte, 4-byte id and 4-byte pointer.
		tagLength = 10;
		dataLength = length - tagLength;
	}

	public void parseDown() throws Exception
	{
		// A template stored earlier contributes no bytes, so length stays 10. If that template
		// reached its stream end, this node's own end of stream is just past its header, so the
		// sub-array begins right after it.
		if (pointer < start)
		{
			dataLength = 0;
			TemplateXMLNode template = chunk.getTemplate( pointer);
			if (template == null)
			{
				template = new TemplateXMLNode(chunk, this, pointer, dataLength);
				template.init();
				template.parseDown();
				chunk.setTemplate(pointer, template);
			}
			int eos = template.getEndOfStream();
			if (eos > 0)
				endOfStream = start + tagLength;
		}
		else
		{
			TemplateXMLNode template = new TemplateXMLNode(chunk, this, pointer, dataLength);
			template.init();
			template.parseDown();
			chunk.setTemplate(pointer, template);
			dataLength = template.getLength();
			endOfStream = template.getEndOfStream();
		}

		length = dataLength + tagLength;
	}

	public String getXml(DataInformation info)
	{
		// Rendering looks the template up again by pointer and returns an empty string if it was
		// never cached.
		TemplateXMLNode template = chunk.getTemplate(pointer);
		if (template != null)
		{
			return template.getXml(info);
		}

		return "";
	}
}
