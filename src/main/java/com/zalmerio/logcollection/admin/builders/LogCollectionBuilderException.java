/*
 * Checked exception thrown when a builder fails to update its adapter. The two-argument form keeps
 * the underlying cause.
 */
package com.zalmerio.logcollection.admin.builders;

public class LogCollectionBuilderException extends Exception
{

	private static final long serialVersionUID = 6134421441339786002L;

	public LogCollectionBuilderException(String message)
	{
		super(message);
	}

	public LogCollectionBuilderException(String message, Throwable t)
	{
		super(message, t);
	}
	
}
