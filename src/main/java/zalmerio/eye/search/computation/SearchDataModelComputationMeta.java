/*
 * Adds no members to SearchDataModelMeta beyond its own serialization version id.
 */
package zalmerio.eye.search.computation;

import zalmerio.eye.search.data.SearchDataModelMeta;

public class SearchDataModelComputationMeta extends SearchDataModelMeta {
	private static final long serialVersionUID = -818895593665379137L;

}
