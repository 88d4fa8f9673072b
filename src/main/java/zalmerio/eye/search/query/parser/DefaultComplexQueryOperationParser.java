/*
 * Matches a term against a fixed prefix held in operationConstant. On a match, it creates an
 * operation from a class key and gives it the term, the prefix, the user context, the request and
 * the trimmed text after the prefix. When a marker is supplied, the prefix span is marked and the
 * operation receives a marker positioned at its data. If the data then fails to parse, the error
 * is marked instead of thrown.
 */
package zalmerio.eye.search.query.parser;

import lombok.Getter;
import lombok.Setter;
import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

@Getter
@Setter
public class DefaultComplexQueryOperationParser extends ComplexQueryOperationParser {
    /**
     * With the empty default, createOperation computes len 0 and skips the data, marker and
     * updateData steps entirely.
     */
    protected String operationConstant = "";
    protected String operationClassKey = "";

    public DefaultComplexQueryOperationParser() {
    }

    public DefaultComplexQueryOperationParser(String operationConstant, String operationClassKey) {
        this.operationConstant = operationConstant;
        this.operationClassKey = operationClassKey;
    }

    public SearchComputationOperation parseOperation(UserContext userConxtet,
                                                     String operationTerm, String lowerOperationTerm,
                                                     QueryMarkerSearchComputationOperation marker, ParseOperationRequest parseOperationRequest) throws Exception {
        if (!checkForOperation(lowerOperationTerm))
            return null;
        return createOperation(userConxtet, operationTerm, marker, parseOperationRequest);
    }

    public boolean checkForOperation(String lowerOperationTerm) {
        if (lowerOperationTerm == null) return false;
        String operationConstant = getOperationConstant();
        if (lowerOperationTerm.startsWith(operationConstant)) {
            // The extended check is on unless the property says otherwise: a prefix followed by a
            // letter is then no match, so with constant "sum" the term "sum(x)" matches but
            // "summary" does not.
            if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.parser.useExtendedOperationCheck",true)) {
                if (lowerOperationTerm.length() > operationConstant.length())
                    return !Character.isAlphabetic(lowerOperationTerm.charAt(operationConstant.length()));
            }
            return true;
        }
        return false;
    }

    protected SearchComputationOperation createObject(String classKey) {
        return (SearchComputationOperation) ClassResourceManager.createObject(classKey);
    }

    protected SearchComputationOperation createOperation(UserContext userConxtet,
                                                         String operationTerm, QueryMarkerSearchComputationOperation marker,
                                                         ParseOperationRequest parseOperationRequest) throws Exception {
        SearchComputationOperation result = createObject(getOperationClassKey());
        if (result != null) {
            result.setOperationTerm(operationTerm);
            result.setConstant(getOperationConstant());
            result.setUserConxtet(userConxtet);
            result.setParseOperationRequest(parseOperationRequest);
            // A null or empty constant, or a term shorter than the constant, returns the operation
            // without data or marker set.
            int len = getOperationConstant() != null ? getOperationConstant().length() : 0;
            if (len > 0 && len <= operationTerm.length()) {
                if (marker != null) {
                    marker.markWithInfo(0, len, getOperationConstant(), result.getMarkType());
                }
                String data = operationTerm.substring(len);

                // Offset 0 is passed at construction; the position set below moves it to where the
                // data starts within operationTerm.
                PositionsQueryMarkeOperation positionsMarker = marker == null ? null : new PositionsQueryMarkeOperation(0, marker);
                int spacePos = 0;
                if (positionsMarker != null) {
                    spacePos = ZalmerioUtil.getFirstNonEmptyPosition(data);
                }
                // relativePos is the prefix length plus the offset spacePos reported for the
                // untrimmed data, so marks made by the operation line up with the original term.
                int relativePos = len + spacePos;
                if (positionsMarker != null) {
                    positionsMarker.setPosition(relativePos);
                    result.setQueryMarker(positionsMarker);
                }
                data = data.trim();
                result.setOperationData(data);
                try {
                    // Without a marker, a failure becomes a ComplexQueryFilterParseException
                    // carrying the whole term; with one, the position resets to 0, the whole term
                    // is marked as an error, and the operation is still returned.
                    result.updateData();
                } catch (Exception e) {
                    if (positionsMarker == null) {
                        throw new ComplexQueryFilterParseException(e.getMessage(), e.getCause(), operationTerm);
                    } else {
                        positionsMarker.setPosition(0);
                        positionsMarker.markWithError(0, operationTerm.length(), operationTerm, e.getMessage());
                    }
                }
            }
        }
        return result;
    }
}
