/*
 * Returns the first non-null operation from operationParsers, tried in array order, or null when
 * none yields one; array order therefore sets priority.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;

public class DelegateSearchComplexQueryParser extends AbstractComplexQueryParser{

	
	
	public SearchComputationOperation parseOperation(UserContext userContext, String operationTerm,
			String lowerOperationTerm, QueryMarkerSearchComputationOperation marker) throws Exception {
		SearchComputationOperation result =  null;
		
		for (int i=0; i<operationParsers.length;i++) {
			ComplexQueryOperationParser complexQueryOperationParser = operationParsers[i];
			
			result  =  complexQueryOperationParser.parseOperation(userContext, operationTerm, lowerOperationTerm, marker);
			if (result != null) {
				return result; 
			}
		}
		
		return result;
	}

}
