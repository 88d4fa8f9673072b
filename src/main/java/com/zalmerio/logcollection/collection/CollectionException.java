package com.zalmerio.logcollection.collection;

/**
 * Base class for exceptions thrown from a CollectionAdapter.
 *
 */
public class CollectionException extends Exception {

	private static final long serialVersionUID = 6966812183630969899L;

}
