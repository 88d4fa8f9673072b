/*
 * Unchecked exception for asset errors; each constructor passes its message, cause and suppression
 * or stack-trace flags straight to RuntimeException without adding state.
 */
package zalmerio.common.assets;

public class AssetRuntimeException extends RuntimeException {

	public AssetRuntimeException() {
		super();
	}

	public AssetRuntimeException(Throwable cause) {
		super(cause);
	}

	public AssetRuntimeException(String message) {
		super(message);
	}

	public AssetRuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public AssetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
