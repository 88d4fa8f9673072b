/*
 * Serializable reply from the remote node; the proxy applies serResult only when it is a
 * MultiSearchComputationSerialiaze.
 */
package zalmerio.eye.search.computation.proxy;

import java.io.Serializable;

public class ProxySearchComputationDataResponse implements Serializable {

	private static final long serialVersionUID = 8074031886970546146L;
	
	protected Serializable serResult = null;

	public Serializable getSerResult() {
		return serResult;
	}

	public void setSerResult(Serializable serResult) {
		this.serResult = serResult;
	}
	
	
}
