/*
 * Search computation function that pushes incoming search events into a transform data flow. The
 * constructor asks the factory for an adapter, takes the adapter's result model, builds a flow
 * from the transform config for the component, and attaches the adapter's forwarder to that flow.
 * After that, each processed query hands its event to the handler, which runs it through the flow.
 */
package zalmerio.eye.search.computation.function.transform;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentType;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;

import java.util.Collections;
import java.util.Properties;

import zalmerio.eye.data.dataflow.builder.DataFlowBuilder;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.dataflow.util.complex.SearchDataFlowUtil;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.transform.component.SearchDataForwarder;

public class SearchDataComputationTransformFunction extends SearchDataComputationDelegateFunction {

	private static final long serialVersionUID = 4289167955228449383L;
	protected transient SearchToDataFlowHandler searchToDataFlowHandler;

	public SearchDataComputationTransformFunction(String componentName, TransformTo transformTo,
												  Properties customInitProps) {
		// The flow must exist before the handler is created, because the handler keeps it for
		// every later event.
		DataFlow dataFlow = createDataFlow(componentName, transformTo, customInitProps);
		searchToDataFlowHandler = new SearchToDataFlowHandler(dataFlow);
	}

	private DataFlow createDataFlow(String componentName, TransformTo transformTo, Properties customInitProps) {
		DataFlow dataFlow = null;
		try {
			// Only TABLE yields an adapter. For any other target the block is skipped and null is
			// returned.
			DataFlowToSearchAdapter dataFlowToSearchAdapter = DataFlowToSearchFactory.getDataFlowToSearchAdapter(transformTo);
			if (dataFlowToSearchAdapter != null) {
				DataForwarder protocol = dataFlowToSearchAdapter.getDataFlowProtocol();
				// Keeps the forwarder's model as this function's result model, so what the
				// forwarder writes is what the function exposes.
				if (protocol instanceof SearchDataForwarder) {
					resultModel = ((SearchDataForwarder) protocol).getResultModel();
				}
				DataFlowConfig config = SearchDataFlowUtil.getDataFlowConfig(DataFlowComponentType.transform,
						componentName, customInitProps);
				dataFlow = DataFlowBuilder.builder().config(config).build();
				// Attaches the single forwarder to the flow as its protocol.
				DataFlowUtil.attachedProtocols(dataFlow, Collections.singletonList(protocol));
			}
		} catch (Exception e) {
			// Any failure is logged and leaves the flow null. The handler is still constructed
			// with whatever this method returns.
			log.error("failed to create a DataFlow for transform", e);
		}
		return dataFlow;

	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		// Uses only the query's event, and the flow's response is not used here.
		searchToDataFlowHandler.transformEvent(query.getEvent());
	}

	@Override
	public void init() {}
}
