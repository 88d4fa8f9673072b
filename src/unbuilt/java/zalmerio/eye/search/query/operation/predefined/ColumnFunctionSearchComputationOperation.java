/*
 * Parses a pipe-separated list of column names, optionally wrapped in quotes, into
 * operationColumns, tracking each name's character offset so a query marker can flag errors in
 * place. Subclasses change the source text through getColumnOperationData and may accept an empty
 * argument by overriding isAllowNoColumn.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class ColumnFunctionSearchComputationOperation extends  PredefinedFunctionSearchComputationOperation  {

	@Override
	public void updateData() throws Exception {
		super.updateData();
		String opData = getColumnOperationData();
		if (opData == null || opData.length() == 0) {
			if(isAllowNoColumn()){
				return;
			}
			throw new Exception(getType() + " column was not supplied");
		}
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(opData);
		
		opData = opData.trim();
		if(opData.startsWith("\"") && opData.endsWith("\"")){
			opData = opData.substring(1,opData.length()-1);
			// Dropping the opening quote shifts every later offset by one.
			markerPos ++;
		}
		String[] names = opData.split("\\|");
	
		operationColumns = new SearchComputationColumnInfo[names.length];
		
		 PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(markerPos,getQueryMarker());
		
		for (int i = 0; i < names.length;i++){
			
			// Each later name follows one pipe, so the offset skips it; e.g. "a|bc" marks a at 1
			// and bc at 3.
			if(i > 0){
				markerPos ++;
			}	
			if(positionsMarker != null){
				positionsMarker.setPosition(markerPos);
			}
			
			operationColumns[i] = new SearchComputationColumnInfo();		
			operationColumns[i].parseColumnInfo(names[i],null,positionsMarker);
			markerPos += names[i].length();
			
		}
	}
	
	/**
	 * Hook for the text to split; by default the raw operation argument.
	 */
	protected String getColumnOperationData()  throws Exception{
		return operationData;
	}
	
	protected boolean isAllowNoColumn(){
		return false;
	}
	
	@Override
	public void updateDataAutoSuggestions(
			AutoSuggestionsOperationInfo suggestionsInfo) {
		// Suggestions come from a fresh, unparsed column info, so they do not depend on the
		// current argument.
		SearchComputationColumnInfo col = new SearchComputationColumnInfo();	
		col.updateAutoSuggestions(suggestionsInfo);
	}
}
