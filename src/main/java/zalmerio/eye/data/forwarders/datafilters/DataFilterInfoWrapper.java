package zalmerio.eye.data.forwarders.datafilters;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One configured data filter instance. It is stored as a DataFilter element whose Configuration
 * child holds a JSON object in CDATA.
 */
public class DataFilterInfoWrapper implements Cloneable {
	
	public static final String DATA_FILTER_TAG = "DataFilter";
	public static final String TYPE_ATT = "type";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String ENABLED_ATT = "enabled";
	public static final String CONFIGURATION_TAG = "Configuration";
	
	//type
	protected String type;
	
	//id
	protected String id;
	
	//name
	protected String name;
	
	//description
	protected String description;
	
	//enabled
	protected boolean enabled = true;
	
	//configuration
	protected JSONObject configuration;
	
	//log4j
	protected static final Logger log = Logger.getLogger(DataFilterInfoWrapper.class);
	
	
	/**
	 * Constructor
	 */
	public DataFilterInfoWrapper() {}
	

	/**
	 * Set configuration from configuration xml element.
	 * @param elem
	 */
	public void setConfiguration(Element elem) {
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, null));
		// A missing enabled attribute means the filter is enabled.
		setEnabled(XMLUtil.getAttribute(elem, ENABLED_ATT, true));
		
		Element e = XMLUtil.getElementByTagName(elem, CONFIGURATION_TAG);
		if (e != null) {
			String jsonInitStr = XMLUtil.getElementData(e);
			// Unlike DataFilterInfo, this text is not trimmed or checked for blankness before
			// parsing.
			if (jsonInitStr != null) {
				JSONParser jsonParser = new JSONParser();
				try {	
					Object obj = jsonParser.parse(jsonInitStr);
					// Only a JSON object is kept. Arrays and scalars leave the previous
					// configuration in place.
					if (obj instanceof JSONObject)
						configuration = (JSONObject)obj;
				} catch (Exception e1) {
					// Parse errors are logged and not thrown, so the attributes set above still
					// apply.
					log.error("Failed to parse json string " + jsonInitStr + " for data filter " + getName(), e1);
				}
			}
		}
	}
	
	
	/**
	 * Get configuration as xml element.
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_FILTER_TAG);
		
		if (type != null)
			elem.setAttribute(TYPE_ATT, type);
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		if (description != null)
			elem.setAttribute(DESCRIPTION_ATT, description);
		// Enabled is always written, while null string attributes are left out.
		elem.setAttribute(ENABLED_ATT, String.valueOf(enabled));
		
		if (configuration != null) {
			String jsonInitStr = configuration.toJSONString();
			Element e = doc.createElement(CONFIGURATION_TAG);
			e.appendChild(doc.createCDATASection(jsonInitStr));	
			elem.appendChild(e);
		}
		
		return elem;
	}
	
	
	/**
	 * Get data filter configuration property value.
	 * @param key
	 * @return
	 */
	public Object getConfigurationValue(String key) {
		// This returns null both for a missing configuration and for a missing key.
		if (configuration != null)
			return configuration.get(key);
		return null;
	}
	
	
	/**
	 * Clone this object
	 */
	@Override
	public Object clone() {
		DataFilterInfoWrapper result = null;
		try {
			result = (DataFilterInfoWrapper)super.clone();
			if (configuration != null) {
				// This clone is shallow, so nested JSON values are shared between the copies.
				JSONObject conf = (JSONObject)configuration.clone();
				result.configuration = conf;
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone data filter wrapper " + type + " - " + name, e);
		}		
		// This is null if cloning failed.
		return result;
	}
	
	
	/**
	 * Get data filter type.
	 * @return
	 */
	public String getType() { return type; }
	
	
	/**
	 * Set data filter type.
	 * @param type
	 */
	public void setType(String type) { this.type = type; }

	
	/**
	 * Get data filter identifier.
	 * @return
	 */
	public String getId() { return id; }
	

	/**
	 * Set data filter identifier.
	 * @param id
	 */
	public void setId(String id) { this.id = id; }
	
	
	/**
	 * Get data filter name.
	 * @return
	 */
	public String getName() { return name; }
	
	
	/**
	 * Set data filter name.
	 * @param name
	 */
	public void setName(String name) { this.name = name; }
	
	
	/**
	 * Get data filter description.
	 * @return
	 */
	public String getDescription() { return description; }
	

	/**
	 * Set data filter description.
	 * @param description
	 */
	public void setDescription(String description) { this.description = description; }
	
	
	/**
	 * Is data filter enbled.
	 * @return
	 */
	public boolean isEnabled() { return enabled; }
	
	
	/**
	 * Set data filter enabled indicator.
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) { this.enabled = enabled; }


	/**
	 * Get a copy of the configuration.
	 * @return
	 */
	public JSONObject getConfiguration() { return configuration == null ? null : (JSONObject)configuration.clone(); }
	

	/**
	 * Set the configuration.
	 * @param configuration
	 */
	public void setConfiguration(JSONObject configuration) { this.configuration = configuration; }
	
}
