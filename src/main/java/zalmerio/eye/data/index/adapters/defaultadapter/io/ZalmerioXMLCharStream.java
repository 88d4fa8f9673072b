/*
 * Feeds XML log records to the record char stream. Records come from an XMLRecordBuilder given the
 * file data source, and the position and reference keys are read directly from the reader and the
 * data source.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;

public class ZalmerioXMLCharStream extends ZalmerioRecordCharStream {

	protected XMLRecordBuilder xmlBuilder;

	public ZalmerioXMLCharStream() {
	}

 
	public ZalmerioXMLCharStream(XMLRecordBuilder	builder,
			FileDataSource ds, RecordMask mask, boolean writeNullValues)
			throws Exception {
		super(builder, ds, mask, writeNullValues);
		 
	}
 
	
	/**
	 * The cast means any builder that is not an XMLRecordBuilder fails with a ClassCastException.
	 */
	@Override
	protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
		super.setLinearRecordBuilder(builder);
		this.xmlBuilder = (XMLRecordBuilder)builder;
	}
	 
 
	protected LogRecord getNextBuilder(){
		return (LogRecord) xmlBuilder.buildNextRecord(ds);
	}
	
	/**
	 * Any failure reading the reader position yields -1.
	 */
	@Override
	protected long getReaderPointer() {
		long pointer = -1;
		try {
			return reader.getPointer();
		} catch (Exception e) {}
		
		return pointer; 
	}
	
	/**
	 * Failures are ignored and leave the previous key.
	 */
	public void updateStartRefKey(){
		try {
			startRefKey = ds.getRef().getKey(); 
		} catch (Exception e) { 
		}
	}
	
	public String getRefKey() {
		try {
			return ds.getRef().getKey();
		} catch (Exception e) {
			log.error("Failed to get ref key",e); 
		}

		return null;
	}
	
}
