/*
 * Reads a size value at start, 4 or 8 bytes wide depending on the length passed in, and stores its
 * decimal text.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class SizeTType extends VarientType {

	public SizeTType() {
		super();
	}

	public SizeTType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public SizeTType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		long l = 0;
		// A caller length of exactly 4 selects an unsigned 4-byte read; any other length,
		// including 0, reads 8 bytes.
		if(length==4){
			l = reader.readUInt();
		} else {
			l = reader.readLong();
		}
		string = String.valueOf(l);
		length = 8;
	}
	
}
