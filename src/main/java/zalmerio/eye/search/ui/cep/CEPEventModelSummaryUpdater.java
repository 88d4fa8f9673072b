/*
 * Fills a CEPSummaryUIDataModel with complex-event counts, duration statistics and per-event
 * min/max, taken from the model's transactions meta data. When parent statistics exist, it also
 * fills a nested parent summary. init registers the summary under a fixed key, but only for models
 * with a delegate data model. doFinal refreshes the summary, and doFlush calls doFinal when the
 * summary flush property is on (the default). updateWithOrigModel copies statistics from the
 * processed model back onto the original one.
 */
package zalmerio.eye.search.ui.cep;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public class CEPEventModelSummaryUpdater extends CEPEventUIDataUpdater {
	
	public static final String TRIX_SUMMARY_MODEL_KEY = SearchConstants.ContextPrefixes.getCepCollapsedViewKey("trix-summary");
	
	@Override
	public void init(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
		// Without a delegate, no UI model is set here, so doFinal returns early unless a model was
		// set earlier.
		if(model.getDelegateDataModel() == null) {
			return;
		}
		CEPSummaryUIDataModel uiDataModel = (CEPSummaryUIDataModel)getUiDataModel();
		if(uiDataModel == null){
			uiDataModel = new CEPSummaryUIDataModel();
		}
		setUiDataModel(uiDataModel);
		if(dataManager != null){
			dataManager.setModel(TRIX_SUMMARY_MODEL_KEY,uiDataModel);
		}
	}
	
	@Override
	public void doFlush(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
		if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.summary.flush",true)){
			return;
		}
		doFinal(dataManager, model);
	}

	@Override
	public void updateWithOrigModel(UIDataModelManager dataManager, SearchResultComplexEventsModel model, SearchResultComplexEventsModel origModel) {
		// Called by the driver only when it worked on a clone, so the original model keeps the
		// statistics gathered from that clone.
		origModel.updateStatisticsFromAnother(model);
	}
	
	@Override
	public void doFinal(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
		CEPSummaryUIDataModel uiDataModel = (CEPSummaryUIDataModel)getUiDataModel();
		if(uiDataModel == null){
			return;
		}
		long time = System.currentTimeMillis();
		if(model != null){
			// The transactions count is the default for the displayed count; the eventsCount
			// override below depends on the statistics flag.
			long size = model.getTransactionsCount();

			SearchDataModelTransactionsMeta metaData = (SearchDataModelTransactionsMeta) model.getMetaData();
			updateModelFromMeta(uiDataModel, metaData);

			if(metaData.getParentStatistics() != null){
				// The parent summary is filled from the parent statistics.
				SearchDataModelTransactionsMeta parentMetaData = new SearchDataModelTransactionsMeta();
				// Parent statistics are wrapped in a fresh meta object so the same
				// updateModelFromMeta rules fill the parent summary.
				parentMetaData.setStatistics(metaData.getParentStatistics());
				CEPSummaryUIDataModel parentCepSummary = uiDataModel.getParentCepSummary();
				if (parentCepSummary == null){
					parentCepSummary = new CEPSummaryUIDataModel();
					uiDataModel.setParentCepSummary(parentCepSummary);
				}
				updateModelFromMeta(parentCepSummary, parentMetaData);
			}

			// Either value overwrites the count that updateModelFromMeta set from the meta
			// statistics.
			if(!model.isUpdateStatistics()) {
				size = model.eventsCount();
			}
			uiDataModel.setComplexEventsCount(size);
			uiDataModel.setLastUpdated(time);
		}
	}

	/**
	 * With null meta data, the current durations are written back unchanged. Otherwise durations
	 * come from the meta data. The event max is set only when it is at least zero, and the event
	 * min when it is at least zero or exactly -1. For example, a min of -2 leaves the previous
	 * value, while -1 is stored.
	 */
	protected void updateModelFromMeta(CEPSummaryUIDataModel uiDataModel, SearchDataModelTransactionsMeta metaData) {
		double average = uiDataModel.getComplexEventsAvgDuration();
		float minDuration = uiDataModel.getComplexEventsMinDuration();
		float maxDuration = uiDataModel.getComplexEventsMaxDuration();
		if(metaData != null){
			average = metaData.getAverageTime();
			maxDuration = metaData.getMaxDuration();
			minDuration = metaData.getMinDuration();
			if(metaData.getEventsMax() >= 0){
				uiDataModel.setComplexEventMax(metaData.getEventsMax());
			}
			if(metaData.getEventsMin() >= 0 || metaData.getEventsMin() == -1){
				uiDataModel.setComplexEventMin(metaData.getEventsMin());
			}
			uiDataModel.setComplexEventsCount(metaData.getStatistics().getCount());
		}
		uiDataModel.setComplexEventsAvgDuration(average);
		uiDataModel.setComplexEventsMaxDuration(maxDuration);
		uiDataModel.setComplexEventsMinDuration(minDuration);
	}
}
