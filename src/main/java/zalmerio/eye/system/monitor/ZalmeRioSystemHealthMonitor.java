/*
 * Base for health monitors that run periodically on their own thread. init(config) copies the
 * period, first delay, key and alert severity cutoffs, then fetches or creates this monitor's
 * repository data. run() calls start() once, waits firstTimeDelay, and then repeats preMonitor,
 * monitor and postMonitor with a monitorDelay sleep between passes until cancel() is called.
 * Subclasses supply monitor() and may override createData, start and the hooks.
 */
package zalmerio.eye.system.monitor;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public abstract class ZalmeRioSystemHealthMonitor implements Runnable {

	protected Logger log = Logger.getLogger(getClass());

	protected SystemHealthMonitorConfiguration config = null;

	protected String key = "";
	protected long monitorDelay = -1;
	protected long firstTimeDelay = -1;
	/**
	 * Set by cancel(); the loop checks it after each pass, and a sleep already in progress runs to
	 * its end unless the thread is interrupted.
	 */
	protected boolean isCancel = false;

	protected SystemHealthRepositoryData data = null;
	
	/**
	 * Severity cutoffs: with the defaults, 4 or more counts as an alert and 1 or less as a
	 * positive alert; both can be overridden from config.
	 */
	protected int severityAlert = 4 ;
	protected int severityPositiveAlert = 1 ;

	protected void preMonitor() {
	}

	public abstract void monitor();

	protected void postMonitor() {

	}

	public void run() {

		if (config == null)
			return;

		// start() runs before the delay check, so a monitor with a period of zero or less is still
		// started once but never loops.
		start();

		if (monitorDelay <= 0)
			return;

		long lastTime = -1;

		if (firstTimeDelay > 0) {
			try {
				Thread.sleep(firstTimeDelay);
			} catch (Exception err) {
			}
		}

		while (!isCancel) {

			try {
				preMonitor();
				monitor();
			} catch (Throwable err) {
				// An error during a pass is logged, unless the monitor has been cancelled, and the
				// loop continues.
				if (!isCancel())
					log.error("Failed to run monitor " + getKey(), err);
			}

			// postMonitor runs even when monitor() threw.
			postMonitor();

			if (isCancel)
				break;

			lastTime = System.currentTimeMillis();
			try {
				Thread.sleep(monitorDelay);
			} catch (Exception err) {
			}
		}
	}

	public void init(SystemHealthMonitorConfiguration config) {

		this.config = config;

		if (config != null)
			init();
	}

	public void init() {

		if (config != null) {
			monitorDelay = config.getPeriod();
			firstTimeDelay = config.getFirstTimeDelay();
			key = config.getKey();
			initData();
			severityAlert = config.getPropertyAsInt("severityAlert",severityAlert) ;
			severityPositiveAlert = config.getPropertyAsInt("severityPositiveAlert",severityPositiveAlert) ;
		}
	}

	protected void initData() {
		this.data = (SystemHealthRepositoryData) ZalmeRioSystemHealth.getInstance().getRepository().getData(getKey());

		// The data is recreated when none exists, when a subclass forces it, or when its
		// loaded-on-init flag differs from this monitor's; the new object replaces the stored one.
		if (data == null || forceCreateDataOnInit() || data.isLoadedOnInit()!=isRepositoryLoadedOnInit()) {
			data = createData();
			data.setLoadedOnInit(isRepositoryLoadedOnInit());
			ZalmeRioSystemHealth.getInstance().getRepository().setData(data);
		}
	}
	
	protected boolean forceCreateDataOnInit() {
		return false;
	}
	
	protected boolean isRepositoryLoadedOnInit() {
		return false;
	}

	protected SystemHealthRepositoryData createData() {
		return new SystemHealthRepositoryData(getKey());
	}

	public void start() {
	}

	public String getKey() {
		return key;
	}
	
	public String getMachineKey() {
		// Combines the key with the machine id, so alert checks are tracked per machine.
		return key+"_"+Configuration.getMachineNameUid();
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getMonitorDelay() {
		return monitorDelay;
	}

	public void setMonitorDelay(long monitorDelay) {
		this.monitorDelay = monitorDelay;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void cancel() {
		this.isCancel = true;
	}

	public SystemHealthRepositoryData getData() {
		return data;
	}

	public void setData(SystemHealthRepositoryData data) {
		this.data = data;
	}

	public long getFirstTimeDelay() {
		return firstTimeDelay;
	}

	public void setFirstTimeDelay(long firstTimeDelay) {
		this.firstTimeDelay = firstTimeDelay;
	}

	public int getSeverityAlert() {
		return severityAlert;
	}

	public void setSeverityAlert(int severityAlert) {
		this.severityAlert = severityAlert;
	}

	public int getSeverityPositiveAlert() {
		return severityPositiveAlert;
	}

	public void setSeverityPositiveAlert(int severityPositiveAlert) {
		this.severityPositiveAlert = severityPositiveAlert;
	}
	
	protected boolean isSeverityAlert(int severity) {
		return severity >= getSeverityAlert() ;
	}
	
	protected boolean isSeverityPositiveAlert(int severity) {
		return severity <= getSeverityPositiveAlert() ;
	}
}
