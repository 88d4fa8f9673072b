/*
 * Keeps two static registries keyed by the same error codes, one giving a display label and one
 * giving an AnalyzerErrorData subclass name, plus an instance field holding the error type.
 */
package zalmerio.eye.analytics.analyzer.error;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.analyzer.impl.columnstatistics.ColumnAnomalyErrorData;
import zalmerio.eye.analytics.analyzer.impl.path.PathAnalyzerErrorData;

public class AnalyzerError extends AnalyzerInfo {

	public static final String PATH_SEQUENCE_TIME_EXCEPTION = "1";
	public static final String COLUMN_ANOMALY_EXCEPTION = "2";
	
	public static final HashMap errorKeys = new HashMap();
	public static final HashMap classKeys = new HashMap();
	
	static {
		
		errorKeys.put(PATH_SEQUENCE_TIME_EXCEPTION, "Time Exception");
		errorKeys.put(COLUMN_ANOMALY_EXCEPTION, "Column Anomaly");
		
		
		// The builder resolves a stored code through this map, so code "1" leads to creating a
		// PathAnalyzerErrorData; a code added to only one of the two maps has either no label or
		// no class.
		classKeys.put(PATH_SEQUENCE_TIME_EXCEPTION, PathAnalyzerErrorData.class.getName());
		classKeys.put(COLUMN_ANOMALY_EXCEPTION, ColumnAnomalyErrorData.class.getName());
		
	}
	
	public static String getErrorStringFromKey(String key) {
		
		return (String)errorKeys.get(key);
	}
	
	public static String getClassStringFromKey(String key) {
		
		return (String)classKeys.get(key);
	}

	
	
	protected String errorType;

	public AnalyzerError() {
		super();
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}
	
	
	
}
