/*
 * Pairs a source location with a target location for collection.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.locations.LocationInfo;

public class AdapterCollectionInfo {
	protected LocationInfo source;
	protected LocationInfo target;
}
