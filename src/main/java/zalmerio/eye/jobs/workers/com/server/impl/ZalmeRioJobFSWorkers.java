/*
 * Watches one or more worker directories and starts a file-system server for each subdirectory. A
 * background thread polls each directory's last-modified time. When that time changes,
 * updateWorkers compares the current subdirectory names with those recorded for that directory,
 * creates and starts servers for new names, and removes workers whose directory is gone. init must
 * run before start, because it fills in the default directory and sizes lastModifiedTimes to match
 * workersDirs.
 */
package zalmerio.eye.jobs.workers.com.server.impl;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.workers.com.ZalmeRioJobCommunicationService;

public class ZalmeRioJobFSWorkers extends ZalmeRioJobCommunicationService {
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Pause between directory checks in milliseconds, read from jobs.workers.fs.checkForChangeTime
	 * with 30000 as the default.
	 */
	protected long checkForChangeTime = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("jobs.workers.fs.checkForChangeTime", 30000);
	protected File[] workersDirs = null;
	protected WorkersCheckerThread checkerThread = null;
	/**
	 * Parallel to workersDirs by index. Entries start at zero, so the first check of an existing
	 * directory normally differs and triggers a full scan.
	 */
	protected long[] lastModifiedTimes = null;

	/**
	 * Maps a directory's absolute path to the HashSet of subdirectory names seen on its last scan.
	 */
	protected HashMap workersMap = new HashMap();

	public void init() {
		if (workersDirs == null) {
			File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/jobs/workers");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File[] fsWorkersDirs = new File[] { dir };
			setWorkersDirs(fsWorkersDirs);
		}

		if (workersDirs != null) {
			lastModifiedTimes = new long[workersDirs.length];
		}
	}

	public void start() {
		// The checker thread starts only when the configuration allows scheduled tasks; otherwise
		// directories are never scanned.
		if (workersDirs != null && Configuration.canRunScheduledTasks()) {
			checkerThread = new WorkersCheckerThread("ZalmeRioJobFSWorkersThread");
			checkerThread.start();
		}
	}

	public void dispose() {
		if (checkerThread != null) {
			checkerThread.setCancel(true);
			// The interrupt wakes the thread from its sleep so it stops without waiting out
			// checkForChangeTime.
			checkerThread.interrupt();
		}
	}

	public File[] getWorkersDirs() {
		return workersDirs;
	}

	public void setWorkersDirs(File[] workersDirs) {
		this.workersDirs = workersDirs;
	}

	/**
	 * Example: if the last scan recorded {a, b} and the directory now holds subdirectories b and
	 * c, a server is created and started for c, removeWorker is called for a, and {b, c} is
	 * stored. Nothing changes when there is no jobs manager or the directory cannot be listed.
	 */
	protected void updateWorkers(File dir) {
		HashSet oldSet = (HashSet) workersMap.get(dir.getAbsolutePath());

		ZalmeRioJobsManager mgr = ZalmeRioJobsManager.getInstance();

		if (mgr != null) {
			File[] files = dir.listFiles();
			if (files != null) {
				HashSet set = new HashSet();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						set.add(files[i].getName());
					}
				}

				Iterator iterator = set.iterator();
				while (iterator.hasNext()) {
					String name = (String) iterator.next();
					if (oldSet != null) {
						if (oldSet.contains(name)) {
							continue;
						}
					}

					// A failure in one new server's init or start is logged and does not stop the
					// others.
					ZalmeRioJobFSServer server = createServer(new File(dir, name).getAbsoluteFile());
					if (server != null) {
						try {
							server.init();
							server.start();
						} catch (Exception e) {
							log.error("Failed to add file system worker " + name, e);
						}
					}
				}

				if (oldSet != null && oldSet.size() > 0) {
					Iterator oldIterator = oldSet.iterator();
					while (oldIterator.hasNext()) {
						String name = (String) oldIterator.next();
						if (oldSet != null) {
							if (set.contains(name)) {
								continue;
							}
						}

						try {
							mgr.removeWorker(name);
						} catch (Exception e) {
							log.error("Failed to remove worker " + name, e);
						}
					}
				}

				workersMap.put(dir.getAbsolutePath(), set);
			}
		}
	}

	protected ZalmeRioJobFSServer createServer(File dir) {
		ZalmeRioJobFSServer server = new ZalmeRioJobFSServer();
		server.setFSQueueDir(dir);
		return server;
	}

	class WorkersCheckerThread extends Thread {
		protected boolean isCancel = false;

		public WorkersCheckerThread() {
		}

		public WorkersCheckerThread(String name) {
			super(name);
		}

		public void run() {
			while (true) {
				if (isCancel) {
					break;
				}

				try {

					// The stored time is updated only after updateWorkers returns, so if it
					// throws, the directory is rescanned on the next pass.
					for (int i = 0; i < workersDirs.length; i++) {
						if (workersDirs[i].exists()) {
							long dirTime = workersDirs[i].lastModified();
							if (dirTime != lastModifiedTimes[i]) {
								updateWorkers(workersDirs[i]);
								lastModifiedTimes[i] = dirTime;
							}
						}
					}

					if (!isCancel) {
						Thread.sleep(checkForChangeTime);
					}
				} catch (InterruptedException ie) {
					break;
				} catch (Exception e) {
					log.error("Failed check workers directory");
				}
			}
		}

		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
	}
}
