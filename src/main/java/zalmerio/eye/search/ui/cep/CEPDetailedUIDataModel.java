/*
 * A UI data model holding a node id, a name and a map from type strings to collections of
 * enrichment value wrappers. Each is set and read through plain accessors with no copying or
 * validation.
 */
package zalmerio.eye.search.ui.cep;

import java.util.Collection;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.ui.model.data.UIDataModel;

public class CEPDetailedUIDataModel extends UIDataModel {

	protected String cepNodeId;
	protected String nameForComplexEvent;

	/**
	 * Stored and returned by reference, so changes made to the map through the getter are visible
	 * to every holder of this model.
	 */
	protected Map<String, Collection<EnrichmentAbstractValueWrapper<String>>> typeToWrappers;

	public Map<String, Collection<EnrichmentAbstractValueWrapper<String>>> getTypeToWrappers() {
		return typeToWrappers;
	}

	public void setTypeToWrappers(Map<String, Collection<EnrichmentAbstractValueWrapper<String>>> typeToWrappers) {
		this.typeToWrappers = typeToWrappers;
	}

	public String getNameForComplexEvent() {
		return nameForComplexEvent;
	}

	public void setNameForComplexEvent(String nameForComplexEvent) {
		this.nameForComplexEvent = nameForComplexEvent;
	}

	public String getCepNodeId() {
		return cepNodeId;
	}

	public void setCepNodeId(String cepNodeId) {
		this.cepNodeId = cepNodeId;
	}

}
