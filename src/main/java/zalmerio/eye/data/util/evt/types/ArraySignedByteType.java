/*
 * Turns a run of bytes in a chunk into text holding one decimal number per line, with each byte
 * read as 0 to 255.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class ArraySignedByteType extends VarientType {

	public ArraySignedByteType() {
		super();
	}

	public ArraySignedByteType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public ArraySignedByteType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// Only context 0x01 is handled; any other context seeks the reader but reads nothing and
		// leaves string as it was.
		if(context==0x01){
			byte[] bytes = new byte[length];
			reader.readBytes(bytes);
			StringBuffer buffer = new StringBuffer();
			for(int i=0; i<bytes.length; i++){
				// Masking with 0xFF turns byte -1 into 255, and each value is followed by a
				// newline, so bytes {1, -1} give "1\n255\n".
				buffer.append(bytes[i] & 0xFF);
				buffer.append("\n");
			}
			string = buffer.toString();
		}
	}
	
}
