/*
 * Base for UI data updaters that read and write a UIDataModel through a shared model manager under
 * a string key. Manager and key are set from outside. When either is missing, lookups return null
 * and writes are skipped. stop only raises a cancel flag that subclasses can poll through
 * isCancel; it does not interrupt work already running.
 */
package zalmerio.eye.search.ui.updaters;

import org.apache.log4j.Logger;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public abstract class AbstractUIDataUpdater implements UIDataUpdater {
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected UIDataModelManager dataModelManager = null;
	protected String dataModelKey = null;
	
	/**
	 * Stays -1 until setLastUpdate is called; nothing in this class changes it.
	 */
	protected long lastUpdate = -1;
	protected boolean cancel = false;
	
	@Override
	public void stop() throws Exception {
		setCancel(true);
	}
	
	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public UIDataModelManager getDataModelManager() {
		return dataModelManager;
	}

	public void setDataModelManager(UIDataModelManager dataModelManager) {
		this.dataModelManager = dataModelManager;
	}
	
	public UIDataModel getUIDataModel() {
		String key = getDataModelKey();
		if(key!=null) {
			return getUIDataModel(key);
		}
		return null;
	}
	
	public UIDataModel getUIDataModel(String key) {
		return dataModelManager==null ? null : dataModelManager.getUIDataModel(key);
	}
	
	public void setModel(String key, UIDataModel model) {
		if(dataModelManager!=null) {
			dataModelManager.setModel(key, model);
		}
	}
	
	public void setModel(UIDataModel model) {
		String key = getDataModelKey();
		if(dataModelManager!=null && key!=null) {
			dataModelManager.setModel(key, model);			
		}
	}

	public String getDataModelKey() {
		return dataModelKey;
	}

	public void setDataModelKey(String dataModelKey) {
		this.dataModelKey = dataModelKey;
	}
	 	
	/**
	 * Does nothing here, like setSearchDataResult below; subclasses may override either to receive
	 * the data.
	 */
	public void setResultDataModel(SearchResultDataModel resultDataModel) {
		
	}
	
	public void setSearchDataResult(SearchDataResult searchDataResult) {
		
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Returns true for every model. The model must not be null, since its timestamp is read first.
	 */
	public boolean shouldBeUpdate(UIDataModel model) {
		long lastUpdated = model.getLastUpdated();
		return true;
	}
}
