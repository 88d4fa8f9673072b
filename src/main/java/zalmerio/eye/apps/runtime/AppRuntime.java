/*
 * Ties a deployed app to the user context it runs in, and keeps its own clone of the deploy
 * object. Cloning the runtime is shallow, so clones share the deploy and user context objects.
 */
package zalmerio.eye.apps.runtime;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.site.UserContext;

public class AppRuntime implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 811293013800269062L;
	protected static final Logger log = Logger.getLogger(AppRuntime.class);
	
	protected AppDeploy appDeploy = null;
	protected UserContext userContext = null;
	
	public AppRuntime() {
	}
	
	public AppRuntime(AppDeploy appDeploy) {
		setAppDeploy(appDeploy);
	}
	
	public AppRuntime(AppDeploy appDeploy, UserContext userContext) {
		setAppDeploy(appDeploy);
		setUserContext(userContext);
	}

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public AppDeploy getAppDeploy() {
		return appDeploy;
	}
	
	/**
	 * Stores a clone of the argument. If cloning fails, including a NullPointerException from a
	 * null argument, the error is logged and the field keeps its previous value.
	 */
	public void setAppDeploy(AppDeploy appDeploy) {
		try {
			this.appDeploy = (AppDeploy)appDeploy.clone();
		}
		catch (Exception e) {
			log.error("Failed to clone app deploy " + toString(), e);
		}
	}
	
	public UserContext getUserContext() {
		return userContext;
	}
	
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
}
