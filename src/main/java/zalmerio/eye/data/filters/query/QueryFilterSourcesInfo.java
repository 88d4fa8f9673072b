/*
 * Holds the source selection for a query: a host-or-server flag with its set of source names, and
 * a saved-search flag with its set of saved-search ids. clone gives the copy its own HashSet for
 * each set, so changing the copy's names or ids leaves the original alone, and a null set stays
 * null in the copy.
 */
package zalmerio.eye.data.filters.query;

import java.util.HashSet;
import java.util.Set;

public class QueryFilterSourcesInfo implements Cloneable
{
	protected boolean isSourceHostOrServer = false;
	protected Set<String> hostServerSourceNames = null;
	protected boolean isSavedSearch = false;
	protected Set<String> savedSearchIds = null;



	public boolean isSourceHostOrServer(){return isSourceHostOrServer;}
	public void setSourceHostOrServer(boolean sourceHostOrServer){isSourceHostOrServer = sourceHostOrServer;}

	public Set<String> getHostServerSourceNames(){return hostServerSourceNames;}
	public void setHostServerSourceNames(Set<String> hostServerSourceNames){this.hostServerSourceNames = hostServerSourceNames;}


	public boolean isSavedSearch(){return isSavedSearch;}
	public void setSavedSearch(boolean savedSearch){isSavedSearch = savedSearch;}
	public Set<String> getSavedSearchIds(){return savedSearchIds;}
	public void setSavedSearchIds(Set<String> savedSearchIds){this.savedSearchIds = savedSearchIds;}

	public QueryFilterSourcesInfo clone()
	{
		try{
			// super.clone already copies every field, but the two sets would then be shared with
			// the original, so each non-null set is replaced below with a fresh HashSet holding
			// the same strings.
			QueryFilterSourcesInfo clone = (QueryFilterSourcesInfo)super.clone();

			clone.isSourceHostOrServer = isSourceHostOrServer;
			if(hostServerSourceNames != null){
				clone.hostServerSourceNames = new HashSet<String>(hostServerSourceNames);
			}


			clone.isSavedSearch = isSavedSearch;
			if(savedSearchIds != null){
				clone.savedSearchIds = new HashSet<String>(savedSearchIds);
			}


			return clone;
		}catch(CloneNotSupportedException e){
			// Not reachable in practice, since the class implements Cloneable and super.clone
			// cannot refuse it.
			throw new AssertionError();
		}
	}
}
