/*
 * Parses an array node in an event chunk. init reads a 4-byte element count, rejects counts above
 * a configurable limit, and reads one descriptor per element. parseDown, which needs init to have
 * run first, builds a VarientType for each element from the data following the header, calling
 * init and parseDown on each and storing it in objects. The accessors return an empty string or
 * null for indexes that are out of range or not parsed.
 */
package zalmerio.eye.data.util.evt.nodes;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.evt.BinaryXmlNode;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class SubArray extends BinaryXmlNode {
	
	/**
	 * A limit of zero or less turns the count check off.
	 */
	private static final int MAX_ELEMENTS_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("winevent.evtx.subarray.maxElements", 100000);
	protected int elementCount = 0;
	protected int[] elementSizes = new int[0];
	protected int[] elementTypes = new int[0];
	protected VarientType[]	objects = new VarientType[0];

	public SubArray() {
	}
	public SubArray(	EvtChunk chunk,
						Object parent,
						int start,
						int length) {
		super(	chunk,
				parent,
				start,
				length);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		int dataPos = start;
		int dataLen = length;
		elementCount = reader.readInt();
		dataPos += 4;
		dataLen -= 4;
		// A negative count passes this check but then fails when the arrays below are allocated.
		if(MAX_ELEMENTS_COUNT>0 && elementCount>MAX_ELEMENTS_COUNT){
			throw new IllegalArgumentException("evtx sub array elements "+elementCount+" pass max limit "+MAX_ELEMENTS_COUNT);
		}
		elementSizes = new int[elementCount];
		elementTypes = new int[elementCount];
		// each element descriptor: 2-byte size, 1-byte type, 1 padding byte
		for(int i = 0; i < elementCount; ++i) {
			elementSizes[i] = reader.readShort();
			elementTypes[i] = reader.readByte() & 255;
			reader.readByte();
		}
		dataLen -= 4 * elementCount;
		// The header is 4 bytes for the count plus 4 per descriptor, so 3 elements give a
		// tagLength of 16.
		tagLength = reader.getOffset()-start;
	}

	@Override
	public void parseDown() throws Exception {
		chunk.getReader();
		// Element data starts right after the header; each later offset advances by the length the
		// parsed element reports, not by its descriptor size.
		int dataPos = start+tagLength;
		int dataLen = dataLength;
		objects = new VarientType[elementCount];
		for(int i = 0; i < elementCount; ++i) {
			VarientType varType = VarientType.createNewVarient(	elementTypes[i],
																chunk,
																dataPos,
																elementSizes[i],
																1);
			// Stopping here leaves this and later slots null, so getXmlObject returns "" for them.
			if(varType==null) break;
			varType.init();
			varType.parseDown();
			objects[i] = varType;
			dataPos += varType.getLength();
			dataLen -= varType.getLength();
		}
	}

	public String getXmlObject(int index) {
		String result = "";
		VarientType type = getObject(index);
		if(type != null) {
			result = type.getXml();
		}
		return result;
	}
	
	public VarientType getObject(int index) {
		// Before parseDown runs, objects is empty, so every index returns null.
		if(index >= 0 && index < objects.length) {
			return objects[index];
		}
		return null;
	}

}
