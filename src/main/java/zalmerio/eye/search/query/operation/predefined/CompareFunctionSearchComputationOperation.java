/*
 * Parses a compare argument of the form keyColumns by valueColumn and builds a
 * CompareFunctionSearchComputationFunction from it. updateData splits at the last standalone by
 * word, falling back to configured default key and value columns, and also parses the configured
 * list of columns the function adds. createSearchDataComputationFunction passes these three values
 * on, so it relies on updateData having run.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.compare.CompareFunctionSearchComputationFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class CompareFunctionSearchComputationOperation extends FunctionSearchComputationOperation {

	private static final long serialVersionUID = -5691687906275824207L;
	
	public static final String BY = "by";
	
	/**
	 * Comma-separated names of the columns the compare function adds, read from configuration when
	 * the instance is created.
	 */
	protected String funcAddedColumns = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.compare.funcCols", "from,to,diff,status");  
	protected String defaultKeyColumns = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.compare.defaultKeyColumns", "timeframekey");
	/**
	 * Starts as the configured default value column and is replaced whenever the argument contains
	 * a by clause.
	 */
	protected String compareValueColumnKey = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.compare.defaultByColumn", "count");
	
	protected SearchComputationColumnInfo[] setRepresentativeColumns;
	protected SearchComputationColumnInfo[] compareOutputColumns = null;
	
	@Override
	public void updateData() throws Exception {
		super.updateData();
		/*format is: keyColumns by compareValueColumn
		 *  */
		String opData = operationData;
		
		
		if (opData != null) {
			opData = opData.trim();
			// A fully quoted argument is unwrapped before searching for by.
			if(opData.startsWith("\"") && opData.endsWith("\"")){
				opData = opData.substring(1,opData.length()-1);
			}
			
		
			// The last "by" is used, so the key columns may contain "by" themselves. Only a
			// standalone "by" word is matched, not one inside a name.
			int lastIndexOfBy = lastIndexOfByWord(opData);
			if (lastIndexOfBy > -1) {	
				// Everything after the matched by, with leading blanks skipped, becomes the value
				// column; e.g. host by bytes gives bytes and leaves "host " as the key text.
				String byColumn = opData.substring(lastIndexOfBy + BY.length());
				int firstNonEmptyPosition = ZalmerioUtil.getFirstNonEmptyPosition(byColumn);
				compareValueColumnKey = byColumn.substring(firstNonEmptyPosition);
				opData = opData.substring(0, lastIndexOfBy);		
			}
			
		}
		
		String keyColumnsStr = opData;
		// With no key text, e.g. an argument of just by count, the configured default key columns
		// are used.
		if(StringUtil.isEmpty(keyColumnsStr)){
			keyColumnsStr = defaultKeyColumns;
		}
		setRepresentativeColumns = SearchUtil.parseColumnNames(keyColumnsStr);
		
		compareOutputColumns = SearchUtil.parseColumnNames(funcAddedColumns);		
		
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {		
		CompareFunctionSearchComputationFunction result = new CompareFunctionSearchComputationFunction(compareOutputColumns, setRepresentativeColumns, compareValueColumnKey);
		return result;
	}
	
	@Override
	public String getType() {		
		return "function";
	}

	/**
	 * Scans backward from the last occurrence and accepts only one bounded by whitespace or a
	 * string end; matching is case-sensitive. E.g. in x by standby the by at index 10 is preceded
	 * by d and skipped, and index 2 is returned.
	 */
	private static int lastIndexOfByWord(String text) {
		int index = text.lastIndexOf(BY);
		while (index > -1) {
			int end = index + BY.length();
			if ((index == 0 || Character.isWhitespace(text.charAt(index - 1)))
					&& (end == text.length() || Character.isWhitespace(text.charAt(end)))) {
				return index;
			}
			// Searching from index - 1 moves strictly left, so the loop ends at -1 when no
			// standalone match remains.
			index = text.lastIndexOf(BY, index - 1);
		}
		return -1;
	}


	

}
