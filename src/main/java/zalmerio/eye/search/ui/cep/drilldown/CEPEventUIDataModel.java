/*
 * UI data model, stored under CEP_EVENT_MODEL, that holds the full complex-event node model and a
 * filtered copy of it. Both start null.
 */
package zalmerio.eye.search.ui.cep.drilldown;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;

public class CEPEventUIDataModel extends UIDataModel{

	private static final long serialVersionUID = 6386104495802705167L;
	
	/**
	 * The key is built from the drilldown view prefix.
	 */
	public static final String CEP_EVENT_MODEL = SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cepEventModel");
	protected SearchResultComplexEventDataModel cepNodesDataModel = null;
	protected SearchResultComplexEventDataModel filteredCepNodesDataModel = null;
	
	/**
	 * Returns the full model, exactly as getCepNodesDataModel does, not the filtered one.
	 */
	public SearchResultComplexEventDataModel getCurrentCepNodesDataModel() {
		return cepNodesDataModel;
	}

	public SearchResultComplexEventDataModel getCepNodesDataModel() {
		return cepNodesDataModel;
	}
	public void setCepNodesDataModel(
			SearchResultComplexEventDataModel cepNodesDataModel) {
		this.cepNodesDataModel = cepNodesDataModel;
	}
	public SearchResultComplexEventDataModel getFilteredCepNodesDataModel() {
		return filteredCepNodesDataModel;
	}
	public void setFilteredCepNodesDataModel(
			SearchResultComplexEventDataModel filteredCepNodesDataModel) {
		this.filteredCepNodesDataModel = filteredCepNodesDataModel;
	}

	
	
	
	
	
}
