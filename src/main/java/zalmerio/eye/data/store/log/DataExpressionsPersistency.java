/*
 * Serializable container for an array of DataExpressionPersistency objects, held by reference and
 * null until set.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;

public class DataExpressionsPersistency implements Serializable {
	private static final long serialVersionUID = -2015305935198534098L;

	protected DataExpressionPersistency[] expressionPersisetencies;

	public DataExpressionPersistency[] getExpressionPersisetencies() {
		return expressionPersisetencies;
	}
	public void setExpressionPersisetencies(DataExpressionPersistency[] expressionPersisetencies) {
		this.expressionPersisetencies = expressionPersisetencies;
	}
}
