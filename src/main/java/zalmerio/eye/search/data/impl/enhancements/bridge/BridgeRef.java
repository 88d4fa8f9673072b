/*
 * Serializable subtype of SearchDataModelRef that adds no state beyond a fixed serialVersionUID.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge;

import zalmerio.eye.search.data.SearchDataModelRef;

public class BridgeRef extends SearchDataModelRef {

	private static final long serialVersionUID = 848186338515809587L;

}
