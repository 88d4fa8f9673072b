/*
 * Records whether a query filter's source is a host or server, along with the names of such
 * sources. clone gives the copy its own HashSet of the names, so adding to one set does not change
 * the other, and a null set stays null.
 */
package zalmerio.eye.data.filters.query;

import java.util.HashSet;
import java.util.Set;

public class QueryFilterSourcesInfo implements Cloneable {

	protected boolean isSourceHostOrServer = false;
	protected Set<String> hostServerSourceNames = null;

	public boolean isSourceHostOrServer() {
		return isSourceHostOrServer;
	}

	public void setSourceHostOrServer(boolean sourceHostOrServer) {
		isSourceHostOrServer = sourceHostOrServer;
	}

	public Set<String> getHostServerSourceNames() {
		return hostServerSourceNames;
	}

	public void setHostServerSourceNames(Set<String> hostServerSourceNames) {
		this.hostServerSourceNames = hostServerSourceNames;
	}

	public QueryFilterSourcesInfo clone() {
		try {
			QueryFilterSourcesInfo clone = (QueryFilterSourcesInfo) super.clone();
			clone.isSourceHostOrServer = this.isSourceHostOrServer;
			if (this.hostServerSourceNames != null) {
				clone.hostServerSourceNames = new HashSet<String>(this.hostServerSourceNames);
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			// we do not expect to fail in clone
			throw new AssertionError();
		}
	}
}
