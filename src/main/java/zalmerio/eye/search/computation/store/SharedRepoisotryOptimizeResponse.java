/*
 * Result of optimize, holding the serialized meta to use afterwards. The base repository fills it
 * with the request's meta unchanged.
 */
package zalmerio.eye.search.computation.store;

import java.io.Serializable;

public class SharedRepoisotryOptimizeResponse {
	protected Serializable metaSer=null;

	public Serializable getMetaSer() {
		return metaSer;
	}

	public void setMetaSer(Serializable metaSer) {
		this.metaSer = metaSer;
	}
	
}
