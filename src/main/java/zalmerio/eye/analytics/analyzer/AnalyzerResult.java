/*
 * Holds one analyzer's output: the constructor sets the key naming the analyzer, and the result
 * data and its metadata are attached afterwards through setters, staying null until then.
 */
package zalmerio.eye.analytics.analyzer;

public class AnalyzerResult {

	protected String analyzerKey;
	protected Object resultData;
	protected AnalyzerResultMetaData resultMetaData;
	
	public AnalyzerResult(String analyzerKey) {
		this.analyzerKey = analyzerKey;
	}
	public String getAnalyzerKey() {
		return analyzerKey;
	}
	public void setAnalyzerKey(String analyzerKey) {
		this.analyzerKey = analyzerKey;
	}
	public Object getResultData() {
		return resultData;
	}
	public void setResultData(Object resultData) {
		this.resultData = resultData;
	}
	public AnalyzerResultMetaData getResultMetaData() {
		return resultMetaData;
	}
	public void setResultMetaData(AnalyzerResultMetaData resultMetaData) {
		this.resultMetaData = resultMetaData;
	}
	
}
