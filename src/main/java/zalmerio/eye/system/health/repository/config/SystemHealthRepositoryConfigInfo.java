/*
 * Generic key and value health config entry that keeps its value in the inherited data field and
 * renders it as one text line labeled by name, or by key when the name is empty.
 */
package zalmerio.eye.system.health.repository.config;

import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;

public class SystemHealthRepositoryConfigInfo extends SystemHealthRepositoryData {
	private static final long serialVersionUID = -3265467318218356906L;

	public SystemHealthRepositoryConfigInfo(){
	}
	
	public SystemHealthRepositoryConfigInfo(String key) {
		super(key);
	}
	
	public SystemHealthRepositoryConfigInfo(String key, Object data) {
		super(key, data);
	}
	
	public String getValue() {
		// Null data gives "", and other data gives its toString(), so non-string data from the
		// two-argument constructor shows in its string form.
		return data == null ? "" : data.toString();
	}

	public void setValue(String value) {
		data = value;
	}
	
	public void updateTextDescription(SystemHealthDataDescriptionRequest request) {
		StringBuilder buffer = request.getBuffer();
		
		// Unlike the member entries, this one treats the prefix as optional.
		if(request.getPrefix() != null){
			buffer.append(request.getPrefix());
		}
		// With an empty name, key "k" and value "v", the line reads "Key: k, Value: v".
		if(getName() != null && getName().length() > 0){
			buffer.append("Name: ");
			buffer.append(getName());
			buffer.append(", ");
		}else{
			buffer.append("Key: ");
			buffer.append(getKey());
			buffer.append(", ");
		}
		
		String val = getValue();
		buffer.append("Value: ");
		buffer.append(val == null ? "" : val);
		
		appendEndOfLine(buffer, request);
	}
}
