/*
 * Holds the path and data size of one log whose data fell outside the time frame, written as
 * "path" and "dataSize".
 */
package zalmerio.eye.messaging.consumers.data.log.collectionData;

import org.json.simple.JSONObject;

public class UnCollectedLogData {
	String path;
	long size;

	public UnCollectedLogData(String pathToRoot, long size) {
		this.size = size;
		this.path = pathToRoot;
	}

	public Object toJsonObject() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("path", path);
		jsonObject.put("dataSize", size);
		return jsonObject;
	}
	
}
