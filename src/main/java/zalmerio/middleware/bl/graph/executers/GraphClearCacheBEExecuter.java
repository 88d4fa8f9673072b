/*
 * Sends a clear request for the given cache types to the cluster through GraphUtil and returns
 * true. The collection must be non-null; an empty one sends an empty array.
 */
package zalmerio.middleware.bl.graph.executers;

import com.zalmerio.graph.enums.CacheType;

import java.util.Collection;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class GraphClearCacheBEExecuter extends BEExecuter {

	private Collection<CacheType> cacheTypes;

	public GraphClearCacheBEExecuter(final Collection<CacheType> cacheTypes) {
		this.cacheTypes = cacheTypes;
	}

	@Override
	protected Object executeProcess() throws Exception {
		GraphUtil.sendClearCacheRequestToCluster(cacheTypes.toArray(new CacheType[0]));
		return true;
	}
}
