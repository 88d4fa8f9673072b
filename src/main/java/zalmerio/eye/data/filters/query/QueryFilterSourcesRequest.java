/*
 * Carries the input for a sources query: a raw set of members, optional sources info, and an
 * autocomplete flag. clone copies the members set and clones the sources info, so a copy can be
 * changed without touching the original.
 */
package zalmerio.eye.data.filters.query;

import java.util.Collection;
import java.util.HashSet;

public class QueryFilterSourcesRequest implements Cloneable
{
	protected HashSet members = new HashSet();
	protected QueryFilterSourcesInfo queryFilterSourcesInfo = null;
	protected boolean autoComplete = false;


	public QueryFilterSourcesRequest()
	{
	}


	public HashSet getMembers()
	{
		return members;
	}


	public void setMembers(HashSet members)
	{
		this.members = members;
	}

	/**
	 * Adds each element of col to the current set; a null col, or a members set replaced with
	 * null, throws NullPointerException.
	 */
	public void addMembers(Collection col)
	{
		members.addAll(col);
	}


	public QueryFilterSourcesInfo getQueryFilterSourcesInfo(){return queryFilterSourcesInfo;}
	public void setQueryFilterSourcesInfo(QueryFilterSourcesInfo queryFilterSourcesInfo){this.queryFilterSourcesInfo = queryFilterSourcesInfo;}

	public boolean isAutoComplete(){return autoComplete;}
	public void setAutoComplete(boolean autoComplete){ this.autoComplete = autoComplete;}

	protected Object clone() throws CloneNotSupportedException
	{
		QueryFilterSourcesRequest result = (QueryFilterSourcesRequest)super.clone();
		// HashSet.clone gives a new set whose elements are the same objects as in the original.
		result.members = (HashSet)members.clone();

		if(queryFilterSourcesInfo != null){
			result.queryFilterSourcesInfo = queryFilterSourcesInfo.clone();
		}

		return result;
	}


}
