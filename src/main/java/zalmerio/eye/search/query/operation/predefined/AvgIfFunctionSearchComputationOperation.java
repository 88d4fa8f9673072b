/*
 * Defines the conditional "avgif" aggregate. A comma in the column text selects "," as the column
 * separator and the AvgIf2 function; otherwise the inherited separator and the plain AvgIf
 * function are used. Merging combines prefixed _sum and _count columns.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.function.SearchDataComputationAvgIf2Function;
import zalmerio.eye.search.computation.function.SearchDataComputationAvgIfFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.OperationMergeDataRequest;

public class AvgIfFunctionSearchComputationOperation extends ColumnIfFunctionSearchComputationOperation
{

	private static final long serialVersionUID = 5075602713548183932L;

	@Override
	public String getType()
	{
		return "avgif";
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		boolean useAvgIf2 = false;
		try
		{
			// An exception while reading the column text leaves the single-column variant
			// selected.
			useAvgIf2 = getColumnOperationData().contains(",");
		} catch (Exception e)
		{

		}

		SearchDataComputationAvgIfFunction result = useAvgIf2 ? new SearchDataComputationAvgIf2Function() : new SearchDataComputationAvgIfFunction();
		// The shared column and condition setup comes from the base class, whichever variant was
		// created.
		updateColumnIfFunction(result);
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
		return hasComma ? "," : super.getMultiColumnSeparator();
	}

	@Override
	public String getMergeDataOperation(OperationMergeDataRequest operationMergeDataRequest)
	{
		String colName = getActualColumnName(getOperationColumns());
		colName = SearchUtil.updateColNameWithMergeRequest(operationMergeDataRequest, colName);
		// Example: with prefix "x_" and column "t", this gives: avg "x_t_sum,x_t_count" as t.
		return String.format("avg \"%s%s_sum,%s%s_count\" as %s", EXT_EXTRA_DATA_KEY_PREFIX, colName, EXT_EXTRA_DATA_KEY_PREFIX, colName, colName);
	}

	@Override
	public boolean isDistinct()
	{
		return true;
	}
}
