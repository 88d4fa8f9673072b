/*
 * Pairs a display name with an id, and exposes each under two getters: getDescription and
 * getAvailableType both return the display name, while getId and getType both return the id. The
 * one-argument constructor leaves the id null.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;

public class SettingsSecurityType implements Serializable {


	private static final long serialVersionUID = 7978650101526305247L;
	private String displayName;
	private String id;

	public SettingsSecurityType(String name) {
		this.displayName = name;
	}
	
	public SettingsSecurityType(String name,String id) {
		this.displayName = name;
		this.id=id;
	}
	
	public String getDescription() {
		return displayName;
	}

	public void setName(String name) {
		this.displayName = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public String getAvailableType() {
		return displayName;
	}
	public String getType() {
		return id;
	}
	
}
