/*
 * Runs notification tasks on a shared fixed pool of five threads so the notifying caller does not
 * wait for them. getInstance lazily creates the single manager. sendInBackground queues one run
 * per call, and any run beyond five active ones waits in the pool's queue.
 */
package zalmerio.eye.automation.tasks.logssync.notification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;

public class SyncLogsNotificationsServiceManager {

	protected Logger log = Logger.getLogger(getClass());

	private static final ExecutorService threadPool = Executors.newFixedThreadPool(5);

	private static SyncLogsNotificationsServiceManager current = null;

	private SyncLogsNotificationsServiceManager() {
	}

	public static synchronized SyncLogsNotificationsServiceManager getInstance() {
		if (current == null) {
			synchronized (SyncLogsNotificationsServiceManager.class) {
				if (current == null) {
					current = new SyncLogsNotificationsServiceManager();
				}
			}
		}
		return current;
	}

	public void sendInBackground(final XpoTask xpoTask, final TaskData taskData) {
		if (xpoTask == null || taskData == null) {
			return;
		}
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				// Task data lives on the task instance, so locking the task keeps two queued runs
				// of the same instance from overwriting each other's data. The data is cleared in
				// finally so a failing run leaves none behind.
				synchronized (xpoTask) {
					xpoTask.setTaskData(taskData);
					try {
						if (taskData instanceof MultiTaskData) {
							xpoTask.multiExecute();
						} else {
							xpoTask.execute();
						}
					} catch (final Exception e) {
						log.error("Failed to execute task data for task " + xpoTask.getLongSummary(), e);
					} finally {
						xpoTask.setTaskData(null);
					}
				}

			}
		});
	}

}
