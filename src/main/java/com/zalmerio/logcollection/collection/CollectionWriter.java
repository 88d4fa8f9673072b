/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalmerio.logcollection.collection;

public class CollectionWriter {
}
