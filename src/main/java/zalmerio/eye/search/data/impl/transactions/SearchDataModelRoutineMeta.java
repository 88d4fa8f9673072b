/*
 * Node metadata for routines, adding nothing beyond its own serialization version.
 */
package zalmerio.eye.search.data.impl.transactions;

public class SearchDataModelRoutineMeta extends SearchDataModelNodeMeta {
	
	private static final long serialVersionUID = 3836610923180596575L;
	
}
