package zalmerio.eye.site.widgets.gadgets;

import org.json.simple.JSONObject;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One gadget filter of a filter group: its id, unique within the group, and the name it is shown
 * and applied by.
 */
public class GadgetFilter
{
	public static final String GADGET_FILTER_TAG = "Filter" ;
	public static final String ID_ATT = "id" ;
	public static final String NAME_ATT = "name" ;
	
	protected String id  ;
	protected String name  ;
	
	/**
	 * A filter with no id attribute takes its name as id.
	 */
	public void setConfiguration(Element elem)
	{
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setId(XMLUtil.getAttribute(elem, ID_ATT, getName()));
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = new JSONObject()  ;
		jsonObject.put("id", getId());
		jsonObject.put("name", getName());
		return jsonObject ;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
