/*
 * Holds the flow charts for a drilldown view, one per flow view mode. The no-argument constructor
 * starts with an empty HashMap, while the other constructor and the setter store whatever map
 * reference they are given, including null.
 */
package zalmerio.eye.search.ui.cep.drilldown.models;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.search.executers.trix.flow.TypeWrappersAndModelForChart;

public class CEPNodeFlowUIDataModel extends UIDataModel {

    private static final long serialVersionUID = -7486320209462496726L;

    /**
     * Each mode maps to at most one chart wrapper, so putting a second value under the same mode
     * replaces the first.
     */
    protected Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows =  new HashMap<>();

    public CEPNodeFlowUIDataModel() {
        super();
    }

    public CEPNodeFlowUIDataModel(Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows) {
        super();
        // Assignment keeps the caller's map itself, so later changes the caller makes to that map
        // are seen here.
        this.flows = flows;
    }

    public Map<CEPFlowViewMode, TypeWrappersAndModelForChart> getFlows() {
        return flows;
    }

    public void setFlows(Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows) {
        this.flows = flows;
    }
}
