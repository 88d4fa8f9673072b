/*
 * Parses a comma-separated term by trying its parsers on each piece and collecting the operations
 * found. A running character offset keeps the marker aligned with each piece in the original term.
 * An operation whose isMultiColumnsFunction is true takes in the following pieces up to the next
 * recognised operation and is parsed again on the joined text. Several results, or one result from
 * a term with a comma while a marker is present, are wrapped in a
 * MultiFunctionSearchComputationOperation.
 */
package zalmerio.eye.search.query.parser;

import java.util.ArrayList;

import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.predefined.MultiFunctionSearchComputationOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public class MultiComplexQueryOperationParser extends ComplexQueryOperationParser {

	protected ComplexQueryOperationParser[] parsers = null;

	public MultiComplexQueryOperationParser() {

	}

	public MultiComplexQueryOperationParser(ComplexQueryOperationParser[] parsers) {
		this.parsers = parsers;

	}

	@Override
	public SearchComputationOperation parseOperation(UserContext userConxtet, String operationTerm,
			String lowerOperationTerm, QueryMarkerSearchComputationOperation marker) throws Exception {

		String[] operations = ZalmerioUtil.splitNotInEquals(operationTerm, ',', false, false);
		boolean haveMulti = operationTerm.indexOf(",") >= 0 ? true : false;
		ArrayList<SearchComputationOperation> list = new ArrayList<SearchComputationOperation>();

		if (parsers != null) {

			
			PositionsQueryMarkeOperation positionsMarker = (marker == null)? null:new PositionsQueryMarkeOperation(0, marker);
			if (positionsMarker == null) {
				// Without a marker, a single recognised operation is returned directly even when
				// the term had commas.
				haveMulti = false;
			}
			
			int position = 0;
			
			for (int i = 0; i < operations.length; i++) {
				
				if (i > 0) {
					// Skips the comma before this piece, so position becomes the piece's start in
					// operationTerm.
					position++;
				}
				
				String str = operations[i];
				
				int spacePos = 0;
				
				if (positionsMarker != null){
					spacePos = ZalmerioUtil.getFirstNonEmptyPosition( str);
				}
				String origStr = str;
				
				str  = str.trim();
				String lowerStr = str.toLowerCase();

				if (positionsMarker != null){
					positionsMarker.setPosition(position + spacePos);
				}
				
				// Parsers are tried in order and the first non-null result wins; a piece that no
				// parser recognises is dropped.
				for (int j = 0; j < parsers.length; j++) {
					SearchComputationOperation op = (parsers[j]
							.parseOperation(userConxtet, str, lowerStr, positionsMarker));
					
					if (op != null ) {
						
						if (op.isMultiColumnsFunction() && (i < operations.length - 1)) {
							//find the next term that is an operation; the terms before it are columns of this one
							
							int nextOpIndex = -1;
							loop:
							for (int l = i+1; l<operations.length; l++) {
								String string = operations[l].toLowerCase();
								
								for (int k = 0; k < parsers.length; k++) {
									if (parsers[k].checkForOperation(string)) {
										nextOpIndex = l;
										break loop;
									}
								}
							}
							
							// If the very next piece is itself an operation there is nothing to
							// take in and the first parse stands. If parsing the joined text
							// returns null, the remaining parsers are tried on it.
							if (nextOpIndex < 0 || nextOpIndex > (i+1)) {
								// we have more than one -so take all columns from i+1 until next op i.e [i+1,nextOp)
								
								if (nextOpIndex < 0) {
									nextOpIndex = operations.length;
								}
								
								str = origStr;
								
								for (int k = i+1; k<nextOpIndex; k++) {
									str += ","+operations[k];
									// For "sum,a,b,avg x", taking in "a" and "b" moves position
									// from 0 to 6 and i to 2; adding the length of "b" below gives
									// 7, and the comma step puts "avg x" at 8.
									position += operations[k-1].length()+1;
									i++;
								}
								
								str = str.trim();
								lowerStr  = str.toLowerCase();
								op = (parsers[j].parseOperation(userConxtet, str, lowerStr, positionsMarker));
								
								
							}
							
						}
						
						if (op != null) {
                            list.add(op);
                            break;
						}
					}
				}
				
				position +=  operations[i].length();
			}

		}

		// An empty list, which includes the case of null parsers, means no operation.
		if (list.size() == 0) {
			return null;
		} else if (list.size() == 1 && (!haveMulti)) {
			return list.get(0);
		}

		MultiFunctionSearchComputationOperation multiOp = new MultiFunctionSearchComputationOperation();
		multiOp.setFunctions((SearchComputationOperation[]) list.toArray(new SearchComputationOperation[list.size()]));
		multiOp.setOperationTerm(operationTerm);

		return multiOp;

	}

	public ComplexQueryOperationParser[] getParsers() {
		return parsers;
	}

	public void setParsers(ComplexQueryOperationParser[] parsers) {
		this.parsers = parsers;
	}

	
	@Override
	public boolean checkForOperation(String lowerOperationTerm) {
		// True when any child parser recognises the term; false when there are no parsers.
		if (parsers != null) {
			for (int i = 0; i < parsers.length; i++) {
				if (parsers[i].checkForOperation(lowerOperationTerm)) {
					return true;
				}
			}
		}
		return false;
	}

}
