/*
 * Reloads the data consumer definitions and the graph structures together, and reloads the graph
 * styles as well only when the request's includeStyles flag is set.
 */
package zalmerio.eye.data.consumers;

import zalmerio.eye.data.consumers.requests.DataConsumerReloadRequest;
import zalmerio.eye.site.ui.charts.view.data.graph.configuration.GraphStylesManager;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;

public class DataConsumerUtil {

	public static final String INCLUDE_STYLES_ATT = "includeStyles";
	
	public static void reloadDataConsumers(DataConsumerReloadRequest dataConsumerReloadRequest) {
		DataConsumerManager.getInstance().reload();
		GraphStructuresManager.getInstance().reload();
		
		if (dataConsumerReloadRequest.isIncludeStyles()) {
			GraphStylesManager.getInstance().reload();
		}
	}
}
