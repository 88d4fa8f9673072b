/*
 * Represents a checkbox input whose value is its boolean checked flag, with an optional label. The
 * flag and label travel through XML configuration, full and basic JSON forms, and client JSON
 * updates. setValue does nothing, so the flag changes only through setChecked, setConfiguration
 * and updateFromJsonObject.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.checkbox;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;
import zalmerio.eye.util.XMLUtil;

public class WidgetsViewUIInputDataCheckbox extends WidgetsViewUIInputData {
	
	public static final String UI_TYPE_CHECKBOX = "checkbox";
	public static final String TYPE_CHECKBOX = UI_TYPE_CHECKBOX;
	public static final String ATT_CHECKED = "checked";
	public static final String ATT_LABEL = "label";
	
	protected boolean checked;
	protected String label = "";
		
	@Override
	public String getUiType() {	
		return TYPE_CHECKBOX;
	}

	@Override
	public String getType() {
		return TYPE_CHECKBOX;
	}
	
	@Override
	public void setConfiguration(Element element, AppInitRequest initRequest) {
		super.setConfiguration(element, initRequest);
		// The current field values are passed as the fallbacks for absent attributes.
		this.setChecked(XMLUtil.getAttribute(element, ATT_CHECKED, this.checked));
		this.setLabel(XMLUtil.getAttribute(element, ATT_LABEL, this.label));
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element element = super.getConfiguration(doc);
		
		// The flag is always written, even when false, while an empty label is left out.
		element.setAttribute(ATT_CHECKED, String.valueOf(this.checked));
		
		if(this.label != null && this.label.length() > 0) {
			element.setAttribute(ATT_LABEL, this.label);
		}
		
		return element;
	}
	
	@Override
	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		
		JSONObject obj = super.toJsonObject(extData);
		
		if(obj != null) {
			// Unlike the XML form, the label is put here even when it is empty or null.
			obj.put(ATT_CHECKED, this.checked);
			obj.put(ATT_LABEL, this.label);
		}
		
		return obj;
		
	}

	@Override
	public JSONObject[] getGlobalCacheOptions(HashMap<String, Object> extData) {
		
		// Holds one option per state: index 0 has checked true and index 1 has it false, and both
		// are otherwise built by toJsonObject.
		JSONObject[] result = new JSONObject[2];
		result[0] = this.toJsonObject(extData);
		result[0].put(ATT_CHECKED, true);
		result[1] = this.toJsonObject(extData);
		result[1].put(ATT_CHECKED, false);
		
		return result;
	}
	
	@Override
	public JSONObject toJsonBasicObject() {
		
		// The basic form carries only the flag, not the label.
		JSONObject obj = super.toJsonBasicObject();
		
		if(obj != null) {
			obj.put(ATT_CHECKED, this.checked);
		}
		
		return obj;
		
	}
	
	@Override
	public void updateFromJsonObject(JSONObject jsonObject, boolean isAdminOperation) {
		
		// A missing key clears the flag, so every update sets it, and a present value must be a
		// Boolean for the cast. Both admin and non-admin updates apply.
		boolean checked = jsonObject.containsKey(ATT_CHECKED) ? ((Boolean)jsonObject.get(ATT_CHECKED)).booleanValue() : false;
		this.setChecked(checked);
		
		String label = jsonObject.containsKey(ATT_LABEL) ? (String)jsonObject.get(ATT_LABEL) : null;
		
		// A missing label keeps the current one.
		if(label != null) {
			this.setLabel(label);
		}
	}
	
	@Override
	public void setValue(Object value) {		
		//Do nothing, value derives from the flag "checked" - see getValue function below
	}
	
	@Override
	public Object getValue() {		
		return this.checked;
	}
	
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(super.toString());
		buffer.append(", checked=");
		buffer.append(this.checked);
		
		if(this.label != null) {
			buffer.append(", label=");
			buffer.append(this.label);
		}
				
		return buffer.toString();		
	}
	
	@Override
	public String toDisplayString() {
		
		StringBuffer buffer = new StringBuffer();
		// Shows "Yes" or "No" and never includes the label.
		buffer.append(this.checked?"Yes":"No");
		return buffer.toString();		
	}

}
