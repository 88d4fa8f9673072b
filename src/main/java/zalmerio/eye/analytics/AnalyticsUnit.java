/*
 * Groups a list of analyzers and passes each call on to all of them in list order: init hands them
 * the query, analyze feeds them each object with its metadata, and updateResults asks each one to
 * refresh. Results are kept in two ways: one current result, and results per unit stored in
 * resultsMap under a unit string. resetResult creates the empty holder and fills it with a fresh
 * result from every analyzer. Analyzers must be added before init, because init reaches only the
 * analyzers already in the list.
 */
package zalmerio.eye.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.analytics.analyzer.AbstractAnalyzer;
import zalmerio.eye.analytics.analyzer.AnalyzerResult;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;

public class AnalyticsUnit {
	
	/**
	 * Every loop below casts the elements to AbstractAnalyzer, so a list passed to setAnalyzers
	 * must hold only that type.
	 */
	protected List analyzers = new ArrayList();
	
	protected AnalyticsQuery query;
	
	protected AnalyticsResult result;
	
	/**
	 * Unit name to AnalyticsResult, filled by resetResult(String) and read by getResult; resetting
	 * an existing name replaces its entry.
	 */
	protected HashMap resultsMap = new HashMap();
	
	protected boolean isStopped;
	
	protected JobStatus status;
	
	protected List getAnalyzers() {
		return analyzers;
	}

	protected void setAnalyzers(List analyzers) {
		this.analyzers = analyzers;
	}
	
	public void addAnalyzer( AbstractAnalyzer analyzer){
		this.analyzers.add( analyzer);
	}
	
	public AnalyticsQuery getQuery() {
		return query;
	}

	public void setQuery(AnalyticsQuery query) {
		this.query = query;
	}
	
	public boolean isStopped() {
		return isStopped;
		}

	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}
	
	public Status getStatus() {
		return status;
		}

	public void init(){
		this.init( null);
		}
	
	public void init( AnalyticsQuery query){
		// Only a non-null query replaces the stored one.
		if ( query != null) this.query = query;
		AbstractAnalyzer analyzer = null;
		for (int i=0; i<this.analyzers.size();++i){
			analyzer = (AbstractAnalyzer)analyzers.get( i);
			analyzer.init( query);
		}
		
	}	
	
	
	
	public void analyze( Object analyzedObject, AnalyticsMetaData metaData){
		AbstractAnalyzer analyzer = null;
		for (int i=0; i<this.analyzers.size();++i){
			analyzer = (AbstractAnalyzer)analyzers.get( i);
			analyzer.analyze( analyzedObject, metaData);
			}
		}
	
		public void updateResults(){
			AbstractAnalyzer analyzer = null;
			for (int i=0; i<this.analyzers.size();++i){
				analyzer = (AbstractAnalyzer)analyzers.get( i);
				analyzer.updateResults();
			}
		}
	
		/**
		 * A null unit returns the current result made by resetResult(); any other unit returns its
		 * map entry, or null if that unit was never reset.
		 */
		public AnalyticsResult getResult( String unit){
			if ( unit == null)
			return this.result;
			return (AnalyticsResult)resultsMap.get( unit);
			}
	
		public HashMap getResultsMap(){
			return resultsMap;
			}
		
		public AnalyticsResult resetResult(){
			return resetResult( null);
			}
	
		/**
		 * Example: with analyzers keyed "a" and "b", resetResult("u1") stores a new
		 * AnalyticsResult under "u1" that holds an empty result for "a" and one for "b", and each
		 * analyzer also keeps its own result under "u1".
		 */
		public AnalyticsResult resetResult( String unit){
			AnalyticsResult tmpResult = null;
			if ( unit == null){
				this.result = new AnalyticsResult();
				tmpResult = this.result;
			}
			if ( unit != null){
				tmpResult = new AnalyticsResult();
				this.resultsMap.put( unit, tmpResult);
				}
			AbstractAnalyzer analyzer = null;
			AnalyzerResult analyzerResult = null;
			// Exactly one of the two branches above assigns tmpResult, so the loop always runs
			// over all analyzers.
			for (int i=0; i<this.analyzers.size() && tmpResult != null;++i){
				analyzer = (AbstractAnalyzer)analyzers.get( i);
				analyzerResult = analyzer.resetResult( unit);
				// Results are stored under the key each analyzer's result reports; if two
				// analyzers share a key, only the later one remains.
				tmpResult.addAnalyzerResult( analyzerResult.getAnalyzerKey(), analyzerResult);
				}
			return tmpResult;
			}
	
	/**
	 * Builds a new map on each call, from analyzer key to that analyzer's results list; a
	 * duplicate key keeps the last analyzer's list.
	 */
	public HashMap getAnalyzersResults(){
		HashMap analyzersResults = new HashMap();
		AbstractAnalyzer analyzer = null;
		for (int i=0; i<this.analyzers.size();++i){
			analyzer = (AbstractAnalyzer)analyzers.get( i);
			analyzersResults.put( analyzer.getKey(), analyzer.getResults());
		}
		 return analyzersResults;
		}

}
