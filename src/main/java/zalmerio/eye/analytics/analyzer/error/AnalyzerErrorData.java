/*
 * Base type for one analyzer error record that is written as a single text line and rebuilt from
 * stored fields. The common fields form a prefix of five values, each followed by the $;$
 * separator. A subclass supplies the tail through getExtraDataString and parses it back through
 * setExtraDataString, and records sort by timestamp.
 */
package zalmerio.eye.analytics.analyzer.error;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AnalyzerErrorData implements Comparable {

	public static final String RESULTS_FILE_NAME = "analyzerErrorDataResults.log";
	
	public static final String ANALYZER_ERROR_SEPERATOR = "$;$";
	protected String type;
	protected long timestamp;
	protected String analyzerKey;
	protected String errorKey;
	/**
	 * Stays -1 unless a weight is set, and is then written as -1.
	 */
	protected int weight = -1;
	protected Object data;
	
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getAnalyzerKey() {
		return analyzerKey;
	}

	public void setAnalyzerKey(String analyzerKey) {
		this.analyzerKey = analyzerKey;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getErrorDataAsString() {
		
		
		String basicDataString = getBasicDataString();
		if (basicDataString == null) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(basicDataString);
		sb.append(getExtraDataString());

		String result = sb.toString();
		// Line breaks inside any field become spaces so each record fills exactly one line, e.g.
		// type 1, timestamp 1000, analyzer key path, error key e and weight 3 give
		// 1$;$1000$;$path$;$e$;$3$;$, then the extra text and one newline.
		result = result.replaceAll("\\r?\\n", " ");
		
		result = result + "\n";
		
		return result;
		
	}
	
	protected abstract String getExtraDataString();
	protected abstract void setExtraDataString(String extraData);

	
	protected String getBasicDataString() {
		
		// errorKey is not checked here, so a missing one is written as null.
		if ((timestamp == 0)  ||
			(analyzerKey == null) ||
				(type == null) ||
				(data == null)) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(type + ANALYZER_ERROR_SEPERATOR);
		sb.append(timestamp + ANALYZER_ERROR_SEPERATOR);
		sb.append(analyzerKey + ANALYZER_ERROR_SEPERATOR);
		sb.append(errorKey + ANALYZER_ERROR_SEPERATOR);
		sb.append(weight + ANALYZER_ERROR_SEPERATOR);
		
		return sb.toString();
		
		
	}

	@Override
	public int compareTo(Object o) {
		AnalyzerErrorData other = (AnalyzerErrorData)o;
		long result = timestamp - other.getTimestamp();
		return result > 0 ? 1 : (result < 0 ? -1 : 0);
	}
	
	public void write(OutputStream os) throws IOException {
		if (os == null) {
			return;
		}
		
		String errorDataString = this.getErrorDataAsString();
		os.write(errorDataString.getBytes());
		
	}

	public Object loadData(String extraDataString) {
		
		// On null or empty input nothing is parsed and data keeps its previous value; otherwise
		// the subclass parser is expected to fill data, which is then returned.
		if ((extraDataString == null) ||
				(extraDataString.equals(""))) {
			return null;
		}
		
		setExtraDataString(extraDataString);
		return data;
	}
}
