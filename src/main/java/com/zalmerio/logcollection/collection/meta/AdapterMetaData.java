/*
 * Empty abstract base type; it holds no state and cannot be instantiated.
 */
package com.zalmerio.logcollection.collection.meta;

public abstract class AdapterMetaData {
}
