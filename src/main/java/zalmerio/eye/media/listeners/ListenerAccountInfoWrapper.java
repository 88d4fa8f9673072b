/*
 * Holds one timestamp, the time of the last listener source removal, which starts at the object's
 * creation time in epoch milliseconds.
 */
package zalmerio.eye.media.listeners;

public class ListenerAccountInfoWrapper {

	protected long lastListenerSourceRemoval = System.currentTimeMillis();
	
	public long getLastListenerSourceRemoval() {
		return lastListenerSourceRemoval;
	}

	public void setLastListenerSourceRemoval(long lastListenerSourceRemoval) {
		this.lastListenerSourceRemoval = lastListenerSourceRemoval;
	}
	
}
