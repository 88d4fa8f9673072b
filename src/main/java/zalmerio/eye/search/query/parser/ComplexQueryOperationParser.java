/*
 * Defines the contract for turning one query term into a search computation operation; the
 * implementations shown return null from parseOperation when checkForOperation rejects the term.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;

public abstract class ComplexQueryOperationParser {
    public abstract SearchComputationOperation parseOperation(UserContext userConxtet,
                                                              String operationTerm, String lowerOperationTerm,
                                                              QueryMarkerSearchComputationOperation marker, ParseOperationRequest parseOperationRequest) throws Exception ;

    /**
     * Receives the already lowercased term, so matching is case-insensitive when callers lowercase
     * it first.
     */
    public abstract boolean checkForOperation(String lowerOperationTerm);
}
