package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Key of a group-by: the values of the group-by columns of a row. Equality and hashCode use the
 * values; ordering compares them one by one (nulls first, non-Comparable values by their string
 * form, then the shorter key first). The string form joins the values with "*;*".
 */
public class SearchResultGroupByValue implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = 3584103728915567920L;

	public static final String VALUES_DELIMITER = "*;*";

	protected Object[] data = null;

	public SearchResultGroupByValue() {
	}

	public SearchResultGroupByValue(Object[] data) {
		this.data = data;
	}

	public Object[] getData() {
		return data;
	}

	public void setData(Object[] data) {
		this.data = data;
	}

	/**
	 * Estimated memory: 4 for the array and, per value, 4 for a null or the length of its string
	 * form.
	 */
	public long getMemorySize() {
		long result = 4;
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				Object object = data[i];
				result += (object == null) ? 4 : object.toString().length();
			}
		}
		return result;
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof SearchResultGroupByValue))
			return false;
		return Arrays.equals(data, ((SearchResultGroupByValue) obj).data);
	}

	public int hashCode() {
		return Arrays.hashCode(data);
	}

	public String toString() {
		if (data == null)
			return "";
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				builder.append(VALUES_DELIMITER);
			builder.append(data[i]);
		}
		return builder.toString();
	}

	public int compareTo(Object o) {
		if (!(o instanceof SearchResultGroupByValue))
			return toString().compareTo(String.valueOf(o));
		Object[] other = ((SearchResultGroupByValue) o).data;
		if (data == other)
			return 0;
		if (data == null)
			return -1;
		if (other == null)
			return 1;
		int len = Math.min(data.length, other.length);
		for (int i = 0; i < len; i++) {
			Object v1 = data[i];
			Object v2 = other[i];
			int result;
			if (v1 == v2)
				result = 0;
			else if (v1 == null)
				result = -1;
			else if (v2 == null)
				result = 1;
			else if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
				result = ((Comparable) v1).compareTo(v2);
			else
				result = v1.toString().compareTo(v2.toString());
			if (result != 0)
				return result;
		}
		return data.length - other.length;
	}


	/**
	 * A copy of the same class with its own values array (the values themselves are shared);
	 * null if the copy fails.
	 */
	public SearchResultGroupByValue clone() {
		try {
			SearchResultGroupByValue result = (SearchResultGroupByValue) super.clone();
			result.data = data == null ? null : data.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
