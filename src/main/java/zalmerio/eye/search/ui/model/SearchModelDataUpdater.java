/*
 * Wraps a UIDataUpdater and feeds it data from a SearchModel. init captures the model, the
 * executor's data result, the current search result and the plus model, then wires them into the
 * wrapped updater. Each update repeats that wiring before forwarding the call, so a result passed
 * to updateWithResult is visible to the wrapped updater. Wiring happens only when the wrapped
 * updater is an AbstractUIDataUpdater; other updaters just receive update and stop.
 */
package zalmerio.eye.search.ui.model;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.updaters.AbstractUIDataUpdater;
import zalmerio.eye.search.ui.updaters.UIDataUpdater;

public class SearchModelDataUpdater implements Cloneable, UIDataUpdater{

	protected SearchModelDataUpdaterConfig config = null;
	
	protected boolean isFinalUpdate = false;
	
	protected UIDataUpdater dataUpdater = null;
	
	protected SearchModel searchModel = null;
	
	protected SearchResult currentResult = null;
	
	protected SearchPlusModel searchPlusModel = null;
	
	protected SearchDataResult dataResult = null;
	
	public SearchModelDataUpdater(){
	}
	
	public SearchModelDataUpdaterConfig getConfig() {
		return config;
	}

	public void setConfig(SearchModelDataUpdaterConfig config) {
		this.config = config;
	}

	/**
	 * searchModel must not be null, since its search result is read right away; a null executer
	 * leaves dataResult as it was.
	 */
	public void init(SearchModel searchModel, SearchQueryExecuter executer) throws Exception{
		this.searchModel = searchModel;
		if ( executer != null ){
			dataResult = executer.getDataResult();
		}
		currentResult = searchModel.getSearchResult();
		searchPlusModel = searchModel.getSearchPlusModel();
		//update model
		updateWithModel();
	}
	
	protected void updateWithModel(){
		if ( searchModel != null ){
			if ( dataUpdater instanceof AbstractUIDataUpdater ){
				AbstractUIDataUpdater defaultUIDataUpdater = (AbstractUIDataUpdater)dataUpdater;
				//update UI updater
				if ( searchModel != null && searchPlusModel != null ){
					defaultUIDataUpdater.setDataModelManager(searchPlusModel.getDataModelsManager());
					SearchResultDataModel dataModel = null;
					// The executor's result model takes precedence; the current result's table
					// data model is used only when that is absent.
					if ( dataResult != null ){
						dataModel = dataResult.getResultModel();	
					}
					if ( dataModel == null && currentResult != null ){
						SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
						if ( tableDataModel != null ){
							dataModel = tableDataModel.getDataModel();	
						}
					}

					// A null data model leaves whatever the wrapped updater was given before.
					if ( dataModel != null ){
						defaultUIDataUpdater.setResultDataModel(dataModel);
					}
					if ( dataResult != null ){
						defaultUIDataUpdater.setSearchDataResult(dataResult);
					}	
				}
			}
		}
	}

	public boolean isFinalUpdate() {
		return isFinalUpdate;
	}

	public void setFinalUpdate(boolean isFinalUpdate) {
		this.isFinalUpdate = isFinalUpdate;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the copy shares the wrapped updater, config and
		// model with the original.
		return super.clone();
	}

	public UIDataUpdater getDataUpdater() {
		return dataUpdater;
	}

	public void setDataUpdater(UIDataUpdater dataUpdater) {
		this.dataUpdater = dataUpdater;
	}

	@Override
	public void update() throws Exception {
		// With no wrapped updater nothing happens, not even the re-wiring.
		if ( dataUpdater != null){
			updateWithModel();
			dataUpdater.update();
		}
	}

	public void updateWithResult(SearchResult currentResult, SearchResultDataModel dataModel) throws Exception {
		// Replacing the current result first lets updateWithModel fall back to its table data
		// model.
		this.currentResult = currentResult;
		update();
	}
	
	public void stop() throws Exception{
		if ( dataUpdater != null){
			dataUpdater.stop();
		}
	}
	
	public void dispose(){
		// After this, updateWithModel does nothing until init sets a model again.
		searchModel = null;
	}

}
