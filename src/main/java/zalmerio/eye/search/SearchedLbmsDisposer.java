/*
 * Background task that removes SearchedLbm entries that have gone unused for longer than a
 * configured interval. Each pass takes the model's map, collects the log ids whose last usage is
 * too old, and asks the model to dispose of each one, then sleeps. The loop ends when stop is set
 * or the map is empty, and the finally block then calls clearDisposer on the model.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;

public class SearchedLbmsDisposer implements Runnable{
	public final int SEARCHED_LBMS_DISPOSER_INTERVAL = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmsDisposerInterval", 60000);
	
	public final int SEARCHED_LBM_INACTIVE_INTERVAL = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmInactiveInterval", 300000);	
	
	protected SearchModel model;
	
	/**
	 * Set by stop() or setStop(); checked before each pass, between map entries and between
	 * disposals.
	 */
	protected boolean stop;
	
	public SearchedLbmsDisposer(SearchModel model){
		this.model = model;
	}
	
	@Override
	public void run() {
		// A non-positive interval skips the whole body, so in that case clearDisposer is never
		// called.
		if (SEARCHED_LBMS_DISPOSER_INTERVAL > 0){
			try{
				while(!isStop()){
					HashMap searchedLbms = model.getDisposerSearchedLbms();
					
					// An empty map ends the thread instead of waiting, for example once every
					// entry has been disposed.
					if (searchedLbms.size() <= 0){
						break;
					}
					
					Iterator it = searchedLbms.entrySet().iterator();
					Map.Entry entry = null;
					String logId = null;
					SearchedLbm searchedLbm = null;
					
					// Ids are gathered first and disposed afterwards, so the map is not changed
					// while it is being iterated.
					List searchedLbmsToDispose = new ArrayList();
					while(it.hasNext() && !isStop()){
						entry = (Map.Entry)it.next();
						logId = (String)entry.getKey();						
						searchedLbm = (SearchedLbm)entry.getValue();
						
						// With the default of 300000 ms, an entry last used 301 seconds ago is
						// selected and one used 299 seconds ago is kept.
						if (System.currentTimeMillis() - searchedLbm.getLastUsageTimestamp() > SEARCHED_LBM_INACTIVE_INTERVAL){
							searchedLbmsToDispose.add(logId);
						}
					}
					
					for (int i=0; (i < searchedLbmsToDispose.size()) && !isStop(); i++){
						logId = (String)searchedLbmsToDispose.get(i);
						model.disposeSearchedLbm(logId, SEARCHED_LBM_INACTIVE_INTERVAL);
					}
					
					try{
						// Any exception during the sleep, interruption included, is swallowed, so
						// the next pass starts early instead of the loop ending.
						Thread.sleep(SEARCHED_LBMS_DISPOSER_INTERVAL);
					}catch (Exception e){							
					}			
				}
			}finally{
				if (model != null){
					model.clearDisposer();
				}			
			}						
		}
	}
	
	public void stop(){
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}
	
}
