/*
 * Empty interface with no members; implementing it only tags a class, as
 * DataStreamSearchComputationOperation does.
 */
package zalmerio.eye.search.query.operation.enhancements.bridge.common;

public interface BridgeOperation {

}
