/*
 * Table-specific subtype of the search data model metadata, adding no members of its own.
 */
package zalmerio.eye.search.data.impl.table;

import zalmerio.eye.search.data.SearchDataModelMeta;

public class SearchDataModelTableMeta extends SearchDataModelMeta {

	private static final long serialVersionUID = 348689456773943728L;

}
