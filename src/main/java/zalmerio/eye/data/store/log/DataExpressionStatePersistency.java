/*
 * Serializable wrapper around one expression's state map keyed by name. The map is held by
 * reference, and the no-argument constructor leaves it null.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;
import java.util.HashMap;

public class DataExpressionStatePersistency implements Serializable {
	private static final long serialVersionUID = -7619043618581549964L;
	
	protected HashMap<String, Object> expressionState;
	
	public DataExpressionStatePersistency() {
	}
	
	public DataExpressionStatePersistency(HashMap<String, Object> expressionState) {
		this.expressionState = expressionState;
	}

	public HashMap<String, Object> getExpressionState() {
		return expressionState;
	}

	public void setExpressionState(HashMap<String, Object> expressionState) {
		this.expressionState = expressionState;
	}
}
