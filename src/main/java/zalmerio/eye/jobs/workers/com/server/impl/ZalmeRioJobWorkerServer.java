/*
 * Chooses the communication service from the master connection string. A value starting with fs:
 * creates and initialises ZalmeRioJobFSWorkers, while a null, empty or other value leaves the
 * service null, so start and dispose do nothing. Once a service exists, init does not create
 * another.
 */
package zalmerio.eye.jobs.workers.com.server.impl;

import zalmerio.eye.jobs.workers.com.ZalmeRioJobCommunicationService;

public class ZalmeRioJobWorkerServer extends ZalmeRioJobCommunicationService {
	protected ZalmeRioJobCommunicationService service = null;
	protected String masterConn = null;

	public void init() throws Exception {
		if (masterConn == null || masterConn.length() == 0) {
			return;
		}

		if (service == null) {
			if (masterConn.startsWith("fs:")) {
				service = new ZalmeRioJobFSWorkers();
				service.init();
			}
		}
	}

	public void start() throws Exception {
		if (service != null) {
			service.start();
		}
	}

	public void dispose() {
		if (service != null) {
			service.dispose();
		}
	}

	public String getMasterConn() {
		return masterConn;
	}

	public void setMasterConn(String masterConn) {
		this.masterConn = masterConn;
	}
}
