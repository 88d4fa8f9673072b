/*
 * Reads 4 bytes at start as an int, reinterprets them as a float, and stores its decimal text with
 * length 4.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class FloatType extends VarientType {

	public FloatType() {
		super();
	}

	public FloatType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public FloatType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		int l = reader.readInt();
		// intBitsToFloat keeps the bit pattern, so 0x3F800000 reads as 1.0 rather than 1065353216.
		float f = Float.intBitsToFloat(l);
		string = String.valueOf(f);
		length = 4;
	}
	
}
