/*
 * Fans each sync notification out to one SyncLogsNotificationsServiceUnit per configured rule.
 * init must run after construction with a service configuration to build the units. Without it, or
 * with the no-argument constructor, the list stays empty and every add call returns true without
 * doing anything.
 */
package zalmerio.eye.automation.tasks.logssync.notification;

import java.util.ArrayList;
import java.util.List;

public class SyncLogsNotificationsService {

	protected SyncLogsNotificationsServiceConfiguration serviceConfig = null;
	protected List<SyncLogsNotificationsServiceUnit> notificationsUnits = new ArrayList<>();

	public SyncLogsNotificationsService() {
	}

	public SyncLogsNotificationsService(final SyncLogsNotificationsServiceConfiguration serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	public List<SyncLogsNotificationsServiceUnit> getNotificationsUnits() {
		return notificationsUnits;
	}

	public void setNotificationsUnits(final List<SyncLogsNotificationsServiceUnit> notificationsUnits) {
		this.notificationsUnits = notificationsUnits;
	}

	/**
	 * Appends to the existing list, so calling init twice creates each unit twice and every
	 * notification is then handled twice.
	 */
	public void init() {
		if (serviceConfig != null) {
			final List<SyncLogsNotificationsConfiguration> notificationsList = serviceConfig.getNotificationsList();
			if (notificationsList != null) {
				for (final SyncLogsNotificationsConfiguration configuration : notificationsList) {
					final SyncLogsNotificationsServiceUnit unit = new SyncLogsNotificationsServiceUnit(configuration);
					unit.init();
					notificationsUnits.add(unit);
				}
			}
		}
	}

	/**
	 * send sync notification to notification units, even complete file and task
	 * notification.
	 */
	public boolean addFileNotification(final SyncLogsFileNotification fileNotification) {
		if (fileNotification != null && notificationsUnits != null) {
			boolean result = true;
			for (final SyncLogsNotificationsServiceUnit notificationsUnit : notificationsUnits) {
				// The unit call comes before && so a false result from one unit never stops later
				// units from getting the notification; the method returns true only when every
				// unit returned true.
				result = notificationsUnit.addFileNotification(fileNotification) && result;
			}

			return result;
		}
		return true;
	}

	public boolean addTaskNotification(final SyncLogsTaskNotification taskNotification) {
		if (taskNotification != null && notificationsUnits != null) {
			boolean result = true;
			for (final SyncLogsNotificationsServiceUnit notificationsUnit : notificationsUnits) {
				result = notificationsUnit.addTaskNotification(taskNotification) && result;
			}

			return result;
		}
		return true;
	}
}
