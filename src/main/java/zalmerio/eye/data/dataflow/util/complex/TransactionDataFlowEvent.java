/*
 * Transaction-specific subtype of SearchDataFlowEvent with no state added.
 */
package zalmerio.eye.data.dataflow.util.complex;

public class TransactionDataFlowEvent extends SearchDataFlowEvent {
}
