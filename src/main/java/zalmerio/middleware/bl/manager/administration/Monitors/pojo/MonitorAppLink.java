/*
 * Holds an app link as a name and a context string, both null until set through the two-argument
 * constructor or the setters.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

public class MonitorAppLink {
	protected String appLinkName = null;
	protected String appLinkContext = null;

	public MonitorAppLink() {
	}

	public MonitorAppLink(String appLinkName, String appLinkContext) {
		super();
		this.appLinkName = appLinkName;
		this.appLinkContext = appLinkContext;
	}

	public String getAppLinkName() {
		return appLinkName;
	}

	public void setAppLinkName(String appLinkName) {
		this.appLinkName = appLinkName;
	}

	public String getAppLinkContext() {
		return appLinkContext;
	}

	public void setAppLinkContext(String appLinkContext) {
		this.appLinkContext = appLinkContext;
	}
}
