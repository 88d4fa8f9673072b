/*
 * Declares an empty class with no fields or methods.
 */
package com.zalmerio.logcollection.collection;

public class CollectionExecutionInfo {
}
