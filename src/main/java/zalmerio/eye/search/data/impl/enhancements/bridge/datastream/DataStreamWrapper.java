/*
 * Holds one slot's data stream figures, an event count and a data volume, on top of the common
 * bridge stream wrapper state. merge folds another wrapper's figures into this one.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.datastream;

import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeStreamWrapper;

public class DataStreamWrapper extends BridgeStreamWrapper {
    private static final long serialVersionUID = 9113444794800389672L;
    protected long count = 0;
    protected long dataVolume = 0;

    public DataStreamWrapper() {

    }

    public DataStreamWrapper(long count, long dataVolume) {
        this.count = count;
        this.dataVolume = dataVolume;
    }

    @Override
    public void merge(BridgeStreamWrapper other) {
        super.merge(other);

        if (other instanceof DataStreamWrapper) {
            DataStreamWrapper dataStreamOther = (DataStreamWrapper) other;
            count += dataStreamOther.count;
            dataVolume += dataStreamOther.dataVolume;
        }
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getDataVolume() {
        return dataVolume;
    }

    public void setDataVolume(long dataVolume) {
        this.dataVolume = dataVolume;
    }

    @Override
    public String toString() {
        return "count = " + count + " dataVolume = " + dataVolume;
    }
}
