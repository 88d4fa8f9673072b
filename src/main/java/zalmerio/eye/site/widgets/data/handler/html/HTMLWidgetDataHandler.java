/*
 * Turns a widget request that carries an xplg_url parameter into an HTML page result.
 * createWidgetDataHandlerRequest checks the URL and copies it into the handler request, and
 * createWidgetUIData reads it back into a UIHTMLDataResult, whose response type is always the HTML
 * page type.
 */
package zalmerio.eye.site.widgets.data.handler.html;

import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * Used to handle widget data requests
 *
 */
public class HTMLWidgetDataHandler extends WidgetDataHandler
{
    public static final String PARAM_XPLG_URL = "xplg_url";
    
    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) 
    {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        widgetDataHandlerRequest.setUseCache(false);
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
        String xplgUrl = widgetDataRequest.getParam(PARAM_XPLG_URL);
        // A missing or empty URL makes the request unusable, so null is returned instead of a
        // request.
        if(xplgUrl != null && xplgUrl.length() > 0)
            widgetDataHandlerRequest.addParam(PARAM_XPLG_URL, xplgUrl, true);
        else return null;
        return widgetDataHandlerRequest;
    }
    
    @Override
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) 
    {
        UIHTMLDataResult dataResult = new UIHTMLDataResult();
        String xplgUrl = widgetDataHandlerRequest.getParam(PARAM_XPLG_URL);
        // The same check is repeated here, so a handler request without a URL yields a result with
        // no URL set rather than an error.
        if(xplgUrl != null && xplgUrl.length() > 0)
            dataResult.setUrl(xplgUrl);
        return dataResult;
    }
    
    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
    {
        // HTML response type
        return RESPONSE_TYPE_HTML_PAGE;
    }

}
