package zalmerio.flux.tasks.notification;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * Service class for sending sync logs notification when new signals are sent.
 */
public class SyncLogsNotificationsService
{
  @NonNull
  protected SyncLogsNotificationsServiceConfiguration serviceConfig;

  protected List<SyncLogsNotificationsServiceUnit> notificationsUnits = new ArrayList<SyncLogsNotificationsServiceUnit>();

  /**
   * Init the service notifications.
   */
  public void init()
  {
    // Each notification configuration gets its own unit; calling init twice adds duplicate units.
    List<SyncLogsNotificationsConfiguration> notificationsList = serviceConfig.getNotificationsList();

    if (notificationsList != null)
    {
      for (SyncLogsNotificationsConfiguration configuration : notificationsList)
      {
        SyncLogsNotificationsServiceUnit unit = new SyncLogsNotificationsServiceUnit(configuration);
        unit.init();
        notificationsUnits.add(unit);
      }
    }
  }

  /**
   * Add new file notification. The notification is sent to all supporting notification units.
   * @param fileNotification the file notification object.
   * @return true if all notification units accepted the {@link SyncLogsFileNotification}, false otherwise.
   */
  public boolean addFileNotification(SyncLogsFileNotification fileNotification)
  {
    // A missing notification is treated as accepted rather than as a failure.
    if (fileNotification == null || notificationsUnits == null)
    {
      return true;
    }

    boolean result = true;
    for (SyncLogsNotificationsServiceUnit notificationsUnit : notificationsUnits)
    {
      // The unit call comes first so every unit receives the notification even after an earlier
      // one returned false.
      result = notificationsUnit.addFileNotification(fileNotification) && result;
    }

    return result;
  }

  /**
   * Add new task notification. The notification is sent to all supporting notification units.
   * @param taskNotification the task notification object.
   * @return true if all notification units accepted the {@link SyncLogsTaskNotification}, false otherwise.
   */
  public boolean addTaskNotification(SyncLogsTaskNotification taskNotification)
  {
    if (taskNotification == null || notificationsUnits == null)
    {
      return true;
    }

    boolean result = true;
    for (SyncLogsNotificationsServiceUnit notificationsUnit : notificationsUnits)
    {
      result = notificationsUnit.addTaskNotification(taskNotification) && result;
    }

    return result;
  }

  /**
   * serviceConfig is required; the list of units is only filled by init.
   */
  public SyncLogsNotificationsService(@NonNull SyncLogsNotificationsServiceConfiguration serviceConfig)
  {
    if (serviceConfig == null)
    {
      throw new NullPointerException("serviceConfig is marked non-null but is null");
    }
    this.serviceConfig = serviceConfig;
  }

  public List<SyncLogsNotificationsServiceUnit> getNotificationsUnits()
  {
    return notificationsUnits;
  }

  public void setNotificationsUnits(List<SyncLogsNotificationsServiceUnit> notificationsUnits)
  {
    this.notificationsUnits = notificationsUnits;
  }

}
