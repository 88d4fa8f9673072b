/*
 * Turns a group-by clause into column descriptors and, from them, a group-by computation function.
 * updateData must run first: it rejects empty text and parses the clause into the operation
 * columns that createSearchDataComputationFunction and merge later read. merge combines two
 * group-by operations into a new one. The new one keeps this operation's columns and adds only
 * those columns of the other whose names are not already present. The suggestion hook allows meta
 * columns only while its own call runs.
 */
package zalmerio.eye.search.query.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.naming.OperationNotSupportedException;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;

public class GroupBySearchComputationOperation extends SearchComputationOperation {

	private static final long	serialVersionUID		= -1975585804600792028L;

	@Override
	public String getType() {
		return "groupBy";
	}

	@Override
	public boolean isFunctionGroup() {
		return true;
	}

	@Override
	public void updateData() throws Exception {
		// Null or empty text is refused here, so parseColumnNames is only ever handed a non-empty
		// clause.
		if (this.operationData == null || this.operationData.length() == 0) {
			throw new Exception("group by operator missing groups names");
		}

		this.parseColumnNames(this.operationData);
	}

	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo){
		try{
			//support meta columns
			suggestionsInfo.setUseMetaColumns(true);

			// The finally block resets the flag even if suggestion lookup throws.
			this.updateColumnsAutoSuggestions(suggestionsInfo);
		}finally{
			//return to false so others can use it
			suggestionsInfo.setUseMetaColumns(false);
		}
	}
	

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchResultGroupByFunction result = null;

		SearchComputationColumnInfo[] columnsGroup = this.getOperationColumns();
		// With no parsed columns there is nothing to group on, so null is returned instead of a
		// function with an empty column set.
		if (columnsGroup == null || columnsGroup.length <= 0) {
			return result;
		}

		result = new SearchResultGroupByFunction();
		result.setColumns(columnsGroup);

		return result;
	}

	protected SearchResultGroupByFunction createSearchDataComputationFunctionInstance() {
		return new SearchResultGroupByFunction();
	}

	@Override
	public int getOperationPositionPriority() {
		return GROUP_BY_POSITION_PROIRITY;
	}

	@Override
	public String getCacheKey() {
		// The key is the term text, so two operations with the same term share one cache entry.
		return this.getOperationTerm();
	}

	@Override
	public SearchComputationOperation merge(SearchComputationOperation other) throws OperationNotSupportedException {

		// Any other operation type is refused, so both column arrays below come from the same kind
		// of parsing.
		if (!(other instanceof GroupBySearchComputationOperation)) {
			throw new OperationNotSupportedException("GroupBySearchComputationOperation cannot be merged with "
					+ other.getClass().getName());
		}

		GroupBySearchComputationOperation result = new GroupBySearchComputationOperation();
		// User context and, below, the constant come from this operation only; the other's values
		// are not used.
		result.setUserConxtet(this.getUserConxtet());
		
		List<Integer> columnIndexesToIgnore = new ArrayList<Integer>();

		// get duplicate indexes from other
		HashSet<String> columnNames = new HashSet<>();
		SearchComputationColumnInfo[] operationColumns = this.getOperationColumns();
		// Duplicates are matched by column name alone; the collected indexes refer to positions in
		// the other operation's column array.
		for (int i = 0; i < operationColumns.length; i++) {
			columnNames.add(operationColumns[i].getColumnName());
		}
		
		SearchComputationColumnInfo[] otherOperationColumns = other.getOperationColumns();
		for (int i = 0; i < otherOperationColumns.length; i++) {
			if (columnNames.contains(otherOperationColumns[i].getColumnName())) {
				columnIndexesToIgnore.add(new Integer(i));
			}
		}

		//set constant
		String constant = this.getConstant();
		result.setConstant(constant);
		

		//set operation data
		String operationData = this.getOperationData();
		String otherOperationData = other.getOperationData();
		if (columnIndexesToIgnore.size() == 0) {

			// A separator is added only when this text is non-empty, so the merged text never
			// starts with a comma.
			if(operationData.length() > 0){
				operationData+= ", ";
			}
			
			operationData += otherOperationData;
		} else {
			// Relies on the i-th comma-separated token of the other's text belonging to its i-th
			// column, so the same indexes skip both text and columns. Example: this [a, b] with
			// text "a, b", other [b, c] with text "b, c": index 0 is ignored and token " c" is
			// appended after ", ".
			String[] otherOperationDataTokens = otherOperationData.split(",");
			for (int i = 0; i < otherOperationDataTokens.length; i++) {
				if(columnIndexesToIgnore.contains(new Integer(i))){
					continue;
				}

				if (operationData.length() > 0) {
					operationData += ", ";
				}
				operationData += otherOperationDataTokens[i];
			}
		}
		result.setOperationData(operationData);

		//set operation term
		result.setOperationTerm(constant+ " "+operationData);
		
		//set columns
		int length = operationColumns.length + otherOperationColumns.length - columnIndexesToIgnore.size();
		// Each kept column is counted once: in the example 2 + 2 - 1 = 3 slots, filled as [a, b,
		// c] with this operation's columns first and the other's survivors after them in order.
		SearchComputationColumnInfo[] newOperationColumns = new SearchComputationColumnInfo[length];
		System.arraycopy(operationColumns, 0, newOperationColumns, 0, operationColumns.length);
		if(columnIndexesToIgnore.size() == 0){
			System.arraycopy(otherOperationColumns, 0, newOperationColumns, operationColumns.length, otherOperationColumns.length);
		}else{
			
			int index = operationColumns.length;
			for (int i = 0; i < otherOperationColumns.length; i++) {
				if(columnIndexesToIgnore.contains(new Integer(i))){
					continue;
				}

				newOperationColumns[index++] = otherOperationColumns[i];
			}
		}
		result.setOperationColumns(newOperationColumns);

		return result;
	}

}
