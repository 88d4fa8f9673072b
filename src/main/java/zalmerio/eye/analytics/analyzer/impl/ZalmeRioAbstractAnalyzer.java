/*
 * Base for analyzers that handle only log records: the generic analyze passes LogRecord inputs to
 * the subclass's analyze and ignores anything else. Helpers read configuration through the
 * inherited configurationQuery to build a composite key from mapped log columns and to read the
 * event time from the configured date column.
 */
package zalmerio.eye.analytics.analyzer.impl;

import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.analytics.analyzer.AbstractAnalyzer;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.conf.AnalyzerFieldsMapping;
import zalmerio.eye.analytics.conf.AnalyzerLogField;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;

public abstract class ZalmeRioAbstractAnalyzer extends AbstractAnalyzer {
	
	public static final String KEY_SEPERATOR = "#;#";
	public static final String KEY_DATE = "date";
	public static final String ERROR_KEY = "ERROR";
	public static final String STATISTICS_KEY = "STATISTICS";
	public static final String ANALYZER_STATISTICS_ROOT_DIR = Configuration.ZALMERIO_ROOT_PATH + "reports/statistics/analytics/";
	

	@Override
	public void analyze(Object analyzedObject, AnalyticsMetaData metaData) {
		
		if (analyzedObject instanceof LogRecord) {
			analyze((LogRecord)analyzedObject, metaData);
		}
	}
	
	public abstract void analyze(LogRecord record,  AnalyticsMetaData metaData);
	
	protected String getKey(LogRecord record, String key) {
		
		StringBuffer buffer = new StringBuffer();
		
		AnalyzerFieldsMapping fieldsMapping = configurationQuery.getAnalyzerFieldsMapping();
		HashMap mapping = fieldsMapping.getAnalyzerFieldsMapping();
		
		// Each mapped key lists log columns whose values are joined by #;#, e.g. columns holding
		// GET and /home give GET#;#/home; an unmapped key gives an empty string and a null value
		// is appended as null.
		List columnIndexes = (List)mapping.get(key);
		
		if (columnIndexes != null) {
			AnalyzerLogField logField = null;
			for (int i=0; i < columnIndexes.size(); i++) {
				if (i > 0) {
					buffer.append(KEY_SEPERATOR);
				}
				logField = (AnalyzerLogField)columnIndexes.get(i);
				int index = logField.getLogColumnIndex();
				Object field = record.getFieldAt(index);
				buffer.append(field);
			}
		}
		
		return buffer.toString();
		
	}
	
	protected long getEventTimestamp(LogRecord record) {
		
		int dateColumnIndex = configurationQuery.getDateColumnIndex();
		return record.getDate(dateColumnIndex);
	}

	
	protected DataReference getDataReference(LogRecord record) {

		return record.getDataReference();
	}

	

	
}
