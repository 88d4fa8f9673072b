/*
 * Checked exception for bridge-service failures; each constructor passes its arguments unchanged
 * to the matching Exception constructor, as when a computation service config lacks a key.
 */
package zalmerio.eye.enhancements.bridge;

public class EnhancementsBridgeServiceException extends Exception {

	public EnhancementsBridgeServiceException() {
		super();
	}

	public EnhancementsBridgeServiceException(String message) {
		super(message);
	}

	public EnhancementsBridgeServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public EnhancementsBridgeServiceException(Throwable cause) {
		super(cause);
	}

	public EnhancementsBridgeServiceException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	
	
}
