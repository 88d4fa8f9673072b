/*
 * Collects the members of a query filter sources request in a raw HashSet, along with optional
 * sources info; addMembers adds a whole collection to the set. clone copies the member set, though
 * not its elements, and clones the info, so either object can be changed without affecting the
 * other.
 */
package zalmerio.eye.data.filters.query;

import java.util.Collection;
import java.util.HashSet;

public class QueryFilterSourcesRequest implements Cloneable {

	protected HashSet members = new HashSet();
	protected QueryFilterSourcesInfo queryFilterSourcesInfo = null;

	public HashSet getMembers() {
		return members;
	}

	public void setMembers(HashSet members) {
		this.members = members;
	}

	public void addMembers(Collection col) {
		members.addAll(col);
	}

	public QueryFilterSourcesInfo getQueryFilterSourcesInfo() {
		return queryFilterSourcesInfo;
	}

	public void setQueryFilterSourcesInfo(QueryFilterSourcesInfo queryFilterSourcesInfo) {
		this.queryFilterSourcesInfo = queryFilterSourcesInfo;
	}

	protected Object clone() throws CloneNotSupportedException {
		QueryFilterSourcesRequest result = (QueryFilterSourcesRequest) super.clone();
		result.members = (HashSet) members.clone();
		if (queryFilterSourcesInfo != null) {
			result.queryFilterSourcesInfo = queryFilterSourcesInfo.clone();
		}
		return result;
	}
}
