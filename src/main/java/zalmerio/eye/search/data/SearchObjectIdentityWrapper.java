package zalmerio.eye.search.data;

import java.io.Serializable;

/**
 * A value shown in a search result (for example a filter name) together with the id of the
 * object it stands for, so that a widget can link a row to that object. It shows as its value;
 * two wrappers are equal when their ids are.
 */
public class SearchObjectIdentityWrapper implements Serializable, Comparable<SearchObjectIdentityWrapper> {

	private static final long serialVersionUID = 3427311964409519253L;

	protected String id;
	protected Object value;

	public SearchObjectIdentityWrapper(String id, Object value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? id : value.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SearchObjectIdentityWrapper)) {
			return false;
		}
		String otherId = ((SearchObjectIdentityWrapper) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Orders by the shown value, as the rows are shown sorted.
	 */
	public int compareTo(SearchObjectIdentityWrapper other) {
		String s1 = toString();
		String s2 = other.toString();
		if (s1 == null) {
			return s2 == null ? 0 : -1;
		}
		return s2 == null ? 1 : s1.compareTo(s2);
	}
}
