/*
 * Holds the inputs for building a widget search query: the view's UI inputs and a mandatoryOnly
 * flag, both set and read back through plain accessors with no checks.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;

public class SearchWidgetQueryRequest {
    protected WidgetsViewUIInputs uiInputs = null;

    protected boolean mandatoryOnly = false;

    public WidgetsViewUIInputs getUiInputs() {
        return uiInputs;
    }

    public void setUiInputs(WidgetsViewUIInputs uiInputs) {
        this.uiInputs = uiInputs;
    }

    public boolean isMandatoryOnly() {
        return mandatoryOnly;
    }

    public void setMandatoryOnly(boolean mandatoryOnly) {
        this.mandatoryOnly = mandatoryOnly;
    }
}
