/*
 * Reads a GUID at start through readGuid and stores the text it returns, fixing length at 16
 * bytes.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class GUIDType extends VarientType {

	public GUIDType() {
		super();
	}

	public GUIDType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public GUIDType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// The text layout comes wholly from readGuid; this class only seeks the reader and records
		// the span.
		string = reader.readGuid();
		length = 16;
	}
	
}
