package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class ArrayUnicodeType extends VarientType {

	public ArrayUnicodeType() {
		super();
	}

	public ArrayUnicodeType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}

	public ArrayUnicodeType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}
	
	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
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
	
	@Override
	public void parseDown() throws Exception{
		string.split("\\u0000");
	}
	
	@Override
	public String getXml(){
		String[] strings = string.split("\\u0000");
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<strings.length; i++){
			String string = strings[i];
			buffer.append("<XPLG_PARAM>");
			buffer.append(string);
			buffer.append("</XPLG_PARAM>");
		}
		return buffer.toString();
	}
	
}
