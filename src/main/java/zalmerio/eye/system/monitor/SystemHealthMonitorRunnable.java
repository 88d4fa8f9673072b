/*
 * Drives a set of monitors on one background thread: run starts each monitor once, then repeatedly
 * calls monitor on all of them in array order, sleeping resourcesMonitorDelay milliseconds between
 * passes until cancel sets the flag. A non-positive delay or a null array makes run return before
 * any monitor is started.
 */
package zalmerio.eye.system.monitor;

public class SystemHealthMonitorRunnable implements Runnable {

	protected ZalmeRioSystemHealthMonitor[] monitors = null;
	protected boolean isCancel = false;
	protected long resourcesMonitorDelay = -1;

	public SystemHealthMonitorRunnable(ZalmeRioSystemHealthMonitor[] monitors, long resourcesMonitorDelay ) {
		this.monitors = monitors;
		this.resourcesMonitorDelay = resourcesMonitorDelay;
	}

	public void run() {

		if (resourcesMonitorDelay <= 0 || monitors == null) {
			return;
		}

		long lastTime = -1;
		for(int i = 0; i < monitors.length; ++i) {
			monitors[i].start();
		}

		while (!isCancel) {

			for(int i = 0; i < monitors.length; ++i) {
				monitors[i].monitor();
			}
			lastTime = System.currentTimeMillis();

			// Any exception from sleep, including an interrupt, is ignored, so only cancel ends
			// the loop.
			try {
				Thread.sleep(resourcesMonitorDelay);
			} catch (Exception e) {
			}

		}

	}
	

	public boolean isCancel() {
		return isCancel;
	}

	public void cancel() {
		this.isCancel = true;
	}


}
