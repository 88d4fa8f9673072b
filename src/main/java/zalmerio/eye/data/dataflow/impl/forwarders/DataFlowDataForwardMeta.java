package zalmerio.eye.data.dataflow.impl.forwarders;

import java.io.Serializable;

/**
 * The resume point of one data forward sender, saved with the packet writer's metadata: the key of
 * the last data reference that was sent.
 */
public class DataFlowDataForwardMeta implements Serializable {

    private static final long serialVersionUID = 4405958212876620151L;

    protected Serializable data = null;

    public Serializable getData() {
        return data;
    }

    public void setData(Serializable data) {
        this.data = data;
    }
}
