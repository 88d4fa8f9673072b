/*
 * Defines the "avg" aggregate over the parsed operation columns. A comma in the column text makes
 * "," the column separator in place of the inherited one and selects the Avg2 function; otherwise
 * the plain average function is used. When saved results are merged, the average is rebuilt from
 * prefixed _sum and _count columns of the same name.
 */
package zalmerio.eye.search.query.operation.predefined;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.function.SearchDataComputationAvg2Function;
import zalmerio.eye.search.computation.function.SearchDataComputationAvgFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.OperationMergeDataRequest;
import zalmerio.eye.util.StringUtil;

public class AvgFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation
{
	@Override
	public String getType()
	{
		return "avg";
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		boolean useAvg2 = false;
		try
		{
			// If reading the column text fails, this is treated as having no comma.
			useAvg2 = getColumnOperationData().contains(",");
		} catch (Exception e)
		{

		}
		SearchDataComputationAvgFunction result = useAvg2 ? new SearchDataComputationAvg2Function() : new SearchDataComputationAvgFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}

	@Override
	protected String getMultiColumnSeparator()
	{
		boolean hasComma = false;
		try
		{
			hasComma = getColumnOperationData().contains(",");
		} catch (Exception e)
		{
			hasComma = false;
		}
		// This check must match the one in createSearchDataComputationFunction, so that
		// comma-split columns always go to the Avg2 function.
		return hasComma ? "," : super.getMultiColumnSeparator();
	}

	@Override
	public String getMergeDataOperation(OperationMergeDataRequest operationMergeDataRequest)
	{
		String colName = getActualColumnName(getOperationColumns());
		colName = SearchUtil.updateColNameWithMergeRequest(operationMergeDataRequest, colName);
		// Example: with prefix "x_" and column "price", this gives: avg
		// "x_price_sum,x_price_count" as price.
		return String.format("avg \"%s%s_sum,%s%s_count\" as %s", EXT_EXTRA_DATA_KEY_PREFIX, colName, EXT_EXTRA_DATA_KEY_PREFIX, colName, colName);
	}

	@Override
	public String getMergeResultDataOperation()
	{
		if (ArrayUtils.isEmpty(operationColumns))
		{
			return super.getMergeDataOperation();
		}
		String dataType = "avg";
		// With a display name, this is "sum" followed by the merge column name; otherwise
		// getMergeDataType returns "avg", giving "sum avg as avg".
		return "sum" + (StringUtil.isNotEmpty(operationColumns[0].getDisplayName()) ? operationColumns[0].getMergeColumnName() : String.format(" %s as %s", dataType, getMergeDataType()));
	}
	
	@Override
	public boolean isDistinct()
	{
		return true;
	}
}
