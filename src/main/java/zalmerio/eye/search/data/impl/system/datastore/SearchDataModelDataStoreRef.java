package zalmerio.eye.search.data.impl.system.datastore;

import zalmerio.eye.search.data.SearchDataModelRef;

/**
 * Reference into the data store search result
 */
public class SearchDataModelDataStoreRef extends SearchDataModelRef
{

	/**
	 * Adds nothing to its parent; it marks references as belonging to the data store model.
	 */
	private static final long serialVersionUID = -1150916867925573762L;

}
