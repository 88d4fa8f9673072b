/*
 * Abstract base for date inputs that keep their state as a time frame key string, reported under
 * the "date" UI type while subclasses supply getType. The key is read from and written to XML,
 * serialized to JSON, set by setValue, and turned into display text by DateUtil. Client JSON
 * changes it only outside admin operations.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.date;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public abstract class WidgetsViewUIInputDataDate extends WidgetsViewUIInputData {
	
	public static final String UI_TYPE_DATE = "date";
	public static final String ATT_SELECTED_TIME_FRAME = "selectedTimeFrame";
		
	protected String selectedTimeFrame;
	
	@Override
	public String getUiType() {		
		return UI_TYPE_DATE;
	}
	
	@Override
	public void setConfiguration(Element element, AppInitRequest initRequest) {
		super.setConfiguration(element, initRequest);
		// The current key is the fallback when the attribute is absent.
		this.setSelectedTimeFrame(XMLUtil.getAttribute(element, ATT_SELECTED_TIME_FRAME, this.selectedTimeFrame));
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element element = super.getConfiguration(doc);
		
		// A null or empty key is left out of the XML.
		if(this.selectedTimeFrame != null && this.selectedTimeFrame.length() > 0) {
			element.setAttribute(ATT_SELECTED_TIME_FRAME, this.selectedTimeFrame);
		}
		
		return element;
	}
	
	@Override
	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		
		JSONObject obj = super.toJsonObject(extData);
		
		if(obj != null) {
			// The key is put even when it is null.
			obj.put(ATT_SELECTED_TIME_FRAME, this.selectedTimeFrame);
		}
		
		return obj;
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateFromJsonObject(JSONObject jsonObject, boolean isAdminOperation) {
		
		// Admin updates never touch the key; other updates change it only when it is present and
		// non-null.
		if(!isAdminOperation) {			
			String selectedTimeFrame = jsonObject.containsKey(ATT_SELECTED_TIME_FRAME) ? (String)jsonObject.get(ATT_SELECTED_TIME_FRAME) : null;
			
			if(selectedTimeFrame != null) {
				this.setSelectedTimeFrame(selectedTimeFrame);
			}
		}		
	}
	
	@Override
	public void setValue(Object value) {		
		// The value must be non-null, and any object is stored as its string form.
		this.selectedTimeFrame = value.toString();
	}
	
	@Override
	public Object getValue() {		
		return this.selectedTimeFrame;
	}

	public String getSelectedTimeFrame() {
		return selectedTimeFrame;
	}

	public void setSelectedTimeFrame(String timeFrame) {
		this.selectedTimeFrame = timeFrame;
	}
	
	@Override
	public String toString() {
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(super.toString());
		buffer.append(", selectedTimeFrame=");
		buffer.append(this.selectedTimeFrame);
				
		return buffer.toString();		
	}
	
	@Override
	public String toDisplayString() {
		
		StringBuffer buffer = new StringBuffer();
		// Shows DateUtil's display text for the key rather than the key itself.
		buffer.append(DateUtil.getTimeFrameKeyDisplayText(this.selectedTimeFrame));
		return buffer.toString();		
	}

}
