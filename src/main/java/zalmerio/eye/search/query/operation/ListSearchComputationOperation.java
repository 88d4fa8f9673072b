/*
 * Handles a list clause: it parses column names from the clause text and builds a list computation
 * function over those columns. updateData must run first, since both
 * createSearchDataComputationFunction and merge read the parsed columns. merge folds another list
 * operation into a new one obtained from createListOperation. The result keeps this operation's
 * columns first and adds only the other's columns whose names are new. The suggestion hook allows
 * meta columns only while its own call runs.
 */
package zalmerio.eye.search.query.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.naming.OperationNotSupportedException;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchDataComputationListFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;

public class ListSearchComputationOperation extends FunctionSearchComputationOperation {

	private static final long	serialVersionUID	= -2705929881669216061L;

	@Override
	public String getType() {
		return "list";
	}

	@Override
	public boolean isFunctionGroup() {
		return true;
	}

	@Override
	public void updateData() throws Exception {
		if (this.operationData == null || this.operationData.length() == 0) {
			// The message starts with the operation term, so it names the clause that failed.
			throw new Exception(this.getOperationTerm() + " operator missing groups names");
		}

		this.parseColumnNames(this.operationData);
	}

	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		try {
			//support meta columns
			suggestionsInfo.setUseMetaColumns(true);

			// The finally block resets the flag even if suggestion lookup throws.
			this.updateColumnsAutoSuggestions(suggestionsInfo);
		} finally {
			// return to false so others can use it
			suggestionsInfo.setUseMetaColumns(false);
		}
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationListFunction result = null;

		SearchComputationColumnInfo[] columnsGroup = this.getOperationColumns();
		// With no parsed columns there is nothing to list, so null is returned rather than a
		// function.
		if (columnsGroup == null || columnsGroup.length <= 0) {
			return result;
		}

		result = new SearchDataComputationListFunction();
		result.setColumns(columnsGroup);

		return result;
	}

	@Override
	public int getOperationPositionPriority() {
		return FUNCTION_POSITION_PROIRITY;
	}

	@Override
	public String getCacheKey() {
		// The key is the term text, so operations with equal terms share one cache entry.
		return this.getOperationTerm();
	}

	@Override
	public boolean isMultiColumnsFunction() {
		return true;
	}

	/**
	 * merge gets its result from here, so a subclass that overrides this receives merged results
	 * of its own type.
	 */
	protected ListSearchComputationOperation createListOperation() {
		return new ListSearchComputationOperation();
	}

	@Override
	public SearchComputationOperation merge(SearchComputationOperation other) throws OperationNotSupportedException {
		// Any ListSearchComputationOperation, subclasses included, passes; the message uses the
		// runtime class names of both sides.
		if (!(other instanceof ListSearchComputationOperation)) {
			throw new OperationNotSupportedException(getClass().getName() + " cannot be merged with "
					+ other.getClass().getName());
		}

		ListSearchComputationOperation result = createListOperation();
		result.setUserConxtet(this.getUserConxtet());
		
		List<Integer> columnIndexesToIgnore = new ArrayList<Integer>();

		// get duplicate indexes from other
		HashSet<String> columnNames = new HashSet<>();
		SearchComputationColumnInfo[] operationColumns = this.getOperationColumns();
		// Names from this operation form the set; indexes of the other's columns whose names are
		// in it are collected for skipping.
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
			// begins with a comma.
			if(operationData.length() > 0){
				operationData+= ", ";
			}
			
			operationData += otherOperationData;
		} else {
			// Skipping assumes the i-th comma-separated token of the other's text describes its
			// i-th column. Example: this [x] with text "x", other [x, y] with text "x, y": index 0
			// is ignored, and token " y" is appended after ", ".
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
		// The term below is rebuilt as this operation's constant, a space and the merged text.
		result.setOperationData(operationData);

		//set operation term
		result.setOperationTerm(constant+ " "+operationData);
		
		//set columns
		int length = operationColumns.length + otherOperationColumns.length - columnIndexesToIgnore.size();
		// In the example the length is 1 + 2 - 1 = 2, holding [x, y]: this operation's columns are
		// copied first, then the other's kept columns in their original order.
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
