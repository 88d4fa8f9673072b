/*
 * Gathers values for a configured set of meta keys from complex events into a
 * CEPMetaInputFiltersDataModel and registers that model with a UIDataModelManager. init runs the
 * superclass init first and registers the model under modelKey only if the manager holds nothing
 * under that key. updateWithComplexEvent then copies each non-null per-event extra meta value into
 * the model. doFinal adds values from the complex-event statistics enrichment map, each wrapped in
 * EnrichmentValueTimeWrapper, and marks the model completed. Both update paths recreate the model
 * if it is null and stamp lastUpdated with the current time.
 */
package zalmerio.eye.search.ui.cep;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMeta;
import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMetaStatistics;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMetaStatistics;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public class CEPEventMetaUpdater extends CEPEventUIDataUpdater {

    protected String modelKey = null;
    protected Collection<String> metaKeys;

    /**
     * Creates the model eagerly so init has something to register. An override of
     * createCEPUIDataDataModel runs here, before the subclass's own field initializers.
     */
    public CEPEventMetaUpdater() {
        super();
        setUiDataModel(createCEPUIDataDataModel());
    }

    /**
     * Keeps the given collection by reference.
     */
    public CEPEventMetaUpdater(Collection<String> metaKeys) {
        this();
        this.metaKeys = metaKeys;
    }


    @Override
    public void init(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
        super.init(dataManager, model);
        // The lookup and the registration both use whatever modelKey holds right now, so
        // setModelKey must be called before init; an existing entry under that key is left in
        // place.
        if (getUiDataModel() != null && dataManager != null && dataManager.getUIDataModel(getModelKey()) == null) {
            dataManager.setModel(getModelKey(),getUiDataModel());
        }
    }

    public String getModelKey() {
        return modelKey;
    }

    @Override
    public void updateWithComplexEvent(SearchResultComplexEventsModel model, SearchDataModelComplexEvent event) {
        // The superclass update runs first and runs even when no meta keys are configured.
        super.updateWithComplexEvent(model, event);

        // With a null or empty key collection, nothing past the superclass update happens and
        // lastUpdated is not touched.
        if (CollectionUtils.isEmpty(metaKeys)) {
            return;
        }

        // The stored model must be a CEPMetaInputFiltersDataModel or this cast throws
        // ClassCastException. A model recreated below is not registered with the manager by this
        // method.
        CEPMetaInputFiltersDataModel inputFiltersDataModel = (CEPMetaInputFiltersDataModel) getUiDataModel();
        if (inputFiltersDataModel == null) {
            inputFiltersDataModel = createCEPUIDataDataModel();
            setUiDataModel(inputFiltersDataModel);
        }

        boolean needToUpdateTime = false;
        for (String metaKey : metaKeys) {
            Object dataByMeta = event.getComplexInfo().getExtraMeta().get(metaKey);
            // Keys absent from the extra meta, or mapped to null, are skipped. For example, keys
            // [a, b] with only a present add one value and still set the time.
            if (dataByMeta != null && dataByMeta instanceof Object) {
                needToUpdateTime = true;
                inputFiltersDataModel.addValueByMeta(metaKey, dataByMeta);
            }
        }

        if (needToUpdateTime) {
            inputFiltersDataModel.setLastUpdated(System.currentTimeMillis());
        }
    }

    @Override
    public void doFinal(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
        // fetch statics values ...
        if (model.isUpdateStatistics()) {
            return;
        }

        SearchDataModelMeta metaData = model.getMetaData();
        // Also returns when metaData is null, because instanceof fails for null.
        if (!(metaData instanceof SearchDataModelComplexEventMeta)) {
            return;
        }

        SearchDataModelComplexEventMeta complexMeta = (SearchDataModelComplexEventMeta) metaData;
        SearchDataModelTransactionsMetaStatistics statistics = complexMeta.getStatistics();

        if (!(statistics instanceof SearchDataModelComplexEventMetaStatistics)) {
            return;
        }

        SearchDataModelComplexEventMetaStatistics complexStatistics = (SearchDataModelComplexEventMetaStatistics) statistics;
        CEPMetaInputFiltersDataModel inputFiltersDataModel = (CEPMetaInputFiltersDataModel) getUiDataModel();
        if (inputFiltersDataModel == null) {
            inputFiltersDataModel = createCEPUIDataDataModel();
            setUiDataModel(inputFiltersDataModel);
        }

        Map<String, Collection<Serializable>> enrichmentsMap = complexStatistics.getEnrichmentsMap();
        // A null map or null key collection skips adding values, but the model is still stamped
        // and marked completed below.
        if (enrichmentsMap != null && metaKeys != null) {
            Collection<Serializable> collection;
            for (String metaKey : metaKeys) {
                collection = enrichmentsMap.get(metaKey);
                if (collection != null) {
                    for (Serializable value : collection) {
                        // Each enrichment value is wrapped on its own, so a collection of three
                        // values adds three entries under the same key.
                        inputFiltersDataModel.addValueByMeta(metaKey, new EnrichmentValueTimeWrapper<>(value));
                    }
                }
            }
        }
        inputFiltersDataModel.setLastUpdated(System.currentTimeMillis());
        // The only place the model is marked completed, and it is reached only after every early
        // return above has been passed.
        inputFiltersDataModel.setCompleted(true);
    }

    /**
     * Factory hook used by the constructor and by both update paths when the stored model is null.
     */
    protected CEPMetaInputFiltersDataModel createCEPUIDataDataModel() {
        return new CEPMetaInputFiltersDataModel();
    }

    public Collection<String> getMetaKeys() {
        return metaKeys;
    }

    public void setMetaKeys(Collection<String> metaKeys) {
        this.metaKeys = metaKeys;
    }

    /**
     * Must be set before init, because init registers the model under this key.
     */
    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }
}
