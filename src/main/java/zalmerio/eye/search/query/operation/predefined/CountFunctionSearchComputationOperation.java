/*
 * Defines the "count" aggregate. updateData prefixes the operation text with "count " and parses
 * the result as one view column; when the text is blank, viewColumnsInfo stays null, which the
 * class comment describes as counting every line. The function built for execution receives those
 * view columns. When results are merged, partial counts are added together under a single column
 * name.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationCountFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.OperationMergeDataRequest;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Returns the count of rows for the columns. If no columns defined count all
 * lines (1 for each line)
 */
public class CountFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation 
{

	/**
	 * Stays null until updateData parses non-blank operation text.
	 */
	protected SearchComputationColumnInfo[] viewColumnsInfo = null;

	public SearchComputationColumnInfo[] getViewColumnsInfo()
	{
		return viewColumnsInfo;
	}

	public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo)
	{
		this.viewColumnsInfo = viewColumnsInfo;
	}

	/**
	 * Returns sum colName as colName
	 */
	@Override
	public String getMergeDataOperation(OperationMergeDataRequest operationMergeDataRequest)
	{
		// The column name is resolved from the view columns and then adjusted by the merge
		// request; the same name is used for the sum and its alias.
		String colName = getActualColumnName(viewColumnsInfo);
		colName = SearchUtil.updateColNameWithMergeRequest(operationMergeDataRequest, colName);
		return "sum " + colName + " as " + colName;
	}
	
	@Override
	public String getType()
	{
		return "count";
	}

	@Override
	protected boolean shouldIgnoreEmptyColumns()
	{
		return true;
	}

	/*
	 * **************** Execution functions
	 * ****************************************************
	 */
	/**
	 * Creates a count function over the view columns
	 */
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchDataComputationCountFunction result = new SearchDataComputationCountFunction();
		result.setColumnsInfo(getViewColumnsInfo());
		return result;
	}

	/********************************************************
	 * parse operation
	 ********************************************************/
	@Override
	public void updateData() throws Exception
	{
		super.updateData();

		String opData = operationData;

		// Text that is blank after trimming leaves viewColumnsInfo untouched.
		if (StringUtil.isTrimmedEmpty(opData))
		{
			// no operation data means count all lines
			return;
		}

		// Example: "host" becomes "count host", and that whole string is parsed as a single column
		// expression.
		opData = getType() + " " + opData;

		// The marker position is measured in the prefixed string, so marked positions include the
		// "count " prefix.
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(opData);
		opData = opData.trim();

		if (opData.startsWith("\"") && opData.endsWith("\""))
		{
			opData = opData.substring(1, opData.length() - 1);
			markerPos++;
		}
		// There is always exactly one view column; no separator splitting happens here.
		viewColumnsInfo = new SearchComputationColumnInfo[1];

		PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(markerPos, getQueryMarker());
		if (positionsMarker != null)
		{
			positionsMarker.setPosition(markerPos);
		}

		viewColumnsInfo[0] = new SearchComputationColumnInfo();
		// A null marker means positions are not tracked during parsing.
		viewColumnsInfo[0].parseColumnInfo(opData, null, positionsMarker);
	}

	@Override
	public boolean isDistinct()
	{
		return true;
	}	
}
