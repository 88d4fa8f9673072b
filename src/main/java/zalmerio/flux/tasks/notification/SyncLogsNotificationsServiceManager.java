/*
 * Runs notification tasks off the caller's thread. One lazily created instance hands jobs to a
 * fixed pool of five threads; each job attaches the task data to the task, runs the task and then
 * detaches the data.
 */
package zalmerio.flux.tasks.notification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;

/**
 * Sync Logs notification service manager class.
 *
 */
public class SyncLogsNotificationsServiceManager
{
  private static final Logger log = Logger.getLogger(SyncLogsNotificationsServiceManager.class);

  /**
   * Static, so every caller shares these five threads, and extra jobs wait in the pool's queue.
   */
  private static final ExecutorService threadPool = Executors.newFixedThreadPool(5);

  private static SyncLogsNotificationsServiceManager current = null;

  public static synchronized SyncLogsNotificationsServiceManager getInstance()
  {
    if (current == null)
    {
      synchronized (SyncLogsNotificationsServiceManager.class)
      {
        if (current == null)
        {
          current = new SyncLogsNotificationsServiceManager();
        }
      }
    }
    return current;
  }

  public void sendInBackground(final XpoTask xpoTask, final TaskData taskData)
  {
    if (xpoTask == null || taskData == null)
    {
      return;
    }

    threadPool.submit(new Runnable()
    {
      @Override
      public void run()
      {
        // Locking on the task stops two queued jobs for the same task object from replacing each
        // other's data mid-run; the units pass a clone for each run when cloning succeeds.
        synchronized (xpoTask)
        {
          xpoTask.setTaskData(taskData);

          try
          {
            if (taskData instanceof MultiTaskData)
            {
              xpoTask.multiExecute();
            }
            else {
              xpoTask.execute();
            }
          }
          catch (Exception e)
          {
            // Failures are logged here and not rethrown, and the Future from submit is discarded,
            // so the caller never learns of them.
            log.error("Failed to execute task data for task " + xpoTask.getLongSummary(), e);
          }
          finally
          {
            xpoTask.setTaskData(null);
          }
        }
      }
    });
  }

}
