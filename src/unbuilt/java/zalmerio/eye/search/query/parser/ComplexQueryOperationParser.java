/*
 * Contract for recognising one kind of operation: checkForOperation tests the lowercased term, and
 * parseOperation builds the operation or returns null.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;

public abstract class ComplexQueryOperationParser {

	public abstract SearchComputationOperation parseOperation(UserContext userConxtet, String operationTerm, String lowerOperationTerm,
			QueryMarkerSearchComputationOperation marker) throws Exception; 
	
	public abstract boolean  checkForOperation(String lowerOperationTerm);
	
	
}
