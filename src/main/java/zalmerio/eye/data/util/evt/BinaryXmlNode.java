package zalmerio.eye.data.util.evt;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.util.evt.nodes.AttributeNode;
import zalmerio.eye.data.util.evt.nodes.CloseEmptyElementTagNode;
import zalmerio.eye.data.util.evt.nodes.ConditionalSubstitutionNode;
import zalmerio.eye.data.util.evt.nodes.EndElementTagNode;
import zalmerio.eye.data.util.evt.nodes.EndStartElementTagNode;
import zalmerio.eye.data.util.evt.nodes.NormalSubstitutionNode;
import zalmerio.eye.data.util.evt.nodes.OpenStartElementTagNode;
import zalmerio.eye.data.util.evt.nodes.StreamEndSequenceNode;
import zalmerio.eye.data.util.evt.nodes.StreamOpeningSequenceNode;
import zalmerio.eye.data.util.evt.nodes.TemplateInstanceNode;
import zalmerio.eye.data.util.evt.nodes.ValueNode;

/**
 * Base of the binary XML tokens of an evtx chunk. A node covers length bytes from start: a tag of
 * tagLength bytes, then dataLength bytes of data, which are usually child nodes. endOfStream is the
 * offset just past the stream end token once one has been read (0 before), so parents stop there.
 */
public class BinaryXmlNode
{
	/** token codes, the low 4 bits of a token's first byte */
	public static final int TOKEN_END_OF_STREAM = 0x00;
	public static final int TOKEN_OPEN_START_ELEMENT = 0x01;
	public static final int TOKEN_CLOSE_START_ELEMENT = 0x02;
	public static final int TOKEN_CLOSE_EMPTY_ELEMENT = 0x03;
	public static final int TOKEN_END_ELEMENT = 0x04;
	public static final int TOKEN_VALUE = 0x05;
	public static final int TOKEN_ATTRIBUTE = 0x06;
	public static final int TOKEN_TEMPLATE_INSTANCE = 0x0c;
	public static final int TOKEN_NORMAL_SUBSTITUTION = 0x0d;
	public static final int TOKEN_CONDITIONAL_SUBSTITUTION = 0x0e;
	public static final int TOKEN_START_OF_STREAM = 0x0f;

	protected EvtChunk chunk = null;
	protected Object parent = null;
	protected int start = 0;
	protected int length = 0;
	protected int tagLength = 0;
	protected int dataLength = 0;
	protected int opcode = 0;
	/** the high 4 bits of the token byte; 0x04 marks more data, such as an attribute list */
	protected int flags = 0;
	protected int endOfStream = 0;
	protected List<BinaryXmlNode> children = new ArrayList<BinaryXmlNode>();

	public BinaryXmlNode()
	{
	}

	public BinaryXmlNode(EvtChunk chunk, Object parent, int start, int length)
	{
		this.chunk = chunk;
		this.parent = parent;
		this.start = start;
		this.length = length;
	}

	/**
	 * Reads the tag; the base node has none, so all its bytes are data.
	 */
	public void init() throws Exception
	{
		chunk.getReader().setOffset(start);
		tagLength = 0;
		dataLength = length;
	}

	/**
	 * Parses the child nodes after the tag until the data runs out, a token is not known, or the
	 * stream end is reached.
	 */
	public void parseDown() throws Exception
	{
		int dataPos = start + tagLength;
		int dataLen = dataLength;

		BinaryXmlNode child;
		while (dataLen > 0 && endOfStream <= 0)
		{
			child = parseSubNode(dataPos, dataLen);
			if (child == null)
				break;
			children.add(child);
			child.init();
			child.parseDown();
			endOfStream = child.getEndOfStream();

			dataPos += child.getLength();
			dataLen -= child.getLength();
		}
	}

	/**
	 * Reads the token byte at the reader's offset into opcode and flags.
	 */
	protected void readOpcode() throws Exception
	{
		int b = 0xff & chunk.getReader().readByte();
		opcode = b & 0x0f;
		flags = (b >> 4) & 0x0f;
	}

	/**
	 * Creates the node for the token at pos, not yet initialized; null for a token this parser
	 * does not read. The reader is left at pos.
	 */
	protected BinaryXmlNode parseSubNode(int pos, int len) throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(pos);
		int token = 0x0f & reader.readByte();
		reader.setOffset(pos);

		switch (token)
		{
		case TOKEN_END_OF_STREAM:
			return new StreamEndSequenceNode(chunk, this, pos, len);
		case TOKEN_OPEN_START_ELEMENT:
			return new OpenStartElementTagNode(chunk, this, pos, len);
		case TOKEN_CLOSE_START_ELEMENT:
			return new EndStartElementTagNode(chunk, this, pos, len);
		case TOKEN_CLOSE_EMPTY_ELEMENT:
			return new CloseEmptyElementTagNode(chunk, this, pos, len);
		case TOKEN_END_ELEMENT:
			return new EndElementTagNode(chunk, this, pos, len);
		case TOKEN_VALUE:
			return new ValueNode(chunk, this, pos, len);
		case TOKEN_ATTRIBUTE:
			return new AttributeNode(chunk, this, pos, len);
		case TOKEN_TEMPLATE_INSTANCE:
			return new TemplateInstanceNode(chunk, this, pos, len);
		case TOKEN_NORMAL_SUBSTITUTION:
			return new NormalSubstitutionNode(chunk, this, pos, len);
		case TOKEN_CONDITIONAL_SUBSTITUTION:
			return new ConditionalSubstitutionNode(chunk, this, pos, len);
		case TOKEN_START_OF_STREAM:
			return new StreamOpeningSequenceNode(chunk, this, pos, len);
		default:
			return null;
		}
	}

	/**
	 * The XML of the children in order; a node without children writes nothing.
	 */
	public String getXml(DataInformation info)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < children.size(); i++)
		{
			sb.append(children.get(i).getXml(info));
		}
		return sb.toString();
	}

	public EvtChunk getChunk()
	{
		return chunk;
	}

	public Object getParent()
	{
		return parent;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getTagLength()
	{
		return tagLength;
	}

	public int getDataLength()
	{
		return dataLength;
	}

	public int getOpcode()
	{
		return opcode;
	}

	public int getFlags()
	{
		return flags;
	}

	public int getEndOfStream()
	{
		return endOfStream;
	}

	public List<BinaryXmlNode> getChildren()
	{
		return children;
	}
}
