/*
 * Turns the count argument into one view column whose text is count followed by the argument, and
 * gives it to a new SearchDataComputationCountFunction. The parent's updateData runs first; a
 * blank argument leaves viewColumnsInfo as it was, null unless set through the setter, and the
 * function then receives that value.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationCountFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class CountFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {
	
	protected SearchComputationColumnInfo[] viewColumnsInfo =null;

	public SearchComputationColumnInfo[] getViewColumnsInfo() {
		return viewColumnsInfo;
	}

	public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo) {
		this.viewColumnsInfo = viewColumnsInfo;
	}

	@Override
	public String getType() {		
		return "count";
	}
	
	@Override
	protected boolean shouldIgnoreEmptyColumns() {		
		return true;
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {		
		SearchDataComputationCountFunction result = new SearchDataComputationCountFunction();		
		result.setColumnsInfo(getViewColumnsInfo());
		return result;
	}
	
	
	@Override
	public void updateData() throws Exception {
		super.updateData();	
	
		String opData = operationData;
		if(StringUtil.isTrimmedEmpty(opData)){
			return;
		}
		// E.g. an argument host gives the column text count host, parsed as a single column rather
		// than split on pipes.
		opData = getType() + " " + opData;
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(opData);
		opData = opData.trim();		

		// The quote check sees the combined text, whose first character comes from getType rather
		// than from the argument.
		if(opData.startsWith("\"") && opData.endsWith("\"")){
			opData = opData.substring(1,opData.length()-1);
			markerPos ++;
		}
		
		viewColumnsInfo = new SearchComputationColumnInfo[1];
		 // The marker starts at the combined text's offset, so marked spans include the prefixed
		 // type name.
		 PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(markerPos,getQueryMarker());
		if(positionsMarker != null){
			positionsMarker.setPosition(markerPos);
		}
		
		viewColumnsInfo[0] = new SearchComputationColumnInfo();		
		viewColumnsInfo[0].parseColumnInfo(opData,null,positionsMarker);	

		
	}
	
}
