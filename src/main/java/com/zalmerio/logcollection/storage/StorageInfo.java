/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalmerio.logcollection.storage;

public class StorageInfo {
	
}
