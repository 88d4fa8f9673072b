/*
 * Time query function: it reads an optional quoted date format from the end of the column data,
 * checks that format, and passes it together with the operation columns to the time computation
 * function.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.text.SimpleDateFormat;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationTimeFunction;

/**
 * Function for converting time intervals to human-readable string. For example : time(123567889)
 */
public class TimeFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {
	protected String dateFormatStr = null; 
	
	@Override
	public String getType() {
		return "time"; //$NON-NLS-1$
	}
	
	@Override
	protected String getColumnOperationData() throws Exception {
		String result = operationData;
		
		if (result == null) {
			return null;
		}
		
		result = result.trim();
		// Example: col("HH:mm") gives dateFormatStr HH:mm and column data col; an invalid pattern
		// makes SimpleDateFormat throw IllegalArgumentException out of this method.
		if (result.endsWith("\")")) { //$NON-NLS-1$
			int index = result.lastIndexOf("(\""); //$NON-NLS-1$
			if (index >= 0) {
				dateFormatStr = result.substring(index + 2, result.length() - 2);
				// validates the format, throws on an invalid pattern
				new SimpleDateFormat(dateFormatStr);
				result = result.substring(0, index);
			}
		}
		
		return result;
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationTimeFunction result = new SearchDataComputationTimeFunction();
		result.setColumnsInfo(getOperationColumns());
		// dateFormatStr is set only in getColumnOperationData, so that method must run before this
		// one for a format to apply.
		result.setDateFormatStr(dateFormatStr);
		return result;
	}
	
	@Override
	protected boolean isAllowNoColumn() {
		return true;
	}
}
