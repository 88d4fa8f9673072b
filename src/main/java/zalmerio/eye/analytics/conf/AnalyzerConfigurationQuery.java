/*
 * Bundles an analyzer key with the field mapping found for it and the index of the date column in
 * the log.
 */
package zalmerio.eye.analytics.conf;

public class AnalyzerConfigurationQuery {
	private String analyzerKey;
	private AnalyzerFieldsMapping analyzerFieldsMapping;
	/**
	 * -1 means no date column index has been set.
	 */
	private int dateColumnIndex = -1;

	public String getAnalyzerKey() {
		return analyzerKey;
	}

	public void setAnalyzerKey(String analyzerKey) {
		this.analyzerKey = analyzerKey;
	}

	public AnalyzerFieldsMapping getAnalyzerFieldsMapping() {
		return analyzerFieldsMapping;
	}

	public void setAnalyzerFieldsMapping(AnalyzerFieldsMapping analyzerFieldsMapping) {
		this.analyzerFieldsMapping = analyzerFieldsMapping;
	}

	public int getDateColumnIndex() {
		return dateColumnIndex;
	}

	public void setDateColumnIndex(int dateColumnIndex) {
		this.dateColumnIndex = dateColumnIndex;
	}

	@Override
	public String toString() {
		// The date column index is left out of this text.
		StringBuffer buffer = new StringBuffer();
		buffer.append("AnalyzerConfigurationQuery: analyzerKey = ");
		buffer.append(analyzerKey);
		buffer.append(", ");
		buffer.append(analyzerFieldsMapping);
		return buffer.toString();
	}
}
