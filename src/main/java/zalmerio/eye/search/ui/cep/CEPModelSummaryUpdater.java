/*
 * Builds a CEPSummaryUIDataModel in a single update pass from the transactions meta data of a
 * model without a delegate data model. It fills event counts, durations and event min/max, plus a
 * nested parent summary when parent statistics exist, and publishes the result with setModel.
 */
package zalmerio.eye.search.ui.cep;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;

public class CEPModelSummaryUpdater extends CEPUIDataUpdater {
	
	public static final String TRIX_SUMMARY_MODEL_KEY = SearchConstants.ContextPrefixes.getCepCollapsedViewKey("trix-summary");
	
	@Override
	public void update() {
		SearchResultComplexEventsModel model = getModel();
		// A model with a delegate data model ends the update here, so no summary is published.
		if(model != null && model.getDelegateDataModel() != null){
			return;
		}
		CEPSummaryUIDataModel uiDataModel = (CEPSummaryUIDataModel)getUIDataModel();
		if(uiDataModel == null){
			uiDataModel = new CEPSummaryUIDataModel();
		}
		long time = System.currentTimeMillis();
		if(model != null){
			long size = model.getTransactionsCount();
			
			SearchDataModelTransactionsMeta metaData = (SearchDataModelTransactionsMeta) model.getMetaData();
			updateModelFromMeta(uiDataModel, metaData);
			
			if(metaData.getParentStatistics() != null){
				SearchDataModelTransactionsMeta parentMetaData = new SearchDataModelTransactionsMeta();
				parentMetaData.setStatistics(metaData.getParentStatistics());
				CEPSummaryUIDataModel parentCepSummary = uiDataModel.getParentCepSummary();
				if (parentCepSummary == null){
					parentCepSummary = new CEPSummaryUIDataModel();
					uiDataModel.setParentCepSummary(parentCepSummary);
				}
				updateModelFromMeta(parentCepSummary, parentMetaData);
			}
			
			// Overwrites the count that updateModelFromMeta took from the meta statistics with the
			// transactions count.
			uiDataModel.setComplexEventsCount(size);
			uiDataModel.setLastUpdated(time);
		}
		// Runs even when the model is null, so an empty or unchanged summary is still published.
		setModel(uiDataModel);
	}

	/**
	 * A null meta keeps the current durations. The event max is copied only when it is
	 * non-negative, and the event min when it is non-negative or exactly -1; for example, a min of
	 * -5 leaves the old value in place.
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
