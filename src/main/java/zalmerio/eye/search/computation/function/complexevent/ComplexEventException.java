/*
 * Unchecked exception for complex-event processing failures, built from a message, a cause, or
 * both, so callers need not declare it.
 */
package zalmerio.eye.search.computation.function.complexevent;

public class ComplexEventException extends RuntimeException {
	private static final long serialVersionUID = -8097037236339166298L;

	public ComplexEventException(String message) {
		super(message);

	}

	public ComplexEventException(String message, Throwable cause) {
		super(message, cause);

	}

	public ComplexEventException(Throwable cause) {
		super(cause);

	}

}
