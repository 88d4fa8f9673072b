package zalmerio.eye.automation.tasks.logssync.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;

/** A task sent in the background gets each queued file's data, as one sent in the foreground does. */
public class SyncLogsNotificationsServiceManagerTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	private static TaskData data(String key, String value) {
		Properties props = new Properties();
		props.put(key, value);
		return new TaskData(props);
	}

	@Test
	public void aBatchSentInTheBackgroundRunsTheTaskForEachFile() throws Exception {
		final List<Object> files = new CopyOnWriteArrayList<Object>();
		final CountDownLatch done = new CountDownLatch(1);
		XpoTask task = new XpoTask() {
			@Override
			public void execute() {
				files.add(getTaskData().getTaskDataProperties().get("[SRC_FILE_PATH]"));
			}

			@Override
			public void multiExecute() {
				super.multiExecute();
				done.countDown();
			}
		};
		MultiTaskData batch = new MultiTaskData(data("[TASK_NAME]", "sync").getTaskDataProperties());
		batch.addChildTaskData(data("[SRC_FILE_PATH]", "/logs/a.log"));
		batch.addChildTaskData(data("[SRC_FILE_PATH]", "/logs/b.log"));

		SyncLogsNotificationsServiceManager.getInstance().sendInBackground(task, batch);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("/logs/a.log", "/logs/b.log"), files);
	}
}
