package zalmerio.eye;

/**
 * A module that the site management starts and looks after: it is initialized once, its
 * maintenance runs periodically, and it is asked to check for changed settings.
 */
public interface SiteManagementModule {

	/**
	 * The name of the module.
	 */
	public String getName();

	/**
	 * Starts the module.
	 */
	public void init();

	/**
	 * Periodic cleanup of the module.
	 */
	public void maintenance();

	/**
	 * Reloads whatever changed in the settings of the module.
	 */
	public void checkForChanged();
}
