/*
 * UI view state of type "cepEvents" that records a CEP flow view mode. The mode starts at
 * CEPFlowViewMode's default and is exchanged as a string by its getter and setter.
 */
package zalmerio.middleware.bl.search.pojo.uiviewstates;

import zalmerio.eye.search.context.cep.CEPFlowViewMode;

public class CEPEventsUIViewState extends UIViewState {
    public static final String UI_VIEW_STATE_TYPE = "cepEvents";

    protected CEPFlowViewMode cepFlowViewMode = CEPFlowViewMode.getDefault();

    public String getCEPFlowViewMode() {
        return cepFlowViewMode.getValue();
    }

    public void setCepFlowViewMode(String cepFlowViewMode) {
        this.cepFlowViewMode = CEPFlowViewMode.getCepFlowViewMode(cepFlowViewMode);
    }

    @Override
    public String getType() {
        return UI_VIEW_STATE_TYPE;
    }
}
