/*
 * Reads one byte at start and stores it as a decimal number from 0 to 255, with length 1.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class UnsignedByteType extends VarientType {

	public UnsignedByteType() {
		super();
	}

	public UnsignedByteType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public UnsignedByteType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// The 0xFF mask removes sign extension, so a byte read as -1 becomes 255.
		int b = reader.readByte() & 0xFF;
		string = String.valueOf(b);
		length = 1;
	}
	
}
