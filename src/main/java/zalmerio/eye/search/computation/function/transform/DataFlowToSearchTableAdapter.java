/*
 * Adapter that backs a data flow with a table result model.
 */
package zalmerio.eye.search.computation.function.transform;

import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;

import zalmerio.eye.search.computation.function.transform.component.SearchDataForwarder;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;

public class DataFlowToSearchTableAdapter extends DataFlowToSearchAdapter {

	@Override
	public void initResultModel() {
		// Runs from the base constructor, so the model exists before any forwarder is requested.
		resultModel = new SearchResultTableDataModel();
	}

	@Override
	public DataForwarder getDataFlowProtocol() {
		// Each call builds a new forwarder, and every such forwarder writes into the same result
		// model.
		return new SearchDataForwarder(resultModel, TransformTo.TABLE);
	}
}
