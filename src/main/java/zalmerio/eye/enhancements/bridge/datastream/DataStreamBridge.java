/*
 * Contract for data stream bridges: each operation takes a data stream request and returns per-log
 * data stream results.
 */
package zalmerio.eye.enhancements.bridge.datastream;

public interface DataStreamBridge 
{
    public DataStreamBridgeResult verifyLogs(DataStreamBridgeRequest request);

    public DataStreamBridgeResult calculateDataStream(DataStreamBridgeRequest request);
}
