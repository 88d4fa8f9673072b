/*
 * Store-backed variant for XML records: setLinearRecordBuilder also keeps the builder as an
 * XMLRecordBuilder, and getNextBuilder asks it for each record from the store data source.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;

public class ZalmerioXMLStoreCharStream extends ZalmerioStoreCharStream {

	protected XMLRecordBuilder xmlBuilder;

	public ZalmerioXMLStoreCharStream() {
	}

	public ZalmerioXMLStoreCharStream(XMLRecordBuilder builder,
			StoreDataSource ds, RecordMask mask, boolean writeNullValues)
			throws Exception {
		super(builder, ds, mask, writeNullValues); 
	}

	/**
	 * The cast throws a ClassCastException for any builder that is not an XMLRecordBuilder.
	 */
	@Override
	protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
		super.setLinearRecordBuilder(builder);
		
		this.xmlBuilder = (XMLRecordBuilder) builder;
	}

	protected LogRecord getNextBuilder() {		
		return (LogRecord) xmlBuilder.buildNextRecord(ds);
	}



}
