package zalmerio.app.util;

/**
 * DataUpdater.java
 */
public interface DataUpdater {
	
	/**
	 * Prepare for update
	 */
	public void updateStarted();
	
	/**
	 * Performs data update operations
	 */
	public void update();
	
	/**
	 * Usually unlock facilities
	 */
	public void updateFinished();
	
	
}
