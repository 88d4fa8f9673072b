/*
 * Holds a free-text dashboard input with a placeholder and an optional validation type and data,
 * and converts it between XML configuration attributes and JSON for the view. getConfiguration
 * writes attributes only when they are non-empty, so setConfiguration reads empty values back as
 * its defaults. updateFromJsonObject always replaces the text but changes the placeholder and
 * validation fields only when the JSON carries them. Environment variables in the text are
 * replaced only in JSON output: on request in toJsonObject, and always in getGlobalCacheOptions.
 * The stored text keeps its raw form.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.text;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class WidgetsViewUIInputDataText extends WidgetsViewUIInputData{
	
	public static final String UI_TYPE_TEXT = "text";
	
	public static final String TYPE_TEXT = "text";
	
	public static final String ATT_TEXT="text";
	public static final String ATT_PLACEHOLDER="placeholder";
	public static final String ATT_VALIDATION_TYPE="validationType";
	public static final String ATT_VALIDATION_DATA="validationData";

	/**
	 * Names accepted as validationType values; this class stores and sends the chosen name without
	 * checking it against them.
	 */
	public static final String VALIDATION_TYPE_MATCH="match";
	public static final String VALIDATION_TYPE_FIND="find";
	public static final String VALIDATION_TYPE_NUMBER="number";
	public static final String VALIDATION_TYPE_EMAIL="email";

	
	
	/**
	 * Null when unset; updateFromJsonObject also stores null for blank input.
	 */
	protected String text;
	protected String placeholder="";
	protected String validationType;
	protected String validationData;
	
	@Override
	public String getUiType() {
		return UI_TYPE_TEXT;
	}

	@Override
	public String getType() {
		return TYPE_TEXT;
	}
	@Override
	public void setConfiguration(Element element,AppInitRequest initRequest) {
		super.setConfiguration(element, initRequest);
		setText(XMLUtil.getAttribute(element, ATT_TEXT, null));
		setPlaceholder(XMLUtil.getAttribute(element, ATT_PLACEHOLDER, ""));
		// validationData is read only when a validation type is configured; without one, any
		// earlier validationData is left as it was.
		setValidationType(XMLUtil.getAttribute(element, ATT_VALIDATION_TYPE, null));
		if(validationType!=null)
				setValidationData(XMLUtil.getAttribute(element, ATT_VALIDATION_DATA, null));
		
	}
	
	public Element getConfiguration(Document doc)
	{
		Element element=super.getConfiguration(doc);
		// Null and empty values are skipped, so reading this element back gives null text and
		// validation fields and an empty placeholder.
		if(text!=null&&text.length()>0)
		element.setAttribute(ATT_TEXT, text);
		if(placeholder!=null&&placeholder.length()>0)
		element.setAttribute(ATT_PLACEHOLDER, placeholder);
		if(validationType!=null&&validationType.length()>0)
		element.setAttribute(ATT_VALIDATION_TYPE, validationType);
		if(validationData!=null&&validationData.length()>0)
		element.setAttribute(ATT_VALIDATION_DATA, validationData);

		return element;
	}

	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		JSONObject obj=super.toJsonObject(extData);
		if(obj!=null)
		{
			String text=this.text;
			boolean resolve=false;
			// A resolve entry in extData must hold a Boolean. When it is true, environment
			// variables are replaced in the local copy sent as text, and the field keeps the raw
			// string.
			if(extData!=null&&extData.containsKey("resolve"))
			{
				resolve=(Boolean) extData.get("resolve");
				if(resolve)
					text=ZalmerioUtil.replaceWithEnvVariables(text);
			}
			
			obj.put(ATT_TEXT, text);
			obj.put(ATT_PLACEHOLDER, placeholder);
			obj.put(ATT_VALIDATION_TYPE, validationType);
			obj.put(ATT_VALIDATION_DATA, validationData);
		}
		
		return obj;
	}
	
	/**
	 * Returns null when there is no text. Otherwise it returns one JSON object built by
	 * toJsonObject, whose text is always resolved against environment variables whatever extData
	 * says about resolve.
	 */
	public JSONObject[] getGlobalCacheOptions(HashMap<String, Object> extData)
	{
		if(this.text==null)
			return null;
		JSONObject[] result=new JSONObject[1];
		result[0]=toJsonObject(extData);
		String text=this.text;
		if(text==null)
			text="";
		else
			text=ZalmerioUtil.replaceWithEnvVariables(text);
		result[0].put(ATT_TEXT, text);
				
		return result;
	}
	
	
	/**
	 * Adds only the raw text to the base fields, with no placeholder, validation or variable
	 * substitution.
	 */
	@Override
	public JSONObject toJsonBasicObject() {
		JSONObject obj = super.toJsonBasicObject();
		if(obj!=null)
		{
			obj.put(ATT_TEXT, text);
		}
		return obj;
	}

	@Override
	public void updateFromJsonObject(JSONObject jsonObject,boolean isAdminOperation) {
		String text=jsonObject.containsKey(ATT_TEXT)?(String)jsonObject.get(ATT_TEXT):null;
		// Whitespace-only text counts as empty, so "  " clears the text to null, while non-blank
		// text is stored untrimmed.
		if(text!=null&&text.trim().length()>0)
		{
			setText(text);
		}
		else
		{
			setText(null);
		}
		
		String placeholder=jsonObject.containsKey(ATT_PLACEHOLDER)?(String)jsonObject.get(ATT_PLACEHOLDER):null;
		// Absent keys leave the current placeholder and validation settings in place, so JSON
		// cannot clear them back to null.
		if(placeholder!=null)
			setPlaceholder(placeholder);
		
		String validationType=jsonObject.containsKey(ATT_VALIDATION_TYPE)?(String)jsonObject.get(ATT_VALIDATION_TYPE):null;
		if(validationType!=null)
			setValidationType(validationType);
		
		String validationData=jsonObject.containsKey(ATT_VALIDATION_DATA)?(String)jsonObject.get(ATT_VALIDATION_DATA):null;
		if(validationData!=null)
			setValidationData(validationData);
	}

	

	/**
	 * Stores value.toString(), so value must not be null.
	 */
	@Override
	public void setValue(Object value) {
		
		text=value.toString();
	}

	@Override
	public Object getValue() {
		return text;
	}
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
	

	public String getValidationType() {
		return validationType;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}

	public String getValidationData() {
		return validationData;
	}

	public void setValidationData(String validationData) {
		this.validationData = validationData;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer=new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", text=");
		buffer.append(text);
		if(placeholder!=null)
		{
			buffer.append(", placeholder="); 
			buffer.append(placeholder);
		}
		// validationData is printed only alongside a validation type.
		if(validationType!=null)
		{
			buffer.append(", validationType=");
			buffer.append(validationType);
			if(validationData!=null)
			{
				buffer.append(", validationData=");
				buffer.append(validationData);
			}
		}
		
		return buffer.toString();
	}

	/**
	 * A null text renders as the string null, since StringBuffer.append prints a null String that
	 * way.
	 */
	@Override
	public String toDisplayString() {
		StringBuffer buffer=new StringBuffer();
		buffer.append(text);
		return buffer.toString();
	}


}
