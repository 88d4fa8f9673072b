/*
 * Collects one analytics run's results in a map from analyzer key to AnalyzerResult.
 */
package zalmerio.eye.analytics;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.AnalyzerResult;

public class AnalyticsResult {
	
	protected HashMap analyzerResults = new HashMap();

	public HashMap getAnalyzerResults() {
		return analyzerResults;
		}

	public void setAnalyzerResults(HashMap analyzerResults) {
		this.analyzerResults = analyzerResults;
		}
	
	/**
	 * Adding under a key that is already present replaces the earlier result.
	 */
	public void addAnalyzerResult( String analyzerKey, AnalyzerResult result){
		this.analyzerResults.put( analyzerKey, result);
		}

}
