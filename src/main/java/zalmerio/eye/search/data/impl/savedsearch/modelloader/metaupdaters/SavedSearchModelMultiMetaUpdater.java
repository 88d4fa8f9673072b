/*
 * Chooses a concrete updater from the source model's type and forwards the call to it. Only a
 * complex-events source with a meta model gets a delegate, the complex-model updater; any other
 * case does nothing. A new delegate is created per call, so its column-name map is rebuilt each
 * time.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader.metaupdaters;

import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;

public class SavedSearchModelMultiMetaUpdater extends SavedSearchModelMetaUpdater {

    @Override
    public void updateSourceWithMeta() {
        SavedSearchModelMetaUpdater delegateUpdater = null;

        if (sourceModel != null && metaModel != null && sourceModel instanceof SearchResultComplexEventsModel) {
            SearchResultComplexEventsModel complexModel = (SearchResultComplexEventsModel) sourceModel;
            delegateUpdater = new SavedSearchComplexModelMetaUpdater();
        }

        if (delegateUpdater != null) {
            delegateUpdater.setSourceModel(getSourceModel());
            delegateUpdater.setMetaModel(getMetaModel());
            delegateUpdater.setRequest(getRequest());
            delegateUpdater.updateSourceWithMeta();
        }
    }

}
