/*
 * Converts search model events into data flow events and applies them to one data flow. A single
 * context is created per handler and reused for every apply request. The event meta is created
 * lazily from the first transaction event and then reused for all later conversions.
 */
package zalmerio.eye.search.computation.function.transform;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.dataflow.util.complex.SearchDataFlowEventMeta;
import zalmerio.eye.data.dataflow.util.complex.SearchDataFlowUtil;
import zalmerio.eye.data.dataflow.util.complex.TransactionDataFlowEventMeta;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SearchToDataFlowHandler {

	protected DataFlow dataFlow;

	protected DataFlowContext dataFlowContext;

	/**
	 * Stays null until a transaction event arrives, and is never reset after that.
	 */
	protected SearchDataFlowEventMeta dataFlowEventMeta;

	public SearchToDataFlowHandler(DataFlow dataFlow) {
		this.dataFlow = dataFlow;
		this.dataFlowContext = DataFlowUtil.createDataFlowContext();
	}

	public void transformEvent(SearchDataModelEvent searchDataModelEvent) throws Exception {
		// The meta must be set before conversion. For non-transaction events seen first, null meta
		// is passed along.
		initializeMetaIfNeeded(searchDataModelEvent);
		DataFlowEvent dataFlowEvent = SearchDataFlowUtil.convertSearchEventToDataFlowEvent(searchDataModelEvent,
				dataFlowEventMeta);
		applyEventInDataFlow(dataFlowEvent);
	}

	private void initializeMetaIfNeeded(SearchDataModelEvent searchDataModelEvent) {
		// Only the first transaction event triggers creation. Events of any type that come later
		// reuse the same instance.
		if (dataFlowEventMeta == null && searchDataModelEvent instanceof SearchDataModelTransactionEvent) {
			dataFlowEventMeta = new TransactionDataFlowEventMeta();
		}
	}

	protected DataFlowApplyResponse applyEventInDataFlow(DataFlowEvent dataFlowEvent) {
		DataFlowApplyRequest dataFlowApplyRequest = DataFlowUtil.createApplyRequest(dataFlowEvent, dataFlowContext);
		DataFlowApplyResponse dataFlowApplyResponse = null;
		try {
			// Any exception is swallowed and null is returned, and transformEvent ignores the
			// response either way.
			dataFlowApplyResponse = dataFlow.apply(dataFlowApplyRequest);
		} catch (Exception e) {
			//ignore
		}
		return dataFlowApplyResponse;
	}
}
