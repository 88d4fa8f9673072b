/*
 * An empty public class; it declares no fields or methods.
 */
package com.zalmerio.logcollection.collection.adapters;

public class ListenerAdapter {
}
