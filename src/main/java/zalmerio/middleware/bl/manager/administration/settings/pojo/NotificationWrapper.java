package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;
import java.util.List;

import zalmerio.middleware.bl.manager.administration.settings.enums.NotificationStatus;

/**
 * One system notification channel of the settings page (mail, SNMP or a plugin sender): whether
 * it is configured, its id (the key used to save it), description lines, display name, image and
 * the kind of channel ("default" or "plugin").
 */
public class NotificationWrapper implements Serializable {

	private static final long serialVersionUID = -2984410527361852790L;

	private NotificationStatus status;
	private String id;
	private List<String> description;
	private String displayName;
	private String image;
	private String type;

	public NotificationWrapper() {
	}

	public NotificationWrapper(NotificationStatus status, String id, List<String> description, String displayName, String image) {
		this.status = status;
		this.id = id;
		this.description = description;
		this.displayName = displayName;
		this.image = image;
	}

	public NotificationStatus getStatus() {
		return status;
	}

	public void setStatus(NotificationStatus status) {
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getDescription() {
		return description;
	}

	public void setDescription(List<String> description) {
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
