/*
 * Carries a query string and a map from input name to supplied value; getInputValue looks a value
 * up by name and returns its string form.
 */
package zalmerio.eye.data.filters.query.inputs;

import java.util.HashMap;
import java.util.Map;

public class InputQueryInfoRequest {
	protected String query=null;
	protected Map<String, InputQueryValue> inputsValues=new HashMap<String, InputQueryValue>();
	
	public InputQueryInfoRequest(String query){
		this.query=query;
	}
	public InputQueryInfoRequest(){}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public Map<String, InputQueryValue> getInputsValues() {
		return inputsValues;
	}
	public void setInputsValues(Map<String, InputQueryValue> inputsValues) {
		this.inputsValues = inputsValues;
	}
	public void addInputValue(String key, InputQueryValue value) {
		// setInputsValues can leave the map null, so it is recreated here on demand. Keys are
		// stored exactly as given.
		if(inputsValues==null){
			inputsValues=new HashMap<String, InputQueryValue>();
		}
		inputsValues.put(key, value);
	}
	public Object getInputValue(String name) {
		if (name==null){
			return null;
		}
		// The lookup uses the trimmed, lowercased name, so a value is found only when it was added
		// under a key already trimmed and lowercased.
		String key=name.trim().toLowerCase();
		if (inputsValues.containsKey(key)){
			String val="[XPLG_EMPTY_INPUT]";
			InputQueryValue newValue = inputsValues.get(key);
			if (newValue!=null){
				Object obj = newValue.getValue();
				// A missing key, a null entry or a null value all give null.
				if (obj!=null){
					String str = obj.toString();
					return str;
				}
			}
		}
		return null;
	}
}
