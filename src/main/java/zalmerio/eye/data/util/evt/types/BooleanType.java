/*
 * Reads a 4-byte integer at start and stores it as "true" or "false", fixing length at 4.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class BooleanType extends VarientType {

	public BooleanType() {
		super();
	}

	public BooleanType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public BooleanType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		int b = reader.readInt();
		// Only values above zero count as true, so 0 and any negative value such as -1 give
		// "false".
		string = b>0 ? "true" : "false";
		length = 4;
	}
	
}
