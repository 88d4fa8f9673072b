/*
 * Global-cache search-data query whose type "GlobalCache" is its whole key, since the inherited
 * key hook adds nothing.
 */
package zalmerio.eye.shredder.conf.query.gadgets;

/**
 * Global cache holding gadgets data
 * 
 *
 */
public class ShredderQueryGlobalCacheInfo  extends ShredderQueryAbstractSearchDataInfo {
	
	private static final long serialVersionUID = -6969869623574530327L;

	public ShredderQueryGlobalCacheInfo() {

	}

	@Override
	public String getType() {
		return "GlobalCache";
	}

}
