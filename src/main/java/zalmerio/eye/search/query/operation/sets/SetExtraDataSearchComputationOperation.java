/*
 * Switches a result's extra data on or off without changing its data, only the view. The flag is
 * read from the operation text and copied into every new function.
 */
package zalmerio.eye.search.query.operation.sets;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultSetExtraDataFunction;

public class SetExtraDataSearchComputationOperation extends SetDefaultSearchComputationOperation {

	private static final long serialVersionUID = 4006286399592103347L;

	protected boolean extraData = true;
	
    protected void updateOperationData() throws Exception {
        // Only the exact text "false", in any letter case, turns it off; anything else, including
        // " false" with a space or empty text, leaves it on.
        extraData = !operationData.equalsIgnoreCase("false");
    }
   
    public int getOperationPositionPriority() {
    	return VIEW_POSITION_PROIRITY;
    }


	@Override
	public boolean isChangesViewOnly() {
		return true;
	}
    
    public SearchDataComputationFunction createSearchDataComputationFunction() {
        SearchResultSetExtraDataFunction result  = new SearchResultSetExtraDataFunction();
        result.setExtraData(extraData);
        return result;
    }
}
