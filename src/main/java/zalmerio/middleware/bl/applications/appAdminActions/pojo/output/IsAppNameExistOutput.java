/*
 * Wraps one Boolean telling whether an app name exists; the constructor takes it, and the setter
 * can replace it, null included.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.output;

public class IsAppNameExistOutput {
	
	private Boolean appNameExists;

	public IsAppNameExistOutput(Boolean appNameExists) {
		this.appNameExists = appNameExists;
	}

	public Boolean getAppNameExists() {
		return appNameExists;
	}
	
	public void setAppNameExists(Boolean appNameExists) {
		this.appNameExists = appNameExists;
	}
	
	
}
