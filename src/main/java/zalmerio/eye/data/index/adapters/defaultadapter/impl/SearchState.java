/*
 * Serializable holder for a search's lifecycle state, kept as one of seven int codes and turned
 * into a readable label for summaries.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.Serializable;

public class SearchState implements Serializable {
	private static final long serialVersionUID = -7612711005598740310L;
	public static final int STATE_NA = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_CANCELLED = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_INTERRUPTED = 5;
	public static final int STATE_ERROR = 6;
	
	
	/**
	 * Starts at STATE_NA; being protected, it can be changed from subclasses or this package.
	 */
	protected int state = STATE_NA;
	
	public String getSummary() {
		
		return "State: " + getStateDescription();
	}
	
	public String getStateDescription() {
		if (state == STATE_RUNNING) {
			return "Running";
		} else if (state == STATE_COMPLETE) {
			return "Completed";
		} else if (state == STATE_CANCELLED) {
			return "Cancelled";
		} else if (state == STATE_PAUSED) {
			return "Paused";
		} else if (state == STATE_INTERRUPTED) {
			return "Interrupted";
		} else if (state == STATE_ERROR) {
			return "Error";
		} 
		// Any code outside 1 to 6, STATE_NA included, yields "N/A".
		return "N/A";
		
	}

	public boolean isComplete() {
		return state == STATE_COMPLETE;
	}
}
