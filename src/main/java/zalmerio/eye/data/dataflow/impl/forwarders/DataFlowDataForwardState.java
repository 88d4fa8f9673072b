package zalmerio.eye.data.dataflow.impl.forwarders;

/**
 * 
 * The data forward state.
 * 
 *
 */
public enum DataFlowDataForwardState {
    /**
     * Everything is ok
     */
    OK,
    /**
     * There is an error with the data forwarding.
     */
    ERROR;
}
