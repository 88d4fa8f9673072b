/*
 * A serializable, cloneable reference type with no instance fields of its own, whose clone is a
 * shallow Object.clone copy.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

public class SearchDataModelRef implements Cloneable, Serializable {

	private static final long serialVersionUID = 7632146871990898519L;

	public Object clone() throws CloneNotSupportedException {
		SearchDataModelRef result = (SearchDataModelRef) super.clone();
		return result;
	}
}
