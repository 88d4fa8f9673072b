package zalmerio.eye.data.forwarders.datafilters;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Describes one kind of data filter. It is stored as a DataFilterInfo element with plain
 * attributes and an optional Configuration child that holds a JSON object in CDATA.
 */
public class DataFilterInfo implements Cloneable {
	
	public static final String DATA_FILTER_INFO_TAG = "DataFilterInfo";
	public static final String TYPE_ATT = "type";
	public static final String TYPE_DISPLAY_ATT = "typeDisplay";
	public static final String CLASS_NAME_ATT = "className";
	public static final String ADMIN_URL_ATT = "adminUrl";
	public static final String IS_JSON_SUPPORTED_ATT = "isJsonSupported";
	public static final String CONFIGURATION_TAG = "Configuration";
	
	/**
	 * Codes returned by getFieldType. STRING is also the answer for missing keys, null values and
	 * any type not listed below.
	 */
	public static final int FIELD_TYPE_STRING = 0;
	public static final int FIELD_TYPE_LONG = 1;
	public static final int FIELD_TYPE_DOUBLE = 2;
	public static final int FIELD_TYPE_BOOLEAN = 3;
	public static final int FIELD_TYPE_JSON_OBJECT = 4;
	public static final int FIELD_TYPE_JSON_ARRAY = 5;
	
	//type
	protected String type;
	
	//type display
	protected String typeDisplay;
	
	//filter wrapper
	protected String className;
	
	//wrapper admin url
	protected String adminUrl;	
	
	//indicates if JSON is supported by the data filter
	protected boolean isJsonSupported = false;
	
	//configuration
	protected JSONObject configuration;
	
	//log4j
	protected static final Logger log = Logger.getLogger(DataFilterInfo.class);
	
	
	/**
	 * Constructor
	 */
	public DataFilterInfo() { }
	
	
	/**
	 * Set configuration from xml element.
	 * @param elem
	 */
	public void setConfiguration(Element elem) {
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		// The display name falls back to the type read on the line above, so the type must be set
		// first.
		setTypeDisplay(XMLUtil.getAttribute(elem, TYPE_DISPLAY_ATT, type));
		setClassName(XMLUtil.getAttribute(elem, CLASS_NAME_ATT, null));
		setAdminUrl(XMLUtil.getAttribute(elem, ADMIN_URL_ATT, null));
		setJsonSupported(XMLUtil.getAttribute(elem, IS_JSON_SUPPORTED_ATT, false));
		
		Element e = XMLUtil.getElementByTagName(elem, CONFIGURATION_TAG);
		if (e != null) {
			String jsonInitStr = XMLUtil.getElementData(e);
			// Blank or whitespace-only configuration text leaves the current configuration
			// untouched.
			if (jsonInitStr != null && jsonInitStr.trim().length() > 0) {
				JSONParser jsonParser = new JSONParser();
				try {	
					Object obj = jsonParser.parse(jsonInitStr);
					// A JSON array or a scalar value parses without error but is ignored, so the
					// previous configuration stays.
					if (obj instanceof JSONObject)
						configuration = (JSONObject)obj;
				} catch (Exception e1) {
					// A parse failure is only logged; the rest of the element has already been
					// applied.
					log.error("Failed to parse json string " + jsonInitStr + " for data filter " + getTypeDisplay(), e1);
				}
			}
		}
	}
	
	
	/**
	 * Get configuration xml element.
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_FILTER_INFO_TAG);
		
		if (type != null)
			elem.setAttribute(TYPE_ATT, type);
		if (typeDisplay != null)
			elem.setAttribute(TYPE_DISPLAY_ATT, typeDisplay);
		if (className != null)
			elem.setAttribute(CLASS_NAME_ATT, className);
		if (adminUrl != null)
			elem.setAttribute(ADMIN_URL_ATT, adminUrl);
		// This flag is always written, even when false, while null string fields are left out.
		elem.setAttribute(IS_JSON_SUPPORTED_ATT, String.valueOf(isJsonSupported()));
		
		if (configuration != null) {
			String jsonInitStr = configuration.toJSONString();
			Element e = doc.createElement(CONFIGURATION_TAG);
			// CDATA lets the JSON quotes, braces and ampersands pass through without XML escaping.
			e.appendChild(doc.createCDATASection(jsonInitStr));	
			elem.appendChild(e);
		}
		
		return elem;
	}
	
	
	/**
	 * Clone this object
	 */
	@Override
	public Object clone() {
		DataFilterInfo result = null;
		try {
			result = (DataFilterInfo)super.clone();
			if (configuration != null) {
				// A JSONObject clone is shallow, so nested objects and arrays stay shared with the
				// original.
				JSONObject conf = (JSONObject)configuration.clone();
				result.configuration = conf;
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone data filter wrapper " + type + " - " + typeDisplay, e);
		}		
		// This is null if cloning failed.
		return result;
	}
	
	
	/**
	 * Get filter wrapper type.
	 * @return
	 */
	public String getType() { return type; }
	
	
	/**
	 * Set data filter wrapper type.
	 * @param type
	 */
	public void setType(String type) { this.type = type; }
	
	
	/**
	 * Get type display value.
	 * @return
	 */
	public String getTypeDisplay() { return typeDisplay; }
	
	
	/**
	 * Set type display value.
	 * @param typeDisplay
	 */
	public void setTypeDisplay(String typeDisplay) { this.typeDisplay = typeDisplay; }
	
	
	/**
	 * Get class name.
	 * @return
	 */
	public String getClassName() { return className; }
	
	
	/**
	 * Set class name.
	 * @param className
	 */
	public void setClassName(String className) { this.className = className; }
	
	
	/**
	 * Get admin url.
	 * @return
	 */
	public String getAdminUrl() { return adminUrl; }
	
	
	/**
	 * Set admin url.
	 * @param adminUrl
	 */
	public void setAdminUrl(String adminUrl) { this.adminUrl = adminUrl; }
	

	/**
	 * Is JSON supported by the filter.
	 * @return
	 */
	public boolean isJsonSupported() { return isJsonSupported; }
	
	
	/**
	 * Set is JSON supported by the filter.
	 * @param isJsonSupported
	 */
	public void setJsonSupported(boolean isJsonSupported) { this.isJsonSupported = isJsonSupported; }
	
	
	/**
	 * Get configuration.
	 * @return
	 */
	public JSONObject getConfiguration() { return configuration == null ? null : (JSONObject)configuration.clone(); }

	
	/**
	 * Get filed type value.
	 * @param fieldName
	 * @return
	 */
	public int getFieldType(String fieldName) {
		// For example, with {"port":514,"rate":1.5}, the value 514 is parsed by json-simple as a
		// Long and gives FIELD_TYPE_LONG, and 1.5 is a Double and gives FIELD_TYPE_DOUBLE.
		int fieldType = FIELD_TYPE_STRING;
		if (configuration != null) {
			Object obj = configuration.get(fieldName);
			if (obj instanceof Long)
				fieldType = FIELD_TYPE_LONG;
			else if (obj instanceof Double)
				fieldType = FIELD_TYPE_DOUBLE;			
			else if (obj instanceof Boolean)
				fieldType = FIELD_TYPE_BOOLEAN;
			else if (obj instanceof JSONObject)
				fieldType = FIELD_TYPE_JSON_OBJECT;
			else if (obj instanceof JSONArray)
				fieldType = FIELD_TYPE_JSON_ARRAY;
		}
		return fieldType;
	}
	
	
	/**
	 * Set configuration.
	 * @param configuration
	 */
	public void setConfiguration(JSONObject configuration) { this.configuration = configuration; }
	
}
