package zalmerio.eye.search.data.impl.system.datastore;

import zalmerio.eye.search.data.SearchDataModelMeta;

/**
 * Meta data of the data store search result events
 */
public class SearchDataModelDataStoreMeta extends SearchDataModelMeta
{

	/**
	 * Adds nothing to its parent; it marks meta data as belonging to data store events.
	 */
	private static final long serialVersionUID = 9114869614771479309L;

	
}
