/*
 * Base model that turns a search's data model into UI result sets and runs updates either on the
 * caller's thread or on a new thread. Subclasses supply runUpdate and the result-set factories.
 * Each finished update drops the cached current set under updateResultLock, so the next
 * getCurrentUISearchDataResult rebuilds it. It also rebuilds when the cached set's timestamp
 * differs from lastUpdateResult. Event wrappers are chosen by event type and numbered from a
 * running counter. isRunUpdate is true while an update runs and no stop has been requested.
 */
package zalmerio.eye.search.ui.model;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;

public class SearchUIDataModel extends SearchUIResultModel{
	
	/**
	 * Grows by one for each wrapper created and is never reset here, so ids keep rising across
	 * updates.
	 */
	protected int eventId = 0;

	protected SearchDataResult dataResult = null;

	protected SearchResultDataModel dataModel = null;
	
	protected SearchUIInformation uiInformation = null;

	//active search data result collection
	protected UISearchDataResult currentUIResult = null;

	//active search data result collection (without pages)
	protected UISearchDataResult fullUIResult = null;

	/**
	 * Set to -1 when the last rebuild ran without a search result.
	 */
	protected long lastUpdateResult = -1;
	
	/**
	 * Guards currentUIResult and lastUpdateResult between readers and update threads.
	 */
	protected Object updateResultLock = new Object();

	protected Thread updateThread = null;

	protected boolean isStop = false;

	protected boolean runUpdate = false;

	public SearchUIDataModel() {
	}
	
	@Override
	public void init(){
		super.init();
		initInformation(uiInformation);
	}

	protected void initInformation(SearchUIInformation uiInformation){
	}

	public UISearchDataResult getCurrentUISearchDataResult(){
		UISearchDataResult result = null;
		synchronized (updateResultLock) {
			// A null cache, as left by a finished update, or a timestamp mismatch triggers a
			// rebuild before returning.
			if ( currentUIResult == null || currentUIResult.getResultTimestamp() != lastUpdateResult ){
				updateCurrentResultSet();
			}
			result = currentUIResult;
		}
		return result;
	}
	
	protected UISearchDataResult createCurrentResultSet(){
		return new UISearchDataResult();
	}

	protected void updateCurrentResultSet(){
		synchronized (updateResultLock) {
			currentUIResult = createCurrentResultSet();
			if ( dataModel != null){
				currentUIResult.setSearchDataModelMeta(dataModel.getMetaData());
			}
			// searchResult comes from SearchUIResultModel.
			if ( searchResult != null ){
				lastUpdateResult = currentUIResult.getResultTimestamp();	
			}
			else{
				lastUpdateResult = -1;
			}
		}
	}

	public UISearchDataResult getFullUISearchDataResult(){
		UISearchDataResult result = null;
		synchronized (updateResultLock) {
			// The full and first-last sets are built anew on every call and never cached.
			result = createFullResultSet();
			if ( dataModel != null){
				result.setSearchDataModelMeta(dataModel.getMetaData());
			}
		}
		return result;
	}

	protected UISearchDataResult createFullResultSet(){
		return new UISearchDataResult();
	}

	public UISearchDataResult getFirstLastUISearchDataResult(){
		UISearchDataResult result = null;
		synchronized (updateResultLock) {
			result = createFirstLastResultSet();
			if ( dataModel != null){
				result.setSearchDataModelMeta(dataModel.getMetaData());
			}
		}
		return result;
	}

	protected UISearchDataResult createFirstLastResultSet(){
		return new UISearchDataResult();
	}
	
	protected UISearchDataModelEventWrapper createUISearchDataModelEventWrapper(SearchDataModelEvent event){
		UISearchDataModelEventWrapper eventWrapper = null;
		// Types are tested in order; an event of none of these types yields null and uses no id.
		if ( event instanceof SearchDataModelRecordEvent ){
			eventWrapper = new UISearchDataModelRecordEventWrapper();
			if ( ((SearchDataModelRecordEvent)event).getRecResult() != null ){
				((UISearchDataModelRecordEventWrapper)eventWrapper).setLogId(((SearchDataModelRecordEvent)event).getRecResult().getLogId());
			}
		}
		else if ( event instanceof SearchResultTableDataRow ){
			eventWrapper = new UISearchDataModelTableRowEventWrapper();
		}
		else if ( event instanceof SearchDataModelSlotEvent ){
			eventWrapper = new UISearchDataModelSlotEventWrapper();
		}
		//create CEP event wrapper
		else if ( event instanceof SearchDataModelComplexEvent ){
			eventWrapper = new UISearchDataModelCEPEventWrapper();
		}
		else if ( event instanceof SearchDataModelTransactionEvent ){
			eventWrapper = new UISearchDataModelTransactionEventWrapper();
		}
		//add the event to the wrapper
		if ( eventWrapper != null ){
			eventWrapper.setEvent(event);
			// Post-increment, so the first wrapper gets id 0.
			eventWrapper.setEventId(eventId++);
		}
		return eventWrapper;
	}
	
	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public SearchResultDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(SearchResultDataModel dataModel) {
		this.dataModel = dataModel;
	}

	public void update(final SearchUIQuery query, boolean onBackground){
		// In the background case this returns at once; updateThread refers to the worker until it
		// finishes.
		if ( onBackground ){
			//run on a new thread
			updateThread = new Thread(new Runnable(){

				@Override
				public void run(){
					runUpdateOnBackground(query);
				}

			});
			updateThread.start();	
		}
		//run the update on front
		else{
			// The finally block clears the flag and the cache even if runUpdate throws.
			try{
				runUpdate = true;
				runUpdate(query);	
			}
			finally{
				runUpdate = false;
				synchronized (updateResultLock) {
					currentUIResult = null;
				}
			}
		}
	}

	protected void runUpdateOnBackground(final SearchUIQuery query) {
		try{
			runUpdate = true;
			runUpdate(query);
		}
		finally{
			runUpdate = false;
			synchronized (updateResultLock) {
				currentUIResult = null;
			}
			updateThread = null;
		}
	}

	/**
	 * Hook for subclasses; the base does nothing.
	 */
	protected void runUpdate(SearchUIQuery query){
	}

	public SearchUIInformation getUiInformation() {
		return uiInformation;
	}

	public void setUiInformation(SearchUIInformation uiInformation) {
		this.uiInformation = uiInformation;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public void dispose() {
		if ( dataModel != null ){
			dataModel.dispose();
		}
	}
	
	public boolean isRunUpdate(){
		// A requested stop makes this false even while an update is still running.
		return runUpdate && !isStop;
	}

}
