package zalmerio.common.assets;

/**
 * Checked exception for asset failures: a class that cannot be loaded or an asset
 * that cannot be read or created.
 */
public class AssetException extends Exception {

	public AssetException() {
		super();
	}

	public AssetException(Throwable cause) {
		super(cause);
	}

	public AssetException(String message) {
		super(message);
	}

	public AssetException(String message, Throwable cause) {
		super(message, cause);
	}

}
