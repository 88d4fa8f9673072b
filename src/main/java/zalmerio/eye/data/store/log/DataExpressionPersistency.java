package zalmerio.eye.data.store.log;

import java.io.Serializable;

/**
 * The stored value of one data transformer (expression) column of a record: the column index and
 * the expression's value.
 */
public class DataExpressionPersistency implements Serializable {
	private static final long serialVersionUID = 7736217024530911845L;

	protected int columnId;
	protected String expressionValue;

	public DataExpressionPersistency() {

	}

	public DataExpressionPersistency(int columnId, String expressionValue) {
		this.columnId = columnId;
		this.expressionValue = expressionValue;
	}

	public int getColumnId() {
		return columnId;
	}

	public void setColumnId(int columnId) {
		this.columnId = columnId;
	}

	public String getExpressionValue() {
		return expressionValue;
	}

	public void setExpressionValue(String expressionValue) {
		this.expressionValue = expressionValue;
	}
}
