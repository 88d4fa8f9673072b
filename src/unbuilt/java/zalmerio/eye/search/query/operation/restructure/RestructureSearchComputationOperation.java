/*
 * Parses a "restructure" operation whose data is a semicolon-separated string: a comma-separated
 * list of column names, then optional comma-separated key=value parameters. updateData fills
 * xColInfos and params, and createSearchDataComputationFunction wraps both in a RestructureInfo
 * for a RestructureSearchDataComputationFunction. The operation reports itself as a function group
 * whose output columns are unknown in advance.
 */
package zalmerio.eye.search.query.operation.restructure;

import java.util.Properties;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.restructure.RestructureInfo;
import zalmerio.eye.search.computation.function.restructure.RestructureSearchDataComputationFunction;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class RestructureSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 7194134179086899427L;

	/**
	 * Null until updateData parses a non-empty operationData.
	 */
	protected SearchComputationColumnInfo[] xColInfos = null;

	/**
	 * Stays null when the data has no second section after ";".
	 */
	protected Properties params = null;

	@Override
	public String getType() {
		return "restructure";
	}
	
	@Override
	public boolean isFunctionGroup() {
		return true;
	}

	
	@Override
	public void updateData() throws Exception {
		// Empty data leaves both fields null, and createSearchDataComputationFunction then passes
		// those nulls into RestructureInfo.
		if(StringUtil.isEmpty(operationData))
			return;
		String opData = operationData.trim();
		// For example, "a, b; mode=x" produces the column infos for "a" and "b" and the properties
		// {mode=x}. Any sections after the second are ignored.
		String[] opDataSections = StringUtil.trimSplit(opData, ";");
		if(opDataSections.length >= 1){
			String[] xColNames = StringUtil.trimSplit(opDataSections[0], ",", true);
			xColInfos = new SearchComputationColumnInfo[xColNames.length];
			for(int i=0; i < xColNames.length; i++){
				xColInfos[i] = new SearchComputationColumnInfo();
				// Column names are parsed with no position marker, so restructure columns are not
				// highlighted in the query text.
				xColInfos[i].parseColumnInfo(xColNames[i], null, null);
			}
			if(opDataSections.length > 1){
				params = ZalmerioUtil.getPropertiesFromString(opDataSections[1], ",", "=", true);
			}
		}
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		// Builds a new function and RestructureInfo on each call from the fields as they stand, so
		// updateData must run first for them to be filled.
		RestructureSearchDataComputationFunction restructureSearchDataComputationFunction = new RestructureSearchDataComputationFunction();
		RestructureInfo restructureInfo = new RestructureInfo(xColInfos, params); 
		restructureSearchDataComputationFunction.setRestructureInfo(restructureInfo);
		return restructureSearchDataComputationFunction;
	}
	
	@Override
	public int getOperationPositionPriority() {
		return 30;
	}	

	
	@Override
	public boolean isUnknownOutputColumns() {
		return true;
	}
}
