/*
 * Builds a graph function over a list of columns and checks that each column names a known graph.
 * updateData first runs the inherited parsing and then reads the column names from operationData.
 * createSearchDataComputationFunction passes those columns to a new
 * SearchDataComputationGraphFunction. verifyColumnName rejects a column whose name, lowercased, is
 * not one of the graph log types held by GraphStructuresManager.
 */
package zalmerio.eye.search.query.operation;

import java.util.Map;
import java.util.Set;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.graph.SearchDataComputationGraphFunction;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;

public class GraphSearchComputationOperation extends FunctionSearchComputationOperation {

	private static final long serialVersionUID = 2086214015157882188L;

	/**
	 * Returns a bare function with no columns set; createSearchDataComputationFunction is the
	 * method that attaches the parsed columns.
	 */
	protected SearchDataComputationGraphFunction createSearchDataComputationFunctionInstance(){
		return new SearchDataComputationGraphFunction();
	}

	public SearchDataComputationFunction createSearchDataComputationFunction(){
		SearchDataComputationGraphFunction result = new SearchDataComputationGraphFunction();
		result.setColumns(getOperationColumns());
		return result;
	}

	public void updateData() throws Exception {
		super.updateData();
		parseColumnNames(operationData);
	}

	@Override
	public void verifyColumnName(Set<String> inputColumnNames, Set<String> outputColumnNames,
			SearchComputationColumnInfo columnInfo) throws Exception {
		// Checks that a graph exists for the column's log type.
		String verifyName = columnInfo.getColumnToVerify();
		if (verifyName != null){
			// The name is lowercased before the lookup, so "Audit" is checked as "audit". A null
			// name skips the check entirely, and the error message quotes the column term rather
			// than this name.
			verifyName = verifyName.toLowerCase();
			if ( ! GraphStructuresManager.getInstance().getAllGraphLogTypes().contains(verifyName)){
				throw new ComplexQueryFilterParseException("Graph with log type " + columnInfo.getTerm() +" does not exist", getOperationTerm());
			}
		}
	}
}
