/*
 * Describes one data filter by type, id, name, description, enabled flag and an optional JSON
 * configuration object, and converts it to and from a DataFilter XML element.
 * setConfiguration(Element) reads the attributes and parses the text of the Configuration child as
 * JSON. getConfiguration(Document) writes the non-null attributes back, with the JSON inside
 * CDATA. clone and getConfiguration() give out copies of the JSON map, so callers do not edit this
 * wrapper's map through them.
 */
package zalmerio.eye.data.forwarders.datafilters;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class DataFilterInfoWrapper implements Cloneable
{
	//region XML tags and attributes
	public static final String DATA_FILTER_TAG = "DataFilter";

	public static final String TYPE_ATT = "type";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String ENABLED_ATT = "enabled";

	public static final String CONFIGURATION_TAG = "Configuration";//this one is just for JSON config
	//endregion


	protected String type;
	protected String id;
	protected String name;
	protected String description;
	/**
	 * Starts as true, and setConfiguration also passes true as the fallback when the enabled
	 * attribute is absent.
	 */
	protected boolean enabled = true;
	protected JSONObject configuration;

	protected static final Logger log = Logger.getLogger(DataFilterInfoWrapper.class);

	@JsonIgnore
	public void setConfiguration(Element elem)
	{
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, null));
		setEnabled(XMLUtil.getAttribute(elem, ENABLED_ATT, true));

		Element e = XMLUtil.getElementByTagName(elem, CONFIGURATION_TAG);
		if(e != null) {//This one should be JSON
			String jsonInitStr = XMLUtil.getElementData(e);
			if(jsonInitStr != null) {
				JSONParser jsonParser = new JSONParser();
				try {
					Object obj = jsonParser.parse(jsonInitStr);
					// Only a JSON object is accepted; an array or scalar parses without error but
					// leaves configuration unchanged, and a parse failure is logged rather than
					// thrown.
					if(obj instanceof JSONObject) {
						this.configuration = (JSONObject) obj;
					}
				} catch(Exception e1) {
					log.error("Failed to parse json string " + jsonInitStr + " for data filter " + getName(), e1);
				}
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(DATA_FILTER_TAG);

		if(type != null) {
			elem.setAttribute(TYPE_ATT, type);
		}
		if(id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		if(name != null) {
			elem.setAttribute(NAME_ATT, name);
		}
		if(description != null) {
			elem.setAttribute(DESCRIPTION_ATT, description);
		}
		// Always written, unlike the four string attributes above, which are left out when null.
		elem.setAttribute(ENABLED_ATT, String.valueOf(enabled));
		if(configuration != null) {
			String jsonInitStr = configuration.toJSONString();

			Element e = doc.createElement(CONFIGURATION_TAG);
			e.appendChild(doc.createCDATASection(jsonInitStr));

			elem.appendChild(e);
		}
		return elem;
	}

	/**
	 * Returns null both when there is no configuration and when the key is absent, so the result
	 * alone cannot tell these cases apart.
	 */
	public Object getConfigurationValue(String key) {
		if(configuration != null) {
			return configuration.get(key);
		}

		return null;
	}

	@Override
	public Object clone()
	{
		DataFilterInfoWrapper result = null;

		try {
			// super.clone copies every field by reference; the JSON map is then cloned so the copy
			// can add or remove keys on its own, though JSONObject.clone is a HashMap clone and
			// nested values stay shared.
			result = (DataFilterInfoWrapper) super.clone();

			if(configuration != null) {
				JSONObject conf = (JSONObject) configuration.clone();
				result.configuration = conf;
			}
		} catch(CloneNotSupportedException e) {
			// Object.clone throws this only for classes that do not implement Cloneable; if it
			// ever happened, the method would return null.
			log.error("Failed to clone data filter wrapper " + type + " - " + name, e);
		}

		return result;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public JSONObject getConfiguration()
	{
		// Returns a shallow copy, so putting keys into the result leaves this wrapper's map
		// unchanged.
		return configuration == null ? null : (JSONObject) configuration.clone();
	}

	public void setConfiguration(JSONObject configuration)
	{
		// Stores the caller's object itself, not a copy.
		this.configuration = configuration;
	}

}
