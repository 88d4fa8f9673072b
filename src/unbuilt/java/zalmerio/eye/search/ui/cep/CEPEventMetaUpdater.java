/*
 * Collects, per configured meta key, the values found in each complex event's extra meta into a
 * CEPMetaInputFiltersDataModel. init registers that model with the data manager under the
 * multi-select filters key; each later updateWithComplexEvent call adds the event's values, and
 * the model's timestamp moves only when at least one key had a value. With no meta keys, events
 * are ignored.
 */
package zalmerio.eye.search.ui.cep;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public class CEPEventMetaUpdater extends CEPEventUIDataUpdater {

	protected Collection<String> metaKeys;

	public CEPEventMetaUpdater() {
		// Both constructors start with a fresh filters model, so init has something to register.
		setUiDataModel(createCEPUIDataDataModel());
	}

	public CEPEventMetaUpdater(Collection<String> metaKeys) {
		this();
		this.metaKeys = metaKeys;
	}

	@Override
	public void init(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
		super.init(dataManager, model);
		if (getUiDataModel() != null) {
			if (dataManager != null) {
				dataManager.setModel(CEPFullUIDataUpdater.TRIX_MULTI_SELECT_FILTERS_MODEL_KEY, getUiDataModel());
			}
		}

	}

	@Override
	public void updateWithComplexEvent(SearchResultComplexEventsModel model, SearchDataModelComplexEvent event) {
		super.updateWithComplexEvent(model, event);
		// Null or empty keys mean nothing to collect; the superclass hook has already run.
		if (CollectionUtils.isEmpty(metaKeys)) {
			return;
		}
		CEPMetaInputFiltersDataModel inputFiltersDataModel = (CEPMetaInputFiltersDataModel) getUiDataModel();
		// Recreates the model if it was cleared through setUiDataModel, so values always have a
		// target.
		if (inputFiltersDataModel == null) {
			inputFiltersDataModel = createCEPUIDataDataModel();
			setUiDataModel(inputFiltersDataModel);
		}
		boolean needToUpdateTime = false;

		for (String metaKey : metaKeys) {
			// A key absent from the event's extra meta yields null and is skipped, so it neither
			// adds values nor touches the timestamp.
			Object dataByMeta = event.getComplexInfo().getExtraMeta().get(metaKey);
			if (dataByMeta != null) {
				needToUpdateTime = true;
				inputFiltersDataModel.addValueByMeta(metaKey, dataByMeta);
			}
		}
		if (needToUpdateTime) {
			inputFiltersDataModel.setLastUpdated(System.currentTimeMillis());
		}
	}

	/**
	 * Overridable factory used both at construction and when the model is missing.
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

}
