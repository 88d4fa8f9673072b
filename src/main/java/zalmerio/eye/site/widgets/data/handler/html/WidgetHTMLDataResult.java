package zalmerio.eye.site.widgets.data.handler.html;

/**
 * HTML page result for a widget: the address of the page the gadget shows.
 */
public class WidgetHTMLDataResult {
    protected String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
