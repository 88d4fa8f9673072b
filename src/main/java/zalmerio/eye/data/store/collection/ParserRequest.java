/*
 * Plain holder of the settings passed to a parser: log and execution ids, the filter collection
 * and whether the data pattern may be updated, exposed through getters and setters.
 */
package zalmerio.eye.data.store.collection;

import zalmerio.eye.data.filters.FilterCollection;

public class ParserRequest {

	protected String lbmId;
	protected String executionId;
	protected FilterCollection filterCollection;
	/**
	 * Pattern updates stay off unless setAllowDataPatternUpdate(true) is called.
	 */
	protected boolean allowDataPatternUpdate = false;

	
	public ParserRequest() {
		super();
	}


	public String getLbmId() {
		return lbmId;
	}


	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}


	public String getExecutionId() {
		return executionId;
	}


	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}


	public FilterCollection getFilterCollection() {
		return filterCollection;
	}


	public void setFilterCollection(FilterCollection filterCollection) {
		this.filterCollection = filterCollection;
	}


	public boolean isAllowDataPatternUpdate() {
		return allowDataPatternUpdate;
	}


	public void setAllowDataPatternUpdate(boolean allowDataPatternUpdate) {
		this.allowDataPatternUpdate = allowDataPatternUpdate;
	}
	
	
}
