package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The system notification channels of the settings page, built-in ones first, then plugin
 * senders; null until loaded.
 */
public class SettingsNotifications implements Serializable {

	private static final long serialVersionUID = -6620948317725046283L;

	private List<NotificationWrapper> notifications;

	public List<NotificationWrapper> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<NotificationWrapper> notifications) {
		this.notifications = notifications;
	}
}
