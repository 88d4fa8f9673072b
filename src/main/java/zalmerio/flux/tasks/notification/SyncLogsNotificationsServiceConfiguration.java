/*
 * Top level of the notification settings: a list of notification groups plus three failure
 * settings, which are read from properties first and may be overridden by attributes of the
 * NotificationsService element. setConfiguration parses each Notifications child into its own
 * SyncLogsNotificationsConfiguration, and getConfiguration writes the same structure back, so an
 * element it produces can be parsed again. This class only stores the failure values and writes
 * them out.
 */
package zalmerio.flux.tasks.notification;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * Configuration class that holds information about all of the sync logs tasks notifications
 * configuration list.
 *
 */
public class SyncLogsNotificationsServiceConfiguration implements XmlCofingFile
{
  public static final String SYNC_LOGS_NOTIFICATIONS_SERVICE_TAG = "NotificationsService";
  public static final String ATT_FAILURE_NUM_RETRIES = "failureNumberOfReties";
  public static final String ATT_FAILURE_RETRIES_TIME = "failureRetriesTime";
  public static final String ATT_FAILURE_NOTIFY_KEEP_SEND_TIME = "failureNotificationKeepSendTime";

  /**
   * Entries are appended when parsing and never cleared, so repeated setConfiguration calls
   * accumulate groups.
   */
  protected List<SyncLogsNotificationsConfiguration> notificationsList = new ArrayList<SyncLogsNotificationsConfiguration>();

  protected int failureNumberOfReties = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.notifications.failureNumberOfReties", 3); // default 3
  /**
   * Both time settings default to -1 when no property is set.
   */
  protected long failureRetriesTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.notifications.failureRetriesTime", -1);
  protected long failureNotificationKeepSendTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.notifications.failureNotificationKeepSendTime", -1);

  @Override
  public void setConfiguration(Element elem)
  {
    if (elem == null)
    {
      return;
    }

    // Each matching child becomes a fresh configuration, which fills itself from that child's
    // attributes and its Tasks element; child order is kept in the list.
    List<Element> childsElementsByTagName = XMLUtil.getChildsElementsByTagName(elem, SyncLogsNotificationsConfiguration.SYNC_LOGS_NOTIFICATIONS_TAG);

    for (Element element : childsElementsByTagName)
    {
      SyncLogsNotificationsConfiguration config = new SyncLogsNotificationsConfiguration();
      config.setConfiguration(element);
      notificationsList.add(config);
    }

    // An attribute overrides a value only when it is present; otherwise the value taken from
    // properties stays.
    setFailureNumberOfReties(XMLUtil.getAttribute(elem, ATT_FAILURE_NUM_RETRIES, failureNumberOfReties));
    setFailureRetriesTime(XMLUtil.getAttribute(elem, ATT_FAILURE_RETRIES_TIME, failureRetriesTime));
    setFailureNotificationKeepSendTime(XMLUtil.getAttribute(elem, ATT_FAILURE_NOTIFY_KEEP_SEND_TIME, failureNotificationKeepSendTime));
  }

  @Override
  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement(SYNC_LOGS_NOTIFICATIONS_SERVICE_TAG);
    elem.setAttribute("classKey", getClass().getName());

    // All three failure values are always written, even when they are still the -1 defaults, so a
    // written element carries them explicitly.
    elem.setAttribute(ATT_FAILURE_NUM_RETRIES, String.valueOf(getFailureNumberOfReties()));
    elem.setAttribute(ATT_FAILURE_RETRIES_TIME, String.valueOf(getFailureRetriesTime()));
    elem.setAttribute(ATT_FAILURE_NOTIFY_KEEP_SEND_TIME, String.valueOf(getFailureNotificationKeepSendTime()));

    if (notificationsList != null)
    {
      // Groups are appended in list order after the attributes; a group whose getConfiguration
      // returns null is skipped.
      for(SyncLogsNotificationsConfiguration config : notificationsList)
      {
        Element configElem = config.getConfiguration(doc);

        if (configElem != null)
        {
          elem.appendChild(configElem);
        }
      }
    }

    return elem;
  }

  /**
   * Returns the live list; SyncLogsNotificationsService builds one service unit per entry in its
   * init.
   */
  public List<SyncLogsNotificationsConfiguration> getNotificationsList()
  {
    return notificationsList;
  }

  public int getFailureNumberOfReties()
  {
    return failureNumberOfReties;
  }

  public long getFailureRetriesTime() {return failureRetriesTime;}

  public long getFailureNotificationKeepSendTime() {return failureNotificationKeepSendTime;}

  public void setNotificationsList(List<SyncLogsNotificationsConfiguration> notificationsList)
  {
    this.notificationsList = notificationsList;
  }

  public void setFailureNumberOfReties(int failureNumberOfReties)
  {
    this.failureNumberOfReties = failureNumberOfReties;
  }

  public void setFailureRetriesTime(long failureRetriesTime)
  {
    this.failureRetriesTime = failureRetriesTime;
  }

  public void setFailureNotificationKeepSendTime(long failureNotificationKeepSendTime)
  {
    this.failureNotificationKeepSendTime = failureNotificationKeepSendTime;
  }
}
