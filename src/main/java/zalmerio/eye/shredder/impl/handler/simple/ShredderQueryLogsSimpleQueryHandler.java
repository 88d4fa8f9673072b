/*
 * Merges per-log index results as the simple search log handler does, but takes them from a simple
 * search model's index results model; any other model type yields null and adds no index result.
 */
package zalmerio.eye.shredder.impl.handler.simple;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataSimpleSearchModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;

public class ShredderQueryLogsSimpleQueryHandler extends ShredderQueryLogsSimpleSearchHandler {

	@Override
	protected ShredderDataIndexResultsModel getShredderDataIndexResultsModel(ShredderDataModel dataModel) {
		if (dataModel instanceof ShredderDataSimpleSearchModel) {
			ShredderDataSimpleSearchModel simpleResultModel=(ShredderDataSimpleSearchModel)dataModel;
			return simpleResultModel.getIndexResultsModel();
		}
		return null;
	}
	
}
