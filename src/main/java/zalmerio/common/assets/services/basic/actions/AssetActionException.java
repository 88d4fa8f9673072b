package zalmerio.common.assets.services.basic.actions;

import zalmerio.common.assets.AssetException;

/**
 * Thrown when an asset action fails to run on its assets.
 */
public class AssetActionException extends AssetException {

	public AssetActionException() {
		super();
	}

	public AssetActionException(Throwable cause) {
		super(cause);
	}

	public AssetActionException(String message) {
		super(message);
	}

	public AssetActionException(String message, Throwable cause) {
		super(message, cause);
	}

}
