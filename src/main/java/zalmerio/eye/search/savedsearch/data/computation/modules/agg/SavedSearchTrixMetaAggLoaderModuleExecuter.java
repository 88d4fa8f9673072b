/*
 * Loads aggregated metadata for the saved search with SavedSearchAggMetaModelLoader. The loader is
 * configured with the aggregation resolution key and a " | interval " query addition, and the
 * loaded value goes into the inherited load field.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.agg;

import zalmerio.eye.search.data.impl.savedsearch.modelloader.SavedSearchAggMetaModelLoader;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;

public class SavedSearchTrixMetaAggLoaderModuleExecuter extends SavedSearchAggLoaderModuleExecuter {

	
	public SavedSearchTrixMetaAggLoaderModuleExecuter() {}
	
	public SavedSearchTrixMetaAggLoaderModuleExecuter(SavedSearchDataRequest req){
		super(req);
	} 

	@Override
	protected boolean preRunExecuter(SearchQueryExecuter executer){
		return super.preRunExecuter(executer);
	}
	
	@Override
	protected void runExecuter(SearchQueryExecuter executer){
		// When req is null nothing is loaded, and load keeps whatever value it had before.
		if (req != null){
			SavedSearchAggMetaModelLoader savedSearchAggModelLoader = new SavedSearchAggMetaModelLoader();
			savedSearchAggModelLoader.setQueryIntervalAddition(" | interval ");
			savedSearchAggModelLoader.setAggregationKey(aggregationExecutionInfo.getResolutionKey());
			load = savedSearchAggModelLoader.load(req);
		}
	}
		
	
}
