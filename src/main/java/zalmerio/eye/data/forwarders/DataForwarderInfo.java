/*
 * Describes one kind of data forwarder: its type, display name, class name, admin URL, JSON
 * support flag and a JSON configuration object. setConfiguration(Element) reads these from a
 * DataForwarderInfo XML element and parses the Configuration child's text as JSON.
 * getConfiguration(Document) writes them back, putting the JSON in a CDATA section. getFieldType
 * reports the JSON type of a configuration field, and clones and the getConfiguration() accessor
 * copy the configuration map.
 */
package zalmerio.eye.data.forwarders;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class DataForwarderInfo implements Cloneable{

	public static final String DATA_FORWARDER_INFO_TAG = "DataForwarderInfo";

	public static final String TYPE_ATT = "type";

	public static final String TYPE_DISPLAY_ATT = "typeDisplay";

	public static final String CLASS_NAME_ATT = "className";

	public static final String ADMIN_URL_ATT = "adminUrl";

	public static final String IS_JSON_SUPPORTED_ATT = "isJsonSupported";

	public static final String CONFIGURATION_TAG = "Configuration";

	/**
	 * These are the codes returned by getFieldType; STRING is also the fallback for missing fields
	 * and other value types.
	 */
	public final static int FIELD_TYPE_STRING = 0;

	public final static int FIELD_TYPE_LONG = 1;

	public final static int FIELD_TYPE_DOUBLE = 2;

	public final static int FIELD_TYPE_BOOLEAN = 3;

	public final static int FIELD_TYPE_JSON_OBJECT = 4;

	public final static int FIELD_TYPE_JSON_ARRAY = 5;

	protected String type;

	protected String typeDisplay;

	protected String className;

	protected String adminUrl;

	protected boolean isJsonSupported = false;

	protected JSONObject configuration;

	protected static final Logger log = Logger.getLogger(DataForwarderInfo.class);

	public void setConfiguration(Element elem) {
		this.setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		// This runs after setType, so a missing display attribute falls back to the type just
		// read.
		this.setTypeDisplay(XMLUtil.getAttribute(elem, TYPE_DISPLAY_ATT, type));
		this.setClassName(XMLUtil.getAttribute(elem, CLASS_NAME_ATT, null));
		this.setAdminUrl(XMLUtil.getAttribute(elem, ADMIN_URL_ATT, null));
		this.setJsonSupported(XMLUtil.getAttribute(elem, IS_JSON_SUPPORTED_ATT, false));
		Element e = XMLUtil.getElementByTagName(elem, CONFIGURATION_TAG);
		if (e != null) {
			String jsonInitStr = XMLUtil.getElementData(e);
			// Blank text is skipped. A parse error is logged and configuration keeps its earlier
			// value, and JSON that is not an object, such as an array, is ignored.
			if (jsonInitStr != null && jsonInitStr.trim().length() > 0) {
				JSONParser jsonParser = new JSONParser();
				try {
					Object obj = jsonParser.parse(jsonInitStr);
					if (obj instanceof JSONObject) {
						this.configuration = (JSONObject) obj;
					}
				} catch (Exception e1) {
					log.error("Failed to parse json string " + jsonInitStr + " for data forwarder " + this.getTypeDisplay(), e1);
				}
			}
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_FORWARDER_INFO_TAG);
		if (type != null) {
			elem.setAttribute(TYPE_ATT, type);
		}
		if (typeDisplay != null) {
			elem.setAttribute(TYPE_DISPLAY_ATT, typeDisplay);
		}
		if (className != null) {
			elem.setAttribute(CLASS_NAME_ATT, className);
		}
		if (adminUrl != null) {
			elem.setAttribute(ADMIN_URL_ATT, adminUrl);
		}
		// This attribute is written every time, unlike the others, which are left out when null.
		elem.setAttribute(IS_JSON_SUPPORTED_ATT, String.valueOf(isJsonSupported()));
		if(configuration != null){
			String jsonInitStr = configuration.toJSONString();
			Element e = doc.createElement(CONFIGURATION_TAG);
			e.appendChild(doc.createCDATASection(jsonInitStr));
			elem.appendChild(e);
		}
		return elem;
	}
	
	@Override
	public Object clone(){
		DataForwarderInfo result = null;
		try {
			result = (DataForwarderInfo) super.clone();
			if(this.configuration != null){
				// Copies the configuration map so top-level changes to the copy do not reach this
				// instance. Values nested inside stay shared, since JSONObject.clone is a HashMap
				// copy.
				JSONObject conf = (JSONObject) this.configuration.clone();
				result.configuration = conf;
			}
		} catch (CloneNotSupportedException e) {
			// On failure the error is logged and null is returned.
			log.error("Failed to clone data forwarder wrapper " + this.type + " - " + this.typeDisplay,e);
		} 
		return result;
	}

	public DataForwarderInfo() {

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeDisplay() {
		return typeDisplay;
	}

	public void setTypeDisplay(String typeDisplay) {
		this.typeDisplay = typeDisplay;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getAdminUrl() {
		return adminUrl;
	}

	public void setAdminUrl(String adminUrl) {
		this.adminUrl = adminUrl;
	}

	public boolean isJsonSupported() {
		return isJsonSupported;
	}

	public void setJsonSupported(boolean isJsonSupported) {
		this.isJsonSupported = isJsonSupported;
	}

	public JSONObject getConfiguration() {
		// Returns a copy, so callers cannot change the stored top-level keys;
		// setConfiguration(JSONObject) instead keeps the given object itself.
		return this.configuration == null ? null : (JSONObject) this.configuration.clone();
	}

	public int getFieldType(String fieldName) {
		int fieldType = FIELD_TYPE_STRING;
		if (configuration != null) {
			// The json-simple parser gives Long for whole numbers and Double for decimals, so
			// {"port":514} gives FIELD_TYPE_LONG and {"ratio":0.5} gives FIELD_TYPE_DOUBLE. A
			// missing field, a null value or a string gives FIELD_TYPE_STRING.
			Object obj = configuration.get(fieldName);
			if (obj instanceof Long) {
				fieldType = FIELD_TYPE_LONG;
			} else if (obj instanceof Double) {
				fieldType = FIELD_TYPE_DOUBLE;
			} else if (obj instanceof Boolean) {
				fieldType = FIELD_TYPE_BOOLEAN;
			} else if (obj instanceof JSONObject) {
				fieldType = FIELD_TYPE_JSON_OBJECT;
			} else if (obj instanceof JSONArray) {
				fieldType = FIELD_TYPE_JSON_ARRAY;
			}
		}
		return fieldType;
	}

	public void setConfiguration(JSONObject configuration) {
		this.configuration = configuration;
	}
}
