/*
 * Owns a set of scanners and runs each on its own thread; subclasses fill in load, which an owning
 * manager calls after injecting the publisher, configuration manager and session. start and stop
 * walk the scanner array in the same order, so threads[i] belongs to scanners[i].
 */
package zalmerio.logic.atomic.data;

import org.apache.log4j.Logger;

import zalmerio.logic.com.Publisher;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public abstract class  AtomicBuilderHandler   {
	protected Logger log = Logger.getLogger(getClass());
	protected Publisher publisher;
	protected AtomicConfigurationManager confManager;
	protected AtomicBuildingScanner[] scanners;
	protected Thread[] threads;
	protected DataSessionRuntime dataSessionRuntime= null;
	
	public abstract void load() ;
	
	public void start() {
		if (scanners == null)
			return;
		threads = new Thread[scanners.length];
		for (int i = 0; i < scanners.length; i++) {
			// startScan runs before the thread starts, so the builders are initialised and the
			// state is running when run begins.
			scanners[i].startScan();
			threads[i] = new Thread(scanners[i]);
			threads[i].start();
		}
	}
	
	public void stop() {
		if (scanners == null)
			return;
		for (int i = 0; i < scanners.length; i++) {
			scanners[i].stopScan();
			synchronized (scanners[i]) {
				// threads is null if start was never called; the scanner is still told to stop.
				if (threads == null)
					continue;
				try {
					threads[i].interrupt();
				} catch (Exception e) {	
					log.error(e);
				}
			}
		}
	}

	public AtomicConfigurationManager getConfManager() {
		return confManager;
	}

	public void setConfManager(AtomicConfigurationManager confManager) {
		this.confManager = confManager;
	}

	public Publisher getPublisher() {
		return publisher;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	public AtomicBuildingScanner[] getScanners() {
		return scanners;
	}

	public void setScanners(AtomicBuildingScanner[] scanners) {
		this.scanners = scanners;
	}

	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}

	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}

}
