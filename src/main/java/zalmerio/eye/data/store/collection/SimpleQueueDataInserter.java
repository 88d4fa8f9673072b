/*
 * Limits how many queued items per source id may be in use at once by keeping a usage count per id
 * in a map guarded by the instance lock. pushData takes a slot and fails when the id's count
 * already reaches the maximum; popData gives one back, and getSnapshot describes the current
 * counts.
 */
package zalmerio.eye.data.store.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SimpleQueueDataInserter extends StoreCollectionQueueDataInserter {

	/**
	 * Defaults to one concurrent usage per source id.
	 */
	protected int maxConcurrentAdapterWrappers = 1;
	protected HashMap<String, Integer> availableAdapterWrappers = new HashMap<String, Integer>();
	protected boolean print = false;
	
	public SimpleQueueDataInserter() {
		super();
	}

	
	public SimpleQueueDataInserter(int maxConcurrentAdapterWrappers) {
		super();
		this.maxConcurrentAdapterWrappers = maxConcurrentAdapterWrappers;
	}

	
	/**
	 * With a maximum of 2, two pushes for id A return true and leave its count at 2, a third
	 * returns false, and a pop brings it back to 1.
	 */
	@Override
	public synchronized boolean pushData(StoreCollectionQueuedData data) {
		Integer usages = availableAdapterWrappers.get(data.getSourceId());
		if (usages != null &&
				usages >= maxConcurrentAdapterWrappers
		){
			return false;
		} else {
			if (usages == null){
				usages = new Integer(1);
			} else {
				usages = new Integer(usages + 1);
			}
			availableAdapterWrappers.put(data.getSourceId(), usages);
			if (print){
				System.out.println("Using " + data.getType() + " of adapter " + data.getSourceId() + " (" + data + "). Current usages = " + usages);
			}
			return true;
		}
	}

	
	/**
	 * The entry is removed and put back decremented, so an id whose last usage is popped leaves
	 * the map; popping an id with no entry returns false.
	 */
	@Override
	public synchronized boolean popData(StoreCollectionQueuedData data) {
		if (print){
			System.out.println("Popping " + data.getType() + " of adapter " + data.getSourceId() + " (" + data + ")");
		}
		Integer usages = availableAdapterWrappers.remove(data.getSourceId());
		if (usages != null && usages > 0){
			if (usages == 1){
				return true;
			} else {
				usages = new Integer(usages - 1);
				availableAdapterWrappers.put(data.getSourceId(), usages);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Lists the ids in sorted order, each with its count against the maximum.
	 */
	protected synchronized String getUsedWrappersMapDescription() {
		List<String> wrappersIds = new ArrayList<String>(availableAdapterWrappers.keySet());
		Collections.sort(wrappersIds);
   	 	StringBuffer sb = new StringBuffer();
   	 	int size = wrappersIds.size();
   	 	if (size > 0){
   	 		sb.append(wrappersIds.size() + " used adapters:\n");
	   	 	for(int i=0; i < wrappersIds.size(); i++){
	   	 		String adapter = wrappersIds.get(i);
	   	 		Integer usages = availableAdapterWrappers.get(adapter);
	   	 		if (i > 0){
	   	 			sb.append("\n");
	   	 		}
	   	 		sb.append(adapter + ", usages: " + (usages != null?usages:"NA") + "/" + this.maxConcurrentAdapterWrappers);
	   	 	}
   	 	} else {
   	 		sb.append("Used adapters list of selected is EMPTY");
   	 	}
		return sb.toString();
	}
	
	@Override
	public synchronized String getSnapshot() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName() + " - max concurrent adapter usages: " + maxConcurrentAdapterWrappers + ":\n");
   	 	sb.append(getUsedWrappersMapDescription());
		return sb.toString();
	}


	public int getMaxConcurrentAdapterWrappers() {
		return maxConcurrentAdapterWrappers;
	}


	public void setMaxConcurrentAdapterWrappers(int maxConcurrentAdapterWrappers) {
		this.maxConcurrentAdapterWrappers = maxConcurrentAdapterWrappers;
	}
	
	
	
	
}
