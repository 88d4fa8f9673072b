/*
 * A SearchUIDataModel subclass that adds nothing and inherits all behaviour.
 */
package zalmerio.eye.search.ui.model;

public class SearchUIGraphDataModel extends SearchUIDataModel{
	
}
