/*
 * Models one data source as a type and a name, combined into a dotted key that also sets a
 * case-insensitive sort order. The pair is read from and written to the attributes of a DataSource
 * XML element, and rendered as a JSON object with "type" and "value" fields.
 */
package zalmerio.eye.util.datasources;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ZalmerioDataSource implements Comparable<ZalmerioDataSource>, Cloneable, Serializable {

	private static final long serialVersionUID = -7977875008945856027L;
	
	public static final String ANY_TYPE = "";
	
	public static final String LOG_TYPE = "log";
	public static final String FOLDER_TYPE = "folder";
	public static final String APPLICATION_TYPE = "apptag";
	public static final String SERVER_TYPE = "server";
	
	public static final String DATA_SOURCE_TAG = "DataSource";
	public static final String SOURCE_TYPE_ATT = "type";
	public static final String SOURCE_NAME_ATT = "name"; 
	
	public static final String ZALMERIO_DATA_SOURCE_TAG = "ZalmerioDataSource"; 
	
	protected String sourceType;
	protected String sourceName;
	
	protected static final Logger log = Logger.getLogger(ZalmerioDataSource.class);
	
	public ZalmerioDataSource() {
	}
	
	public ZalmerioDataSource(String sourceType, String sourceName) {
		 this.sourceType = sourceType;
		 this.sourceName = sourceName;
	}

	
	/**
	 * A null or empty type leaves just the name: type "log" with name "app" gives "log.app", while
	 * type "" with name "app" gives "app".
	 */
	public String getKey() {
		if ((sourceType != null) && (sourceType.length() > 0)) {
			return sourceType + "." + sourceName; 
		}
		return sourceName;
		
	}
	
	public void setConfiguration(Element elem) {
		setSourceType(XMLUtil.getAttribute(elem,SOURCE_TYPE_ATT, ""));
		setSourceName(XMLUtil.getAttribute(elem,SOURCE_NAME_ATT, null));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_SOURCE_TAG);
		// Null fields are left out instead of written as attributes, so reading the element back
		// restores the defaults that setConfiguration supplies.
		if (getSourceType() != null) {
			elem.setAttribute(SOURCE_TYPE_ATT, getSourceType());	
		}
	
		if (getSourceName() != null) {
			elem.setAttribute(SOURCE_NAME_ATT, getSourceName());	
		}
		return elem;
	}
	
			
	public JSONObject toJsonObject() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("type", getSourceType());
		jsonObj.put("value", getSourceName());
		return jsonObj;
	}
	
	@Override
	public Object clone() {
		ZalmerioDataSource result = null;
		try {
			result = (ZalmerioDataSource)super.clone();
		}
		catch(CloneNotSupportedException e) {
			log.error("Failed to clone ZalmerioDataSource " + getSourceType() + " " + getSourceName(), e);
		}
		return result;
	}
	
	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}


	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	@Override
	public int compareTo(ZalmerioDataSource o) {
		return getKey().toLowerCase().compareTo(o.getKey().toLowerCase());
	}
	
}
