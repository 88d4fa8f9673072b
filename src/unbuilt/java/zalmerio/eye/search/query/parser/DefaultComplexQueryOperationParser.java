/*
 * Recognises an operation by a constant prefix and builds it from a class key. parseOperation
 * first runs checkForOperation on the lowercased term. On a match createOperation instantiates the
 * class, strips the constant, passes the rest as operation data and calls updateData, while an
 * optional marker is told where the constant and the data sit in the term. Subclasses change how
 * the object is created through createObject, or how the constant is set.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public class DefaultComplexQueryOperationParser  extends ComplexQueryOperationParser{


	protected String operationConstant = "";
	
	
	protected  String operationClassKey = "";
	
	public DefaultComplexQueryOperationParser() {
	}

	public DefaultComplexQueryOperationParser(String operationConstant, String operationClassKey) {
		
		this.operationConstant = operationConstant;
		this.operationClassKey = operationClassKey;
		
	}
	@Override
	public SearchComputationOperation parseOperation(UserContext userConxtet, String operationTerm, String lowerOperationTerm,
			QueryMarkerSearchComputationOperation marker) throws Exception {

		if (!checkForOperation( lowerOperationTerm)){
			return null;
		}
		
		SearchComputationOperation result =  createOperation( userConxtet,   operationTerm, marker);
		
		return result;
	}
	
	
	
	@Override
	public boolean checkForOperation( String lowerOperationTerm) {
		if (lowerOperationTerm == null){
			return false;
		}
		
		String operationConstant = getOperationConstant();
		
		// With the extended check on, which is the default, no letter may follow the constant:
		// "avg" matches "avg x" and "avg(x)" but not "average".
		if (lowerOperationTerm.startsWith( operationConstant)) {
			
			if  (Configuration.getInstance().getPropertiesManager()
			      .getPropertyAsBoolean("complexQuery.parser.useExtendedOperationCheck",true)) {
			       //check that no letter directly follows the constant
				
				if (lowerOperationTerm.length()  > operationConstant.length() ) {
						
			         return !Character.isAlphabetic( lowerOperationTerm.charAt(operationConstant.length()));
				}else {
					return true;
				}
			}else {
			    return true;
			}
		}
		return false;

	}


	protected SearchComputationOperation createObject(String classKey) {
		return (SearchComputationOperation)ClassResourceManager.createObject(classKey);
	}

	protected SearchComputationOperation createOperation(UserContext userConxtet, String operationTerm,
			QueryMarkerSearchComputationOperation marker)
			throws Exception {
		SearchComputationOperation result = this.createObject(getOperationClassKey());
		if (result != null) {
			result.setOperationTerm(operationTerm);
			result.setConstant(getOperationConstant());
			result.setUserConxtet(userConxtet);
			
			
			// When the constant is empty or longer than the term, only term, constant and user
			// context are set, and updateData is never called.
			int len = getOperationConstant() != null?getOperationConstant().length():0;
			
			if (len > 0 && len <= operationTerm.length()) {
				//decode data
				if (marker !=null) {
					// Marks the constant itself, from 0 to its length, with the operation's own
					// mark type.
					marker.markWithInfo(0, len, getOperationConstant(), result.getMarkType());
				}
				String data = operationTerm.substring(len);
				PositionsQueryMarkeOperation positionsMarker = (marker == null)? null:new PositionsQueryMarkeOperation(0, marker);

				int relativePos = 0;
				int spacePos = 0;
				
				if (positionsMarker != null){
					spacePos = ZalmerioUtil.getFirstNonEmptyPosition( data);
				}
				// Offset of the trimmed data within the term: for "avg  x" with constant "avg", a
				// first non-empty position of 2 gives 5, the index of 'x', so marks the operation
				// makes on its data fall on the original text.
				relativePos =  (len + spacePos);
				
				if (positionsMarker != null){
					positionsMarker.setPosition( relativePos);
					result.setQueryMarker(positionsMarker);
				}
				
				data = data.trim();
				result.setOperationData(data);
				
				try {
				   result.updateData();
				}catch(Exception e) {
					// Without a marker a failing updateData becomes a
					// ComplexQueryFilterParseException carrying the whole term; with one, the
					// whole term is marked as an error and the operation is still returned.
					if (positionsMarker == null) {
						throw new ComplexQueryFilterParseException(e.getMessage(), e.getCause(), operationTerm);
					}else {
						positionsMarker.setPosition(0);
						positionsMarker.markWithError(0, operationTerm.length(), operationTerm, e.getMessage());
					}
				}
				
				
			}
		}
		return result;
	}

	
	public String getOperationClassKey() {
		return operationClassKey;
	}



	public void setOperationClassKey(String operationClassKey) {
		this.operationClassKey = operationClassKey;
	}

	
	public String getOperationConstant() {
		return operationConstant;
	}

	
	public void setOperationConstant(String operationConstant) {
		this.operationConstant = operationConstant;
	}



	
	
}
