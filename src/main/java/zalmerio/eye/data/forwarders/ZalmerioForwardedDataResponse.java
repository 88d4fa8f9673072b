/*
 * Extends the forwarded data response with a reference to the source data it relates to; the
 * reference stays null until it is set.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;

import zalmerio.eye.data.source.DataReference;

public class ZalmerioForwardedDataResponse extends ForwardedDataResponse {
	protected DataReference dataRef = null;

	public DataReference getDataRef() {
		return dataRef;
	}

	public void setDataRef(DataReference dataRef) {
		this.dataRef = dataRef;
	}
	
	
}
