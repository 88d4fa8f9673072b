/*
 * Builds shredder query info for a widget by turning its widget data handler request into a search
 * data request and then running the inherited search-data build. build selects a handler by the
 * request's handler key, or by its gadget type when the key is null, and the handler creates the
 * SearchDataRequest. The parent build then parses that request and calls
 * createCurrentShredderQueryInfo to choose the info class. setWidgetDataHandlerRequest must be
 * called before build, or build returns without doing anything.
 */
package zalmerio.eye.shredder.conf.builder;

import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQueryAbstractSearchDataInfo;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQueryComplexGadgetsInfo;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQueryGadgetsInfo;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQuerySimpleGadgetsInfo;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;

public class ShredderQueryInfoGadgetsBuilder extends ShredderQueryInfoSearchDataBuilder {
    protected WidgetDataHandlerRequest widgetDataHandlerRequest;
    protected ShredderQueryGadgetsInfo gadgetsInfo;

    public WidgetDataHandlerRequest getWidgetDataHandlerRequest() {
        return widgetDataHandlerRequest;
    }

    public void setWidgetDataHandlerRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        this.widgetDataHandlerRequest = widgetDataHandlerRequest;
    }

    @Override
    public void build() {
        if (widgetDataHandlerRequest == null) {
            return;
        }
        // The handler is given a clone of the stored request rather than the field's own object.
        WidgetDataHandlerRequest searchWidgetDataHandlerRequest = (WidgetDataHandlerRequest) widgetDataHandlerRequest.clone();
        WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(searchWidgetDataHandlerRequest.getHandlerKey() == null ?
                searchWidgetDataHandlerRequest.getGadgetType() : searchWidgetDataHandlerRequest.getHandlerKey());
        SearchDataRequest searchReq = widgetDataHandler.createSearchDataRequest(searchWidgetDataHandlerRequest);
        // The request must be stored before super.build, because the parent reads the
        // searchDataRequest field and returns early when it is null.
        setSearchDataRequest(searchReq);
        super.build();
    }

    @Override
    protected ShredderQueryAbstractSearchDataInfo createCurrentShredderQueryInfo(SearchQueryParseResponse response) {
        ComplexSearchQuery complexQuery = response.getComplexQuery();
        ShredderQueryAbstractSearchDataInfo currGadgetsInfo;
        if (complexQuery != null) {
            if (complexQuery.isComplexQuery()) {
                currGadgetsInfo = new ShredderQueryComplexGadgetsInfo();
            } else {
                currGadgetsInfo = new ShredderQuerySimpleGadgetsInfo();
            }
        } else {
            currGadgetsInfo = new ShredderQueryGadgetsInfo();
        }
        return currGadgetsInfo;
    }
}
