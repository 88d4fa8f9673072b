/*
 * Makes the shared UI-preferences collection create each new entry as a GadgetUIPref.
 */
package zalmerio.eye.site.widgets.gadgets;

import zalmerio.eye.site.widgets.common.CommonUIPrefs;

public class GadgetUIPrefs extends CommonUIPrefs<GadgetUIPref>{
	@Override
	protected GadgetUIPref newPrefObject() {
		return new GadgetUIPref();
	}
}
