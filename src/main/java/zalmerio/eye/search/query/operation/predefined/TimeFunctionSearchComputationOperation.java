/*
 * Defines the "time" operation, which may have no column and may end with a quoted date format in
 * parentheses. getColumnOperationData strips that format off, checks it, and keeps it for the
 * computation function it creates. Merged results are combined by summing the column.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.text.SimpleDateFormat;

import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationTimeFunction;
import zalmerio.eye.search.query.OperationMergeDataRequest;

public class TimeFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {

	protected String dateFormatStr = null;

	@Override
	public String getType() {
		return "time";
	}

	@Override
	protected boolean isAllowNoColumn() {
		return true;
	}

	@Override
	protected String getColumnOperationData() throws Exception {
		String result = operationData;
		if (result == null) {
			return null;
		}
		result = result.trim();
		// For example, x("yyyy") gives the format yyyy and the column text x. A pattern that
		// SimpleDateFormat rejects throws here.
		if (result.endsWith("\")")) {
			int index = result.lastIndexOf("(\"");
			if (index >= 0) {
				dateFormatStr = result.substring(index + 2, result.length() - 2);
				// validates the date format
				new SimpleDateFormat(dateFormatStr);
				result = result.substring(0, index);
			}
		}
		return result;
	}

	@Override
	public String getMergeDataOperation(OperationMergeDataRequest operationMergeDataRequest) {
		String updatedOperationName = SearchUtil.updateColNameWithMergeRequest(operationMergeDataRequest, getOperationTerm());
		// For example, an updated name t yields " sum t as t".
		return " sum " + updatedOperationName + " as " + updatedOperationName;		
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationTimeFunction result = new SearchDataComputationTimeFunction();
		result.setColumnsInfo(getOperationColumns());
		result.setDateFormatStr(dateFormatStr);
		return result;
	}
}
