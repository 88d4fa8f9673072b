/*
 * Holds the criteria of a problem diagnostics run: selected application ids, module member keys,
 * requested problem types, an optional date filter and an optional list of search strings. Helpers
 * turn the filter bounds into epoch milliseconds and render the criteria as text for the audit
 * entry.
 */
package zalmerio.eye.site.problem;

import java.util.HashSet;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;

/**
 * Query for problem view.
 */
public class ProblemViewQuery {
	
	/**HashSet with String - ids of application*/
	protected HashSet applications = new HashSet();
	
	/**HashSet with String - ids of module members as type-id*/
	protected HashSet moduleMembers = new HashSet();
	
	protected HashSet types = new HashSet();
	
	protected DateFilter timeFilter;
	
	protected List searchList;

	public HashSet getApplications() {
		return applications;
	}

	public void setApplications(HashSet applications) {
		this.applications = applications;
	}

	public HashSet getTypes() {
		return types;
	}

	public void setTypes(HashSet types) {
		this.types = types;
	}

	public HashSet getModuleMembers() {
		return moduleMembers;
	}

	public void setModuleMembers(HashSet moduleMembers) {
		this.moduleMembers = moduleMembers;
	}

	public List getSearchList() {
		return searchList;
	}

	public void setSearchList(List searchList) {
		this.searchList = searchList;
	}

	public DateFilter getTimeFilter() {
		return timeFilter;
	}

	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
	
	/**
	 * Returns the filter's lower bound in milliseconds, or 0 when there is no filter or no lower
	 * bound; getEndTime does the same for the upper bound.
	 */
	public long getStartTime(){
		if(timeFilter != null && timeFilter.getMinDate() != null)
			return timeFilter.getMinDate().getTime();
		return 0;
	}
	
	public long getEndTime(){
		if(timeFilter != null && timeFilter.getMaxDate() != null)
			return timeFilter.getMaxDate().getTime();
		return 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString(){
		// Types are left out. With no time filter, applications {A}, no module members and no
		// search list, the text is app=[A],modules=[].
		StringBuffer buffer = new StringBuffer();
		if(timeFilter != null){
			appendData(buffer, "minTime", timeFilter.getMinDate());
			appendData(buffer, "maxTime", timeFilter.getMaxDate());
		}
		appendData(buffer, "app", applications);
		appendData(buffer, "modules", moduleMembers);
		if(searchList != null){
			appendData(buffer, "search", searchList);
		}
		return buffer.toString();
	}
	
	/**
	 * Helper function to build list of data
	 * @param buffer
	 * @param key
	 * @param value
	 */
	protected void appendData(StringBuffer buffer, String key, Object value){
		// A comma goes before every entry but the first, and a null value is written as key= with
		// nothing after it.
		if(buffer.length() > 0)
			buffer.append(",");
		buffer.append(key);
		buffer.append("=");
		buffer.append(value == null ? "" : value.toString());
	}

}
