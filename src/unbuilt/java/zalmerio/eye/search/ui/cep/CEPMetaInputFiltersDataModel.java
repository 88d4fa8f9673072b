/*
 * Maps each meta key to the distinct string values seen for it, for use as filter choices.
 */
package zalmerio.eye.search.ui.cep;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalmerio.eye.search.ui.model.data.UIDataModel;

public class CEPMetaInputFiltersDataModel extends UIDataModel {

	private static final long serialVersionUID = 2540979938777646169L;
	protected Map<String, Collection<String>> metaKeyToValues;

	public Map<String, Collection<String>> getMetaKeyToValues() {
		return metaKeyToValues;
	}

	public void setMetaKeyToValues(Map<String, Collection<String>> metaKeyToValues) {
		this.metaKeyToValues = metaKeyToValues;
	}

	public void addValueByMeta(String metaKey, Object dataByMeta) {
		// The map and each value set are created on first use; the sets drop duplicates.
		if (metaKeyToValues == null) {
			metaKeyToValues = new HashMap<>();
		}
		Collection<String> values = metaKeyToValues.computeIfAbsent(metaKey, k -> new HashSet<>());
		// Collections are merged element by element; any other value is stored through toString,
		// so callers must skip null values.
		if (dataByMeta instanceof Collection) {
			values.addAll((Collection) dataByMeta);
		} else {
			values.add(dataByMeta.toString());
		}
	}

}
