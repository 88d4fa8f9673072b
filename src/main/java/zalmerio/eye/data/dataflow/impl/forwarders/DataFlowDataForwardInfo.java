/*
 * Serializable per-forwarder record holding the send state, the reference to start after
 * (origMeta), the last forwarded reference (meta) and an optional statistics holder. State starts
 * as OK, and it stays so until the component sets ERROR.
 */
package zalmerio.eye.data.dataflow.impl.forwarders;

import java.io.Serializable;

import zalmerio.eye.data.dataflow.impl.context.logging.OutputStatLoggingPojo;

public class DataFlowDataForwardInfo implements Serializable {

    private static final long serialVersionUID = 1744425922208293688L;
    protected String source = null;
    protected DataFlowDataForwardState state = DataFlowDataForwardState.OK;
    /**
     * The starting reference: apply skips events whose reference is not after this one while meta
     * is still null.
     */
    protected DataFlowDataForwardMeta origMeta = null;
    /**
     * The reference of the last successfully forwarded event; it stays null until the first
     * success.
     */
    protected DataFlowDataForwardMeta meta = null;

    protected OutputStatLoggingPojo statLoggingPojo;
    public DataFlowDataForwardInfo() {

    }

    public DataFlowDataForwardInfo(String source) {
        this.source = source;
    }

    public DataFlowDataForwardState getState() {
        return state;
    }

    public void setState(DataFlowDataForwardState state) {
        this.state = state;
    }

    public DataFlowDataForwardMeta getOrigMeta() {
        return origMeta;
    }

    public void setOrigMeta(DataFlowDataForwardMeta origMeta) {
        this.origMeta = origMeta;
    }

    public DataFlowDataForwardMeta getMeta() {
        return meta;
    }

    public void setMeta(DataFlowDataForwardMeta meta) {
        this.meta = meta;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Only the OK state counts as healthy; ERROR and a null state both return false.
     */
    public boolean isOK() {
        return state == DataFlowDataForwardState.OK;
    }

    public OutputStatLoggingPojo getStatLoggingPojo() {
        return statLoggingPojo;
    }

    public void setStatLoggingPojo(OutputStatLoggingPojo statLoggingPojo) {
        this.statLoggingPojo = statLoggingPojo;
    }

}
