/*
 * Merges several query operations into one by forwarding each call to the sub-operations in array
 * order and combining their answers: functions are wrapped in one multi-column function, and
 * columns and cache keys are concatenated. For auto-suggestions the query is split at commas,
 * pieces that belong to a multi-column function are joined again, and the piece under the cursor
 * goes to the sub-operation at the same index.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMultiColumnFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Delegates all calls to other functions.
 */
public class MultiFunctionSearchComputationOperation extends FunctionSearchComputationOperation {
	private static final long serialVersionUID = 2240758190219178653L;
	
	/**
	 * Sub-operations in query order; in updateAutoSuggestions, index i is matched to the i-th
	 * comma piece.
	 */
	protected SearchComputationOperation[] functions = null;
	
	public MultiFunctionSearchComputationOperation() {
	}
	
	public MultiFunctionSearchComputationOperation(SearchComputationOperation[] functions) {
		setFunctions(functions);
	}
	
	public SearchComputationOperation[] getFunctions() {
		return functions;
	}

	public void setFunctions(SearchComputationOperation[] functions) {
		this.functions = functions;
		
		// Fills in the term only when none is set yet, and every element must be non-null.
		// Example: the terms "count", a blank one and "sum(x)" give "count, sum(x)".
		if ((functions != null) && ((getOperationTerm() == null) || (getOperationTerm().trim().length() == 0))) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < functions.length; i++) {
				SearchComputationOperation function = functions[i];
				if ((function.getOperationTerm() != null) && (function.getOperationTerm().trim().length() > 0)) {
					if (buffer.length() > 0) {
						buffer.append(", ");
					}
					
					buffer.append(function.getOperationTerm());
				}
			}
			
			setOperationTerm(buffer.toString());
		}
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		List list = new ArrayList();
		if (functions != null) {
			for (int i = 0; i < functions.length; i++) {
				SearchDataComputationFunction func = functions[i].createSearchDataComputationFunction();
				// Sub-operations that produce no function are dropped, and if none produces one
				// this returns null rather than an empty multi function.
				if (func != null) {
					list.add(func);
				}
			}
		}
		if (list.size() > 0) {
			SearchDataComputationMultiColumnFunction multiFunction = new SearchDataComputationMultiColumnFunction();
			multiFunction.setFunctions((SearchDataComputationFunction[])list.toArray(new SearchDataComputationFunction[list.size()]));
			return multiFunction;
		} else {
			return null;
		}
	}

	@Override
	public SearchComputationColumnInfo[] getOperationColumns() {
		List list = new ArrayList();
		if (functions != null) {
			for (int i = 0; i < functions.length; i++) {
				SearchComputationColumnInfo[] columns = functions[i].getOperationColumns();
				if (columns != null) {
					for (int j = 0; j < columns.length; j++) {
						list.add(columns[j]);
					}
				}
			}
		}
		
		// Returns an empty array, not null, when there are no functions or no columns.
		return (SearchComputationColumnInfo[])list.toArray(new SearchComputationColumnInfo[list.size()]);
	}

	
	@Override
	public boolean isOptimizedCached() {
		// True only when every sub-operation is optimized cached; a null or empty array counts as
		// cached.
		if (functions != null) {
			for (int i = 0; i < functions.length; i ++) {
				if (!functions[i].isOptimizedCached()) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	@Override
	public boolean isNeedOriginalData() {
		if (functions != null) {
			for (int i = 0; i < functions.length; i ++) {
				if (!functions[i].isNeedOriginalData()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	@Override
	public boolean isWorkingOnInputFunction() {
		if (functions != null) {
			for (int i = 0; i < functions.length; i ++) {
				if (functions[i].isWorkingOnInputFunction()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	@Override
	public boolean isExternalUseSupported() {
		// Every sub-operation must support external use before the parent's own answer is asked
		// for.
		if (functions != null) {
			for (int i = 0; i < functions.length; i ++) {
				if (!functions[i].isExternalUseSupported()) {
					return false;
				}
			}
		}
		
		return super.isExternalUseSupported();
	}
	
	@Override
	public String getCacheKey() {
		StringBuffer sb = new StringBuffer();
		if (functions != null) {
			for (int i = 0; i < functions.length; i ++) {
				// Null keys are skipped. Example: the keys "a", null and "b" give "a;b", and no
				// functions give "".
				String key = functions[i].getCacheKey();
				if (key != null) {
					if (sb.length() > 0) {
						sb.append(";"); //$NON-NLS-1$
					}
					sb.append(key);
				}
			}
		}
		
		return sb.toString();
	}
	
	
	@Override
	public void updateAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		String query = suggestionsInfo.getCurrentQuery();
		int searchPosition = suggestionsInfo.getCurrentPosition();
		
		try {
			boolean isLastMultiColumn = false;
			String[] operations = ZalmerioUtil.splitNotInEquals(query, ',', false, false);
			
			// do some position correction, if one of the functions require more than one column 
			if ((functions != null) && (operations != null)) {
				boolean haveMultiColumn = false;
				for (int i = 0; i < functions.length; i++) {
					if (functions[i].isMultiColumnsFunction()) {
						haveMultiColumn = true;
						break;
					}
				}
				// Example: with the functions corr(a,b) (multi-column) and count, the query
				// "corr(a,b),count" splits into "corr(a", "b)" and "count"; the term ends with
				// "b)", so nextIndex becomes 2, pieces 0 and 1 are joined again, and the result is
				// "corr(a,b)" and "count".
				if (haveMultiColumn) {
					ArrayList<String> opsList = new ArrayList<String>();
					int functionIndex = 0;
					for (int i = 0; i < operations.length; i++) {
						String str = operations[i];
						if (functions[functionIndex].isMultiColumnsFunction()) {
							String term = functions[functionIndex].getOperationTerm().trim();
							int nextIndex = i;
							for (int j = nextIndex; j < operations.length; j++) {
								String string = operations[j].trim();
								// Every later piece is checked, so the last piece that the term
								// ends with sets nextIndex.
								if (term.endsWith(string)) {
									nextIndex = j + 1;
								}
							}
							
							if (nextIndex > i) {
								// found one multi-column function
								for (int j = i + 1; j < nextIndex; j++) {
									String string = operations[j];
									str = str + "," + string; //$NON-NLS-1$
									i++;
								}
							}
						}
						opsList.add(str);
						// Advances once per rebuilt piece, so each piece lines up with one
						// function.
						functionIndex++;
					}
					
					operations = opsList.toArray(new String[opsList.size()]);
				}
			}
			
			// A trailing comma adds an empty last piece, so a cursor after it lands on a new,
			// empty operation; a leading comma adds an empty first piece instead.
			if (!isLastMultiColumn && query.endsWith(",")) { //$NON-NLS-1$
				String[] tmp = new String[operations.length + 1];
				System.arraycopy(operations, 0, tmp, 0, operations.length);
				operations = tmp;
				tmp[tmp.length - 1] = ""; //$NON-NLS-1$
			} else if (query.startsWith(",")) { //$NON-NLS-1$
				String[] tmp = new String[operations.length + 1];
				System.arraycopy(operations, 0, tmp, 1, operations.length);
				operations = tmp;
				tmp[0] = ""; //$NON-NLS-1$
			}
			
			// position is the start offset of piece i in the query and grows by one for each comma
			// between pieces.
			int position = 0;
			for (int i = 0; i < operations.length; i++) {
				if (i > 0) {
					position ++;
				}
				String str = operations[i];
				// The range includes both ends, so a cursor just before a comma belongs to the
				// piece on its left. Example: in "count, su" with the cursor at 9, if the second
				// piece comes back as " su" it starts at 6 and ends at 9, so it matches.
				if ((searchPosition >= position) && (searchPosition <= position + str.length())) {
					// OK, this is our operation
					int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(str);
					if (spacePos > 0) {
						position += spacePos;
						str = str.substring(spacePos);
					}
					
					// A cursor inside the leading whitespace gets no suggestions.
					if (searchPosition < position) {
						return;
					}
					
					suggestionsInfo.updateCurrentPosition(position);
					suggestionsInfo.setCurrentQuery(str);

					if (functions != null) {
						// Pieces past the last sub-operation suggest function names: all names for
						// an empty piece, or the names that match the piece when the cursor is at
						// its end.
						if ((i < functions.length) && (functions[i] != null)) {
							// propagate query part to i-th function
							functions[i].updateAutoSuggestions(suggestionsInfo);
							return;
						} else if (str.length() == 0) {
							suggestionsInfo.updateFunctions(""); //$NON-NLS-1$
							return;
						} else if (suggestionsInfo.getCurrentPosition() == str.length()) {
							suggestionsInfo.updateFunctions(str);
							return;
						}
					}
					
					return;
				}
				
				position += str.length();
			}
		} catch (Exception e) {
			// Any failure while matching pieces is logged, and the suggestions are left as they
			// are.
			log.error("Failed to update auto suggestions", e); //$NON-NLS-1$
		}
	}
}
