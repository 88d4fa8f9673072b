/*
 * Holds the descriptor of one external media type: its type key, display name, the media and
 * account class names, admin URLs, a JSON-support flag and an optional JSON configuration object.
 * setConfiguration(Element) fills these from XML attributes and from a Configuration child whose
 * text is parsed as JSON, and getConfiguration(Document) writes the same shape back with the JSON
 * in a CDATA section. clone and the JSONObject getter hand out shallow copies of the configuration
 * map. getFieldType classifies a configuration entry by the Java type the JSON parser produced for
 * it.
 */
package zalmerio.eye.media.ext;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ExternalMediaInfo implements Cloneable{
	public static final String EXTERNAL_MEDIA_INFO_TAG = "ExternalMediaInfo";
	public static final String TYPE_ATT = "type";
	public static final String TYPE_DISPLAY_ATT = "typeDisplay";
	public static final String MEDIA_CLASS_NAME_ATT = "mediaClassName";
	public static final String ACCOUNT_CLASS_NAME_ATT = "accountClassName";
	public static final String ADMIN_URL_ATT = "adminUrl";
	public static final String ADMIN_DIV_URL_ATT = "adminDivUrl";
	public static final String IS_JSON_SUPPORTED_ATT = "isJsonSupported";
		
	public static final String CONFIGURATION_TAG = "Configuration";
	
	/**
	 * Codes returned by getFieldType; the string code is also the fallback for missing, null or
	 * unrecognised values.
	 */
	public static final int FIELD_TYPE_STRING 		= 0;
	public static final int FIELD_TYPE_LONG 		= 1;
	public static final int FIELD_TYPE_DOUBLE 		= 2;
	public static final int FIELD_TYPE_BOOLEAN 		= 3;
	public static final int FIELD_TYPE_JSON_OBJECT 	= 4;
	public static final int FIELD_TYPE_JSON_ARRAY 	= 5;

	protected String type;
	protected String typeDisplay;
	protected String mediaClassName;
	protected String accountClassName;
	protected String adminUrl;
	protected String adminDivUrl;
	protected boolean isJsonSupported = false;
	/**
	 * Null until a Configuration element holding a JSON object is read or the JSONObject setter is
	 * called.
	 */
	protected JSONObject configuration;
	
	protected static final Logger log = Logger.getLogger(ExternalMediaInfo.class);
	
	
	/**
	 * Every attribute is overwritten, so an absent attribute becomes null (or false), while the
	 * existing configuration is kept when there is no Configuration child, its text is blank, the
	 * JSON is not an object, or parsing fails.
	 */
	public void setConfiguration(Element elem){
		this.setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		// The display name falls back to the type, which is why the type must be set on the line
		// above first.
		this.setTypeDisplay(XMLUtil.getAttribute(elem, TYPE_DISPLAY_ATT, this.type));
		this.setMediaClassName(XMLUtil.getAttribute(elem, MEDIA_CLASS_NAME_ATT, null));
		this.setAccountClassName(XMLUtil.getAttribute(elem, ACCOUNT_CLASS_NAME_ATT, null));
		this.setAdminUrl(XMLUtil.getAttribute(elem, ADMIN_URL_ATT, null));
		this.setAdminDivUrl(XMLUtil.getAttribute(elem, ADMIN_DIV_URL_ATT, null));
		this.setJsonSupported(XMLUtil.getAttribute(elem, IS_JSON_SUPPORTED_ATT, false));
		
		Element e = XMLUtil.getElementByTagName(elem, CONFIGURATION_TAG);
		if ( e != null ) {
			String jsonInitStr = XMLUtil.getElementData(e);
			if ( jsonInitStr != null && jsonInitStr.trim().length() > 0 ) {
				JSONParser jsonParser = new JSONParser();
				try {
					Object obj = jsonParser.parse(jsonInitStr);
					// A top-level JSON array or scalar is ignored, leaving any earlier
					// configuration in place.
					if ( obj instanceof JSONObject ) {
						this.configuration = (JSONObject)obj;
					}
				}catch(Exception ex) {
					log.error("Failed to parse json string " + jsonInitStr + " for data forwarder " + getTypeDisplay() , ex);
				}
			}
		}
		
	}
	
	/**
	 * Builds a new element owned by doc without attaching it, so the caller must append it. Null
	 * attributes are left out so a later read gives null again, while the JSON-support flag is
	 * always written.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(EXTERNAL_MEDIA_INFO_TAG);
		if (type != null)
			elem.setAttribute(TYPE_ATT, type);
		if (typeDisplay != null)
			elem.setAttribute(TYPE_DISPLAY_ATT, typeDisplay);
		if (mediaClassName != null)
			elem.setAttribute(MEDIA_CLASS_NAME_ATT, mediaClassName);
		if (accountClassName != null)
			elem.setAttribute(ACCOUNT_CLASS_NAME_ATT, accountClassName);
		if (adminUrl != null)
			elem.setAttribute(ADMIN_URL_ATT, adminUrl);
		if (adminDivUrl != null)
			elem.setAttribute(ADMIN_DIV_URL_ATT, adminDivUrl);
		
		elem.setAttribute(IS_JSON_SUPPORTED_ATT, String.valueOf(this.isJsonSupported()));
		
		if ( this.configuration != null ) {
			String jsonInitStr = configuration.toJSONString();
			Element e = doc.createElement(CONFIGURATION_TAG);
			// CDATA lets the JSON quotes and braces stand as text without escaping.
			e.appendChild(doc.createCDATASection(jsonInitStr));
			elem.appendChild(e);
		}
		return elem;
	}
	
	/**
	 * super.clone copies every field, then the configuration is replaced by its own shallow copy
	 * so adding or removing top-level keys on the clone leaves this object's map alone; nested
	 * JSON values are still shared.
	 */
	public Object clone() {
		ExternalMediaInfo result = null;
		try {
			result = (ExternalMediaInfo)super.clone();
			if ( this.configuration != null ) {
				JSONObject conf = (JSONObject)this.configuration.clone();
				result.configuration = conf;
			}
		}catch(CloneNotSupportedException e) {
			log.error("Failed to clone external media info " + this.type + " - " + this.typeDisplay, e);
		}
		return result;
	}
	
	/**
	 * For example type "s3" gives "external:s3"; a null type gives "external:null".
	 */
	public String getFullType() {
		return "external:" + this.getType();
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
	public String getMediaClassName() {
		return mediaClassName;
	}
	public void setMediaClassName(String mediaClassName) {
		this.mediaClassName = mediaClassName;
	}
	public String getAccountClassName() {
		return accountClassName;
	}
	public void setAccountClassName(String accountClassName) {
		this.accountClassName = accountClassName;
	}
	public String getAdminUrl() {
		return adminUrl;
	}
	public void setAdminUrl(String adminUrl) {
		this.adminUrl = adminUrl;
	}
	public String getAdminDivUrl() {
		return adminDivUrl;
	}
	public void setAdminDivUrl(String adminDivUrl) {
		this.adminDivUrl = adminDivUrl;
	}
	public boolean isJsonSupported() {
		return isJsonSupported;
	}
	public void setJsonSupported(boolean isJsonSupported) {
		this.isJsonSupported = isJsonSupported;
	}
	
	/**
	 * Returns a shallow copy, so changing the result does not change this object; use the
	 * JSONObject setter to replace the stored configuration.
	 */
	public JSONObject getConfiguration() {
		return this.configuration == null ? null : (JSONObject)this.configuration.clone();
	}
	
	/**
	 * json-simple parses whole numbers to Long and decimals to Double, so {"port": 8080} gives
	 * FIELD_TYPE_LONG for "port" and {"ratio": 0.5} gives FIELD_TYPE_DOUBLE; an absent key, a null
	 * value or a string gives FIELD_TYPE_STRING.
	 */
	public int getFieldType(String fieldName) {
		int fieldType = FIELD_TYPE_STRING;
		if ( this.configuration != null ) {
			Object obj = this.configuration.get(fieldName);
			if ( obj instanceof Long )
				fieldType = FIELD_TYPE_LONG;
			else if ( obj instanceof Double )
				fieldType = FIELD_TYPE_DOUBLE;
			else if ( obj instanceof Boolean )
				fieldType = FIELD_TYPE_BOOLEAN;
			else if ( obj instanceof JSONObject )
				fieldType = FIELD_TYPE_JSON_OBJECT;
			else if ( obj instanceof JSONArray )
				fieldType = FIELD_TYPE_JSON_ARRAY;
		}
		return fieldType;
	}
	
	/**
	 * Stores the given object itself, unlike the getter, which copies.
	 */
	public void setConfiguration(JSONObject configuration) {
		this.configuration = configuration;
	}
	
}
