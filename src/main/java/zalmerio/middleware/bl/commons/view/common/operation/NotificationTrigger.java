package zalmerio.middleware.bl.commons.view.common.operation;

import java.util.List;

/**
 * Tells the UI to raise the named notifications (for example "cepNodeClicked") so other
 * components can react.
 */
public class NotificationTrigger implements Trigger {

	protected List<String> notifications;

	public NotificationTrigger() {
	}

	public NotificationTrigger(List<String> notifications) {
		this.notifications = notifications;
	}

	public List<String> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<String> notifications) {
		this.notifications = notifications;
	}
}
