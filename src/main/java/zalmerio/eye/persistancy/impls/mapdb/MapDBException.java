/*
 * MapDB-specific LargeScaleRuntimeException, so callers can catch it alone or with other large
 * scale failures; each constructor passes its arguments to the parent.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import zalmerio.eye.persistancy.LargeScaleRuntimeException;

public class MapDBException extends LargeScaleRuntimeException {
	private static final long serialVersionUID = -8896311799396712694L;

	public MapDBException() {
	}

	public MapDBException(String message) {
		super(message);
	}

	public MapDBException(String message, Throwable cause) {
		super(message, cause);
	}

	public MapDBException(Throwable cause) {
		super(cause);
	}

	public MapDBException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
