package zalmerio.eye.search.data.impl.enhancements.bridge.analyticsstream;

import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeStreamWrapper;

/**
 * One analytics issue found by the analytics stream bridge in a time frame: its id, name and
 * type, risk and confidence, how many times it was found, and the query filter that shows its
 * events. Merging another wrapper of the same issue adds its count and keeps the higher risk and
 * confidence.
 */
public class AnalyticsStreamWrapper extends BridgeStreamWrapper {
    private static final long serialVersionUID = 5170238844926379415L;

    protected String id;
    protected String name;
    protected String type;
    protected int risk;
    protected int confidence;
    protected long count = 0;
    protected String queryFilter;

    public AnalyticsStreamWrapper() {

    }

    @Override
    public void merge(BridgeStreamWrapper other) {
        super.merge(other);

        if (other instanceof AnalyticsStreamWrapper) {
            AnalyticsStreamWrapper analyticsOther = (AnalyticsStreamWrapper) other;
            count += analyticsOther.count;
            risk = Math.max(risk, analyticsOther.risk);
            confidence = Math.max(confidence, analyticsOther.confidence);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRisk() {
        return risk;
    }

    public void setRisk(int risk) {
        this.risk = risk;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(String queryFilter) {
        this.queryFilter = queryFilter;
    }

    @Override
    public String toString() {
        return "id = " + id + " name = " + name + " type = " + type + " risk = " + risk + " count = " + count;
    }
}
