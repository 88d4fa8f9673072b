package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.audit.SearchDataComputationAuditFunction;
import zalmerio.eye.search.data.impl.graph.SearchResultConsts;

/**
 * <p>
 * Audit search computation operaiton.<br>
 * Default user, system, source and action column names.
 * </p>
 */
public class AuditSearchComputationOperation extends FunctionSearchComputationOperation{
	
	private static final long serialVersionUID = -7647174542038710557L;
	
	// Predefined user, system, source and action columns query.
	private static String query = String.format("ftype.xauser as %s, ext.log as %s, ftype.xasourceip as %s, ftype.xacategory as %s", 
			SearchResultConsts.USER,SearchResultConsts.SYSTEM, SearchResultConsts.SRC, SearchResultConsts.ACTION);

	/**
	 * Only the type is set here; createSearchDataComputationFunction builds its own instance and
	 * also assigns the columns.
	 */
	protected SearchDataComputationAuditFunction createSearchDataComputationFunctionInstance(){
		return new SearchDataComputationAuditFunction();
	}			
	
	
	/**
	 * Creates audit function.
	 * 
	 * @return audit function.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#createSearchDataComputationFunction()
	 */
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		// Columns come from the predefined user, system, source and action query that updateData
		// parsed.
		SearchDataComputationAuditFunction result = new SearchDataComputationAuditFunction();
		result.setColumns(getOperationColumns());
		return result;
	}


	/**
	 * Creates function columns.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#updateData()
	 */
	public void updateData() throws Exception {
		// The base parse runs first; the audit columns are then parsed from the fixed query, so
		// the user's operation data is not used as the column list.
		super.updateData();
		
		// Parses user, system, source and action column names.
		parseColumnNames(query);		
	}
}
