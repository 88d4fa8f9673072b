package zalmerio.flux.tasks.notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import lombok.NonNull;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.StringUtil;

/**
 * A unit notification class for the sync logs that decides if the sends notification should be sent now to
 * all tasks.
 *
 */
public class SyncLogsNotificationsServiceUnit
{
  private static final Logger log = Logger.getLogger(SyncLogsNotificationsServiceUnit.class);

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

  @NonNull
  protected SyncLogsNotificationsConfiguration config;

  protected List<SyncLogsFileNotification> fileNotifications = new ArrayList<SyncLogsFileNotification>();

  protected SimpleDateFormat dateFormat = null;

  /**
   * Initializes the notification unit.
   */
  public void init()
  {

  }

  /**
   * Add new file notification. The notification is kept for later use in case that end notification is used.
   * If send for each notification is used, then the notification is sent immediately to  all supporting the configuration tasks.
   * @param fileNotification the file notification object.
   * @return always true.
   */
  public synchronized boolean addFileNotification(SyncLogsFileNotification fileNotification)
  {
    // ALL in the supported set matches every file notification type.
    if (config.getSupportedTypes().contains(fileNotification.getType()) || config.getSupportedTypes().contains(SyncLogsNotificationType.ALL))
    {
      // With both flags set, file notifications are queued and sent individually only when the
      // task completes.
      if (config.isSendForEach() && !config.isSendAtEnd())
      {
        sendFileNotification(fileNotification);
      }
      else if (config.isSendAtEnd())
      {
        // Queued notifications are released by addTaskNotification, either one by one or as
        // children of the task notification.
        fileNotifications.add(fileNotification);
      }
    }

    return true;
  }

  /**
   * Add new task notification. In case that the notification is completed notification,
   * the list of all the previous file notifications is sent to all the supporting the configuration tasks.
   * @param taskNotification the task notification object.
   * @return always true.
   */
  public synchronized boolean addTaskNotification(SyncLogsTaskNotification taskNotification)
  {
    // With sendForEach and sendAtEnd both on, queued files are sent one by one and the queue is
    // emptied, so they are not also bundled below.
    if (taskNotification.isCompleted() && !fileNotifications.isEmpty() && config.isSendForEach() && config.isSendAtEnd())
    {
      for (SyncLogsFileNotification fileNotification : fileNotifications)
      {
        sendFileNotification(fileNotification);
      }
      fileNotifications.clear();
    }

    // A task notification of an unsupported type still goes out when files are queued for end
    // delivery, so those files are not held forever.
    if ((config.getSupportedTypes().contains(taskNotification.getType()) || config.getSupportedTypes().contains(SyncLogsNotificationType.ALL))
      ||
        (config.isSendAtEnd() && !fileNotifications.isEmpty()))
    {
      List<XpoTask> tasks = config.getTasks();

      if (tasks != null && !tasks.isEmpty())
      {
        TaskData notificationData = createTaskData(taskNotification);

        // Queued files are only attached here when sendForEach is off, since the branch above
        // emptied the queue otherwise.
        if (!fileNotifications.isEmpty())
        {
          // pending file notifications are sent as child data of the task notification
          MultiTaskData multiTaskData = new MultiTaskData(notificationData.getTaskDataProperties());

          for (SyncLogsFileNotification fileNotification : fileNotifications)
          {
            TaskData fileTaskData = createTaskData(fileNotification);
            if (fileTaskData != null)
            {
              multiTaskData.addChildTaskData(fileTaskData);
            }
          }
          fileNotifications.clear();

          notificationData = multiTaskData;
        }

        for (XpoTask task : tasks)
        {
          try
          {
            // Each run uses a clone where possible so concurrent or background runs do not share
            // task data on one instance.
            task = (XpoTask) task.clone();
          }
          catch (CloneNotSupportedException e)
          {
            // keep using the original task
          }

          if (config.isSendInBackground())
          {
            SyncLogsNotificationsServiceManager.getInstance().sendInBackground(task, notificationData);
          }
          else
          {
            task.setTaskData(notificationData);

            try
            {
              if (notificationData instanceof MultiTaskData)
              {
                // Bundled data goes through multiExecute so the task sees the child file data.
                task.multiExecute();
              }
              else {
                task.execute();
              }
            }
            catch (Exception e)
            {
              log.error("Failed to execute task data for task " + task.getLongSummary(), e);
            }
            finally
            {
              // Task data is cleared even on failure so a reused original task never keeps stale
              // data.
              task.setTaskData(null);
            }
          }
        }
      }
    }

    return true;
  }

  /**
   * Sends a {@link SyncLogsFileNotification} to all supporting the configuration tasks in the unit
   * @param fileNotification the file notification object
   * @return always true.
   */
  protected boolean sendFileNotification(SyncLogsFileNotification fileNotification)
  {
    List<XpoTask> tasks = config.getTasks();

    if (tasks != null && !tasks.isEmpty())
    {
      // One TaskData is built per notification and shared by all tasks in this unit.
      TaskData taskData = createTaskData(fileNotification);

      for (XpoTask task : tasks)
      {
        try
        {
          // Cloning keeps per-notification task data off the configured task; if cloning is
          // unsupported the shared instance is used.
          task = (XpoTask) task.clone();
        }
        catch (CloneNotSupportedException e)
        {
          // keep using the original task
        }

        if (config.isSendInBackground())
        {
          SyncLogsNotificationsServiceManager.getInstance().sendInBackground(task, taskData);
        }
        else
        {
          task.setTaskData(taskData);

          try
          {
            task.execute();
          }
          catch (Exception e)
          {
            log.error("Failed to execute task file data for task " + task.getLongSummary(), e);
          }
          finally
          {
            task.setTaskData(null);
          }
        }
      }
    }

    return true;
  }

  /**
   * Creates a task data object by a {@link SyncLogsFileNotification}
   * @param fileNotification the {@link SyncLogsFileNotification} object.
   * @return a {@link TaskData} object created according to the file notification.
   */
  protected TaskData createTaskData(SyncLogsFileNotification fileNotification)
  {
    Properties prop = new Properties();

    addTaskInfoProperties(prop, fileNotification.getTaskInfo());

    addProperty(prop, SRC_FILE_PATH, fileNotification.getSourcePath());
    addProperty(prop, DST_FILE_PATH, fileNotification.getTargetPath());
    addProperty(prop, FILE_NOTIFICATION_TYPE, fileNotification.getType().toString());
    addProperty(prop, FILE_SIZE, String.valueOf(fileNotification.getSize()));
    addProperty(prop, FILE_LAST_MODIFIED, String.valueOf(fileNotification.getLastModified()));
    addProperty(prop, FILE_LAST_SYNCED, String.valueOf(fileNotification.getLastSynced()));
    // Null or empty failure reasons become "" so the property is always present.
    addProperty(prop, FILE_FAILURE_CAUSE, StringUtil.isNotEmpty(fileNotification.getFailureReason()) ? fileNotification.getFailureReason() : "");

    TaskData result = new TaskData();
    result.setTaskDataProperties(prop);

    return result;
  }

  /**
   * Creates a task data object by a {@link SyncLogsTaskNotification}
   * @param taskNotification the {@link SyncLogsTaskNotification} object.
   * @return a {@link TaskData} object created according to the task notification.
   */
  protected TaskData createTaskData(SyncLogsTaskNotification taskNotification)
  {
    Properties prop = new Properties();

    addTaskInfoProperties(prop, taskNotification.getTaskInfo());

    addProperty(prop, TASK_NOTIFICATION_TYPE, taskNotification.getType().toString());
    addProperty(prop, TASK_FAILURE_CAUSE, StringUtil.isNotEmpty(taskNotification.getFailureReason()) ? taskNotification.getFailureReason() : "");

    TaskData result = new TaskData();
    result.setTaskDataProperties(prop);

    return result;
  }

  /**
   * Adds the properties of task info to the properties object
   * @param prop the properties object
   * @param taskInfo the task info object
   */
  protected void addTaskInfoProperties(Properties prop, SyncLogsNotificationTaskInfo taskInfo)
  {
    if (taskInfo != null)
    {
      addProperty(prop, TASK_NAME, taskInfo.getTaskName());
      addProperty(prop, SOURCE_NAME, taskInfo.getHostName());
      addProperty(prop, TARGET_KEY, taskInfo.getTargetKey());
      addProperty(prop, TARGET_REPOSITORY_PATH, taskInfo.getTargetRepositoryPath());
    }

    if (dateFormat == null)
    {
      // "sss" repeats seconds rather than milliseconds, e.g. 12:30:05 gives "12:30:05.005". The
      // format is created lazily and reused; SimpleDateFormat is not thread-safe, and calls here
      // come from synchronized methods.
      dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss");
    }

    addProperty(prop, NOTIFICATION_TIME, dateFormat.format(new Date()));
  }

  /**
   * Adds a property to a {@link Properties} object.
   * @param prop the {@link Properties} obj.
   * @param key the key of the property.
   * @param value the value of the property.
   */
  protected void addProperty(Properties prop, String key, String value)
  {
    // Keys are wrapped in brackets, e.g. TASK_NAME is stored as "[TASK_NAME]"; null values become
    // "" because Properties rejects null.
    prop.put(new StringBuilder("[").append(key).append("]").toString(), value == null ? "" : value);
  }

  public SyncLogsNotificationsServiceUnit(@NonNull SyncLogsNotificationsConfiguration config)
  {
    if (config == null)
    {
      throw new NullPointerException("config is marked non-null but is null");
    }
    this.config = config;
  }

  @NonNull
  public SyncLogsNotificationsConfiguration getConfig()
  {
    return config;
  }

  public void setConfig(@NonNull SyncLogsNotificationsConfiguration config)
  {
    if (config == null)
    {
      throw new NullPointerException("config is marked non-null but is null");
    }
    this.config = config;
  }

}
