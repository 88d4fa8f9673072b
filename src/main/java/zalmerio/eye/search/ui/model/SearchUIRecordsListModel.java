/*
 * Table data model whose createUIDataResultSet returns a UISearchRecordsDataResult, so its UI
 * result sets are records results.
 */
package zalmerio.eye.search.ui.model;

import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;

public class SearchUIRecordsListModel extends SearchUITableDataModel{
	
	protected boolean processKnowledge;
	
	@Override
	protected UISearchDataResult createUIDataResultSet(){
		return new UISearchRecordsDataResult();
	}
	
}
