/*
 * Wraps a data-source reference so it can act as the collection framework's DataReference,
 * forwarding key reads and key-based initialisation to the wrapped object. The wrapped reference
 * is the only state this class holds.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.data.DataReference;

import java.io.Serializable;

public class CollectionDataRef extends DataReference implements Serializable {
	private static final long serialVersionUID = -1223687242054631707L;
	/**
	 * Null after the no-arg constructor; getKey and initFromKey then throw NullPointerException
	 * until setZalmerioDataRef is called.
	 */
	protected zalmerio.eye.data.source.DataReference zalmerioDataRef;
	
	public CollectionDataRef() {
		
	}
	
	/**
	 * The reference is stored as given and shared with the caller.
	 */
	public CollectionDataRef(zalmerio.eye.data.source.DataReference zalmerioDataRef) {
		this.zalmerioDataRef = zalmerioDataRef;
	}
	

	public String getKey() {
		return zalmerioDataRef.getKey();
	}

	public void initFromKey(String key) {
		zalmerioDataRef.initFromKey(key);
	}

	public zalmerio.eye.data.source.DataReference getZalmerioDataRef() {
		return zalmerioDataRef;
	}

	public void setZalmerioDataRef(zalmerio.eye.data.source.DataReference zalmerioDataRef) {
		this.zalmerioDataRef = zalmerioDataRef;
	}

	


}
