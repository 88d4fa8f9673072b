/*
 * Holds one notification group: which notification types it reacts to, the tasks that run for
 * them, and three flags for when and how they run. setConfiguration fills the fields from an XML
 * element, falling back to properties defaults, and getConfiguration writes them back under the
 * same attribute and tag names, so its output can be read again. Parsing only adds to the type set
 * and the task list, so calling setConfiguration twice on one object merges both elements.
 */
package zalmerio.flux.tasks.notification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Configuration class that holds information about sync logs tasks notifications and tasks list configuration.
 */
public class SyncLogsNotificationsConfiguration implements XmlCofingFile
{
  private static final Logger log = Logger.getLogger(SyncLogsNotificationsConfiguration.class);

  public static final String TASKS_TAG = "Tasks";
  public static final String SYNC_LOGS_NOTIFICATIONS_TAG = "Notifications";
  public static final String ATT_SUPPORTED_TYPES = "supportedTypes";
  public static final String ATT_SEND_FOR_EACH = "sendForEach";
  public static final String ATT_SEND_IN_BACKGROUND = "sendInBackground";
  public static final String ATT_SEND_AT_END = "sendAtEnd";

  protected String supportedTypesStr = null;
  /**
   * Filled from supportedTypesStr; the text form is kept separately so getConfiguration can write
   * back what was read.
   */
  protected Set<SyncLogsNotificationType> supportedTypes = new HashSet<SyncLogsNotificationType>();

  protected List<XpoTask> tasks = new ArrayList<XpoTask>();

  /**
   * Field initializers run in order, so sendForEach is set before sendAtEnd uses it as a default:
   * with sendForEach=true and no sendAtEnd property, sendAtEnd starts false; with neither property
   * set, it starts true.
   */
  protected boolean sendForEach = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendForEach", false);
  protected boolean sendInBackground = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendInBackground", false);
  protected boolean sendAtEnd = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendAtEnd", !sendForEach);

  @Override
  public void setConfiguration(Element elem)
  {
    if (elem == null)
    {
      return;
    }

    // DOM returns an empty string for a missing attribute, so the properties value is used when
    // the XML gives none, and "FILE_COMPLETED" is used when that property is also absent.
    supportedTypesStr = elem.getAttribute(ATT_SUPPORTED_TYPES);
    if (StringUtil.isEmpty(supportedTypesStr))
    {
      supportedTypesStr = Configuration.getInstance().getPropertiesManager().getProperty("tasks.logssync.notifications.supportedTypes", "FILE_COMPLETED");
    }
    if (StringUtil.isNotEmpty(supportedTypesStr))
    {
      // Example: "file_new, ,TASK_FAILED" yields FILE_NEW and TASK_FAILED, and the blank middle
      // entry is dropped by the length check.
      String[] arr = supportedTypesStr.split(",");
      for (String s : arr)
      {
        String name = s.trim();
        if (name.length() > 0)
        {
          // Each name is trimmed and upper-cased first, so "FILE_NEW, FILE_UPDATE" is accepted;
          // an unknown name is logged and skipped.
          try
          {
            SyncLogsNotificationType syncLogsNotificationType = SyncLogsNotificationType.valueOf(name.toUpperCase());
            supportedTypes.add(syncLogsNotificationType);
          }
          catch (IllegalArgumentException e)
          {
            log.warn("Unknown sync logs notification type: " + name);
          }
        }
      }
    }

    Element tasksElem = XMLUtil.getFirstElementByTagName(elem, TASKS_TAG);
    if (tasksElem != null)
    {
      List<Element> childsElementsByTagName = XMLUtil.getChildsElementsByTagName(tasksElem, "xpoTask");

      for (Element element : childsElementsByTagName)
      {
        // Each xpoTask element builds its own instance, which is then configured from that same
        // element; an element whose instance comes back null is left out.
        XpoTask task = (XpoTask)Configurator.createInstance(element);
        if (task != null)
        {
          task.setConfiguration(element);
          tasks.add(task);
        }
      }
    }

    // The current field values serve as defaults, so a missing attribute keeps them. sendAtEnd is
    // not recomputed from an XML sendForEach, so sendForEach="true" alone leaves sendAtEnd at its
    // earlier value.
    setSendForEach(XMLUtil.getAttribute(elem, ATT_SEND_FOR_EACH, sendForEach));
    setSendInBackground(XMLUtil.getAttribute(elem, ATT_SEND_IN_BACKGROUND, sendInBackground));
    setSendAtEnd(XMLUtil.getAttribute(elem, ATT_SEND_AT_END, sendAtEnd));
  }

  @Override
  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement(SYNC_LOGS_NOTIFICATIONS_TAG);
    elem.setAttribute("classKey", getClass().getName());

    // Null only before any type list was read or set; the attribute is then omitted, and a reader
    // falls back to the properties default.
    if (supportedTypesStr != null)
    {
      elem.setAttribute(ATT_SUPPORTED_TYPES, supportedTypesStr);
    }

    elem.setAttribute(ATT_SEND_FOR_EACH, String.valueOf(isSendForEach()));
    elem.setAttribute(ATT_SEND_IN_BACKGROUND, String.valueOf(isSendInBackground()));
    elem.setAttribute(ATT_SEND_AT_END, String.valueOf(isSendAtEnd()));

    // The Tasks element is written only when there is at least one task; a task whose own
    // configuration is null is skipped.
    if (tasks != null && !tasks.isEmpty())
    {
      Element tasksElem = doc.createElement(TASKS_TAG);

      if (tasksElem != null)
      {
        elem.appendChild(tasksElem);

        for (XpoTask task : tasks)
        {
          Element taskElem = task.getConfiguration(doc);

          if (taskElem != null)
          {
            tasksElem.appendChild(taskElem);
          }
        }
      }
    }

    return elem;
  }

  /**
   * Returns the live set; changes made through it do not update supportedTypesStr, so
   * getConfiguration still writes the old text.
   */
  public Set<SyncLogsNotificationType> getSupportedTypes()
  {
    return supportedTypes;
  }

  public void setSupportedTypes(Set<SyncLogsNotificationType> supportedTypes)
  {
    this.supportedTypes = supportedTypes;
    if (supportedTypes != null)
    {
      // Rebuilds the text form as a comma-joined list. For example, {FILE_NEW, TASK_FAILED} gives
      // "FILE_NEW,TASK_FAILED" in the set's iteration order. A null set leaves the previous text
      // in place.
      StringBuilder sb = new StringBuilder();
      for (SyncLogsNotificationType type : supportedTypes)
      {
        if (sb.length() > 0)
        {
          sb.append(',');
        }
        sb.append(type.name());
      }
      supportedTypesStr = sb.toString();
    }
  }

  public List<XpoTask> getTasks()
  {
    return tasks;
  }

  public void setTasks(List<XpoTask> tasks)
  {
    this.tasks = tasks;
  }

  public boolean isSendForEach()
  {
    return sendForEach;
  }

  public void setSendForEach(boolean sendForEach)
  {
    this.sendForEach = sendForEach;
  }

  public boolean isSendInBackground()
  {
    return sendInBackground;
  }

  public void setSendInBackground(boolean sendInBackground)
  {
    this.sendInBackground = sendInBackground;
  }

  public boolean isSendAtEnd()
  {
    return sendAtEnd;
  }

  public void setSendAtEnd(boolean sendAtEnd)
  {
    this.sendAtEnd = sendAtEnd;
  }

}
