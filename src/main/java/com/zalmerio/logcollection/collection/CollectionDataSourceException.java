/*
 * Checked exception for collection data source failures. It offers the four usual Exception
 * constructors: no arguments, a message, a cause, or both.
 */
package com.zalmerio.logcollection.collection;

/**
 * Base class for exceptions thrown from a collection data source.
 *
 */
public class CollectionDataSourceException extends Exception {

	private static final long serialVersionUID = 7679318765512789797L;

	
	public CollectionDataSourceException() {
		super();
	}

	
	public CollectionDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}

	public CollectionDataSourceException(String message) {
		super(message);
	}

	public CollectionDataSourceException(Throwable cause) {
		super(cause);
	}

}
