/*
 * Serializable map from a column name to the saved expression state for that column.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;
import java.util.HashMap;

public class DataExpressionStatesPersistency implements Serializable {
	private static final long serialVersionUID = -3681157230743538507L;
	
	public static final String DATA_EXPRESSION_STATES_PERSISTENCY_KEY = "DataExpressionStatesPersistency";
	
	protected HashMap<String, DataExpressionStatePersistency> statePersistencies = new HashMap<String, DataExpressionStatePersistency>();
	
	/**
	 * Recreates the map if it was set to null, so storing always succeeds. A second call for the
	 * same column replaces the earlier state.
	 */
	public void setDataExpressionStatePersistency(String column, DataExpressionStatePersistency dataExpressionStatePersistency) {
		if(this.statePersistencies == null) {
			this.statePersistencies = new HashMap<String, DataExpressionStatePersistency>();
		}
		this.statePersistencies.put(column, dataExpressionStatePersistency);
	}
	
	/**
	 * Returns null both when the map is null and when the column has no entry.
	 */
	public DataExpressionStatePersistency getDataExpressionStatePersistency(String column) {
		if(this.statePersistencies != null) {
			return this.statePersistencies.get(column);
		} else {
			return null;
		}
	}

	public HashMap<String, DataExpressionStatePersistency> getStatePersistencies() {
		return statePersistencies;
	}
	public void setStatePersistencies(HashMap<String, DataExpressionStatePersistency> statePersistencies) {
		this.statePersistencies = statePersistencies;
	}
}
