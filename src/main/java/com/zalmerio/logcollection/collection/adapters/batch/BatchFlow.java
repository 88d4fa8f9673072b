/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.zalmerio.logcollection.collection.adapters.batch;

public class BatchFlow {
}
