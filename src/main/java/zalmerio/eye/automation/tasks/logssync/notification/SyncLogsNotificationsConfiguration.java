/*
 * Holds one notification rule read from a Notifications XML element: which notification kinds it
 * accepts, the tasks to run for them, and three delivery flags. setConfiguration parses the kinds
 * list, builds each xpoTask child through the configurator, then reads the flags using the
 * property-based field values as defaults. getConfiguration writes the same attributes and tasks
 * back out. A SyncLogsNotificationsServiceUnit reads the set and the flags to decide whether a
 * notification is sent at once, buffered until the task ends, or dropped.
 */
package zalmerio.eye.automation.tasks.logssync.notification;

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

public class SyncLogsNotificationsConfiguration implements XmlCofingFile, Cloneable {

	protected static Logger log = Logger.getLogger(SyncLogsNotificationsConfiguration.class);

	public static final String TASKS_TAG = "Tasks";
	public static final String SYNC_LOGS_NOTIFICATIONS_TAG = "Notifications";
	public static final String ATT_SUPPORTED_TYPES = "supportedTypes";
	public static final String ATT_SEND_FOR_EACH = "sendForEach";
	public static final String ATT_SEND_IN_BACKGROUND = "sendInBackground";
	public static final String ATT_SEND_AT_END = "sendAtEnd";

	/**
	 * Raw text of the kinds list, kept apart from the parsed set so the XML written back matches
	 * what was read rather than the property fallback.
	 */
	protected String supportedTypesStr = null;
	/**
	 * Parsed kinds; setConfiguration only adds to this set, so parsing a second element merges
	 * both lists.
	 */
	protected Set<SyncLogsNotificationType> supportedTypes = new HashSet<>();
	protected List<XpoTask> tasks = new ArrayList<>();
	protected boolean sendForEach = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendForEach", false);
	protected boolean sendInBackground = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendInBackground", false);
	/**
	 * Field initializers run in order, so this default sees the property value of sendForEach, not
	 * a later XML value. With no properties set and sendForEach="true" in XML but no sendAtEnd
	 * attribute, sendAtEnd stays true and file notifications are buffered rather than sent one by
	 * one.
	 */
	protected boolean sendAtEnd = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendAtEnd", !sendForEach);

	@Override
	public void setConfiguration(final Element elem) {
		if (elem == null) {
			return;
		}
		// DOM getAttribute gives an empty string for a missing attribute, which counts as empty
		// below and triggers the property fallback, whose own default is FILE_COMPLETED.
		String supportedTypesStr = elem.getAttribute(ATT_SUPPORTED_TYPES);
		this.supportedTypesStr = supportedTypesStr;
		if (StringUtil.isEmpty(supportedTypesStr)) {
			supportedTypesStr = Configuration.getInstance().getPropertiesManager().getProperty("tasks.logssync.notifications.supportedTypes", SyncLogsNotificationType.FILE_COMPLETED.toString());
		}
		if (StringUtil.isNotEmpty(supportedTypesStr)) {
			// Names are split on commas, trimmed and matched in upper case, so "file_new, task_failed"
			// works; an unknown name is logged and skipped.
			final String[] arr = supportedTypesStr.split(",");
			for (String s : arr) {
				s = s.trim();
				if (s.length() > 0) {
					SyncLogsNotificationType syncLogsNotificationType = null;
					try {
						syncLogsNotificationType = SyncLogsNotificationType.valueOf(s.toUpperCase());
					} catch (final IllegalArgumentException e) {
						// unknown type names are reported below
					}
					if (syncLogsNotificationType != null) {
						supportedTypes.add(syncLogsNotificationType);
					} else {
						log.error("Failed to find notification type " + s);
					}
				}
			}
		}
		final Element tasksElem = XMLUtil.getFirstElementByTagName(elem, TASKS_TAG);
		if (tasksElem != null) {
			final List<Element> childsElementsByTagName = XMLUtil.getChildsElementsByTagName(tasksElem, "xpoTask");
			if (childsElementsByTagName != null) {
				for (final Element element : childsElementsByTagName) {
					// Each xpoTask element is turned into an instance by the configurator. A null
					// result is skipped, and the instance is configured from the same element
					// before it joins the list.
					final XpoTask task = (XpoTask) Configurator.createInstance(element);
					if (task != null) {
						task.setConfiguration(element);
						tasks.add(task);
					}
				}
			}
		}

		// The current field values, which hold the property defaults, serve as fallbacks, so an
		// XML attribute overrides a property and a missing attribute keeps it.
		setSendForEach(XMLUtil.getAttribute(elem, ATT_SEND_FOR_EACH, sendForEach));
		setSendInBackground(XMLUtil.getAttribute(elem, ATT_SEND_IN_BACKGROUND, sendInBackground));
		setSendAtEnd(XMLUtil.getAttribute(elem, ATT_SEND_AT_END, sendAtEnd));
	}

	@Override
	public Element getConfiguration(final Document doc) {
		final Element elem = doc.createElement(SYNC_LOGS_NOTIFICATIONS_TAG);
		elem.setAttribute("classKey", getClass().getName());
		// The field read here holds the attribute as read in setConfiguration or as rebuilt by
		// setSupportedTypes.
		if (supportedTypesStr != null) {
			elem.setAttribute(ATT_SUPPORTED_TYPES, supportedTypesStr);
		}
		elem.setAttribute(ATT_SEND_FOR_EACH, String.valueOf(isSendForEach()));
		elem.setAttribute(ATT_SEND_IN_BACKGROUND, String.valueOf(isSendInBackground()));
		elem.setAttribute(ATT_SEND_AT_END, String.valueOf(isSendAtEnd()));

		// The Tasks wrapper is written only when at least one task exists, matching the optional
		// Tasks element that setConfiguration accepts.
		if (tasks != null && !tasks.isEmpty()) {
			final Element tasksElem = doc.createElement(TASKS_TAG);
			if (tasksElem != null) {
				elem.appendChild(tasksElem);
				for (final XpoTask task : tasks) {
					final Element taskElem = task.getConfiguration(doc);
					if (taskElem != null) {
						tasksElem.appendChild(taskElem);
					}
				}
			}
		}

		return elem;
	}

	public Set<SyncLogsNotificationType> getSupportedTypes() {
		return supportedTypes;
	}

	/**
	 * The set is stored as given and its names are joined with commas in the set's iteration
	 * order, e.g. {FILE_NEW, TASK_FAILED} gives "FILE_NEW,TASK_FAILED" or the reverse. A null set
	 * is stored, but the previous text is kept, so getConfiguration still writes the old list.
	 */
	public void setSupportedTypes(final Set<SyncLogsNotificationType> supportedTypes) {
		this.supportedTypes = supportedTypes;
		if (supportedTypes != null) {
			final StringBuilder sb = new StringBuilder();
			for (final SyncLogsNotificationType type : supportedTypes) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(type.name());
			}
			supportedTypesStr = sb.toString();
		}
	}

	public List<XpoTask> getTasks() {
		return tasks;
	}

	public void setTasks(final List<XpoTask> tasks) {
		this.tasks = tasks;
	}

	public boolean isSendForEach() {
		return sendForEach;
	}

	public void setSendForEach(final boolean sendForEach) {
		this.sendForEach = sendForEach;
	}

	public boolean isSendInBackground() {
		return sendInBackground;
	}

	public void setSendInBackground(final boolean sendInBackground) {
		this.sendInBackground = sendInBackground;
	}

	public boolean isSendAtEnd() {
		return sendAtEnd;
	}

	public void setSendAtEnd(final boolean sendAtEnd) {
		this.sendAtEnd = sendAtEnd;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
