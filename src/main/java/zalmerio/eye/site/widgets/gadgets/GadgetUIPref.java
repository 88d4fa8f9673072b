package zalmerio.eye.site.widgets.gadgets;

import zalmerio.eye.site.widgets.common.CommonUIPref;

/**
 * GadgetUIPref contains the configuration of a gadget UI pref. The particulars of the configuration are specified in the base class.
 */
public class GadgetUIPref extends CommonUIPref
{
	
}
