package zalmerio.eye.site.widgets.gadgets;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.common.CommonUIPref;
import zalmerio.eye.util.XMLUtil;

/**
 * One UserPref element of a gadget spec: a UI pref keyed by its name (the chart UI option key of
 * {@link CommonUIPref}), which may also be disabled and take its enum values from a source.
 */
public class GadgetUserPref extends CommonUIPref
{
	public static final String USER_PREF_TAG = "UserPref";
	public static final String NAME_ATT = "name";
	public static final String DISABLED_ATT = "disabled";
	public static final String ENUM_SOURCE_ATT = "enumSource";

	protected String disabled;
	protected String enumSource;

	@Override
	protected String getTagName()
	{
		return USER_PREF_TAG;
	}

	@Override
	protected String getKeyAttribute()
	{
		return NAME_ATT;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setDisabled(XMLUtil.getAttribute(elem, DISABLED_ATT, null));
		setEnumSource(XMLUtil.getAttribute(elem, ENUM_SOURCE_ATT, null));
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if(disabled!=null && disabled.length()>0)
			elem.setAttribute(DISABLED_ATT, disabled);
		if(enumSource!=null && enumSource.length()>0)
			elem.setAttribute(ENUM_SOURCE_ATT, enumSource);
		return elem;
	}

	/**
	 * The pref as the gadget editor reads it, with its disabled flag and enum source.
	 */
	@Override
	public JSONObject toJsonObject()
	{
		JSONObject jsonObj = super.toJsonObject();
		if(jsonObj!=null)
		{
			jsonObj.put(DISABLED_ATT, disabled!=null ? disabled : "");
			if(enumSource!=null && enumSource.length()>0)
				jsonObj.put(ENUM_SOURCE_ATT, enumSource);
		}
		return jsonObj;
	}

	public String getName()
	{
		return getChartUIOptionKey();
	}

	public void setName(String name)
	{
		setChartUIOptionKey(name);
	}

	public String getDisabled()
	{
		return disabled;
	}

	public void setDisabled(String disabled)
	{
		this.disabled = disabled;
	}

	public String getEnumSource()
	{
		return enumSource;
	}

	public void setEnumSource(String enumSource)
	{
		this.enumSource = enumSource;
	}
}
