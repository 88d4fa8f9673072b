/*
 * Carries client query options (a column selection array and a filtered-return-all flag) and
 * supports cloning.
 */
package zalmerio.eye.data.util;

import java.io.Serializable;

public class ClientDataQueryInfo implements Serializable, Cloneable{
	
	private static final long serialVersionUID = -320080874035091173L;
	protected int[] columnsDataOnly = null;
	protected boolean filteredReturnAll = false;

	public int[] getColumnsDataOnly() {
		return columnsDataOnly;
	}
	
	/**
	 * Returns this so calls can be chained; the array is stored as given.
	 */
	public ClientDataQueryInfo setColumnsDataOnly(int[] columnsDataOnly) {
		this.columnsDataOnly = columnsDataOnly;
		return this;
	}
	
	/**
	 * Object.clone copies fields shallowly, so a clone shares the same columnsDataOnly array with
	 * the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isFilteredReturnAll() {
		return filteredReturnAll;
	}

	public void setFilteredReturnAll(boolean filteredReturnAll) {
		this.filteredReturnAll = filteredReturnAll;
	}
	
}
