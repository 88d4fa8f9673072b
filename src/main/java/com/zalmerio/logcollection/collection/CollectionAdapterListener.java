/*
 * Callback through which a collection adapter's events reach interested objects.
 */
package com.zalmerio.logcollection.collection;

public interface CollectionAdapterListener {
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event);

}
