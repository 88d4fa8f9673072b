/*
 * Produces chart data without running a search. It builds a request with caching off and only the
 * basic settings plus the xplg_responseType and xplg_dummy parameters. When the response is built,
 * a DummySearchDataModel is created from those two values and its data model is returned, whatever
 * result is passed in. The response type is always the custom chart type.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import zalmerio.eye.site.ui.general.models.dummy.DummySearchDataModel;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;

public class DataSummarySearchDummyWidgetDataHandler extends DataSummaryGeneralWidgetDataHandler {
    public static final String PARAM_XPLG_DUMMY = "xplg_dummy";
    public static final String PARAM_XPLG_RESPONSE_TYPE = "xplg_responseType";

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        // With caching off, every call builds the dummy data afresh.
        widgetDataHandlerRequest.setUseCache(false);

        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        String rt = widgetDataRequest.getParam(PARAM_XPLG_RESPONSE_TYPE);
        // The response type is forwarded even when empty, while xplg_dummy below must be
        // non-empty.
        if(rt != null) {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_RESPONSE_TYPE, rt, true);
        }

        String dummy = widgetDataRequest.getParam(PARAM_XPLG_DUMMY);
        if(dummy != null && dummy.length() > 0) {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_DUMMY, dummy, true);
        }

        return widgetDataHandlerRequest;
    }

    @Override
    protected WidgetDataResponse createCustomWidgetDataResponseByType(int responseType,
                                                                      WidgetDataHandlerRequest widgetDataHandlerRequest,
                                                                      UIDataResult uiDataResult) {
        // A non-null response is always returned; uiDataResult and responseType are not consulted.
        WidgetDataResponse widgetDataResponse = new WidgetDataResponse();

        String dummy = widgetDataHandlerRequest.getParam(PARAM_XPLG_DUMMY);
        // A missing xplg_dummy gives the model an empty string instead of null.
        DummySearchDataModel model = new DummySearchDataModel(dummy == null ? "" : dummy);

        String rt = widgetDataHandlerRequest.getParam(PARAM_XPLG_RESPONSE_TYPE);
        if(rt != null)
        {
            model.setResponseType(rt);
        }
        model.init();

        widgetDataResponse.setDataObject(model.getDataModel());

        return widgetDataResponse;
    }

    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        return RESPONSE_TYPE_DATA_CUSTOM_CHART;
    }
}
