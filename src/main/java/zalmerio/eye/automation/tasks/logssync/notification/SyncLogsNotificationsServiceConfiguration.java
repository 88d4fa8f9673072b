/*
 * Holds the NotificationsService settings: a list of notification rules and three failure
 * settings. setConfiguration builds one SyncLogsNotificationsConfiguration per Notifications
 * child, then reads the failure attributes with property values as defaults. getConfiguration
 * writes the attributes and each rule back, so an element it produces can be read again by
 * setConfiguration. SyncLogsNotificationsService.init turns the rule list into units.
 */
package zalmerio.eye.automation.tasks.logssync.notification;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class SyncLogsNotificationsServiceConfiguration implements XmlCofingFile {

	public static final String SYNC_LOGS_NOTIFICATIONS_SERVICE_TAG = "NotificationsService";

	/**
	 * Attribute and property names keep the spelling "Reties" as written, so an XML file must use
	 * that exact spelling for the value to be read.
	 */
	public static final String ATT_FAILURE_NUM_RETRIES = "failureNumberOfReties";
	public static final String ATT_FAILURE_RETRIES_TIME = "failureRetriesTime";
	public static final String ATT_FAILURE_NOTIFY_KEEP_SEND_TIME = "failureNotificationKeepSendTime";

	protected List<SyncLogsNotificationsConfiguration> notificationsList = new ArrayList<>();
	/**
	 * Defaults come from properties when the object is built: 3 retries, and -1 for both times
	 * when no property is set.
	 */
	protected int failureNumberOfReties = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.notifications.failureNumberOfReties", 3);
	protected long failureRetriesTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.notifications.failureRetriesTime", -1);
	protected long failureNotificationKeepSendTime = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("tasks.logssync.notifications.failureNotificationKeepSendTime", -1);

	@Override
	public void setConfiguration(final Element elem) {
		if (elem == null) {
			return;
		}
		// Only Notifications elements that are children of this element are read. Each becomes a
		// rule in document order and is appended to whatever the list already holds.
		final List<Element> childsElementsByTagName = XMLUtil.getChildsElementsByTagName(elem, SyncLogsNotificationsConfiguration.SYNC_LOGS_NOTIFICATIONS_TAG);
		if (childsElementsByTagName != null) {
			for (final Element element : childsElementsByTagName) {
				final SyncLogsNotificationsConfiguration config = new SyncLogsNotificationsConfiguration();
				config.setConfiguration(element);
				notificationsList.add(config);
			}
		}

		// Current field values act as defaults, so an attribute overrides the property value and a
		// missing attribute keeps it.
		setFailureNumberOfReties(XMLUtil.getAttribute(elem, ATT_FAILURE_NUM_RETRIES, failureNumberOfReties));
		setFailureRetriesTime(XMLUtil.getAttribute(elem, ATT_FAILURE_RETRIES_TIME, failureRetriesTime));
		setFailureNotificationKeepSendTime(XMLUtil.getAttribute(elem, ATT_FAILURE_NOTIFY_KEEP_SEND_TIME, failureNotificationKeepSendTime));

	}

	@Override
	public Element getConfiguration(final Document doc) {
		final Element elem = doc.createElement(SYNC_LOGS_NOTIFICATIONS_SERVICE_TAG);
		elem.setAttribute("classKey", getClass().getName());
		// The three failure settings are always written, defaults included, unlike the rule list,
		// which is skipped when null.
		elem.setAttribute(ATT_FAILURE_NUM_RETRIES, String.valueOf(getFailureNumberOfReties()));
		elem.setAttribute(ATT_FAILURE_RETRIES_TIME, String.valueOf(getFailureRetriesTime()));
		elem.setAttribute(ATT_FAILURE_NOTIFY_KEEP_SEND_TIME, String.valueOf(getFailureNotificationKeepSendTime()));

		if (notificationsList != null) {
			for (final SyncLogsNotificationsConfiguration config : notificationsList) {
				final Element configElem = config.getConfiguration(doc);
				if (configElem != null) {
					elem.appendChild(configElem);
				}
			}
		}
		return elem;
	}

	public List<SyncLogsNotificationsConfiguration> getNotificationsList() {
		return notificationsList;
	}

	public void setNotificationsList(final List<SyncLogsNotificationsConfiguration> notificationsList) {
		this.notificationsList = notificationsList;
	}

	public int getFailureNumberOfReties() {
		return failureNumberOfReties;
	}

	public void setFailureNumberOfReties(final int failureNumberOfReties) {
		this.failureNumberOfReties = failureNumberOfReties;
	}

	public long getFailureRetriesTime() {
		return failureRetriesTime;
	}

	public void setFailureRetriesTime(final long failureRetriesTime) {
		this.failureRetriesTime = failureRetriesTime;
	}

	public long getFailureNotificationKeepSendTime() {
		return failureNotificationKeepSendTime;
	}

	public void setFailureNotificationKeepSendTime(final long failureNotificationKeepSendTime) {
		this.failureNotificationKeepSendTime = failureNotificationKeepSendTime;
	}

}
