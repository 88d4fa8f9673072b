/*
 * Declares the single sub-type constant editable, with no other logic.
 */
package zalmerio.middleware.bl.commons.view.common;

public enum ViewSubType {
	editable;
	
	private ViewSubType() {
		
	}
}
