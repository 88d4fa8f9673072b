/*
 * Allows at most one queued item per source id to be in use at a time, tracking the claimed ids in
 * a set guarded by the instance lock; useData claims an id, releaseData frees it and getSnapshot
 * lists the claimed ids.
 */
package zalmerio.eye.data.store.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SimpleQueuedDataSelector extends StoreCollectionQueuedDataSelector {

	protected HashSet<String> usedAdapters = new HashSet<String>();
	protected boolean print = false;
	
	/**
	 * Returns false without changes when the id is already claimed.
	 */
	@Override
	public synchronized boolean useData(StoreCollectionQueuedData data) {
		if (usedAdapters.contains(data.getSourceId())){
			return false;
		}
		usedAdapters.add(data.getSourceId());
		if (print){
			System.out.println("Using " + data.getType() + " of adapter " + data.getSourceId() + " (" + data + ")");
		}
		return true;
	}

	/**
	 * Returns whether the id was claimed; releasing an unclaimed id returns false.
	 */
	@Override
	public synchronized boolean releaseData(StoreCollectionQueuedData data) {
		if (print){
			System.out.println("Releasing " + data.getType() + " of adapter " + data.getSourceId() + " (" + data + ")");
		}
		return usedAdapters.remove(data.getSourceId());
	}

	/**
	 * Sorted ids, one per line.
	 */
	protected synchronized String getUsedWrappersMapDescription() {
		List<String> wrappersIds = new ArrayList<String>(this.usedAdapters);
		Collections.sort(wrappersIds);
   	 	StringBuffer sb = new StringBuffer();
   	 	int size = wrappersIds.size();
   	 	if (size > 0){
   	 		sb.append(wrappersIds.size() + " used adapters:\n");
	   	 	for(int i=0; i < wrappersIds.size(); i++){
	   	 		if (i > 0){
	   	 			sb.append("\n");
	   	 		}
	   	 		sb.append(wrappersIds.get(i));
	   	 	}
   	 	} else {
   	 		sb.append("Used adapters list of selected is EMPTY");
   	 	}
		return sb.toString();
	}
	
	@Override
	public synchronized String getSnapshot() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName() + ":\n");
   	 	sb.append(getUsedWrappersMapDescription());
		return sb.toString();
	}

}
