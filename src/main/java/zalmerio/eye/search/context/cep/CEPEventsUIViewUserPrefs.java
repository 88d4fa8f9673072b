/*
 * Holds per-view user preferences for complex-event flow views, adding a flow view mode and two
 * node-count limits to the shared preference base. Each field's starting value is read when the
 * object is constructed, so a configuration change affects only objects created afterwards.
 */
package zalmerio.eye.search.context.cep;

import zalmerio.config.Configuration;
import zalmerio.eye.search.context.uiviewcontext.SearchUIViewUserPrefs;

public class CEPEventsUIViewUserPrefs extends SearchUIViewUserPrefs {
    protected CEPFlowViewMode cepFlowViewMode = CEPFlowViewMode.getDefault();
    /**
     * The property reads happen in each instance's field initializer, with 5 and 8 passed as the
     * fallback values for the two limits.
     */
    protected int maxCollapsedViewNodes = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.cep.maxNumOfCollapsedNodes", 5);
    protected int maxDrillDownViewNodes = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.cep.maxNumOfDrillDownNodes", 8);

    public CEPFlowViewMode getCepFlowViewMode() {
        return cepFlowViewMode;
    }

    public void setCepFlowViewMode(CEPFlowViewMode cepFlowViewMode) {
        this.cepFlowViewMode = cepFlowViewMode;
    }

    public int getMaxCollapsedViewNodes() {
        return maxCollapsedViewNodes;
    }

    public void setMaxCollapsedViewNodes(int maxCollapsedViewNodes) {
        this.maxCollapsedViewNodes = maxCollapsedViewNodes;
    }

    public int getMaxDrillDownViewNodes() {
        return maxDrillDownViewNodes;
    }

    public void setMaxDrillDownViewNodes(int maxDrillDownViewNodes) {
        this.maxDrillDownViewNodes = maxDrillDownViewNodes;
    }

}
