/*
 * Returns the settings the apps UI needs in a single GetAppIncludersOutput. innerExecute copies a
 * set of boolean feature flags from configuration into the output's uiinfo and records whether the
 * current user is an admin. It resolves the display time zone and adds the dashboards upgrade
 * status and the application's web base URL. No input fields are required and nothing is audited.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.site.SiteUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.AppAdminActionsGenericInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.output.GetAppIncludersOutput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.tools.ZalmerioSystemInfo;

public class GetAppsIncludersBEExecuter extends AppFatherBEExecuter<AppAdminActionsGenericInput> {

    public GetAppsIncludersBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected GetAppIncludersOutput innerExecute() {
        GetAppIncludersOutput output = new GetAppIncludersOutput();

        // Each flag falls back to false when its property is absent, except allowCopyLink below,
        // which defaults to true.
        output.getUiinfo().setShowClearCache(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.ui.menu.showClearCache", false));
        output.getUiinfo().setAllowSetPageOrientation(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.dashboard.exportToPDF.allowSetPageOrientation", false));
        output.getUiinfo().setAllowEditCacheRetentionPeriod(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.allowEditCacheRetentionPeriod", false));
        output.getUiinfo().setShowEditByAdminOnly(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.admin.showEditByAdminOnly", false));
        output.getUiinfo().setAllowGadgetLevelInputs(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.dashboard.uiInputs.allowGadgetLevelInputs", false));
        output.getUiinfo().setAllowMultiSelectLmitation(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.dashboard.uiInputs.list.allowMultiSelectLmitation", false));
        output.getUiinfo().setDisplayVisibleTo(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("appsapps.dashboard.displayVisibleTo", false));
        output.getUiinfo().setAllowCopyLink(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widget.ui.allowCopyLink", true));

        // The admin flag comes from the caller's UserContext, so it can differ between users.
        output.setIsAdmin(getUserContext().isAdmin());

        // The value "auto", also the default when the property is unset, means use the system time
        // zone; any other value is passed on as configured without checking it.
        String timezoneID = Configuration.getInstance().getPropertiesManager().getProperty("widgets.timeRange.convertTimeZone", "auto");

        if (timezoneID != null && timezoneID.equals("auto")) {
            TimeZone tz = ZalmerioSystemInfo.getSystemTimeZone();
            // Only the zone's ID string is stored in the output.
            timezoneID = tz.getID();
        }

        output.setTimezoneID(timezoneID);

        Map<String, Object> fullscreenMessage = new HashMap<>();
        // The message map holds one entry, keyed dashboardsUpgradeStatus, taken from a constant in
        // Configuration.
        fullscreenMessage.put("dashboardsUpgradeStatus", Configuration.DASHBOARDS_UPGARDE_STATUS);

        output.setFullscreenmessage(fullscreenMessage);

        String webBaseUrl = SiteUtil.getApplicationRoot(request, true,true);
        output.setWebBaseUrl(webBaseUrl);

        return output;

    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        return null;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

}
