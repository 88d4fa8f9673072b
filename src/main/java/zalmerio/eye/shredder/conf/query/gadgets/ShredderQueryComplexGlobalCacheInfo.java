package zalmerio.eye.shredder.conf.query.gadgets;

/**
 * The actual class to use for complex queries
 *
 *
 */
public class ShredderQueryComplexGlobalCacheInfo extends ShredderQueryAbstractComplexGadgetsInfo {

	/**
	 * This type name is the start of the key built by getCurrentKey in the base class.
	 */
	@Override
	public String getType() {
		return "ComplexGlobalCache";
	}

	/**
	 * Returned as a fully qualified class name string, so renaming that handler class must also
	 * change this literal.
	 */
	@Override
	public String getHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.gadgets.ShredderQueryInfoComplexGlobalCacheHandler";
	}

}
