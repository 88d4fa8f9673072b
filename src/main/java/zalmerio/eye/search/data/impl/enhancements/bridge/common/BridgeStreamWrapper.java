/*
 * Base for per-log stream data items: serializable, cloneable through Object.clone's shallow field
 * copy, and tagged with the key of the time frame it belongs to.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.common;

import java.io.Serializable;

public abstract class BridgeStreamWrapper implements Cloneable, Serializable {
    private static final long serialVersionUID = -5979842710759426924L;

    protected String timeFrameKey = null;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Called by BridgeStreamSlotInfo.add when a second wrapper arrives for the same log id; this
     * empty version keeps only the first.
     */
    public void merge(BridgeStreamWrapper otherWrapper) {

    }

    public String getTimeFrameKey() {
        return timeFrameKey;
    }

    public void setTimeFrameKey(String timeFrameKey) {
        this.timeFrameKey = timeFrameKey;
    }
}
