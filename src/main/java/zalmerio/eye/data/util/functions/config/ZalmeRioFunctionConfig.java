/*
 * Holds the five string attributes of one Function XML element and converts between that element
 * and these fields. setConfiguration copies each attribute into its field, and getConfiguration
 * builds a new element from the getters. The classKey attribute is written only when getClassKey
 * returns a non-empty string, which the null-returning base never does, so only a subclass that
 * overrides it is tagged for the classKey path that the manager config checks when reading
 * elements.
 */
package zalmerio.eye.data.util.functions.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ZalmeRioFunctionConfig 
{
	

	public static final String ZALMERIO_FUNCTION_TAG = "Function";
	
	
	public static final String KEY_ATT = "key";
	public static final String TYPE_ATT = "type";
	public static final String FUNCTION_CLASS_ATT = "functionClass";
	public static final String DISPLAY_NAME_ATT = "displayName";
	public static final String DESC_ATT = "desc";
	
	/**
	 * Fields start as empty strings, and setConfiguration also stores an empty string for any
	 * missing attribute, so the getters never return null unless a setter is given null.
	 */
	protected String key = "";
	protected String type = "";
	protected String functionClass = "";
	protected String displayName = "";
	protected String desc = "";

	
	
	
	/**
	 * Overwrites all five fields at once, so an attribute absent from the element resets its field
	 * to an empty string rather than keeping the earlier value.
	 */
	public void setConfiguration(Element elem)
	{
		setKey(XMLUtil.getAttribute(elem,KEY_ATT,""));
		setType(XMLUtil.getAttribute(elem,TYPE_ATT,""));
		setFunctionClass(XMLUtil.getAttribute(elem,FUNCTION_CLASS_ATT,""));
		setDisplayName(XMLUtil.getAttribute(elem,DISPLAY_NAME_ATT,""));
		setDesc(XMLUtil.getAttribute(elem,DESC_ATT,""));
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(ZALMERIO_FUNCTION_TAG);
		elem.setAttribute(KEY_ATT, getKey());
		elem.setAttribute(TYPE_ATT,getType());
		elem.setAttribute(FUNCTION_CLASS_ATT,getFunctionClass());
		elem.setAttribute(DISPLAY_NAME_ATT,getDisplayName());
		elem.setAttribute(DESC_ATT,getDesc());
		String classKey = getClassKey();
		if(classKey!=null && classKey.length()>0)
		{
			elem.setAttribute("classKey",classKey);
		}
		
		return elem;
	}
	/**
	 * Returns null here; a subclass overrides it to have getConfiguration add a classKey
	 * attribute.
	 */
	public String getClassKey()
	{
		return null;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFunctionClass() {
		return functionClass;
	}

	public void setFunctionClass(String functionClass) {
		this.functionClass = functionClass;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
