/*
 * Builds the home-page banner for a user as a JSON object listing newly deployed apps, demo apps
 * and available templates. executeProcess rejects a missing user environment or missing user
 * properties, then calls getNewAppDeploysToView. That method reads a last-shown stamp from cached
 * data, checks the user's hide and first-login properties, queries UserAppsManager, and finally
 * stores the current time as the new stamp. The showTemplatesOnly flag switches both the stamp key
 * and the queries to a templates-only mode.
 */
package zalmerio.middleware.bl.general.banner.executers;

import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class ContentBannerBEExecuter extends BEExecuter {
	/**
	 * Supplies the UserAppsManager and the user context; it must be set before execution or
	 * executeProcess throws.
	 */
	protected UserEnvironment userEnv;
	/**
	 * Per-user saved properties that hold the hide-banner stamp and the first-login flag.
	 */
	protected UserProperties userProp;
	protected String logTypes;
	/**
	 * When true, only templates are listed, and a separate cached stamp key lets each mode track
	 * its own last display time.
	 */
	protected boolean showTemplatesOnly = false;

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	@Override
	protected Object executeProcess() throws Exception {

		if (userEnv == null) {
			log.error("Missing user environment in home page banner request");
			throw new MiddlewareMissingArgumentException("Missing user environment in home page banner request");
		}

		if (userProp == null) {
			log.error("Missing user properties in home page banner request");
			throw new MiddlewareMissingArgumentException("Missing user properties in home page banner request");
		}

		return getNewAppDeploysToView();
	}

	/**
	 * check if there are new applications in the user apps manager, 
	 * that were defined after the last time the new apps banner was displayed.
	 * 
	 * if so, return a json object holding a json array of those new app deploys.
	 */
	public JSONObject getNewAppDeploysToView() {
		UserAppsManager userAppsManager = userEnv.getUserAppsManager();
		JSONObject result = new JSONObject();

		long lastDontShowTod = 0;
		// Time of the previous banner check in this mode, or 0 when none is cached, so on the
		// first call everything counts as new.
		long lastShow = isShowTemplatesOnly() ? getCachedData("lastShowNewAppsStampTemp", 0L) : getCachedData("lastShowNewAppsStamp", 0L);
		boolean isFirstLogIn = true;
		String userName = null;
		if (userProp != null) {
			lastDontShowTod = userProp.getPropertyAsLong("home.dontShowNewAppsTimeStamp", 0L);
			// A missing property counts as a first login, which is saved as false below so that
			// demo apps appear only once.
			isFirstLogIn = userProp.getPropertyAsBoolean("home.isFirstLogIn", true);

			if (userEnv.getUserContext() != null) {
				userName = userEnv.getUserContext().getUserName();
			}
		}

		// A first login ignores any hide stamp. After that, a hide stamp above 0 returns an empty
		// object and leaves the cached stamp unchanged.
		if (isFirstLogIn) {
			userProp.setProperty("home.isFirstLogIn", "false");
			userProp.saveProperties();
		} else if (lastDontShowTod > 0) {
			return result;
		}

		if (!isShowTemplatesOnly()) {
			// Deploys newer than lastShow for this user. Entries whose toJsonObject returns null
			// are dropped, and the newApps key is omitted when nothing is found.
			AppDeploy deploys[] = userAppsManager.getNewAppDeploysToView(lastShow, userName);
			if (deploys != null && deploys.length > 0) {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < deploys.length; i++) {

					AppDeploy appDeploy = deploys[i];
					JSONObject obj = appDeploy.toJsonObject();
					if (obj != null) {
						jsonArray.add(obj);
					}
				}

				result.put("newApps", jsonArray);
			}

			// display option to view logs of the demo application:
			if (isFirstLogIn) {
				deploys = userAppsManager.getDemoAppsToView(lastShow);
				if (deploys != null && deploys.length > 0) {
					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < deploys.length; i++) {

						AppDeploy appDeploy = deploys[i];
						JSONObject obj = appDeploy.toJsonObject();
						if (obj != null) {
							jsonArray.add(obj);
						}
					}

					result.put("demoApps", jsonArray);
				}
			}
		}

		// get available templates to view
		List<AppTemplate> templates = userAppsManager.getNotDeployedAppsToView(lastShow, isShowTemplatesOnly());
		// In templates-only mode, finding any template newer than lastShow triggers a second query
		// with stamp 0. The list is then not limited to templates added since the last check.
		if (isShowTemplatesOnly() && templates != null && templates.size() > 0) {
			templates = userAppsManager.getNotDeployedAppsToView(0L, isShowTemplatesOnly());
		}

		if (templates != null && templates.size() > 0 ) {
			JSONArray jsonArray = new JSONArray();
			for(Iterator<AppTemplate> itr = templates.iterator(); itr.hasNext(); ) {
				AppTemplate tempTemplate = itr.next();
				jsonArray.add(tempTemplate.toJsonObject());
			}
			result.put("availableTemplates", jsonArray);
		}

		// update the cache for this check
		storeCachedData(isShowTemplatesOnly() ? "lastShowNewAppsStampTemp" : "lastShowNewAppsStamp", System.currentTimeMillis());

		// The stamp was just set to now, so a repeat call lists only items after this one. Keys
		// with nothing to list are absent, so the object may be empty.
		return result;
	}

	// --------------------------------------------------------------
	// getters & setters
	// --------------------------------------------------------------

	public UserEnvironment getUserEnv() {
		return userEnv;
	}

	public void setUserEnv(UserEnvironment userEnv) {
		this.userEnv = userEnv;
	}

	public UserProperties getUserProp() {
		return userProp;
	}

	public void setUserProp(UserProperties userProp) {
		this.userProp = userProp;
	}

	public boolean isShowTemplatesOnly() {
		return showTemplatesOnly;
	}

	public void setShowTemplatesOnly(boolean showTemplatesOnly) {
		this.showTemplatesOnly = showTemplatesOnly;
	}

}
