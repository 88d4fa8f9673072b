/*
 * Picks the latest-created or earliest-created runtime from an array, returning a new empty
 * runtime when the array is empty.
 */
package zalmerio.logic.support;

import java.util.Date;

import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class SupportHelper {
	
	public static DataSessionRuntime getLastRuntime(DataSessionRuntime[] dsrs){
		if(dsrs.length == 0) {
			return new DataSessionRuntime();
		}
		int index=0;
		long lastRuntime = -1;
		for (int j = 0; j < dsrs.length; j++) {
			// The strict comparison keeps the first of several equal created times.
			if(lastRuntime<dsrs[j].getCreatedTime()){
				index = j;
				lastRuntime = dsrs[j].getCreatedTime();
			}
		}
		return dsrs[index];
	}
	
	public static DataSessionRuntime getFirstRuntime(DataSessionRuntime[] dsrs){
		if(dsrs.length == 0) {
			return new DataSessionRuntime();
		}
		int index=0;
		// Runtimes created after the current time are never chosen; if all are, index 0 is
		// returned.
		long firstRuntime = new Date().getTime(); //The first run would be smaller for sure
		for (int j = 0; j < dsrs.length; j++) {
			if(firstRuntime > dsrs[j].getCreatedTime()){
				index = j;
				firstRuntime = dsrs[j].getCreatedTime();
			}
		}
		return dsrs[index];
	}

}
