package zalmerio.middleware.bl.commons.forms.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * Request body of the form posts: the form's field values by field name. The map starts empty and
 * is returned without copying.
 */
public class MapValues
{
	private Map<String, Object> values = new HashMap<String, Object>();

	public Map<String, Object> getValues()
	{
		return values;
	}
	public void setValues(Map<String, Object> values)
	{
		this.values = values;
	}
	public void addValue(String key, Object value)
	{
		values.put(key, value);
	}

}
