package zalmerio.middleware.bl.manager.settings.locales.pojo;

/**
 * One locale the settings offer: its id (the locale's string form, or "default") and display name.
 */
public class Locale {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
