/*
 * Gadget search-data query whose type "GadgetsQuery" is its whole key, since the inherited key
 * hook adds nothing.
 */
package zalmerio.eye.shredder.conf.query.gadgets;

/**
 * The actual class to use
 *
 *
 */
public class ShredderQueryGadgetsInfo  extends ShredderQueryAbstractSearchDataInfo {
	
	private static final long serialVersionUID = -5463537408351557966L;

	public ShredderQueryGadgetsInfo() {

	}

	@Override
	public String getType() {
		return "GadgetsQuery";
	}

}
