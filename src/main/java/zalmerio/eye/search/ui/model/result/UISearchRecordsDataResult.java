/*
 * Records result type; all behaviour, time zone pass included, comes from the table result.
 */
package zalmerio.eye.search.ui.model.result;

public class UISearchRecordsDataResult extends UISearchTableDataResult{

	private static final long serialVersionUID = 492623356962059174L;
	
}
