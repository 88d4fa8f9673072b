/*
 * Handles the set operator. updateData splits the data into an action word and a parameter string,
 * and createOp builds a delegate for that action, gives it the parameters and runs its updateData.
 * Empty-logs use, view-only changes, the cache key and the computation function go to that
 * delegate when it exists, and to the base class otherwise. emptyLogs, matched in any case, is the
 * only action that yields a delegate.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.operation.sets.SetDefaultSearchComputationOperation;
import zalmerio.eye.search.query.operation.sets.SetEmptyLogsSearchComputationOperation;
import zalmerio.eye.util.ZalmerioUtil;

public class SetSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 1382782018413904452L;
	
	protected String action = "";
	protected SetDefaultSearchComputationOperation setOp; 

	public String getType() {
		
		return "set";
	}

	@Override
	public void updateData() throws Exception {
		ZalmerioUtil.getFirstNonEmptyPosition(operationData);
			
		operationData = operationData.trim();
		// For "emptyLogs  true" the action is "emptyLogs" and the parameters are "true". With no
		// space the parameters are empty and the whole data is the action.
		int parametersIndex = operationData.indexOf(" ");
		String parametersStr = parametersIndex == -1 ? "" : operationData.substring(parametersIndex);
		
		ZalmerioUtil.getFirstNonEmptyPosition(parametersStr);
	    parametersStr = parametersStr.trim();
	    
	    // operationData is overwritten with the action word alone, and getCacheKey later returns
	    // it.
	    operationData = parametersIndex == -1 ? operationData : operationData.substring(0, parametersIndex);
	    
	    setAction(operationData);
	    
	    setOp = createOp(operationData, parametersStr);
	    
	    // An action other than emptyLogs leaves setOp null and fails here. Errors from the
	    // delegate's updateData have already been thrown by createOp.
	    if (setOp == null) {

	    	throw new Exception("set operator much follow by action " + operationData);
	    }
	    
		
	}

	protected SetDefaultSearchComputationOperation createOp(String action, String parameters) throws Exception {
		
		SetDefaultSearchComputationOperation result = null;
		
		if (action.equalsIgnoreCase("emptyLogs")) {
			
			result = new SetEmptyLogsSearchComputationOperation();
		}
		
		// The delegate's own updateData runs here, so its parse errors propagate out of this
		// operator's updateData.
		if (result != null) {
			
			result.setOperationData(parameters);
			result.updateData();
		}
		
		return result;
		
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public int getOperationPositionPriority() {

		// A fixed priority of 20, not one of the named priority constants the other operators
		// return.
		return 20;
	}
	
	@Override
	public boolean isUsedEmptyLogs() {

		if (setOp != null) {
			
			return setOp.isUsedEmptyLogs();
		}
		
		return super.isUsedEmptyLogs();
	}

	
	@Override
	public boolean isChangesViewOnly() {
		if (setOp != null) {
			
			return setOp.isChangesViewOnly();
		}
		return super.isChangesViewOnly();
	}
	
	@Override
	public String getCacheKey() {

		// When the delegate asks for the search key, the cache key is the action word left in
		// operationData.
		if (setOp != null && setOp.isUseSearchKey()) {
			
			return operationData;
		}
		
		return super.getCacheKey();
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		if (setOp != null) {
			
			return setOp.createSearchDataComputationFunction();
		}
		
		return super.createSearchDataComputationFunction();
	}
	
}
