/*
 * Combines several child operations, written comma-separated in the query, into a single
 * operation. Most query methods fan out over the children. The computation function wraps each
 * non-null child function in a multi-column function and the columns are concatenated. Flags are
 * combined with any or all logic, and cache keys and merge strings are joined. Autocomplete splits
 * the query by commas, rejoins the pieces of multi-column children, and forwards the piece under
 * the cursor to the child at the same index. A null children array is treated as empty.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.ArrayList;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMultiColumnFunction;
import zalmerio.eye.search.query.OperationMergeDataRequest;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class MultiFunctionSearchComputationOperation extends FunctionSearchComputationOperation {

	private static final long serialVersionUID = 2240758190219178653L;
	
	/**
	 * Child operations in query order. During autocomplete, child i is paired with the i-th
	 * comma-separated piece.
	 */
	protected SearchComputationOperation[] functions = null;
	
	public MultiFunctionSearchComputationOperation() {
		super();
	}
	
	public MultiFunctionSearchComputationOperation(SearchComputationOperation[] functions) {
		super();
		setFunctions(functions);
	}
	public SearchComputationOperation[] getFunctions() {
		return functions;
	}
	public void setFunctions(SearchComputationOperation[] functions) {
		this.functions = functions;
		// A term is derived only when none is set, by joining the non-blank child terms with ", ".
		// For example, children with terms "count", "" and "sum x" give "count, sum x".
		if (functions != null && (getOperationTerm() == null || getOperationTerm().trim().length() == 0)) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < functions.length; i++) {
				SearchComputationOperation function = functions[i];
				if (function.getOperationTerm() != null && function.getOperationTerm().trim().length() > 0){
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
		ArrayList<SearchDataComputationFunction> list = new ArrayList<SearchDataComputationFunction>();
		if (functions != null){
			for (int i = 0; i < functions.length; i++) {
				SearchDataComputationFunction func = functions[i].createSearchDataComputationFunction();
				if (func != null){
					list.add(func);
				}
			}
		}
		// If no child yields a function, including when the array is null, the method returns null
		// rather than an empty multi function.
		if (list.size() > 0){
			SearchDataComputationMultiColumnFunction multiFunction = new SearchDataComputationMultiColumnFunction();
			multiFunction.setFunctions(list.toArray(new SearchDataComputationFunction[list.size()]));
			return multiFunction;
		}
		return null;
	}

	@Override
	public SearchComputationColumnInfo[] getOperationColumns() {
		ArrayList<SearchComputationColumnInfo> list = new ArrayList<SearchComputationColumnInfo>();
		if (functions != null){
			for (int i = 0; i < functions.length; i++) {
				SearchComputationColumnInfo[] columns = functions[i].getOperationColumns();
				if (columns != null){
					for (int j = 0; j < columns.length; j++) {
						list.add(columns[j]);
					}
				}
			}
		}
		// Never null: the result is an empty array when there are no children or no columns.
		return list.toArray(new SearchComputationColumnInfo[list.size()]);
	}

	@Override
	public boolean isOptimizedCached() {
		// Every child must be cache-optimized. An empty or null array gives true.
		if (functions != null){
			for (int i = 0; i < functions.length; i++) {
				if (!functions[i].isOptimizedCached()){
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean isNeedOriginalData() {
		// True as soon as any child reports that it needs original data; an empty list
		// gives false.
		if (functions != null){
			for (int i = 0; i < functions.length; i++) {
				if (functions[i].isNeedOriginalData()){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isWorkingOnInputFunction() {
		if (functions != null){
			for (int i = 0; i < functions.length; i++) {
				if (functions[i].isWorkingOnInputFunction()){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isExternalUseSupported() {
		// Every child must support external use, and then the inherited check must pass too.
		if (functions != null){
			for (int i = 0; i < functions.length; i++) {
				if (!functions[i].isExternalUseSupported()){
					return false;
				}
			}
		}
		return super.isExternalUseSupported();
	}


	@Override
	public String getCacheKey() {
		// Null child keys are skipped. For example, keys "a", null and "b" give "a;b", and no
		// children give an empty string.
		StringBuffer sb = new StringBuffer();
		if (functions != null){
			for (int i = 0; i < functions.length; i++) {
				String key = functions[i].getCacheKey();
				if (key != null) {
					if (sb.length() > 0){
						sb.append(";");
					}
					sb.append(key);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public String getMergeDataOperation(OperationMergeDataRequest operationMergeDataRequest) {
		// Child merge strings are joined with commas and nulls are skipped, unlike the semicolons
		// used for cache keys.
		StringBuilder sb = new StringBuilder();
		if (functions != null){
			for (SearchComputationOperation function : functions) {
				String key = function.getMergeDataOperation(operationMergeDataRequest);
				if (key != null) {
					if (sb.length() > 0){
						sb.append(",");
					}
					sb.append(key);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public String getMergeResultDataOperation(OperationMergeDataRequest operationMergeDataRequest) {
		// Joined the same way as the merge-data string, but from each child's result-merge string.
		StringBuilder sb = new StringBuilder();
		if (functions != null){
			for (SearchComputationOperation function : functions) {
				String key = function.getMergeResultDataOperation(operationMergeDataRequest);
				if (key != null) {
					if (sb.length() > 0){
						sb.append(",");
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
			if (functions != null && operations != null) {
				boolean haveMultiColumn = false;
				for (int i = 0; i < functions.length; i++) {
					if (functions[i].isMultiColumnsFunction()){
						haveMultiColumn = true;
						break;
					}
				}
				if (haveMultiColumn){
					ArrayList<String> opsList = new ArrayList<String>();
					// i walks the split pieces and functionIndex walks the children. i is advanced
					// once more for each rejoined piece, which keeps the two aligned.
					for (int i = 0, functionIndex = 0; i < operations.length; i++, functionIndex++) {
						String str = operations[i];
						
						if (functions[functionIndex].isMultiColumnsFunction()){
							String term = functions[functionIndex].getOperationTerm().trim();
							
							// rejoin the comma-split parts that belong to this multi column term
							int nextIndex = i;
							// Each later piece whose trimmed text ends the child's term moves
							// nextIndex past it. For example, the term "top(a,b)" with pieces
							// "top(a" and "b)" gives nextIndex i+2, so the two pieces are rejoined
							// as "top(a,b)".
							for (int j = nextIndex; j < operations.length; j++) {				
								String string = operations[j].trim();
								if (term.endsWith(string)){
									nextIndex = j + 1;
								}
							}
							
							if (nextIndex > i) {
								for (int j = i + 1; j < nextIndex; j++) {
									String string = operations[j];
									str += "," + string;									
									i += 1;
								}
							}
						}	
						opsList.add(str);
					}
					operations = opsList.toArray(new String[opsList.size()]);
				}
			}
			
			// A trailing comma adds an empty last piece and a leading comma adds an empty first
			// piece. A cursor right after that comma then lands on a piece of its own.
			if (!isLastMultiColumn && query.endsWith(",")){//add empty option when comma added
				String tmp[] = new String[operations.length + 1];
				System.arraycopy(operations, 0, tmp, 0, operations.length);
				tmp[tmp.length - 1] = "";
				operations = tmp;					
			}else if (query.startsWith(",")){//add empty option when comma added
				String tmp[] = new String[operations.length + 1];
				System.arraycopy(operations, 0, tmp, 1, operations.length);
				tmp[0] = "";
				operations = tmp;					
			}
			
			// position is the start offset of each piece in the original query, counting one
			// character for each separating comma. For example, the pieces "a" and " b" start at 0
			// and 2.
			int position = 0;
			for (int i = 0; i < operations.length; i++) {
				if (i > 0) {
					position += 1;//add comma
				}
				String str = operations[i];
				// The cursor belongs to a piece when it lies between the piece's start and end
				// inclusive. A cursor on a comma therefore matches the piece before it.
				if (searchPosition >= position && searchPosition <= (position + str.length())) {//contains
					int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(str);
					if (spacePos > 0) {
						position += spacePos;
						str = str.substring(spacePos);
					}
					
					// A cursor inside the leading spaces gets no suggestions.
					if (searchPosition < position){
						return;
					}

					suggestionsInfo.updateCurrentPosition(position);
					suggestionsInfo.setCurrentQuery(str);

					// The piece goes to the child at the same index, with the shifted position and
					// the trimmed text. Without a matching child, empty text passes an empty
					// prefix to updateFunctions. Other text is passed only when the position
					// equals its length.
					if (functions != null) {
						if (i < functions.length && functions[i] != null) {
							functions[i].updateAutoSuggestions(suggestionsInfo);
							return;
						} else {
							if (str.length() == 0) {//when comma typed
								suggestionsInfo.updateFunctions("");														
							} else if (suggestionsInfo.getCurrentPosition() == str.length()) {
								suggestionsInfo.updateFunctions(str);
							} 
							return;
						}
					}
					return;
				}
				position += str.length();
			}
		} catch (Exception e) {
			log.error("Failed to update auto suggestions", e);
		}
	}
	

}
