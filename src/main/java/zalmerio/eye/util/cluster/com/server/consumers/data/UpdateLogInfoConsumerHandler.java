/*
 * Applies a cluster message about one log, identified by its lbmId property, to this node's
 * in-memory state. messageArrived takes one of three paths. Delete removes the log from
 * collection, metadata, listeners, hosts, gadgets and caches. Reload resets the log's manager and
 * may start collection. Otherwise, only the LogInfo fields present in the message are overwritten.
 * Both non-delete paths share updateLogInfoStatus for the state, the verify flag and job progress.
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
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.util.hosts.HostsManager;

public class UpdateLogInfoConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		// Messages without an lbmId property are ignored entirely.
		String lbmId = message.getProperties().getProperty("lbmId");
		if (lbmId != null) {
			String deleteStr = message.getPropertyStr("delete", "false");
			// Only the exact string "true" selects deletion; "TRUE", "yes" or any other value
			// falls through to the update paths.
			boolean delete = deleteStr.equals("true");
			if (delete) {
				// delete from collection
				StoreCollectionManager.getInstance().stopCollectionJob(lbmId);

				// remove meta data
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("Log", lbmId, null, true, false);

				ListenersManager.getInstance().removeListenerLog(lbmId);

				SiteManagment.getInstance().getPatternsToLogMnager().removeLog(lbmId);
				HostsManager.getInstance().removeLog(lbmId);
				SearchHistoryManager.getInstance().resetUpdateSavedSearchesSearchParseResponseTimestamp();

				AppsManager.getInstance().removeLogFromGadgets(lbmId);

				LogColumnNamesCache.getIntsance().removeLogColumnNames(lbmId);

				LogsManager.getInstance().removeLogManager(lbmId);

				// Both cache timestamps are updated only after the log has been removed from every
				// manager above.
				AutoCompleteSourcesCacheManager.updateNeedTimestamp();
				LogColumnNamesCache.updateNeedTimestamp();
			} else {
				// Reload defaults to true and collect defaults to false, so a message carrying
				// only lbmId resets the log without starting collection.
				String reloadStr = message.getPropertyStr("reload", "true");
				boolean reload = reloadStr.equals("true");
				String collectStr = message.getPropertyStr("collect", "false");
				boolean collect = collectStr.equals("true");

				if (reload) {
					LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);

					// A log with no LogManager is skipped silently on the reload path.
					if (logManager != null) {
						logManager.reset();

						LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);

						// Listener-type logs are registered with ListenersManager again after the
						// reset; the type check is an exact match on LISTENER_LOG_TYPE.
						if (logInfo.getLbmType() != null && logInfo.getLbmType().equals("LISTENER_LOG_TYPE")) {
							ListenersManager.getInstance().addListenerLog(lbmId);
						}

						// Status is applied before the verify check, so a verify property in this
						// same message decides between recollecting and collecting.
						updateLogInfoStatus(message, logInfo);
						// When verification is needed, the log is recollected whatever the collect
						// flag says; collect only matters otherwise.
						if (logInfo.isNeedToVerifyData()) {
							LogDataStoreHelper.recollectLog(logInfo);
						} else {
							if (collect) {
								LogDataStoreHelper.collectLog(logInfo);
							}
						}
					}
				} else {
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);

					// Each field below is overwritten only when its property is present, so absent
					// properties leave the current values in place.
					if (logInfo != null) {
						updateLogInfoStatus(message, logInfo);

						String lbmName = message.getPropertyStr("lbmName", null);
						if (lbmName != null) {
							logInfo.setLbmName(lbmName);
						}

						String lastModifiedStr = message.getPropertyStr("lastModified", null);
						if (lastModifiedStr != null && lastModifiedStr.length() > 0) {
							try {
								long lastModified = Long.parseLong(lastModifiedStr);
								// Zero or negative timestamps are ignored; a non-numeric value is
								// logged and the rest of the update continues.
								if (lastModified > 0) {
									logInfo.setLastModified(lastModified);
								}
							} catch (Exception e) {
								log.error("Failed to parse last modified " + lastModifiedStr, e);
							}
						}

						String timeZone = message.getPropertyStr("timeZone", null);
						if (timeZone != null) {
							logInfo.setTimeZone(timeZone);
						}

						String parentFolder = message.getPropertyStr("parentFolder", null);
						if (parentFolder != null) {
							logInfo.setParentFolder(parentFolder);
						}

						String pathToRoot = message.getPropertyStr("pathToRoot", null);
						if (pathToRoot != null) {
							logInfo.setPathToRoot(pathToRoot);
						}

						String logCollectionPolicyId = message.getPropertyStr("logCollectionPolicyId", null);
						if (logCollectionPolicyId != null) {
							logInfo.setLogCollectionPolicyId(logCollectionPolicyId);
						}

						String useIndexingStr = message.getPropertyStr("useIndexing", null);
						if (useIndexingStr != null) {
							// As with delete, only "true" sets the flag; any other present value
							// clears it.
							boolean useIndexing = useIndexingStr.equals("true");
							logInfo.setUseIndexing(useIndexing);
						}

						String useAnalyticsStr = message.getPropertyStr("useAnalytics", null);
						if (useAnalyticsStr != null) {
							boolean useAnalytics = useAnalyticsStr.equals("true");
							logInfo.setUseAnalytics(useAnalytics);
						}

						String useDataConsumerStr = message.getPropertyStr("useDataConsumer", null);
						if (useDataConsumerStr != null) {
							boolean useDataConsumer = useDataConsumerStr.equals("true");
							logInfo.setUseDataConsumer(useDataConsumer);
						}

						// Collection starts after all fields are applied, so collectLog receives
						// the updated settings.
						if (collect) {
							LogDataStoreHelper.collectLog(logInfo);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the state, verify and job-progress properties from the message onto logInfo, skipping
	 * any that are missing. A JobStatus is created on first need, so status or percent can be
	 * recorded for a log that has none yet.
	 */
	protected void updateLogInfoStatus(ZalmeRioMessage message, LogInfo logInfo) {
		String stateStr = message.getPropertyStr("state", null);
		if (stateStr != null && stateStr.length() > 0) {
			try {
				int state = Integer.parseInt(stateStr);
				// Only positive states are stored: "3" sets the data state, while "0" or "-1"
				// leave it unchanged. Unparsable text is logged.
				if (state > 0) {
					logInfo.setDataState(state);
				}
			} catch (Exception e) {
				log.error("Failed to parse state" + stateStr, e);
			}
		}

		String verifyStr = message.getPropertyStr("verify", null);
		if (verifyStr != null) {
			boolean verify = verifyStr.equals("true");
			logInfo.setNeedToVerifyData(verify);
		}

		String status = message.getPropertyStr("status", null);
		if (status != null) {
			JobStatus jobStatus = logInfo.getJobStatus();
			if (jobStatus == null) {
				jobStatus = new JobStatus();
				logInfo.setJobStatus(jobStatus);
			}
			jobStatus.setCurrentStatus(status);
		}

		String percentStr = message.getPropertyStr("percent", null);
		if (percentStr != null && percentStr.length() > 0) {
			try {
				// A value like "42.5" parses to 42.5 and is stored as given, with no range check.
				double percent = Double.parseDouble(percentStr);
				JobStatus jobStatus = logInfo.getJobStatus();
				if (jobStatus == null) {
					jobStatus = new JobStatus();
					logInfo.setJobStatus(jobStatus);
				}
				jobStatus.setCurrentPercent(percent);
			} catch (Exception e) {
				log.error("Failed to parse percent " + percentStr, null);
			}
		}

		if (status != null) {
			JobStatus jobStatus = logInfo.getJobStatus();
			if (jobStatus == null) {
				jobStatus = new JobStatus();
				logInfo.setJobStatus(jobStatus);
			}
			jobStatus.setCurrentStatus(status);
		}
	}

}
