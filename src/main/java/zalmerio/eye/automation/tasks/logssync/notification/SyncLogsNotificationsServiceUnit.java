/*
 * Applies one notification rule: it checks each notification against the rule's supported kinds,
 * turns it into TaskData properties and runs the rule's configured tasks with it, either inline or
 * through SyncLogsNotificationsServiceManager. File notifications are either sent at once or
 * buffered in fileNotifications. A completed task notification either flushes that buffer one file
 * at a time or bundles it, together with the task's own properties, into one MultiTaskData. Both
 * add methods are synchronized, so the buffer is never changed by two callers at once, and both
 * always return true.
 */
package zalmerio.eye.automation.tasks.logssync.notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.tasks.notification.SyncLogsNotificationTaskInfo;

public class SyncLogsNotificationsServiceUnit {

	/**
	 * Property keys; addProperty stores each one wrapped in brackets, e.g. SRC_FILE_PATH becomes
	 * "[SRC_FILE_PATH]".
	 */
	public static final String SRC_FILE_PATH = "SRC_FILE_PATH";
	public static final String DST_FILE_PATH = "DST_FILE_PATH";

	public static final String FILE_NOTIFICATION_TYPE = "FILE_NOTIFICATION_TYPE";
	public static final String FILE_SIZE = "FILE_SIZE";
	public static final String FILE_LAST_MODIFIED = "FILE_LAST_MODIFIED";
	public static final String FILE_LAST_SYNCED = "FILE_LAST_SYNCED";
	public static final String FILE_FAILURE_CAUSE = "FILE_FAILURE_CAUSE";

	public static final String TASK_NOTIFICATION_TYPE = "TASK_NOTIFICATION_TYPE";
	public static final String TASK_FAILURE_CAUSE = "TASK_FAILURE_CAUSE";

	public static final String TASK_NAME = "TASK_NAME";
	public static final String SOURCE_NAME = "SOURCE_NAME";
	public static final String TARGET_KEY = "TARGET_KEY";
	public static final String TARGET_REPOSITORY_PATH = "TARGET_REPOSITORY_PATH";
	public static final String NOTIFICATION_TIME = "NOTIFICATION_TIME";

	protected Logger log = Logger.getLogger(getClass());

	protected SyncLogsNotificationsConfiguration config = null;
	/**
	 * File notifications waiting for the end of the task; filled only when sendAtEnd is set and
	 * emptied by addTaskNotification.
	 */
	protected List<SyncLogsFileNotification> fileNotifications = new ArrayList<>();

	protected SimpleDateFormat dateFormat = null;

	public SyncLogsNotificationsServiceUnit() {
	}

	public SyncLogsNotificationsServiceUnit(final SyncLogsNotificationsConfiguration config) {
		this.config = config;
	}

	public void init() {

	}

	public SyncLogsNotificationsConfiguration getConfig() {
		return config;
	}

	public void setConfig(final SyncLogsNotificationsConfiguration config) {
		this.config = config;
	}

	/**
	 * Sends a file notification of a supported type right away, or keeps it to
	 * be sent when the task ends.
	 */
	public synchronized boolean addFileNotification(final SyncLogsFileNotification fileNotification) {
		// A supported kind has three outcomes: sendForEach with sendAtEnd off sends it now,
		// sendAtEnd on buffers it whatever sendForEach says, and both off drops it. An unsupported
		// kind is dropped unless the set holds ALL.
		if (config != null) {
			if (config.getSupportedTypes().contains(fileNotification.getType()) || config.getSupportedTypes().contains(SyncLogsNotificationType.ALL)) {
				if (config.isSendForEach() && !config.isSendAtEnd()) {
					sendFileNotification(fileNotification);
				} else if (config.isSendAtEnd()) {
					fileNotifications.add(fileNotification);
				}
			}
		}
		return true;
	}

	public synchronized boolean addTaskNotification(final SyncLogsTaskNotification taskNotification) {
		if (config != null) {
			// With both sendForEach and sendAtEnd set, a completed task (TASK_COMPLETED or
			// TASK_COMPLETED_WITH_ERROR) sends the buffered files one by one and empties the
			// buffer, so the bundling step below sees nothing. Failed or canceled tasks skip this
			// step and fall through to bundling.
			if (taskNotification.isCompleted() && !fileNotifications.isEmpty() && config.isSendForEach() && config.isSendAtEnd()) {
				for (final SyncLogsFileNotification fileNotification : fileNotifications) {
					sendFileNotification(fileNotification);
				}
				fileNotifications.clear();
			}
			// A non-empty buffer under sendAtEnd is enough to run the tasks even when the task
			// kind is not supported. When no tasks are configured, the buffer is not cleared.
			if (config.getSupportedTypes().contains(taskNotification.getType()) || config.getSupportedTypes().contains(SyncLogsNotificationType.ALL) || (config.isSendAtEnd() && !fileNotifications.isEmpty())) {
				final List<XpoTask> tasks = config.getTasks();
				if (tasks != null && !tasks.isEmpty()) {
					TaskData taskData = createTaskData(taskNotification);
					if (!fileNotifications.isEmpty()) {
						// The bundle takes the task notification's properties as its own and adds
						// one child per buffered file. For example, a TASK_COMPLETED with two
						// buffered FILE_COMPLETED files gives one MultiTaskData with two children,
						// run through multiExecute.
						final MultiTaskData multiTaskData = new MultiTaskData(taskData.getTaskDataProperties());
						for (final SyncLogsFileNotification fileNotification : fileNotifications) {
							final TaskData fileTaskData = createTaskData(fileNotification);
							if (fileTaskData != null) {
								multiTaskData.addChildTaskData(fileTaskData);
							}
						}
						fileNotifications.clear();
						taskData = multiTaskData;
					}
					for (XpoTask task : tasks) {
						try {
							// Each run gets a clone so the shared configured instance never
							// carries task data; if cloning fails, the configured instance itself
							// is used. The same TaskData object is handed to every task.
							task = (XpoTask) task.clone();
						} catch (final CloneNotSupportedException e) {
						}
						if (config.isSendInBackground()) {
							SyncLogsNotificationsServiceManager.getInstance().sendInBackground(task, taskData);
						} else {
							task.setTaskData(taskData);
							try {
								if (taskData instanceof MultiTaskData) {
									task.multiExecute();
								} else {
									task.execute();
								}
							} catch (final Exception e) {
								log.error("Failed to execute task data for task " + task.getLongSummary(), e);
							} finally {
								task.setTaskData(null);
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Always uses execute and never multiExecute, since only one file's data is passed. Like
	 * addTaskNotification, it clones each task and honours sendInBackground.
	 */
	protected boolean sendFileNotification(final SyncLogsFileNotification fileNotification) {
		final List<XpoTask> tasks = config.getTasks();
		if (tasks != null && !tasks.isEmpty()) {
			final TaskData taskData = createTaskData(fileNotification);
			for (XpoTask task : tasks) {
				try {
					task = (XpoTask) task.clone();
				} catch (final CloneNotSupportedException e) {
				}
				if (config.isSendInBackground()) {
					SyncLogsNotificationsServiceManager.getInstance().sendInBackground(task, taskData);
				} else {
					task.setTaskData(taskData);
					try {
						task.execute();
					} catch (final Exception e) {
						log.error("Failed to execute task file data for task " + task.getLongSummary(), e);
					} finally {
						task.setTaskData(null);
					}
				}
			}
		}
		return true;
	}

	protected TaskData createTaskData(final SyncLogsFileNotification fileNotification) {
		final Properties prop = new Properties();

		addTaskInfoProperties(prop, fileNotification.getTaskInfo());

		addProperty(prop, SRC_FILE_PATH, fileNotification.getSourcePath());
		addProperty(prop, DST_FILE_PATH, fileNotification.getTargetPath());

		addProperty(prop, FILE_NOTIFICATION_TYPE, fileNotification.getType().toString());

		// Numbers are written as decimal text, and a missing failure reason becomes an empty
		// value.
		addProperty(prop, FILE_SIZE, String.valueOf(fileNotification.getSize()));
		addProperty(prop, FILE_LAST_MODIFIED, String.valueOf(fileNotification.getLastModified()));
		addProperty(prop, FILE_LAST_SYNCED, String.valueOf(fileNotification.getLastSynced()));

		addProperty(prop, FILE_FAILURE_CAUSE, StringUtil.isNotEmpty(fileNotification.getFailureReason()) ? fileNotification.getFailureReason() : "");

		TaskData result = new TaskData();
		result.setTaskDataProperties(prop);
		return result;
	}

	protected TaskData createTaskData(final SyncLogsTaskNotification taskNotification) {
		final Properties prop = new Properties();

		addTaskInfoProperties(prop, taskNotification.getTaskInfo());

		addProperty(prop, TASK_NOTIFICATION_TYPE, taskNotification.getType().toString());
		addProperty(prop, TASK_FAILURE_CAUSE, StringUtil.isNotEmpty(taskNotification.getFailureReason()) ? taskNotification.getFailureReason() : "");

		TaskData result = new TaskData();
		result.setTaskDataProperties(prop);
		return result;
	}

	/**
	 * Task info fields are added only when task info is present, but NOTIFICATION_TIME is added
	 * every time. It holds the current time, formatted through a format object created on first
	 * use and then reused by this unit.
	 */
	protected void addTaskInfoProperties(final Properties prop, final SyncLogsNotificationTaskInfo taskInfo) {
		if (taskInfo != null) {
			addProperty(prop, TASK_NAME, taskInfo.getTaskName());
			addProperty(prop, SOURCE_NAME, taskInfo.getHostName());
			addProperty(prop, TARGET_KEY, taskInfo.getTargetKey());
			addProperty(prop, TARGET_REPOSITORY_PATH, taskInfo.getTargetRepositoryPath());
		}
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss");
		}
		addProperty(prop, NOTIFICATION_TIME, dateFormat.format(new Date()));
	}

	protected void addProperty(final Properties prop, final String key, final String value) {
		// Properties extends Hashtable, which rejects null values, so a null value becomes an
		// empty string.
		prop.put("[" + key + "]", value == null ? "" : value);
	}

}
