package zalmerio.eye.search.computation.function.restructure;

import java.io.Serializable;

/**
 * The columns a restructure keeps unchanged for one output row: their values, and the key made of
 * them. Rows with the same key are the same output row, so equality and hash use the key only.
 */
public class RestructureRowWrapper implements Serializable {

	private static final long serialVersionUID = 6254914130792275183L;

	protected String key;
	protected Object[] data;

	public RestructureRowWrapper(String key, Object[] data) {
		this.key = key;
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public Object[] getData() {
		return data;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof RestructureRowWrapper))
			return false;
		String otherKey = ((RestructureRowWrapper) obj).key;
		return key == null ? otherKey == null : key.equals(otherKey);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
