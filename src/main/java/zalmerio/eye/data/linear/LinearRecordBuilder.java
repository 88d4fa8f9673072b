/*
 * Base for record builders reading a linear data source: subclasses supply the source and parse
 * string data into records, while this class forwards reference and query calls to that source and
 * holds masking, original-data and source settings. With no source, reference getters return null
 * and query updates are skipped.
 */
package zalmerio.eye.data.linear;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.AbstractRecordBuilder;
import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecordInfo;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public abstract class LinearRecordBuilder extends AbstractRecordBuilder
		implements Cloneable {

	/**
	 * Read once when the class loads, with true passed as the default for the lookup.
	 */
	public static final boolean EXTRACT_DATE_FROM_UNPARSED_RECORDS = Configuration
			.getInstance().getPropertiesManager().getPropertyAsBoolean(
					"linearRecord.extractDateFromUnparsedRecords", true);

	protected boolean addOrigDataToResult = false;

	protected boolean maskData = true;
	protected Object source = null;

	public abstract LinearDataSource getLinearDataSource();

	/**
	 * No-op hooks for subclasses that hold state or resources.
	 */
	public void reset() throws Exception {
	}

	public void dispose() {
	}

	public DataReference getCurrentReference() throws Exception {
		LinearDataSource lds= getLinearDataSource();
		return lds==null? null : lds.getRef();
	}
	
	public DataReference getLimitReference() throws Exception {
		LinearDataSource lds= getLinearDataSource();
		return lds==null? null : lds.getLimitRef();
	}


	public abstract void setConfiguration(Element element,LbmRequest request);

	public boolean isAddOrigDataToResult() {
		return addOrigDataToResult;
	}

	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		this.addOrigDataToResult = addOrigDataToResult;
	}

	/**
	 * Unsupported by default; subclasses that accept raw data objects override this.
	 */
	public Record buildRecordFromData(Object data) {
		throw new UnsupportedOperationException("Record builder doesn't support this operation");
	}

	/**
	 * The data reference is ignored here; the call falls back to the single-argument parser.
	 */
	public Record buildRecordFromStringData(String strData, DataReference dataRef) {
		return buildRecordFromStringData(strData);
	}

	public abstract Record buildRecordFromStringData(String strData);
	
	public void updateFromDataQuery(DataQuery query) {
		
		LinearDataSource lds= getLinearDataSource();
		if(lds!=null)
			lds.updateFromDataQuery(query);
	}

	protected void updateTransformerQueryFromLogRecordInfo(
			DataPatternTransformerQuery transformerQuery,
			LogRecordInfo logRecordInfo,boolean updateTransformers) {

		// Masking flag and source come from this builder; the reference and the rest come from the
		// log record info.
		transformerQuery.setMaskData(isMaskData());
		transformerQuery.setDataRef(logRecordInfo.getDataRef());
		transformerQuery.setSource(getSource());

		// When false, the query keeps whatever transformer values it already holds.
		if (updateTransformers) {
			transformerQuery
					.setDataTransformerValues(logRecordInfo
							.getDataTransformerValues());
		}

		transformerQuery.setSourceName(logRecordInfo.getSourceName());
		transformerQuery.setSourceKey(logRecordInfo.getSourceKey());
		long srcLastModified = logRecordInfo.getSourceLastModified();
		long srcDate = logRecordInfo.getSourceDate();
		// A value of -1 marks an unknown date, so the query's current value is left in place
		// rather than overwritten.
		if (srcDate != -1) {
			transformerQuery.setSourceDate(srcDate);
		}
		if (srcLastModified != -1) {
			transformerQuery.setSourceLastModified(srcLastModified);
		}
	}

	public boolean isMaskData() {
		return maskData;
	}

	public void setMaskData(boolean maskData) {
		this.maskData = maskData;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	/**
	 * Marks the cache as unsupported by default and writes nothing to info.
	 */
	public void getLogInfoCache(LogManagerInfoCache logInfo,StringBuffer info) {
		logInfo.setSupported(false);
	}

	/**
	 * Returns a clone made by the superclass clone method; infoCache is not used here. On
	 * CloneNotSupportedException it logs and returns null, so callers must check.
	 */
	public LinearRecordBuilder cloneFromInfoCache(LogManagerInfoCache infoCache) {
		try
		{
			return (LinearRecordBuilder)super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone LinearRecordBuilder "+this);
			return null;
		}
	}

}
