/*
 * Builds the detail view of one deployed app for the user. The view holds the app's JSON
 * description, its app-level dashboards and dashboard groups, the system default cache time range
 * and, while deployment is unfinished, its progress. A missing runtime or deploy returns an empty
 * output. Opens by non-admins are audited. An activate request also counts the view in the app's
 * metadata before that metadata is attached to the JSON.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.DashboardsJsonObjectRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.AppDeployJsonObjectRequest;
import zalmerio.eye.apps.deploy.status.AppDeployStatus;
import zalmerio.eye.apps.deploy.status.AppDeployStatusType;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.AppDeployMetaData;
import zalmerio.eye.apps.metadata.AppDeployMetaDataUpdateRequest;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.applications.getData.pojo.output.GetAppDetailsOutput;

public class GetAppDetailsBEExecuter extends AppFatherBEExecuter<GetDataGenericInput>
{
	public GetAppDetailsBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Arrays.asList(new Object[] {
				input.getAppId() });
	}
	
	@Override
	protected GetAppDetailsOutput innerExecute()
	{
		AppsManager appsManager = AppsManager.getInstance();
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		String appId = input.getAppId();
		// Boolean.parseBoolean gives true only for "true" in any letter case, so a null or any
		// other value leaves a flag false.
		boolean isAdmin = Boolean.parseBoolean(input.getIsAdmin());
		boolean activate = Boolean.parseBoolean(input.getActivate());
		boolean allInfo = Boolean.parseBoolean(input.getIsAllInfo());
		
		GetAppDetailsOutput ret = new GetAppDetailsOutput();
		
		AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
		
		// No runtime or no deploy for the id both return the output with nothing set, rather than
		// failing.
		if (appRuntime == null)
		{
			return ret;
		}
		
		AppDeploy appDeploy = appRuntime.getAppDeploy();
		
		if (appDeploy == null)
		{
			return ret;
		}
		
		// Only non-admin opens are audited, and the entry names the app and its id.
		if (!isAdmin)
		{
			AuditManager.getInstance().write(
					AuditConstants.BASIC_AUDIT_LEVEL,
					userContext,
					"VIEW",
					"open app",
					"APPS",
					"opened the app " + appDeploy.getName() + " [id:" + appDeploy.getId() + "]");
		}
		
		AppDeployJsonObjectRequest jsonObjectRequest = new AppDeployJsonObjectRequest();
		
		if(activate)
		{
			// Increments the view count and stamps the last viewed time, then reads the metadata
			// back to set it on the JSON request. Without activate, no metadata is set.
			AppDeployMetaDataUpdateRequest updateRequest = new AppDeployMetaDataUpdateRequest(appId);
			updateRequest.setUpdateNumberOfViews(true);
			updateRequest.setUpdateLastViewed(true);
			userAppsManager.updateAppDeployMetaData(updateRequest);
			
			AppDeployMetaData appDeployMetaData = userAppsManager.getAppDeployMetaData(
					appDeploy.getId(), true);
			jsonObjectRequest.setAppDeployMetaData(appDeployMetaData);
		}
		
		jsonObjectRequest.setUserAppsManager(userAppsManager);
		jsonObjectRequest.setAppDeploy(appDeploy);
		// The activate flag also marks the app as active in its JSON, and renaming is always
		// disallowed in this view.
		jsonObjectRequest.setActive(activate);
		jsonObjectRequest.setAllowRename(false);
		jsonObjectRequest.setAllInfo(allInfo);
		
		ret.setLastUpdateTime(userAppsManager.getLastUpdateTime());
		JSONObject appObj = UserAppsManagerHelper.getAppDeployJsonObject(jsonObjectRequest);
		
		UserAppsManagerHelper.updateJsonTimeFrameWithParent(null, null, appObj);
		
		JSONObject queryPrefixObject = new JSONObject();
		// Every app detail carries the fixed query prefix "* in " under "queryPrefix", wrapped in
		// an object with a "value" key.
		queryPrefixObject.put("value", "* in ");
		appObj.put("queryPrefix", queryPrefixObject);
		
		// append dashboards
		DashboardsJsonObjectRequest dashboardsJsonObjectRequest = new DashboardsJsonObjectRequest();
		dashboardsJsonObjectRequest.setUserAppsManager(userAppsManager);
		dashboardsJsonObjectRequest.setAppConfig(appDeploy.getConfig());
		// Only app-level data is requested for the dashboards, and the same request object is
		// reused below for the groups.
		dashboardsJsonObjectRequest.setAppLevelDataOnly(true);
		JSONArray jsonDashboards =  UserAppsManagerHelper.getDashboardsJsonObject(dashboardsJsonObjectRequest);
		appObj.put("dashboards", jsonDashboards);
		
		// append dashboards groups
		JSONArray jsonDashboardsGroups = UserAppsManagerHelper.getDashboardsGroupsJsonObject(dashboardsJsonObjectRequest);
		
		// The "dashboardsGroups" key is left out entirely when the helper returns null.
		if (jsonDashboardsGroups != null)
		{
			appObj.put("dashboardsGroups", jsonDashboardsGroups);
		}
		
		ret.setApp(appObj);
		
		String parentCacheInfoTimeRange = WidgetDataGlobalCacheInfo.getSystemDefaultCacheTimeRange();
		
		// With no system default cache range, parentCacheInfoTimeRange stays unset; otherwise the
		// raw range is converted to display text first.
		if (parentCacheInfoTimeRange != null)
		{
			parentCacheInfoTimeRange =  WidgetDataGlobalCacheInfo
					.getCacheTimeRangeDisplayText(
							parentCacheInfoTimeRange);
			
			ret.setParentCacheInfoTimeRange(parentCacheInfoTimeRange);
		}
	
		AppDeployStatus appStatus = appsManager.getAppDeployStatus(appId);
		
		if (appStatus != null)
		{
			AppDeployStatusType status = appStatus.getFullStatus();

			// Progress appears only for a known, unfinished status, placed under "processStatus"
			// inside the app object. NOT_INIT reports 0.0, and other statuses report the app's
			// full progress percent.
			if (status != null && status != AppDeployStatusType.COMPLETED)
			{
				double percent = status == AppDeployStatusType.NOT_INIT
						? 0.0D
						: appStatus.getFullProgressPercent();
				
				JSONObject processStatus = new JSONObject();
				processStatus.put("status", status.toString());
				processStatus.put("percent", percent);
				appObj.put("processStatus", processStatus);
			}
		}
		
		return ret;
	}
}
