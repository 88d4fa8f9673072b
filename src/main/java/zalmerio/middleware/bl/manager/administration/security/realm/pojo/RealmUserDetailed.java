package zalmerio.middleware.bl.manager.administration.security.realm.pojo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A user of the realm as the REST layer shows and takes it: the login name, which identifies the
 * user, and the name shown for it.
 */
@Schema(description = "A realm user")
public class RealmUserDetailed {
	@Schema(description = "Login name of the user")
	private String	name;
	@Schema(description = "Name shown for the user")
	private String	displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
