/*
 * Builds a per-key report of how many of the user's logs have stored data last modified inside a
 * requested time frame, keyed by parent folder path or by the names of meta-data attached to each
 * log. Message properties supply the key type, time frame, detail level and result cap, each with
 * a default. Counts from every log module go into one map of CollectedLogDataSummary objects,
 * which is written as a JSON array under "collectionData" in the response; any exception becomes a
 * logged response error.
 */
package zalmerio.eye.messaging.consumers.data.log.collectionData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;

public class CollectedDataInfoHandler extends ZalmerioMessageConsumerHandler {
	public static final String APP_TAG_INFO_TYPE = "AppTags";
	public static final String FOLDERS_INFO_TYPE = "Folders";
	
	public static final String BASIC_DETAIL_LEVEL = "Basic";
	public static final String DETAILED_DETAIL_LEVEL= "Detailed";

	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, null)) {
			return;
		} 		
		try {

			UserContext user = getUserContext(message);
			// One summary per key, shared across modules, so logs with the same folder or tag add
			// to the same counters.
			Map<String, CollectedLogDataSummary> collectedData = new HashMap();
			
			String infoType = message.getProperty("type");
			if (infoType == null) {
				infoType = FOLDERS_INFO_TYPE;
			}

			String timeFrame = message.getProperty("timeFrame");
			if (timeFrame == null) {
				timeFrame = "last#last24hours";
			} else {
				// Only a supplied value gets a prefix, e.g. "10-20" becomes "range#10-20"; the
				// default above already carries one.
				timeFrame = getTimeFramePrefix(timeFrame) + timeFrame;
			}
			
			// A null filter makes every log count as collected further down.
			DateFilter filter = DateUtil.getDateFilterFromTimeFrameKey(timeFrame, 1000, true, true);
			String detailsLevel = message.getProperty("detailsLevel");
			if (detailsLevel == null) {
				detailsLevel = BASIC_DETAIL_LEVEL;
			}

			String maxNumberOfResultsStr = message.getProperty("maxNumberOfResults");
			// A missing or non-numeric value leaves the cap at 100.
			int maxNumberOfResults = 100;
			if (maxNumberOfResultsStr != null) {
				try {
					maxNumberOfResults = Integer.parseInt(maxNumberOfResultsStr);
				} catch (NumberFormatException exp) {
					maxNumberOfResults = 100;
				}
			}
			
			ModuleMember[] logModules = SiteManagment.getInstance().getAllLogBrowsersIds(user, false);
			// Counts distinct keys created so far; only the Detailed-mode early stop reads it.
			int count = 0;
			
			for (ModuleMember module : logModules) {
				LogInfo logInfo = LogsManager.getInstance().getLogInfo(module.getId());
				if (logInfo != null) {
					List<String> keys = new ArrayList();
					LogDataInfo logDataInfo = logInfo.getLogDataInfo();
					if (logDataInfo != null) {
						Date logLastMod = new Date(logDataInfo.getStoreLastModified());

						if (infoType.equals(APP_TAG_INFO_TYPE)) {
							// Each meta-data name becomes a key, so a log may count under several
							// tags, and under none if it has no meta-data.
							Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", module.getId(), true);
							if (metaDatas != null && metaDatas.size() > 0) {
								Iterator it = metaDatas.iterator();
								MetaData md = null;
								while (it.hasNext()) {
									md = (MetaData) it.next();
									keys.add(md.getName());
								}
							} 
							
						} else {
							
							String pathToRoot = logInfo.getPathToRoot();
							// The key is the text before the last comma, e.g. "Root,Apps,web.log"
							// gives "Root,Apps"; a null path, no comma, or a comma at position 0
							// gives "Parent Folder".
							int index = pathToRoot == null ? -1 : pathToRoot.lastIndexOf(",");
							String path = "Parent Folder"; 
							if (index > 0) {
								path = logInfo.getPathToRoot().substring(0, index);							
							}
							keys.add(path);
						}
						
						for (String key : keys) {
							CollectedLogDataSummary data = collectedData.get(key);
							if (data == null) {
								data = new CollectedLogDataSummary(infoType);
								data.key = key;		
								count++;
							}
							data.totalLogsNum++;
							
							// Both bounds are exclusive; a log outside them is listed with its
							// path and size only in Detailed mode.
							if (filter == null || (logLastMod.after(filter.getMinDate()) && logLastMod.before(filter.getMaxDate()))) {
								data.collectedLogsNum++;
							} else if (detailsLevel.equals(DETAILED_DETAIL_LEVEL)) {
								data.addUnCollectedData(new UnCollectedLogData(logInfo.getPathToRoot(), logDataInfo.getSize()));
							}
							
							collectedData.put(key, data);
						}
						
						// Checked only after a whole module, so the cap can be passed: at count
						// 99, a module adding three new keys ends at 102. Basic mode has no cap.
						if (detailsLevel.equals(DETAILED_DETAIL_LEVEL) && count >= maxNumberOfResults) {
							break;
						}
					}
				}
				
			}
					
			JSONObject dataObj = new JSONObject();
			JSONArray arr = new JSONArray();
			
			// HashMap iteration gives the array no fixed order.
			for (Map.Entry<String, CollectedLogDataSummary> entry : collectedData.entrySet()) {
				JSONObject jsonData = entry.getValue().toJsonObject();
				if (jsonData != null) {
					arr.add(jsonData);
				}
			}			
			dataObj.put("collectionData", arr);
			responseMessage.setData(dataObj);
			return;
		} catch (Exception exp) {
			log.error("Failed to get collect logs data " + getErrorProperties(message), exp);
			responseMessage.setError("Failed to get collect logs data " + getErrorProperties(message), exp);
		}
	}

	// Picks the time frame key prefix matching the shape of the given time frame
	private String getTimeFramePrefix(String timeFrame) {
		String retVal = "";
		// matches needs the whole string, and \w also matches digits, so "last24hours" gives
		// "custom#", "10-20" gives "range#", "today" gives "fixed#", and "last#x" gets no prefix.
		if (timeFrame.matches("\\w+\\d+\\w+")) {
			retVal = "custom#";
		} else if (timeFrame.matches("\\d+-\\d+")) {
			retVal = "range#";
		} else if (!timeFrame.contains("#")) {
			retVal = "fixed#";
		}
		return retVal;
	}
	
}
