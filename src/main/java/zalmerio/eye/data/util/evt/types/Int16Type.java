/*
 * Reads a 2-byte value at start and stores it as decimal text with length 2.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class Int16Type extends VarientType {

	public Int16Type() {
		super();
	}

	public Int16Type(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public Int16Type(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// No 0xFFFF mask is applied, unlike UnsignedInt16Type, so the text keeps whatever sign
		// readShort returns.
		int s = reader.readShort();
		string = String.valueOf(s);
		length = 2;
	}
	
}
