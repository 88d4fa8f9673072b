/*
 * Reads a 2-byte value at start and stores it as a decimal number from 0 to 65535, with length 2.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class UnsignedInt16Type extends VarientType {

	public UnsignedInt16Type() {
		super();
	}

	public UnsignedInt16Type(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public UnsignedInt16Type(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// Masking with 0xFFFF removes sign extension, so a short read as -1 becomes 65535.
		int s = reader.readShort() & 0xFFFF;
		string = String.valueOf(s);
		length = 2;
	}
	
}
