/*
 * Records whether a piece of data has been aggregated into filters and into knowledge, together
 * with the data reference it concerns.
 */
package zalmerio.eye.data.aggregate;

import zalmerio.eye.data.source.DataReference;

public class AggregationInfo {

    protected boolean aggregatedToFilter;
    protected boolean aggregatedToKnowledge;
    
    protected DataReference dataRef;
    
    /**
     * Sets both flags back to false and drops the data reference, returning the object to its
     * default state.
     */
    public void clear() {
        setAggregatedToFilter(false);
        setAggregatedToKnowledge(false);
        dataRef = null;
    }

    public boolean isAggregatedToKnowledge() {
        return aggregatedToKnowledge;
    }

    public void setAggregatedToKnowledge(boolean aggregatedToKnowledge) {
        this.aggregatedToKnowledge = aggregatedToKnowledge;
    }

    public boolean isAggregatedToFilter() {
        return aggregatedToFilter;
    }

    public void setAggregatedToFilter(boolean aggregatedToFilter) {
        this.aggregatedToFilter = aggregatedToFilter;
    }

    public DataReference getDataRef() {
        return dataRef;
    }

    public void setDataRef(DataReference dataRef) {
        this.dataRef = dataRef;
    }
    
}
