/*
 * Decodes UTF-16LE text at start into string. The byte count comes either from the caller or from
 * a 2-byte prefix that counts characters.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class UTF16LEVarientType extends VarientType {

	public UTF16LEVarientType() {
		super();
	}

	public UTF16LEVarientType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public UTF16LEVarientType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// With context 0x01 length is a byte count; otherwise the prefix counts 2-byte units, so a
		// prefix of 3 reads 6 bytes and sets length to 8.
		if(context==0x01){
			byte[] bytes = new byte[length];
			reader.readBytes(bytes);
			string = new String(bytes,"UTF-16LE");
		} else {
			int len = reader.readShort()*2;
			byte[] bytes = new byte[len];
			reader.readBytes(bytes);
			string = new String(bytes,"UTF-16LE");
			length = len+2;
		}
	}
	
}
