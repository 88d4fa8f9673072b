/*
 * Base for the graph executers: the cache key comes from GraphUtil.createCacheKey with the given
 * postfix, and the uiSearchGraphDataResult that a subclass assigns is returned as the store model.
 */
package zalmerio.middleware.bl.graph.executers;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public abstract class GraphBEExecuter extends BEExecuter {

	protected UISearchGraphDataResult uiSearchGraphDataResult;

	public GraphBEExecuter(String keyPostfix) {
		this.cacheKey = GraphUtil.createCacheKey(keyPostfix);
	}
	
	@Override
	public Object getStoreModel() {
		return uiSearchGraphDataResult;
	}
	
}
