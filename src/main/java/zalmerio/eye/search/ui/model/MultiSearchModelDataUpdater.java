/*
 * Forwards lifecycle calls to every registered SearchModelDataUpdater in the order they were
 * added: init, update, per-result updates, the final update, stop and dispose. The finalUpdated
 * flag is checked both before and inside a lock on this object. Once a final update has started,
 * later per-result and final calls return at once unless the flag is cleared through
 * setFinalUpdated. A clone gets its own list of cloned updaters.
 */
package zalmerio.eye.search.ui.model;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;

public class MultiSearchModelDataUpdater implements Cloneable{

	/**
	 * reset swaps in a new empty list rather than clearing this one, so a loop already walking the
	 * old list is not disturbed.
	 */
	protected List<SearchModelDataUpdater> updaters = new ArrayList<SearchModelDataUpdater>();
	
	protected boolean finalUpdated = false;
	
	public MultiSearchModelDataUpdater(){
	}
	
	public void addUpdater(SearchModelDataUpdater updater){
		if ( updater != null ){
			updaters.add(updater);
		}
	}
	
	public void reset(){
		updaters = new ArrayList<SearchModelDataUpdater>();
	}
	
	@Override
	public MultiSearchModelDataUpdater clone(){
		
		// Starts as this, so if super.clone throws, the same instance is returned instead of a
		// copy.
		MultiSearchModelDataUpdater result = this;
		try {
			result = (MultiSearchModelDataUpdater)super.clone();
			// A fresh list keeps the copy from sharing membership with the original; any updater
			// whose clone throws or returns null is left out.
			result.updaters = new ArrayList<SearchModelDataUpdater>();
	    	for ( SearchModelDataUpdater updater : updaters){
	    		try {
	    			SearchModelDataUpdater cloneUpdater = (SearchModelDataUpdater)updater.clone();
	    			if ( cloneUpdater != null ){
	    				result.updaters.add(cloneUpdater);
	    			}
				} catch (CloneNotSupportedException e) {
				}
	    	}
		} catch (CloneNotSupportedException e) {
		}
		return result;
    	
    }
	
	public void init(SearchModel searchModel, SearchQueryExecuter executer) throws Exception{
		for ( SearchModelDataUpdater updater : updaters){
			updater.init(searchModel, executer);
		}
	}
	
	public void update() throws Exception{
		synchronized(this){
			for ( SearchModelDataUpdater updater : updaters){
				updater.update();
			}
		}
	}
	
	public void updateWithResult(SearchResult currentResult, SearchResultDataModel dataModel) throws Exception{
		if ( isFinalUpdated() ){
			return;
		}
		synchronized(this){
			// Checked again under the lock because another thread may have finished the final
			// update while this one waited.
			if ( isFinalUpdated() ){
				return;
			}
			for ( SearchModelDataUpdater updater : updaters){
				// Updaters marked final on their own are skipped here but still get the final
				// result.
				if ( !updater.isFinalUpdate() ){
					updater.updateWithResult(currentResult, dataModel);
				}
				
			}
		}
	}
	
	public void updateFinalResult(SearchResult currentResult, SearchResultDataModel dataModel) throws Exception{
		if ( isFinalUpdated() ){
			return;
		}
		synchronized(this){
			if ( isFinalUpdated() ){
				return;
			}
			// The flag is set before the loop, so if an updater throws, later calls still return
			// early.
			setFinalUpdated(true);
			
			for ( SearchModelDataUpdater updater : updaters){
				updater.updateWithResult(currentResult, dataModel);
			}
		}
	}
	
	public void stop() throws Exception{
		for ( SearchModelDataUpdater updater : updaters){
			updater.stop();
		}
	}
	
	public void dispose() throws Exception{
		for ( SearchModelDataUpdater updater : updaters){
			updater.dispose();
		}
	}

	public boolean isFinalUpdated() {
		return finalUpdated;
	}

	public void setFinalUpdated(boolean finalUpdated) {
		this.finalUpdated = finalUpdated;
	}
	
}
