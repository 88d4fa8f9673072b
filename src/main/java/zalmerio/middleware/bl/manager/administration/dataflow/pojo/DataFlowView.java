/*
 * Pairs a PatternEventsView with a DataFlowsModel so both travel as one object; it has only
 * getters and setters.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.pojo;

import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternEventsView;

public class DataFlowView {

    protected PatternEventsView eventsView;
    protected DataFlowsModel flowsView;

    public PatternEventsView getEventsView() {
        return eventsView;
    }

    public void setEventsView(PatternEventsView eventsView) {
        this.eventsView = eventsView;
    }

    public DataFlowsModel getFlowsView() {
        return flowsView;
    }

    public void setFlowsView(DataFlowsModel flowsView) {
        this.flowsView = flowsView;
    }
}
