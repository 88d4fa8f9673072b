/*
 * Tries each parser in the inherited operationParsers array in order and returns the first
 * non-null operation, or null when none matches or the array is empty.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;

public class DelegateSearchComplexQueryParser extends AbstractComplexQueryParser {

    public SearchComputationOperation parseOperation(UserContext userConxtet, String operationTerm, String lowerOperationTerm, QueryMarkerSearchComputationOperation marker, ParseOperationRequest parseOperationRequest) throws Exception {
        SearchComputationOperation result = null;
        // Array order sets priority when more than one parser would accept the same term.
        for (int i = 0; i < operationParsers.length; i++) {
            ComplexQueryOperationParser complexQueryOperationParser = operationParsers[i];
            result = complexQueryOperationParser.parseOperation(userConxtet, operationTerm, lowerOperationTerm, marker, parseOperationRequest);
            if (result != null) return result;
        }
        return result;
    }
}
