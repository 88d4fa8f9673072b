/*
 * Turns the datavolume argument into a single view column whose text is the type name followed by
 * the argument, and hands that column to a new SearchDataComputationDataVolumeFunction. updateData
 * runs the parent parsing first, then builds viewColumnsInfo; createSearchDataComputationFunction
 * reads that field, so updateData must run first and a blank argument leaves the function with
 * whatever the field held, null by default.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationDataVolumeFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DataVolumeFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {
	
	private static final long serialVersionUID = 1422214157817026576L;
	
	/**
	 * Holds one parsed column after a non-blank argument; otherwise keeps its earlier value.
	 */
	protected SearchComputationColumnInfo[] viewColumnsInfo =null;

	
	public SearchComputationColumnInfo[] getViewColumnsInfo() {
		return viewColumnsInfo;
	}

	public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo) {
		this.viewColumnsInfo = viewColumnsInfo;
	}

	@Override
	public String getType() {		
		return "datavolume";
	}
	
	@Override
	protected boolean shouldIgnoreEmptyColumns() {		
		return true;
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {		
		SearchDataComputationDataVolumeFunction result = new SearchDataComputationDataVolumeFunction();		
		result.setColumnsInfo(getViewColumnsInfo());
		return result;
	}
	
	
	@Override
	public void updateData() throws Exception {
		super.updateData();
	
		String opData = operationData;
		// A blank argument creates no column and leaves viewColumnsInfo unchanged.
		if(StringUtil.isTrimmedEmpty(opData)){
			return;
		}
		// The column text becomes the type name plus the argument, e.g. an argument bytes becomes
		// datavolume bytes, parsed as one column rather than split on pipes.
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
		 // The marker starts at the offset of the combined text, so marked spans count the
		 // prefixed type name.
		 PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(markerPos,getQueryMarker());
		if(positionsMarker != null){
			positionsMarker.setPosition(markerPos);
		}
		
		viewColumnsInfo[0] = new SearchComputationColumnInfo();		
		viewColumnsInfo[0].parseColumnInfo(opData,null,positionsMarker);	

		
	}
	
	@Override
	public boolean isNeedOriginalData()  {	
		return true;
	}
	
	
}
