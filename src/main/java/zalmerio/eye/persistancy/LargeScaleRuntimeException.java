/*
 * Unchecked exception for failures in large scale collection operations, so callers need not
 * declare it; each constructor hands its arguments straight to RuntimeException.
 */
package zalmerio.eye.persistancy;

/**
 * General throwable for exceptions thrown during operation conducted through large scale collections API.
 */
public class LargeScaleRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -7833192863228531555L;

	public LargeScaleRuntimeException() {
	}

	public LargeScaleRuntimeException(String message) {
		super(message);
	}

	public LargeScaleRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public LargeScaleRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * Lets a caller turn off exception suppression or stack trace capture, as RuntimeException
	 * allows.
	 */
	public LargeScaleRuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
