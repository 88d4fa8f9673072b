/*
 * Subtype of SearchDataModelMeta adding no fields or behavior, only a fixed serialVersionUID.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge;

import zalmerio.eye.search.data.SearchDataModelMeta;

public class SearchDataModelBridgeMeta extends SearchDataModelMeta {

	private static final long serialVersionUID = -6669455249427523010L;

}
