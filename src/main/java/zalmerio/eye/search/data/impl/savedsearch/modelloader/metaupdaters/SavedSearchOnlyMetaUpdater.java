/*
 * Fills complex-event statistics from an over-time model's total slot without needing a source
 * model. The statistics come from meta data passed to the constructor or setter. Only the
 * inherited updateStatistics step runs, and it runs with a null complex model, so no update flag
 * is cleared and no over-time model is attached.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader.metaupdaters;

import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMeta;
import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMetaStatistics;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMetaStatistics;

public class SavedSearchOnlyMetaUpdater extends SavedSearchComplexModelMetaUpdater {

    /**
     * Supplies the statistics object to fill. When it is null or is not complex-event meta,
     * updateSourceWithMeta does nothing.
     */
    protected SearchDataModelMeta metaData = null;

    public SavedSearchOnlyMetaUpdater() {
    }

    public SavedSearchOnlyMetaUpdater(SearchDataModelMeta metaData) {
        this.metaData = metaData;
    }

    public SearchDataModelMeta getMetaData() {
        return metaData;
    }

    public void setMetaData(SearchDataModelMeta metaData) {
        this.metaData = metaData;
    }


    @Override
    public void updateSourceWithMeta() {
        if (metaModel != null) {
            if (metaData instanceof SearchDataModelComplexEventMeta && metaModel instanceof SearchResultOverTimeDataModel) {
                SearchDataModelComplexEventMeta complexMeta = (SearchDataModelComplexEventMeta) metaData;
                SearchResultOverTimeDataModel overTimeModel = (SearchResultOverTimeDataModel) metaModel;
                SearchDataModelSlotEvent totalSlotEvent = overTimeModel.getTotalSlotEvent();
                SearchDataModelTransactionsMetaStatistics statistics = complexMeta.getStatistics();
                if (statistics instanceof SearchDataModelComplexEventMetaStatistics) {
                    SearchDataModelComplexEventMetaStatistics complexStatistics = (SearchDataModelComplexEventMetaStatistics) statistics;
                    // Passing a null complex model makes updateStatistics skip clearing the update
                    // flag; the sourceModel field is not read on this path.
                    updateStatistics(null, complexStatistics, totalSlotEvent);
                }

            }
        }
    }

}
