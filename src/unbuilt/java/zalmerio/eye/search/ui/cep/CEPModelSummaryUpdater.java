/*
 * Fills a CEPSummaryUIDataModel from the complex-events model's transactions metadata. update()
 * reuses or creates the summary, copies durations, event min and max and count from the metadata,
 * and when parent statistics exist also fills a nested parent summary. It then sets the count to
 * the model's eventsCount and stamps the time. Without a model the summary is only created or
 * reused and stored unchanged.
 */
package zalmerio.eye.search.ui.cep;

import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;

public class CEPModelSummaryUpdater extends CEPUIDataUpdater {
	public static final String TRIX_SUMMARY_MODEL_KEY = "trix-summary";


	@Override
	public void update() {
		CEPSummaryUIDataModel uiDataModel = (CEPSummaryUIDataModel) getUIDataModel();
		if (uiDataModel == null) {
			uiDataModel = new CEPSummaryUIDataModel();
		}
		long time = System.currentTimeMillis();
		SearchResultComplexEventsModel model = getModel();
		if (model != null) {
			// Read before the metadata copy but applied after it, so eventsCount overrides the
			// statistics count set in updateModelFromMeta.
			long size = model.eventsCount();
			SearchDataModelTransactionsMeta metaData = (SearchDataModelTransactionsMeta) model.getMetaData();
			updateModelFromMeta(uiDataModel, metaData);
			if (metaData.getParentStatistics() != null) {
				SearchDataModelTransactionsMeta parentMetaData = (SearchDataModelTransactionsMeta) model.getMetaData();
				CEPSummaryUIDataModel parentCepSummary = uiDataModel.getParentCepSummary();
				if (parentCepSummary == null) {
					parentCepSummary = new CEPSummaryUIDataModel();
					uiDataModel.setParentCepSummary(parentCepSummary);
				}
				updateModelFromMeta(parentCepSummary, parentMetaData);
			}
			uiDataModel.setComplexEventsCount(size);
			uiDataModel.setLastUpdated(time);
		}
		setModel(uiDataModel);

	}

	protected void updateModelFromMeta(CEPSummaryUIDataModel uiDataModel, SearchDataModelTransactionsMeta metaData) {
		// Starts from the current values so a null metadata writes the durations back unchanged.
		double average = uiDataModel.getComplexEventsAvgDuration();
		float minDuration = uiDataModel.getComplexEventsMinDuration();
		float maxDuration = uiDataModel.getComplexEventsMaxDuration();
		if (metaData != null) {
			average = metaData.getAverageTime();
			maxDuration = metaData.getMaxDuration();
			minDuration = metaData.getMinDuration();
			// A negative maximum is not copied, keeping the previous value.
			if (metaData.getEventsMax() >= 0) {
				uiDataModel.setComplexEventMax(metaData.getEventsMax());
			}
			// -1 is copied through as well as any non-negative value; other negatives keep the
			// previous value. For example, an events minimum of -1 stores -1, while -5 leaves it
			// as it was.
			if (metaData.getEventsMin() >= 0 || metaData.getEventsMin() == -1) {
				uiDataModel.setComplexEventMin(metaData.getEventsMin());
			}
			uiDataModel.setComplexEventsCount(metaData.getStatistics().getCount());
		}
		uiDataModel.setComplexEventsAvgDuration(average);
		uiDataModel.setComplexEventsMaxDuration(maxDuration);
		uiDataModel.setComplexEventsMinDuration(minDuration);
	}

}
