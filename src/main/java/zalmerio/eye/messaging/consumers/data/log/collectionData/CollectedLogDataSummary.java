/*
 * Accumulates counts for one folder or tag key: all logs, logs whose data fell in the time frame,
 * and optional uncollected-log entries, and renders them as JSON.
 */
package zalmerio.eye.messaging.consumers.data.log.collectionData;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CollectedLogDataSummary {
	String keyType;
	String key;
	public int totalLogsNum;
	public int collectedLogsNum;
	public String unCollectedLogs;
	List<UnCollectedLogData> unCollectedLogsData;
	
	
	
	public CollectedLogDataSummary(String keyType) {
		super();
		this.keyType = keyType;
		this.key = "";
		this.totalLogsNum = 0;
		this.collectedLogsNum = 0;
		this.unCollectedLogsData = new ArrayList();
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();
		
		// keyType serves as the property name, e.g. {"Folders": "Root,Apps"}.
		jsonObject.put(keyType, key);
		jsonObject.put("totalLogs", totalLogsNum);
		jsonObject.put("collectedLogs", collectedLogsNum);
		
		JSONArray unCollectedJsonArr = new JSONArray();
		// The unCollectedLogsData array is written only when entries exist, so Basic-level results
		// never include it.
		if (this.unCollectedLogsData.size() > 0) {
			for (UnCollectedLogData data: this.unCollectedLogsData) {
				unCollectedJsonArr.add(data.toJsonObject());
			}
			jsonObject.put("unCollectedLogsData", unCollectedJsonArr);
		}
		
		return jsonObject;
	}



	public void addUnCollectedData(UnCollectedLogData data) {
		unCollectedLogsData.add(data);
		return;
	}
	
}
