/*
 * Serves container gadgets: instead of computing data, it looks up the gadget's stored definition
 * and returns its "content" JSON as the response payload. Requests are built without caching, and
 * the UI result is tagged "container". The response type is always the custom-chart constant,
 * paired with the custom response builder overridden here.
 */
package zalmerio.eye.site.widgets.data.handler.container;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.simple.SimpleDataModel;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;

public class ContainerWidgetDataHandler extends WidgetDataHandler{
	
	public static final String PARAM_XPLG_DUMMY = "xplg_dummy";
	public static final String PARAM_XPLG_RESPONSE_TYPE = "xplg_responseType";

	public ContainerWidgetDataHandler(){
		
	}
	
	
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest){
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		// Caching is turned off before the basic request fields are filled, so container responses
		// are not served from cache.
		widgetDataHandlerRequest.setUseCache(false);
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		return widgetDataHandlerRequest;
	}
	
	
	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest){
		UISimpleDataResult uiDataResult = new UISimpleDataResult();
		uiDataResult.setResponseType("container");
		return uiDataResult;
	}
	
	//Override to write object model as JSON
	@Override
	protected WidgetDataResponse createCustomWidgetDataResponseByType(int responseType, WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult){
		
		// The model's json stays null unless the app, the dashboard and a container gadget are all
		// found and the gadget's JSON has a content object.
		WidgetDataResponse widgetDataResponse = new WidgetDataResponse();
		SimpleDataModel model = new SimpleDataModel();
		model.setResponseType("container");
		
		String gadgetId = widgetDataHandlerRequest.getGadgetId();
		String appId = widgetDataHandlerRequest.getAppId();
		String dashboardId = widgetDataHandlerRequest.getDashboardId();
		
		// A missing app id is resolved from the gadget id, accepting only a two-element app and
		// dashboard pair; otherwise no lookup happens and the model is returned empty.
		if(appId == null) {
			String[] appAndDashboardId = AppsAdminHelper.getPortalGadgetParentAppAndDashboard(gadgetId);
			if(appAndDashboardId!=null && appAndDashboardId.length==2) {
				appId = appAndDashboardId[0];
	        	dashboardId = appAndDashboardId[1];
			}
		}
		
		
		if(appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if(appDeploy != null) {
				WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
				if(dashboard != null) {
					PortalGadget gadget = dashboard.getGadgetById(gadgetId);
					// Only gadgets flagged as containers contribute content; for any other gadget
					// the model is returned with no json.
					if(gadget != null && gadget.isContainerGadget()) {
						JSONObject obj = gadget.toJsonObject();
						if(obj != null) {
							// The content object is reserialized with toJSONString, so the client
							// receives it as text inside the model.
							JSONObject contentObj = (JSONObject)obj.get("content");
							if(contentObj != null)
								model.setJson(contentObj.toJSONString());
						}
					}
				}
			}
		}		
		
		widgetDataResponse.setDataObject(model);
		
		return widgetDataResponse;
	}
	
	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest){
		return RESPONSE_TYPE_DATA_CUSTOM_CHART;
	}
	
}
