/*
 * Prepares requests for Venn chart widgets. It first checks that the search query yields at least
 * two columns, then copies up to four optional Venn display settings from the widget request into
 * the handler request's extra data under xplg_venn names. The check and the copying share no state
 * beyond the two request objects.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.StringUtil;

public class VennChartWidgetDataHandler extends DataSummaryChartWidgetDataHandler {

    public void updateRequestForSpecificGadget(WidgetDataRequest widgetDataRequest,
                                               WidgetDataHandlerRequest widgetDataHandlerRequest) {

        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");

        int numberOfCols = WidgetsDataHelper.getNumberOfColumnsForQuery(searchQuery, "venn");
        // When the column check fails, the method returns before any Venn setting is copied.
        if (checkForError(numberOfCols, widgetDataRequest, widgetDataHandlerRequest)){
            return;
        }

        updateElementInExtraDataForVenn(widgetDataRequest, widgetDataHandlerRequest, "groupLabels", "xplg_vennGroupLabels");
        updateElementInExtraDataForVenn(widgetDataRequest, widgetDataHandlerRequest, "intersectionLabels", "xplg_vennIntersectionLabels");
        updateElementInExtraDataForVenn(widgetDataRequest, widgetDataHandlerRequest, "legend", "xplg_vennLegend");
        updateElementInExtraDataForVenn(widgetDataRequest, widgetDataHandlerRequest, "priorityOfData", "xplg_vennPriorityOfData");
    }

    private void updateElementInExtraDataForVenn(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest, String propertyNameInXML, String parameterName) {
        String result = widgetDataRequest.getParam(propertyNameInXML);
        // Only non-empty settings are copied, so an absent setting leaves that key out of the
        // extra data rather than storing an empty value.
        if (StringUtil.isNotEmpty(result)) {
            widgetDataHandlerRequest.addExtData(parameterName, result);
        }
    }


    private boolean checkForError(int numberOfCols, WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest){
        // Requests for the global cache skip the column check entirely.
        if (widgetDataRequest.isGlobalCache()){
            return false;
        }

        // Example: a query giving 1 column sets the message "Num of columns is 1 and it should be
        // at least 2." and logs it with the gadget id appended directly after the period.
        if (numberOfCols < 2){
            String errMsg = "Num of columns is " + numberOfCols + " and it should be at least 2.";
            setErrMsg(errMsg);
            log.error(errMsg + widgetDataHandlerRequest.getGadgetId());
            return true;
        }

        return false;
    }
}
