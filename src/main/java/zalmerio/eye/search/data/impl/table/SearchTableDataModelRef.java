/*
 * Reference to a search data model that also carries a numeric index, which is -1 until set.
 */
package zalmerio.eye.search.data.impl.table;

import zalmerio.eye.search.data.SearchDataModelRef;

public class SearchTableDataModelRef extends SearchDataModelRef {

	private static final long serialVersionUID = -2704615206930884440L;
	
	protected long index = -1;

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}
}
