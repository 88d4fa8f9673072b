/*
 * Request passed to a handler's doFinal, carrying a consumer reference; clone is a shallow copy
 * that shares that reference.
 */
package zalmerio.eye.shredder.impl.handler;

import zalmerio.eye.data.consumers.DataConsumerRef;

public class ShredderQueryInfoHandlerFinalRequest implements Cloneable {

	protected DataConsumerRef consumerRef;

	@Override
	public ShredderQueryInfoHandlerFinalRequest clone() throws CloneNotSupportedException {
		return (ShredderQueryInfoHandlerFinalRequest)super.clone();
	}
	
	public DataConsumerRef getConsumerRef() {
		return consumerRef;
	}

	public void setConsumerRef(DataConsumerRef consumerRef) {
		this.consumerRef = consumerRef;
	}
	
	/**
	 * Returns null when no consumer reference is set, so callers need not check consumerRef first.
	 */
	public String getLastRefKey() {
		return consumerRef == null ? null : consumerRef.getLastDataRefKey();
	}
}
