/*
 * Base for adapters that pair a search result model with a data flow forwarder. The constructor
 * fills the model through the subclass hook, and subclasses build forwarders around that model.
 */
package zalmerio.eye.search.computation.function.transform;

import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;

import zalmerio.eye.search.data.SearchResultDataModel;

public abstract class DataFlowToSearchAdapter {

	/**
	 * This initializer runs before the constructor body, so it does not wipe out the model that
	 * initResultModel sets.
	 */
	protected transient SearchResultDataModel resultModel = null;

	public DataFlowToSearchAdapter() {
		// Calls the subclass hook during construction, so an override must not depend on fields
		// declared in its own subclass.
		initResultModel();
	}

	protected abstract void initResultModel();

	public  abstract DataForwarder getDataFlowProtocol();

	/**
	 * @return the resultModel
	 */
	public SearchResultDataModel getResultModel() {
		return resultModel;
	}

	/**
	 * @param resultModel the resultModel to set
	 */
	public void setResultModel(SearchResultDataModel resultModel) {
		this.resultModel = resultModel;
	}
}
