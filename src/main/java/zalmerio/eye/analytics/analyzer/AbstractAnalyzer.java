/*
 * Base class for analyzers, holding the key, properties, current query, matching configuration
 * query and result holders. init stores the query and picks, from the request's configuration
 * queries, the one whose analyzer key equals this analyzer's key. Subclasses supply analyze,
 * updateResults and getAnalyzerErrorData. resetResult makes a fresh empty AnalyzerResult tagged
 * with the key, kept either as the current result or per unit in resultsByTimeUnit.
 */
package zalmerio.eye.analytics.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.analytics.conf.AnalyzerConfigurationQuery;

public abstract class AbstractAnalyzer {
	
	protected final Logger log = Logger.getLogger( this.getClass());
	
	public static final int TIME_EXCEPTION_RESULT = 1;
	
	protected String key;
	
	protected Properties properties;
	
	protected AnalyticsQuery analyticsQuery;
	
	protected AnalyzerConfigurationQuery configurationQuery;
	
	/**
	 * Returned as is by getResults; nothing in this class adds to it.
	 */
	protected List results = new ArrayList();
	
	protected AnalyzerResult result;
	
	/**
	 * Unit string to AnalyzerResult, filled by resetResult; resetting a unit again replaces its
	 * earlier result.
	 */
	protected HashMap resultsByTimeUnit = new HashMap();
	
	public String getKey() {
		return key;
		}

	public void setKey(String key) {
		this.key = key;
		}

	public Properties getProperties() {
		return properties;
		}

	public void setProperties(Properties properties) {
		this.properties = properties;
		}
	
	public AnalyticsQuery getAnalyticsQuery() {
		return analyticsQuery;
		}

	public void setAnalyticsQuery(AnalyticsQuery analyticsQuery) {
		this.analyticsQuery = analyticsQuery;
		}

	public AnalyzerConfigurationQuery getConfigurationQuery() {
		return configurationQuery;
	}

	public void setConfigurationQuery(AnalyzerConfigurationQuery configurationQuery) {
		this.configurationQuery = configurationQuery;
		
	}

	public List getResults(){
		
		return results;
		}
	
	/**
	 * The query, its request and that request's configuration query list are dereferenced without
	 * checks, so none of them may be null. The key should be set first: with a null key equals
	 * never matches, and configurationQuery keeps whatever value it had before.
	 */
	public void init( AnalyticsQuery analyticsQuery){
		
		this.analyticsQuery = analyticsQuery;
		
		List configurationQueries = analyticsQuery.getRequest().getAnalyzerConfigurationQueries();
		
		AnalyzerConfigurationQuery configurationQuery = null;
		
		for (int i=0; i<configurationQueries.size();++i){
			configurationQuery = (AnalyzerConfigurationQuery)configurationQueries.get( i);
			// The first match wins and later queries with the same key are ignored; if none
			// matches, the previous configuration query stays in place.
			if (configurationQuery.getAnalyzerKey().equals( this.key)){
				this.setConfigurationQuery( configurationQuery);
				break;
				}
			}
		}
	
	public abstract void analyze( Object obj, AnalyticsMetaData metaData);
	
	public abstract void updateResults();
	
	protected abstract AnalyzerErrorData getAnalyzerErrorData( HashMap data);
	
	protected AnalyzerResult createEmptyResult(){
		return new AnalyzerResult( getKey());
		}
	
	/**
	 * Example: resetResult(null) replaces the current result, while resetResult("u1") leaves it
	 * alone and stores a new empty result under "u1". Either way the new object is returned.
	 */
	public AnalyzerResult resetResult( String unit){
		AnalyzerResult tmpResult = null;
		if ( unit == null){
			this.result = createEmptyResult();
			tmpResult = this.result;
		}
		if ( unit != null){
			tmpResult = createEmptyResult();
			this.resultsByTimeUnit.put( unit, tmpResult);
			}
		return tmpResult;
		}
	
	}
