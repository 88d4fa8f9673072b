/*
 * Exception for trix syntax errors, a ComplexEventException subtype whose three constructors pass
 * message, cause or both straight to the superclass.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;

public class TrixSyntaxException extends ComplexEventException
{

	private static final long serialVersionUID = -8097037236339166298L;

	public TrixSyntaxException(String message)
	{
		super(message);
	}

	public TrixSyntaxException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TrixSyntaxException(Throwable cause)
	{
		super(cause);
	}
}
