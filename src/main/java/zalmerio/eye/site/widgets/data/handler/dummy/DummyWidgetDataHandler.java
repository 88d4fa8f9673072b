/*
 * Serves widget data taken straight from request parameters instead of from a data source.
 * createWidgetDataHandlerRequest copies xplg_dummy and xplg_responseType into a handler request
 * with caching turned off, and the other overrides read them back from that handler request.
 * createWidgetUIData wraps the dummy text as JSON in a UISimpleDataResult.
 * createCustomWidgetDataResponseByType puts the same text in a SimpleDataModel inside a
 * WidgetDataResponse, and the response type is fixed to the custom chart constant.
 */
package zalmerio.eye.site.widgets.data.handler.dummy;

import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.simple.SimpleDataModel;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;

public class DummyWidgetDataHandler extends WidgetDataHandler {

    public static final String PARAM_XPLG_DUMMY = "xplg_dummy";
    public static final String PARAM_XPLG_RESPONSE_TYPE = "xplg_responseType";


    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

        // Caching is switched off, so a result built from one request's dummy text is not kept for
        // reuse on another request.
        widgetDataHandlerRequest.setUseCache(false);
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // The response type is copied first, but it is thrown away together with the handler
        // request when xplg_dummy turns out to be missing.
        String rt = widgetDataRequest.getParam(PARAM_XPLG_RESPONSE_TYPE);
        if (rt != null) {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_RESPONSE_TYPE, rt, true);
        }
        String dummy = widgetDataRequest.getParam(PARAM_XPLG_DUMMY);
        // A missing or empty xplg_dummy yields null, so this handler produces no handler request
        // at all. For example, xplg_dummy="" returns null even when xplg_responseType is present.
        if (dummy == null || dummy.length() <= 0) {
            return null;
        }
        widgetDataHandlerRequest.addParam(PARAM_XPLG_DUMMY, dummy, true);

        return widgetDataHandlerRequest;
    }

    @Override
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        UISimpleDataResult result = new UISimpleDataResult();
        String dummy = widgetDataHandlerRequest.getParam(PARAM_XPLG_DUMMY);
        // Requests built by createWidgetDataHandlerRequest always carry a non-empty value here;
        // otherwise the JSON is simply left unset.
        if (dummy != null && dummy.length() > 0) {
            result.setJson(dummy);
        }
        String rt = widgetDataHandlerRequest.getParam(PARAM_XPLG_RESPONSE_TYPE);
        if (rt != null) {
            result.setResponseType(rt);
        }
        return result;
    }

    @Override
    protected WidgetDataResponse createCustomWidgetDataResponseByType(int responseType, WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {

        WidgetDataResponse widgetDataResponse = new WidgetDataResponse();
        String dummy = widgetDataHandlerRequest.getParam(PARAM_XPLG_DUMMY);

        SimpleDataModel model = new SimpleDataModel();
        // Unlike createWidgetUIData, the value is set with no emptiness check, so a missing
        // parameter becomes a null JSON in the model.
        model.setJson(dummy);
        String rt = widgetDataHandlerRequest.getParam(PARAM_XPLG_RESPONSE_TYPE);
        if (rt != null) {
            model.setResponseType(rt);
        }
        widgetDataResponse.setDataObject(model);
        return widgetDataResponse;
    }

    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // The type is the same for every request, whatever parameters it carries.
        return RESPONSE_TYPE_DATA_CUSTOM_CHART;
    }
}
