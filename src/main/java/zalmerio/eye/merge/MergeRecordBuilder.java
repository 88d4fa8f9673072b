/*
 * Builds records for the merged view by pulling LogDataSourceResult values forward or backward
 * from a MultiLogBrowsingDataSource. Each value is copied into a new LogRecord or MultiLogRecord
 * that carries the result's reference, line number, source ID, metadata and position. The data
 * source is set directly or created from the DataSource child of the configuration element, and it
 * is written back into the configuration on save. Parsing string data is handed to the child
 * source chosen by a MultiLogBrowingDataReference, and the original-data flag is passed down to
 * every child source.
 */
package zalmerio.eye.merge;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.XMLUtil;

/***
 * This records builder used for merging the records parts. This class extends the LinearRecordBuilder and using datasource by the MultiLogBrowsingDataSource
 * 
 *
 */
public class MergeRecordBuilder extends LinearRecordBuilder{
	
	/**
	 * The merged source that building, reset and parsing read from. It stays null until
	 * setDataSource or setConfiguration assigns it.
	 */
	protected MultiLogBrowsingDataSource ds;

	@Override
	public Record buildNextRecord() {
		try{
			// Any exception, including a missing data source, is logged and turned into a null
			// record, the same value that ends a page read.
			return createRecord(ds.nextLogResult());
		}catch(Exception e){
			log.error("Error on build Prev record",e);
		}
		return null;
	}


	@Override
	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	@Override
	public Record buildPrevRecord() {
		try{
			return createRecord(ds.prevLogResult());
		}catch(Exception e){
			log.error("Error on build Prev record",e);
		}
		return null;
	}

	@Override
	public void reset() throws Exception {
		ds.clear();
	}

	public void setDataSource(MultiLogBrowsingDataSource ds) {
		this.ds = ds;
	}
	
	@Override
	public void setConfiguration( Element elem ) {
		// Uses a new default LbmRequest when none is supplied.
		setConfiguration(elem, new LbmRequest());
	}
	
	@Override
	public void setConfiguration( Element elem, LbmRequest lbmRequest ) {
		super.setConfiguration(elem);
		// A source is created only from a DataSource child element, with its classKey looked up
		// under "DATA_SOURCE". Without that element, the current ds is kept.
		Element dataElem = XMLUtil
				.getFirstElementByTagName(elem, "DataSource");
		if (dataElem != null) {
			MultiLogBrowsingDataSource lds = (MultiLogBrowsingDataSource) Configuration
					.getInstance().getClassResourceManager()
					.createObjectByKey("DATA_SOURCE",
							dataElem.getAttribute("classKey"));
			if (lds != null) {
				lds.setConfiguration(dataElem, lbmRequest);
				setDataSource(lds);
			} else {
				log.error("Can't find log data source for element " 
						+ dataElem);
			}
		}
	}
	
	@Override
	public Element getConfiguration( Document doc ) {
		Element elem = super.getConfiguration(doc);
		if (ds != null) {
			Element dsElem = ds.getConfiguration(doc);
			if (dsElem != null) {
				elem.appendChild(dsElem);
			}
		}
		return elem;
	}
	
	@Override
	public Record buildRecordFromStringData(String str) {
		// Without a reference there is no way to choose a child source, so plain string parsing is
		// not supported.
		throw new UnsupportedOperationException();
	}

	@Override
	public Record buildRecordFromStringData(String str,DataReference ref) {
		
		// For merged references, the selected index picks the child source ID and that source's
		// own reference. The string is parsed by that source and the first row is returned. A
		// negative index, a missing ID or source, or an empty result gives null.
		if (ref != null && ref instanceof MultiLogBrowingDataReference){
			MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) ref;
			int index = multiRef.getSelectedIndex();
			if ( index >=0){
				String id = multiRef.getIDAt(index);
				DataReference df = multiRef.getDataReferenceAt(index);
				if (id != null){
					LogBrowsingDataSource logDS = ds.getLogBrowsingDataSourceAt(id);
					if (logDS != null ){
						RecordsMaskTableModel model = logDS.getLogBrowsingManager().getResultFromStringData(str, df);
						if (model != null && model.getRowCount() > 0 ){
							return model.getRecordAt(0);
						}
					}
				}
			}
			return null;
		}
		// Other references fall back to the one-argument form, which throws
		// UnsupportedOperationException.
		return buildRecordFromStringData(str);
	}

	
    protected LogRecord createRecord(LogDataSourceResult result){
		if (result==null)
			return null;

		LogRecord value =(LogRecord) result.getValue();
		LogRecord rec = null;
		// Each sub-record is copied into a new LogRecord that carries the outer result's
		// reference, line number, source ID and metadata, so all parts of a split record point at
		// the same position.
		if (value.getType() != null &&  value.getType().equals("MultiLogRecord")){
			MultiLogRecord multiValue = (MultiLogRecord) value;
			MultiLogRecord multiRec = new MultiLogRecord();
			multiRec.setAllFields(value.getAllFields());
			LogRecord records[] = multiValue.getRecords();
			for (int i = 0; i < records.length ; i++){
				LogRecord tmpRec = new LogRecord(records[i].getAllFields());
				tmpRec.setDataReference(result.getDataReference());
				tmpRec.setLineNumber(result.getLineNumber());
				tmpRec.setSourceID(result.getID());
				tmpRec.setMetaDataProp(result.getMetaDataProp());
				multiRec.addRecord(tmpRec);				
			}
			rec = multiRec;
		}else{
			rec = new LogRecord(value.getAllFields());
		}
		
		// Special type 2 is carried over to the copy. No other special type is checked here.
		if (value.isSpecialType(2)){
			rec.setSpecialType(2);
		}
		rec.setDataReference(result.getDataReference());
		rec.setLineNumber(result.getLineNumber());
        rec.setSourceID(result.getID());
        rec.setMetaDataProp(result.getMetaDataProp());
        // Original data is copied only when the builder's flag is set.
        if (isAddOrigDataToResult())
        	rec.setOriginalData(value.getOriginalData());
        
        long len=0;
        long pos=0;
        rec.setTotalLength(len=result.getTotalLength());
        rec.setTotalPosition(pos=result.getTotalPosition());

        // The percentage is set only when the total length is not zero.
        if (len!=0){
            (rec).setTotalPercent(result.getTotalPrecent());        	
        }
        return rec;
    }

	@Override
	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		super.setAddOrigDataToResult(addOrigDataToResult);
		if (ds !=null){
			// The flag is passed to each non-null child source, since the values copied by
			// createRecord come from them.
			for (int i = 0 ; i <  ds.getLogBrowingDataSourceCount(); i++){
				LogBrowsingDataSource lds = ds.getLogBrowsingDataSource(i);
				if (lds != null){
					lds.setAddOrigDataToResult(addOrigDataToResult);
				}
			}				
		}
	}



}
