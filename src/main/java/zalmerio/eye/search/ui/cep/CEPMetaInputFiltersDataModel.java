/*
 * UI model that maps each meta key to a set of enrichment value wrappers, filled one value or one
 * collection at a time through addValueByMeta.
 */
package zalmerio.eye.search.ui.cep;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.ui.model.data.UIDataModel;

public class CEPMetaInputFiltersDataModel extends UIDataModel {
	
	private static final long serialVersionUID = 2540979938777646169L;
	
	protected Map<String, Collection<EnrichmentAbstractValueWrapper<String>>> metaKeyToValues;
	
	public Map<String, Collection<EnrichmentAbstractValueWrapper<String>>> getMetaKeyToValues() {
		return metaKeyToValues;
	}
	
	public void setMetaKeyToValues(Map<String, Collection<EnrichmentAbstractValueWrapper<String>>> metaKeyToValues) {
		this.metaKeyToValues = metaKeyToValues;
	}
	
	/**
	 * The map is created lazily, and each key gets a HashSet, so values that are equal collapse
	 * into one. Collections are added whole and single wrappers added alone; any other input is
	 * ignored, though the key still gets an empty set.
	 */
	public void addValueByMeta(String metaKey, Object dataByMeta) {
		if (metaKeyToValues == null) {
			metaKeyToValues = new HashMap<>();
		}
		Collection<EnrichmentAbstractValueWrapper<String>> values = metaKeyToValues.computeIfAbsent(metaKey, k -> new HashSet<>());
		if (dataByMeta instanceof Collection) {
			// The raw cast does not check the element types of the collection.
			values.addAll((Collection) dataByMeta);
		} else if (dataByMeta instanceof EnrichmentAbstractValueWrapper) {
			values.add((EnrichmentAbstractValueWrapper<String>) dataByMeta);
		}
	}
}
