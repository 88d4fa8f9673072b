/*
 * Applies a cluster message about one log, identified by its "lbmId" property, to this node's
 * in-memory state. If "delete" is "true", the log is torn down across the collection, metadata,
 * listener, pattern, host, gadget and column-name managers and the handler returns. Otherwise a
 * reload (the default) resets the log's LogManager and may start collection, while a non-reload
 * copies the message's properties onto the existing LogInfo. Both non-delete paths share
 * updateLogInfoStatus for state, verify, status and percent.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.store.collection.StoreCollectionManager;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.util.hosts.HostsManager;

public class UpdateLogInfoConsumerHandler extends ZalmerioMessageConsumerHandler{

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		// A message without lbmId is ignored entirely.
		String lbmId = message.getProperties().getProperty("lbmId");
		if ( lbmId != null) {
			// Only the exact lowercase "true" switches a flag on, so "TRUE" or "yes" reads as
			// false; every boolean property below is parsed the same way.
			String deleteStr = message.getPropertyStr("delete", "false");
			boolean delete = deleteStr.equals("true");
			if ( delete ) {
				// The collection job is stopped before any other removal, and the delete path
				// returns without reading reload or collect.
				StoreCollectionManager.getInstance().stopCollectionJob(lbmId);
				
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("Log", lbmId, null, true, false);
				
				ListenersManager.getInstance().removeListenerLog(lbmId);
				
				SiteManagment.getInstance().getPatternsToLogMnager().removeLog(lbmId);
				
				HostsManager.getInstance().removeLog(lbmId);
				
				// Saved searches are not edited here; only their parse-response timestamp is
				// reset.
				SavedSearchManager.getInstance().resetUpdateSavedSearchesSearchParseResponseTimestamp();
				
				AppsManager.getInstance().removeLogFromGadgets(lbmId);
				
				LogColumnNamesCache.getIntsance().removeLogColumnNames(lbmId);
				
				LogsManager.getInstance().removeLogManager(lbmId);
				
				// Both caches are only flagged by timestamp here; the column-name cache has
				// already dropped this log's entry directly above.
				AutoCompleteSourcesCacheManager.updateNeedTimestamp();
				
				LogColumnNamesCache.updateNeedTimestamp();
				
				return;
			}
			
			// Reload defaults to true and collect to false, so a message with only lbmId resets
			// the log manager without collecting.
			String reloadStr = message.getPropertyStr("reload", "true");
			boolean reload = reloadStr.equals("true");
			String collectStr = message.getPropertyStr("collect", "false");
			boolean collect = collectStr.equals("true");
			
			
			if ( reload) {
				// If no LogManager exists for this id, a reload does nothing at all, not even a
				// status update.
				LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
				if ( logManager != null ) {
					logManager.reset();
					
					LogInfo logInfo =  LogsManager.getInstance().getLogInfo(lbmId);
					if (logInfo.getLbmType()!=null && logInfo.getLbmType().equals("LISTENER_LOG_TYPE") ) {
						ListenersManager.getInstance().addListenerLog(lbmId);
					}
					
					
					// Status is applied first, so a "verify" property in this same message decides
					// between recollecting and collecting.
					updateLogInfoStatus(message, logInfo);
					
					// Verification wins: recollectLog runs even when collect is false, and
					// collectLog is then skipped.
					if (logInfo.isNeedToVerifyData() ) {
						LogDataStoreHelper.recollectLog(logInfo);
					} else if ( collect ) {
						LogDataStoreHelper.collectLog(logInfo);
					}
				}
				
			} else {
				// Each property changes LogInfo only when present in the message; absent ones
				// leave the current value, and an unknown id changes nothing.
				LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
				if ( logInfo != null ) {
					
					updateLogInfoStatus(message, logInfo);
					
					String lbmName = message.getPropertyStr("lbmName", null);
					if ( lbmName != null) {
						logInfo.setLbmName(lbmName);
					}
					
					String lastModifiedStr = message.getPropertyStr("lastModified", null);
					// For example "0" or "-5" parse but are ignored, while "abc" is logged and the
					// old value kept.
					if ( lastModifiedStr != null && lastModifiedStr.length()>0 ) {
						try {
							long lastModified = Long.parseLong(lastModifiedStr);
							if ( lastModified > 0 ) {
								logInfo.setLastModified(lastModified);
							}
						} catch (Exception e) {
							log.error("Failed to parse last modified " + lastModifiedStr, e);
						}
					}
					
					String timeZone = message.getPropertyStr("timeZone", null);
					if ( timeZone != null) {
						logInfo.setTimeZone(timeZone);
					}
					
					String parentFolder = message.getPropertyStr("parentFolder", null);
					if ( parentFolder != null) {
						logInfo.setParentFolder(parentFolder);
					}
					
					String pathToRoot = message.getPropertyStr("pathToRoot", null);
					if ( pathToRoot != null) {
						logInfo.setPathToRoot(pathToRoot);
					}
					
					String logCollectionPolicyId = message.getPropertyStr("logCollectionPolicyId", null);
					if ( logCollectionPolicyId != null) {
						logInfo.setLogCollectionPolicyId(logCollectionPolicyId);
					}
					
					
					String useIndexingStr = message.getPropertyStr("useIndexing", null);
					if ( useIndexingStr != null) {
						// A present value other than "true", such as "false" or "", turns the
						// setting off.
						boolean useIndexing = useIndexingStr.equals("true");
						logInfo.setUseIndexing(useIndexing);
					}
					
					String useAnalyticsStr = message.getPropertyStr("useAnalytics", null);
					if ( useAnalyticsStr != null) {
						boolean useAnalytics = useAnalyticsStr.equals("true");
						logInfo.setUseAnalytics(useAnalytics);
					}
					
					String useDataConsumerStr = message.getPropertyStr("useDataConsumer", null);
					if ( useDataConsumerStr != null) {
						boolean useDataConsumer = useDataConsumerStr.equals("true");
						logInfo.setUseDataConsumer(useDataConsumer);
					}
					// Collection starts only after every field from the message has been applied.
					if ( collect) {
						LogDataStoreHelper.collectLog(logInfo);
					}
				}
			}
		}
	}

	/**
	 * Copies state, verify, status and percent from the message onto logInfo, creating its
	 * JobStatus on first need; absent properties leave fields untouched.
	 */
	protected void updateLogInfoStatus(ZalmeRioMessage message, LogInfo logInfo) {
		String stateStr = message.getPropertyStr("state", null);
		if ( stateStr != null && stateStr.length()>0 ) {
			try {
				int state = Integer.parseInt(stateStr);
				// Only positive states are stored: "3" sets 3, "0" or "-1" are ignored, and
				// non-numeric text is logged.
				if ( state>0 ) {
					logInfo.setDataState(state);
				}
			} catch (Exception e) {
				log.error("Failed to parse state" + stateStr, e);
			}
		}
		
		String verifyStr = message.getPropertyStr("verify", null);
		if ( verifyStr != null) {
			boolean verify = verifyStr.equals("true");
			logInfo.setNeedToVerifyData(verify);
		}
		
		String status = message.getPropertyStr("status",null);
		if ( status != null) {
			JobStatus jobStatus = logInfo.getJobStatus();
			// JobStatus may not exist yet, so it is created and attached before the status is set.
			if ( jobStatus == null) {
				jobStatus = new JobStatus();
				logInfo.setJobStatus(jobStatus);
			}
			jobStatus.setCurrentStatus(status);
		}
		
		String percentStr = message.getPropertyStr("percent",null);
		if ( percentStr != null && percentStr.length() > 0) {
			try {
				// Parsing happens before the JobStatus lookup, so a bad value like "abc" leaves
				// logInfo with no new JobStatus; "42.5" sets 42.5.
				double  percent = Double.parseDouble(percentStr);
				JobStatus jobStatus = logInfo.getJobStatus();
				if ( jobStatus == null) {
					jobStatus = new JobStatus();
					logInfo.setJobStatus(jobStatus);
				}
				jobStatus.setCurrentPercent(percent);
				
			} catch (Exception e) {
				log.error("Failed to parse percent " + percentStr, null);
			}
		}
		
		if ( status != null) {
			JobStatus jobStatus = logInfo.getJobStatus();
			if ( jobStatus == null) {
				jobStatus = new JobStatus();
				logInfo.setJobStatus(jobStatus);
			}
			jobStatus.setCurrentStatus(status);
		}
	}

}
