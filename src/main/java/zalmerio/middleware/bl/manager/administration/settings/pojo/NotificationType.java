package zalmerio.middleware.bl.manager.administration.settings.pojo;

/**
 * Built-in notification settings; getType is the type string the settings requests and forms
 * use.
 */
public enum NotificationType {
	EMAIL("email"),
	SNMP("snmp");

	private String type;

	NotificationType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
