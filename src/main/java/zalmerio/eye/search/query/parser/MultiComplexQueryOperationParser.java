/*
 * Splits a term on commas with ZalmerioUtil.splitNotInEquals and hands each trimmed piece to the
 * first parser that accepts it, collecting the results. An operation flagged as a multi-column
 * function absorbs the following pieces up to the next piece some parser recognises, so its own
 * commas survive. A single result is returned directly; otherwise the results are wrapped in a
 * MultiFunctionSearchComputationOperation. A running character offset keeps the marker aligned
 * with each piece.
 */
package zalmerio.eye.search.query.parser;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.predefined.MultiFunctionSearchComputationOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

@Getter
@Setter
public class MultiComplexQueryOperationParser extends ComplexQueryOperationParser {
    protected ComplexQueryOperationParser[] parsers = null;

    public MultiComplexQueryOperationParser() {
    }

    public MultiComplexQueryOperationParser(ComplexQueryOperationParser[] complexQueryOperationParsers) {
        this.parsers = complexQueryOperationParsers;
    }

    public SearchComputationOperation parseOperation(UserContext userConxtet,
                                                     String operationTerm, String lowerOperationTerm,
                                                     QueryMarkerSearchComputationOperation marker, ParseOperationRequest parseOperationRequest) throws Exception {
        String[] operations = ZalmerioUtil.splitNotInEquals(operationTerm, ',', false, false);
        // haveMulti only counts when a marker is given: then even a single result from a term
        // containing a comma is wrapped.
        boolean haveMulti = operationTerm.indexOf(",") >= 0;
        java.util.ArrayList list = new ArrayList();
        if (parsers != null) {
            PositionsQueryMarkeOperation positionsMarker = marker == null ? null : new PositionsQueryMarkeOperation(0, marker);
            if (positionsMarker == null) haveMulti = false;
            // position tracks where the current piece starts inside operationTerm.
            int position = 0;
            for (int i = 0; i < operations.length; i++) {
                // Adds one for the separating comma; the previous piece's length was added at the
                // end of its iteration.
                if (i > 0) position++;
                String str = operations[i];
                int spacePos = 0;

                if (positionsMarker != null) {
                    spacePos = ZalmerioUtil.getFirstNonEmptyPosition(str);
                }

                String origStr = str;
                str = str.trim();
                String lowerStr = str.toLowerCase();

                if (positionsMarker != null) {
                    positionsMarker.setPosition(position + spacePos);
                }

                // The first parser returning non-null wins; a piece no parser accepts adds nothing
                // to the list.
                for (int j = 0; j < parsers.length; j++) {
                    SearchComputationOperation op = parsers[j].parseOperation(userConxtet, str, lowerStr, positionsMarker, parseOperationRequest);
                    if (op != null) {
                        if (op.isMultiColumnsFunction() && i < operations.length - 1) {
                            int nextOpIndex = -1;
                            // The search stops on the first hit, so nextOpIndex is the first
                            // matching piece.
                            for (int l = i + 1; l < operations.length && nextOpIndex < 0; l++) {
                                String oplcase = operations[l].toLowerCase();
                                for (int k = 0; k < parsers.length; k++) {
                                    if (parsers[k].checkForOperation(oplcase)) {
                                        nextOpIndex = l;
                                        break;
                                    }
                                }
                            }
                            // Rejoining happens only when unrecognised pieces follow. Example: if
                            // "max(a" parses as a multi-column function, "b)" is recognised by no
                            // parser and "sum(c)" is, nextOpIndex is 2, so "max(a,b)" is rebuilt,
                            // parsed again, and i moves on to 1.
                            if (nextOpIndex < 0 || nextOpIndex > i + 1) {


                                // With no later recognised piece, every remaining piece is
                                // absorbed.
                                if (nextOpIndex < 0) nextOpIndex = operations.length;
                                str = origStr;
                                for (int k = i + 1; k < nextOpIndex; k++) {
                                    str += "," + operations[k];
                                    // Each absorbed step adds the previous piece's length plus its
                                    // comma, so the length added after the parser loop brings
                                    // position to the end of the last absorbed piece.
                                    position += operations[k - 1].length() + 1;
                                    i++;
                                }
                                str = str.trim();
                                lowerStr = str.toLowerCase();
                                // If this re-parse returns null, later parsers are tried on the
                                // joined text, since str now holds it.
                                op = parsers[j].parseOperation(userConxtet, str, lowerStr, positionsMarker, parseOperationRequest);

                            }


                        }
                        if (op != null) {
                            list.add(op);
                            break;
                        }
                    }

                }
                position += operations[i].length();

            }
        }
        // Null also results when parsers is null or no piece matched.
        if (list.size() == 0) return null;

        if (list.size() == 1 && !haveMulti) return (SearchComputationOperation) list.get(0);
        MultiFunctionSearchComputationOperation multiOp = new MultiFunctionSearchComputationOperation();
        multiOp.setFunctions((SearchComputationOperation[]) list.toArray(new SearchComputationOperation[list.size()]));
        multiOp.setOperationTerm(operationTerm);
        return multiOp;
    }

    /**
     * Accepts the term if any contained parser accepts it; a null parsers array accepts nothing.
     */
    public boolean checkForOperation(String lowerOperationTerm) {
        if (parsers != null) {
            for (int i = 0; i < parsers.length; i++) {
                if (parsers[i].checkForOperation(lowerOperationTerm)) return true;
            }
        }
        return false;
    }
}
