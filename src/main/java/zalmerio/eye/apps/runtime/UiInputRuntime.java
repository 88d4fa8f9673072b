/*
 * Tracks one UI input during execution: a state string, a JSON result, the selected list entries
 * as a string, and a free-form map of extra data. All fields are set and read through plain
 * accessors with no checks.
 */
package zalmerio.eye.apps.runtime;

import java.util.HashMap;

import org.json.simple.JSONObject;

import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;

public class UiInputRuntime {
	
	protected WidgetsViewUIInput uiInput;
	protected String state = "";
	protected JSONObject result;
	/**
	 * Starts as an empty map, but setExtData can replace it with null.
	 */
	protected HashMap<String, Object> extData = new HashMap<>();
	protected String selectedListEntries;
	
	public UiInputRuntime() {
	}
	
	public WidgetsViewUIInput getUiInput() {
		return uiInput;
	}
	
	public void setUiInput(WidgetsViewUIInput uiInput) {
		this.uiInput = uiInput;
	}
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public JSONObject getResult() {
		return result;
	}
	
	public void setResult(JSONObject result) {
		this.result = result;
	}
	
	public HashMap<String, Object> getExtData() {
		return extData;
	}
	
	public void setExtData(HashMap<String, Object> extData) {
		this.extData = extData;
	}
	
	public String getSelectedListEntries() {
		return selectedListEntries;
	}

	public void setSelectedListEntries(String selectedListEntries) {
		this.selectedListEntries = selectedListEntries;
	}
}
