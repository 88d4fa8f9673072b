/*
 * Serves one step page at a time from the table built by StartupUIPageBuilder, tracking a current
 * index that starts at 1 because index 0 is a blank placeholder.
 */
package zalmerio.eye.site.startup.ui;

public class StartupUIController {

	public static final String STARTUP_UI_CONTROLLER_TYPE = "StartupUIController";

	protected StartupUIPage[] pages = null;
	protected int position = 1;

	public StartupUIController() {
		initPages();
	}

	private void initPages() {
		StartupUIPageBuilder builder = new StartupUIPageBuilder();
		pages = builder.getPages();
	}

	public StartupUIPage getCurrentPage() {
		return pages[position];
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
