/*
 * Specializes the record stream for file data sources, keeping a LogRecordBuilder-typed view of
 * the builder so records come back as LogRecord and references as FileDataReference. Position and
 * start-key lookups use the reference of a held-back record (lastFileDataRef) when useLastRecord
 * is set and one is pending. Otherwise they use the builder's current reference.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;

public class ZalmerioLogRecordCharStream extends ZalmerioRecordCharStream {

	protected LogRecordBuilder logBuilder;
	
	public ZalmerioLogRecordCharStream() {
	}

	public ZalmerioLogRecordCharStream(LogRecordBuilder builder, FileDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception {
		super(builder, ds, mask, writeNullValues);
	}

	/**
	 * Keeps the cast copy logBuilder in step with the builder stored by the superclass; a builder
	 * that is not a LogRecordBuilder throws ClassCastException here.
	 */
	@Override
	protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
		super.setLinearRecordBuilder(builder);
		logBuilder = (LogRecordBuilder)builder;
	}
	
	@Override
	protected LogRecord getNextBuilder () {
		return (LogRecord)logBuilder.buildNextRecord();
	}
	
	
	/**
	 * Prefers the held-back record's reference, then the builder's current one, and falls back to
	 * reader's pointer when that reference is null. Exceptions are logged and -1 is returned.
	 */
	@Override
	protected long getReaderPointer() {
		long pointer = -1;

		try{

			FileDataReference ref = null;
			
			if (!useLastRecord || lastLogRecord == null || lastFileDataRef == null){
				ref = (FileDataReference)logBuilder.getCurrentReference();
			}
			else{
				ref = lastFileDataRef;
			}
			
			if (ref !=null)
				return ref.getPointer();
			
			return reader.getPointer();
			
		}catch (Exception e){
			log.error("Failed to get reader pointer", e);
		}
			
		return pointer;		
	}

	/**
	 * Makes the same choice of reference as getReaderPointer; a null current reference sets
	 * startRefKey to null instead of failing.
	 */
	@Override
	public void updateStartRefKey(){
		try{
			
			if (!useLastRecord || lastLogRecord == null || lastFileDataRef == null){
				FileDataReference ref = (FileDataReference)logBuilder.getCurrentReference();
				startRefKey = ref == null ? null : ref.getKey();
			}
			else
				startRefKey = lastFileDataRef.getKey();

		}catch (Exception e){
			log.error("Failed to update start ref key", e);
		}
	}
}
