/*
 * Reads six 2-byte fields and one 4-byte field at start in order and joins them with "-", "T", ":"
 * and "." separators, with length 16.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class SysTimeType extends VarientType {

	public SysTimeType() {
		super();
	}

	public SysTimeType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public SysTimeType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// Java evaluates the + operands left to right, so the reads happen in field order; numbers
		// are not zero-padded, so values 1 to 7 give "1-2-3T4:5:6.7".
		string = reader.readShort() + "-" + 
				 reader.readShort() + "-" + 
				 reader.readShort() + "T" +
				 reader.readShort() + ":" +
				 reader.readShort() + ":" + 
				 reader.readShort() + "." +
				 reader.readInt();
		length = 16;
	}
	
}
