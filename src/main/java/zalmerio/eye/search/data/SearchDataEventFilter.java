/*
 * Abstract, serializable predicate that decides through accept whether a SearchDataModelEvent
 * passes, carrying an optional column array set from outside; clone is shallow, so copies share
 * that same array.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;

public abstract class SearchDataEventFilter implements Serializable, Cloneable {
	private static final long serialVersionUID = -4046914511987840553L;
	
	protected SearchComputationColumnInfo[] columns = null;
	
	public abstract boolean accept(SearchDataModelEvent event);

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();		
	}
	
}
