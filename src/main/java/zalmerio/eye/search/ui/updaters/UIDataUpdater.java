/*
 * Contract for UI data updaters: update does the work, stop asks it to end.
 */
package zalmerio.eye.search.ui.updaters;

public interface UIDataUpdater {
	public void update() throws Exception;
	public void stop() throws Exception;

}
