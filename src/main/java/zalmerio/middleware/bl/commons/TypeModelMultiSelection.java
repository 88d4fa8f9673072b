/*
 * A serializable holder for an array of TypeModelSelection values, set and returned without
 * copying.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;

public class TypeModelMultiSelection implements Serializable{

	private static final long serialVersionUID = 4496770504403191597L;
	private TypeModelSelection ids[];

	public TypeModelSelection[] getIds() {
		return ids;
	}

	public void setIds(TypeModelSelection[] ids) {
		this.ids = ids;
	}
	
}
