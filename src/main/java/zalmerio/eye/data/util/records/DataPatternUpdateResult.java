/*
 * Collects column update results keyed by column index. Adding a second result for the same index
 * replaces the first one.
 */
package zalmerio.eye.data.util.records;

import java.util.HashMap;

public class DataPatternUpdateResult {
	protected HashMap<Integer, ColumnDataPatternUpdateResult> columnPatternUpdateResults = new HashMap<Integer, ColumnDataPatternUpdateResult>();
	
	public DataPatternUpdateResult() {
		
	}
	
	public void addColumnDataPatternUpdateResult(int colIndex, ColumnDataPatternUpdateResult result) {
		columnPatternUpdateResults.put(new Integer(colIndex), result);
	}
}
