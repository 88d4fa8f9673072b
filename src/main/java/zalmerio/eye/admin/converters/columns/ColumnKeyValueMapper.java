package zalmerio.eye.admin.converters.columns;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Source of column key definitions for a recursive converter: each key maps to a full definition
 * of the form key#_#option#_#option. update loads the definitions into the values map.
 */
public abstract class ColumnKeyValueMapper
{
	protected Map<String, String> valuesMap = new LinkedHashMap<String, String>();

	public abstract void update();

	public Map<String, String> getValuesMap() {
		return valuesMap;
	}

	public void setValuesMap(Map<String, String> valuesMap) {
		this.valuesMap = valuesMap;
	}
}
