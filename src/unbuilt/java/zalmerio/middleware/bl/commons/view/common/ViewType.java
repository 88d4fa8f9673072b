/*
 * ViewRepresentationFactory matches these names exactly after upper-casing only the first letter.
 */
package zalmerio.middleware.bl.commons.view.common;

public enum ViewType {
	None,
	Table,
	Tree,
	TableTree,
	SlidingTree,
	List,
	Simple,
	Form,
	Multitable,
	Events,
    Transactions,
    CEP,
    CEPDetails;
	
	private ViewType() {
		
	}
}
