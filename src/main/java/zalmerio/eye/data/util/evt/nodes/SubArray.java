/*
 * Parses the table of substitution values that follows a token stream. The layout is a 4-byte
 * count, then one 4-byte descriptor per value, then the value data packed in order. init reads the
 * count and descriptors, parseDown decodes each value through the VarientType factory, and
 * getXmlObject renders one value by index. It returns an empty string for a bad index or an
 * unknown type.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class SubArray extends BinaryXmlNode
{
	/**
	 * Bounds the arrays allocated from the count read out of the data; the default is 100000, and
	 * zero or a negative setting turns the check off.
	 */
	private static final int MAX_ELEMENTS_COUNT;
	
	static
	{
		Configuration config = Configuration.getInstance();
		MAX_ELEMENTS_COUNT = config.getPropertiesManager().getPropertyAsInt("winevent.evtx.subarray.maxElements", 100000);
	}
	
	protected int elementCount = 0;
	protected int[] elementSizes = new int[0];
	protected int[] elementTypes = new int[0];
	protected VarientType[] objects = new VarientType[0];

	public SubArray()
	{
	}

	public SubArray(EvtChunk chunk, Object parent, int start, int length)
	{
		super(chunk, parent, start, length);
	}

	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);

		int dataPos = start;
		int dataLen = length;

		// A negative count passes the limit check, and the array allocation below then throws
		// NegativeArraySizeException.
		elementCount = reader.readInt();
		dataPos += 4;
		dataLen -= 4;
		if (MAX_ELEMENTS_COUNT > 0 && elementCount > MAX_ELEMENTS_COUNT)
		{
			throw new IllegalArgumentException("evtx sub array elements "+elementCount+" pass max limit "+MAX_ELEMENTS_COUNT);
		}
		elementSizes = new int[elementCount];
		elementTypes = new int[elementCount];

		// each descriptor: 2-byte size, 1-byte type, 1 unused byte
		for (int i = 0; i < elementCount; i++)
		{
			elementSizes[i] = reader.readShort();
			elementTypes[i] = 0xff & reader.readByte();
			reader.readByte();
		}
		dataLen -= 4 * elementCount;

		// The header is 4 bytes plus 4 per descriptor, so 3 elements give a tagLength of 16.
		tagLength = reader.getOffset() - start;
	}

	public void parseDown() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();

		int dataPos = start + tagLength;
		int dataLen = dataLength;

		objects = new VarientType[elementCount];

		for (int i = 0; i < elementCount; i++)
		{
			// Each value starts where the previous one ended and is given its descriptor's size as
			// its length, with context 1. The position advances by the value's own reported
			// length.
			VarientType varType = VarientType.createNewVarient(elementTypes[i], chunk, dataPos, elementSizes[i], 1);
			if (varType != null)
			{
				varType.init();
				varType.parseDown();
			}
			objects[i] = varType;
			// A null entry from an unknown type code is kept in its slot, but the position does
			// not move past its bytes.
			if (varType != null)
			{
				dataPos += varType.getLength();
				dataLen -= varType.getLength();
			}
		}
	}

	public String getXmlObject(int index)
	{
		String result = "";

		VarientType type = getObject(index);
		if (type != null)
			result = type.getXml();

		return result;
	}

	public VarientType getObject(int index)
	{
		// Any index outside the array gives null, which getXmlObject turns into an empty string.
		if (index >= 0 && index < objects.length)
			return objects[index];
		return null;
	}
}
