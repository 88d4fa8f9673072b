package zalmerio.eye.search.data.impl.enhancements.bridge.common;

import zalmerio.eye.search.data.impl.enhancements.bridge.BridgeRef;

/**
 * Position in a bridge stream model: the index of the next event and the uid of the model that
 * made it, so a ref is only used on the model it came from. -1 marks the index as unset.
 */
public abstract class BridgeStreamRef extends BridgeRef {

    private static final long serialVersionUID = -6018771442875193270L;

    protected int index = -1;
    protected String uid = null;

    /**
     * The kind of bridge stream this ref belongs to.
     */
    public abstract String getRefBridgeType();

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
