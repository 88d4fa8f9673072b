package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.data.DataPacket;

/**
 * Represents a collection data source for a CollectionAdapter.
 * The purpose of the data source is to provide the adapter with
 * the next packet to collect.
 */
public abstract class CollectionDataSource {

	/**
	 * The request is assigned by the caller through setRequest and is null until then.
	 */
	protected AdapterCollectionRequest request ;
	
	
	public abstract void init() ;
	
	public abstract void dispose() ;
	
	/**
	 * The flag tells the data source whether the update comes from a synchronic run.
	 */
	public abstract void update(boolean synchronic) ;
	
	// return the next packet
	public abstract DataPacket getNextPacket() throws Exception ;
	
	// return true if the packet has been accepted
	public abstract boolean dataPacketAccepted(DataPacket packet) ;
	
	public AdapterCollectionRequest getRequest() {
		return request;
	}

	public void setRequest(AdapterCollectionRequest request) {
		this.request = request;
	}
	
}
