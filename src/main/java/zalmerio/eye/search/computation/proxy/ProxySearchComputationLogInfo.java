/*
 * Holds a log id and that log's cached computation state, with no accessors.
 */
package zalmerio.eye.search.computation.proxy;

import zalmerio.eye.search.computation.SearchComputationSerialiaze;

public class ProxySearchComputationLogInfo {
	
	protected String logId;
	protected SearchComputationSerialiaze cacheData;
}
