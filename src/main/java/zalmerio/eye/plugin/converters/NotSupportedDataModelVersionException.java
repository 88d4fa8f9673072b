package zalmerio.eye.plugin.converters;

/**
 * NotSupportedDataModelVersionException is thrown when
 * a plugin data model version (data-model-version attribute)
 * is not supported in zalmerio.
 */
public class NotSupportedDataModelVersionException extends Exception {

	/**
	 * The unsupported value as read from the metadata; -1 when the attribute was absent.
	 */
	private long version;

	public NotSupportedDataModelVersionException (long version) {
		this.version = version;
	}

	/**
	 * The message is built from the version on each call, so no message is passed to the
	 * superclass.
	 */
	@Override
	public String getMessage() {
		return "Plugin data model version attribute has no support in zalmerio [version: " + version + "]";
	}

}
