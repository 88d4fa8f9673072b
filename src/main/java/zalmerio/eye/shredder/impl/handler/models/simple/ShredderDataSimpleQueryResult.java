/*
 * A serializable, cloneable result holder with one flag saying whether the result is full. The
 * flag is true until set otherwise, and clone makes a field-by-field copy.
 */
package zalmerio.eye.shredder.impl.handler.models.simple;

import java.io.Serializable;

public class ShredderDataSimpleQueryResult implements Serializable, Cloneable {

	private static final long serialVersionUID = -5906148233912429581L;

	protected boolean isFullResult = true;

	@Override
	protected ShredderDataSimpleQueryResult clone() throws CloneNotSupportedException {
		return (ShredderDataSimpleQueryResult) super.clone();
	}

	public boolean isFullResult() {
		return isFullResult;
	}

	public void setFullResult(boolean fullResult) {
		isFullResult = fullResult;
	}
}
