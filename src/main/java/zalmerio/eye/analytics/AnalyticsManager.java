/*
 * Builds analytics requests and the units that run them. createAnalyticsRequest copies the log
 * ids, log names and time filter from a manager request and attaches the analyzer configuration
 * queries found for those log ids. getAnalyticsUnit asks the factory for a unit, wraps the request
 * in an AnalyticsQuery and initialises the unit's analyzers with it. A single lazily created
 * instance holds the configuration manager fetched when it is constructed.
 */
package zalmerio.eye.analytics;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.analytics.common.AnalyticsManagerRequest;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.analytics.conf.AnalyticsConfigurationManager;
import zalmerio.eye.analytics.util.AnalyticsUnitFactory;

public class AnalyticsManager {
	protected Logger log = Logger.getLogger(AnalyticsManager.class);
	
	private static AnalyticsManager instance = null;
	
	protected AnalyticsConfigurationManager analyticsConfigurationManager;
	
	
	
	private AnalyticsManager(){
		analyticsConfigurationManager = AnalyticsConfigurationManager.getInstance();
		}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized AnalyticsManager getInstance( ){
		if ( instance == null){
			instance = new AnalyticsManager();
		}
		return instance;
	}
	
	public AnalyticsUnit getAnalyticsUnit( AnalyticsRequest request){ 
		// The factory may return null; null is then returned as is and no query is built.
		AnalyticsUnit unit =  AnalyticsUnitFactory.createAnalyticsUnit( request);
		if ( unit != null){
			AnalyticsQuery query = new AnalyticsQuery( request);
			unit.init( query);
			unit.setQuery( query);
				}
		return unit;
		}
	public AnalyticsRequest createAnalyticsRequest( AnalyticsManagerRequest managerRequest){
		AnalyticsRequest request = new AnalyticsRequest();
		
		List logIds = managerRequest.getLogIds();
		request.setLogIds( logIds);
		request.setLogNames( managerRequest.getLogNames());
		request.setTimeFilter( managerRequest.getTimeFilter());
		
		// The same log id list set on the request selects the configuration queries.
		List analyzerConfigurationQueries = this.analyticsConfigurationManager.getAnalyzerConfigurationQueries( logIds);
		// Configuration queries are set only when the list is non-null and non-empty; otherwise
		// the request is left without them.
		if (analyzerConfigurationQueries != null && analyzerConfigurationQueries.size() > 0)
		request.setAnalyzerConfigurationQueries( analyzerConfigurationQueries);
		return request;
		}

}
