package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;

/**
 * Base class of the add data executers (add log, scan directory): each keeps the model of its
 * wizard in the cache under its own cache key, so the steps of one wizard share it.
 */
public abstract class AddDataBEExecuter extends BEExecuter {

	public AddDataBEExecuter() {
		super();
	}
}
