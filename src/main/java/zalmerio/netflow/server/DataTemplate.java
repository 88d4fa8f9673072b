/*
 * Holds one decoded flow record's values keyed by field sign; decodeData fills it and getEvent
 * reads it back, and a repeated sign replaces the earlier value.
 */
package zalmerio.netflow.server;

import java.util.HashMap;
import java.util.Map;

public class DataTemplate {
	
	private Map<Short, Object> values;

	public DataTemplate(){
		values = new HashMap<Short, Object>();
	}
	
	public void addValue(short fieldSign, Object value){
		values.put(fieldSign, value);
	}

	public Object getValue(short fieldSign){
		return values.get(fieldSign);
	}

}
