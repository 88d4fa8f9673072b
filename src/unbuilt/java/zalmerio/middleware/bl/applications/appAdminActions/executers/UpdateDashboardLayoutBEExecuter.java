/*
 * Applies a dashboard layout sent by the UI and returns the dashboard's refreshed data.
 * innerExecute first checks that the widget ids in the UI layout match the gadgets the backend
 * dashboard holds, and throws if they differ. It then stores the layout view metadata and runs an
 * optional remove action through UpdateDashboardActionHandler. Next it merges the saved view
 * metadata into the configured dashboard, stores the result and builds the response data through
 * GetDashboardDetailsBEExecuter.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.UpdateDashboardInfo;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.UpdateDashboardLayoutInput;
import zalmerio.middleware.bl.applications.getData.executers.GetDashboardDetailsBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MidlewareRuntimeException;

public class UpdateDashboardLayoutBEExecuter extends AppFatherBEExecuter<UpdateDashboardLayoutInput> {

	public UpdateDashboardLayoutBEExecuter(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Order matters here: the layout check runs before any metadata is written, so a mismatch
	 * throws with nothing stored. The remove action runs after the layout metadata is saved and
	 * before the dashboard is read back from the app config. The method returns null when the
	 * runtime, config, dashboard or merged dashboard is absent.
	 */
	@Override
	protected JSONObject innerExecute() throws MiddlewareException, ParseException {

		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		String appId = input.getAppDeployId();
		String dashboardId = input.getDashboardId();

		//verify the layout sent by the UI matches the dashboard held by the backend
		checkIfCanUpdateLayout();

		// Reached only if the layout check returned; that check returns true or throws, so its
		// result is never false and is not read.
		UserAppsManagerHelper.updateDashboardsLayoutViewMetaData(input, userAppsManager);
		
		// The handler is built only when update info exists, and it returns early by itself when
		// the gadget id is empty.
		if(input.getUpdateDashboardInfo() != null) {
			UpdateDashboardActionHandler dashboardActionHandler = new UpdateDashboardActionHandler(input,
					userAppsManager);
			dashboardActionHandler.handle();
		}

		JSONObject dashboardObj = null;
		AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
		if(appRuntime != null) {

			AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
			if(appConfig != null) {

				WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
				if(dashboard != null) {

					DashboardViewMetaData dashViewMetaData = userAppsManager.getDashboardViewMetaData(dashboardId, false); 			
					// A null merge result skips storing, so the method returns null.
					dashboard = UserAppsManagerHelper.updateDashboardWithMetaView(dashboard, dashViewMetaData);
					if(dashboard != null) {

						userAppsManager.updateDashboard(appId, dashboard);
						GetDataGenericInput getDataGenericInput = new GetDataGenericInput();
						getDataGenericInput.setDashboardId(dashboardId);
						getDataGenericInput.setAppDeployId(appId);
						// A dashboard-details executer on the same request gets a fresh input
						// holding just the dashboard and app ids, so its data-loading helpers can
						// build this response.
						GetDashboardDetailsBEExecuter beExecuter = new GetDashboardDetailsBEExecuter(request);
						beExecuter.setInput(getDataGenericInput);
						//load initial data for the gadgets of the updated dashboard
						dashboardObj = beExecuter.getInitialDataWithoutGadgetId(appId, dashboardId, userContext, userAppsManager, true, true, appConfig, dashboard);
						// Extra parameters are added in place to the loaded object, which is then
						// returned as it is.
						if(dashboardObj != null) {
							beExecuter.addAdditionalParamsToDashboard(appId,dashboardId, null, userAppsManager, false, appConfig, dashboardObj);
						}
					}
				}
			}
		}

		return dashboardObj;
	}
	
	/**
	 * Counts must match after discounting the default inputs widget, and every UI id other than
	 * that widget must be a gadget id of the dashboard. On either failure it resets the
	 * dashboard's temp gadgets, logs the details and throws MidlewareRuntimeException.
	 */
	private boolean checkIfCanUpdateLayout() throws MidlewareRuntimeException {

		ObjectNode widgetsNode = input.getLayout().getWidgets();
		int numOfWidgetsFromUI = widgetsNode.size();
		// For a remove action the inputs widget is still counted. Example: UI widgets A, B and
		// DEFAULT_INPUTS_WIDGET_ID give 2 against the dashboard's gadget count, but 3 on remove.
		boolean isRemove = input.getUpdateDashboardInfo() != null && 
				input.getUpdateDashboardInfo().getAction().equals("remove");
		
		if(!isRemove && widgetsNode.get("DEFAULT_INPUTS_WIDGET_ID") != null) {
			numOfWidgetsFromUI--;
		}
		// The iterator covers every UI id, including the inputs widget, which the loop below
		// skips.
		Iterator<String> gadgetIdsFromUI = widgetsNode.fieldNames();
		String appId = input.getAppDeployId();
		String dashboardId = input.getDashboardId();
		
		UserAppsManager userAppsManager = env.getUserAppsManager();
		AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
		AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
		WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
		//sum gadgets of dashboard
		PortalGadget[] allGadgets = dashboard.getAllGadgets(true, false, false, false, true);
		int numOfWidgetsFromDash = allGadgets.length;
		if(numOfWidgetsFromUI == numOfWidgetsFromDash) {
			// Keyed by gadget id for lookups; a later gadget with the same id replaces an earlier
			// one.
			Map<String, PortalGadget> gadgetsFromDash = new HashMap<>();
			for(PortalGadget gadget : allGadgets) {
				gadgetsFromDash.put(gadget.getId(), gadget);
			}
			
		    while(gadgetIdsFromUI.hasNext()) {//for each gadget in the dash as it was retrieved from the updated UI
		    	String gadgetIdFromUI = gadgetIdsFromUI.next();
		    	if(("DEFAULT_INPUTS_WIDGET_ID".equals(gadgetIdFromUI)))//skip the inputs widget
		    		continue;
		    	// One UI id missing from the dashboard is enough to reject the whole layout.
		    	if(!gadgetsFromDash.containsKey(gadgetIdFromUI)) {
		    		dashboard.resetTempGadgets();
		    		log.error("Could not update dashboard layout for appId = " + appId + ", dashId = " + dashboardId + "numOfWidgetsFromUI = " + numOfWidgetsFromUI + ", numOfWidgetsFromDash = " + numOfWidgetsFromDash + ", gadgetIdFromUI = "+ gadgetIdFromUI + ", gadgetsFromDash = " + gadgetsFromDash.keySet());
		    		throw new MidlewareRuntimeException("Oops, something went wrong, recent changes may not have saved");
		    	}
		    }
		    return true;
		}else {
			// Count mismatch: no single UI id is at fault, so the log line ends with an empty
			// gadget id.
			dashboard.resetTempGadgets();
			log.error("Could not update dashboard layout for appId = " + appId + ", dashId = " + dashboardId + "numOfWidgetsFromUI = " + numOfWidgetsFromUI + ", numOfWidgetsFromDash = " + numOfWidgetsFromDash + ", gadgetIdFromUI = ");
			throw new MidlewareRuntimeException("Oops, something went wrong, recent changes may not have saved");
			
		}
	}

	/**
	 * Only the app and dashboard ids are listed as mandatory.
	 */
	@Override
	protected Collection<Object> getMandatoryFields() {
		return Arrays.asList(input.getAppDeployId(), input.getDashboardId());
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}


	/**
	 * Carries out the per-gadget action in the update info. Only "remove" is acted on; absent info
	 * or an empty gadget id leaves the dashboard unchanged.
	 */
	protected static class UpdateDashboardActionHandler {

		protected UpdateDashboardLayoutInput updateDashboardLayoutInput;
		protected UserAppsManager userAppsManager;
		
		public UpdateDashboardActionHandler(UpdateDashboardLayoutInput updateDashboardLayoutInput,
				UserAppsManager userAppsManager) {
			this.updateDashboardLayoutInput = updateDashboardLayoutInput;
			this.userAppsManager = userAppsManager;
		}

		protected void handle() throws MidlewareRuntimeException {
			
			UpdateDashboardInfo updateDashboardInfo = updateDashboardLayoutInput.getUpdateDashboardInfo();
			if(updateDashboardInfo != null) {

				String gadgetId = updateDashboardInfo.getGadgetId();
				if(StringUtil.isEmpty(gadgetId))
					return;

				String appDeployId = updateDashboardLayoutInput.getAppDeployId();
				String dashboardId = updateDashboardLayoutInput.getDashboardId();
				// The literal is compared first, so a null action just falls through.
				if("remove".equals(updateDashboardInfo.getAction())) {

					WidgetsView dashboard = userAppsManager.removeGadget(appDeployId, dashboardId, gadgetId, false);
					// A null dashboard from removeGadget counts as failure and throws with the
					// gadget and dashboard ids.
					if(dashboard == null)
						throw new MidlewareRuntimeException("Could not remove widget " + gadgetId + " from dash " + dashboardId);
				}

			}

		}
	}
}
