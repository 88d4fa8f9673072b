package zalmerio.eye;

/**
 * A part of the server that SiteManagment starts with the site and asks to check its
 * configuration for changes (see siteManagment.modules).
 */
public interface SiteManagementModule {

	public String getName();

	/**
	 * Called once when the site starts.
	 */
	public void init();

	/**
	 * Called by the periodic maintenance.
	 */
	public void maintenance();

	/**
	 * Called when the configuration may have changed on disk (for example by another cluster
	 * node).
	 */
	public void checkForChanged();
}
