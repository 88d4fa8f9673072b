/*
 * Builds a model, filters it, then converts it to a view model, and returns null as soon as an
 * error is flagged. An optional data model selector supplies the selected ids.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.data.DataModelSelector;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;

public abstract class ViewBEExecuter extends BEExecuter {

	protected List<ModelFilter> filters;
	protected DataModelSelector dataModelSelector = null;

	@Override
	protected Object executeProcess() throws Exception {
		Object model = buildModel();
		// The error flag is checked after each step, so a failed build or filter stops with null;
		// a null model skips filtering and view building.
		if (isError()) {
			return null;
		}
		if (model != null) {
			model = filter(model);
			if (isError()) {
				return null;
			}
			if (model != null) {
				model = buildViewModel(model);
			}
		}
		if (isError()) {
			return null;
		}
		return model;
	}

	protected abstract Object buildModel() throws Exception;

	@Override
	protected Set<String> getSelectedIds() throws Exception {
		if (dataModelSelector != null) {
			return dataModelSelector.getSelectedIds();
		}
		return null;
	}


	/**
	 * By default the model is kept unchanged.
	 */
	protected Object filter( Object model) {
		return model;
	}



	protected Object updateView(Object model) {
		return model;
	}

	public List<ModelFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<ModelFilter> filters) {
		this.filters = filters;
	}

	public void addFilter(ModelFilter filter) {
		// The list is created lazily when the first filter is added.
		if (filters == null) {
			filters = new ArrayList<>();
		}
		filters.add(filter);
	}

	public DataModelSelector getDataModelSelector() {
		return dataModelSelector;
	}

	public void setDataModelSelector(DataModelSelector dataModelSelector) {
		this.dataModelSelector = dataModelSelector;
	}
}
