package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;

/**
 * Base class of the add data executers (add log, scan directory): each keeps the model of its
 * wizard in the cache under its own cache key, so the steps of one wizard share it. The source
 * type (and, for plugin sources, the source key) tells what kind of data is added.
 */
public abstract class AddDataBEExecuter extends BEExecuter {

	protected String sourceType = null;

	protected String sourceKey = null;

	public AddDataBEExecuter() {
		super();
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}
}
