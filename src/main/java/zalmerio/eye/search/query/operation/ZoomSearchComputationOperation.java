/*
 * Handles the zoom operator, whose argument must begin with the word with followed by column
 * names. Those columns go to a SearchResultZoomFunction, and an empty set is passed as null. Like
 * the other view operators it reports view priority and changes only the view.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultZoomFunction;
import zalmerio.eye.util.ZalmerioUtil;

public class ZoomSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = -5010317998464142803L;
	

	@Override
	public String getType() {

		return "zoom";
	}

	@Override
	public void updateData() throws Exception {

		if (operationData == null || operationData.trim().length() == 0) {
			
			throw new Exception("where operator missing query");
		}
		
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		
		String op = operationData.trim();
		
		// The prefix check ignores case, so "WITH" and "With" are accepted as well.
		if (!op.toLowerCase().startsWith("with")) {
			
			if (getQueryMarker() != null) {

				markWithError(markerPos, markerPos + op.length(), op, "missing with attribute in zoom operator");
			
				// With a marker set, the error is only marked and no columns are parsed.
				return;
			}
			
			throw new Exception("missing with attribute in zoom operator");
		
		}
		
		
		// Cuts the four letters of with. markerPos then moves past them and past any blanks that
		// follow, so parseColumnNames gets offsets into the original text. For "  with  a,b",
		// markerPos goes from 2 to 2 + 4 + 2 = 8, the index of a.
		op = op.substring(4);
		
		markerPos += 4 + ZalmerioUtil.getFirstNonEmptyPosition(op);
		
		op = op.trim();
		
		parseColumnNames(op, markerPos);
		
		
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		
		SearchResultZoomFunction result = null;
		SearchComputationColumnInfo[] columns = getOperationColumns();
		
		if (columns != null && columns.length == 0) {
			
			columns = null;
		}
		
		result = new SearchResultZoomFunction();
		result.setColumns(columns);

		
		return result;
	}
	
	@Override
	public int getOperationPositionPriority() {

		return VIEW_POSITION_PROIRITY;
	}
	
	@Override
	public boolean isChangesViewOnly() {

		return true;
	}

}
