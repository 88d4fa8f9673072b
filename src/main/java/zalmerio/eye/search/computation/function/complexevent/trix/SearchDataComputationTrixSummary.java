/*
 * Serializable, cloneable holder for one complex-event statistics object; because clone is the
 * shallow Object.clone, the original and its copy share the same statistics instance.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import java.io.Serializable;

import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMetaStatistics;

public class SearchDataComputationTrixSummary implements Serializable, Cloneable {
    private static final long serialVersionUID = 2269100476992886092L;
    protected SearchDataModelComplexEventMetaStatistics statistics = null;

    public SearchDataComputationTrixSummary() {
    }

    @Override
    public SearchDataComputationTrixSummary clone() throws CloneNotSupportedException {
        return (SearchDataComputationTrixSummary) super.clone();
    }

    public SearchDataModelComplexEventMetaStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(SearchDataModelComplexEventMetaStatistics statistics) {
        this.statistics = statistics;
    }

}
