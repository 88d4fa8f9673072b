package zalmerio.eye.site.widgets.data.handler.html;

import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * Carries the URL of the page an HTML widget shows on top of the common result state; the URL is
 * null until set.
 */
public class UIHTMLDataResult extends UIDataResult {
    private static final long serialVersionUID = 4301975262230957916L;

    protected String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
