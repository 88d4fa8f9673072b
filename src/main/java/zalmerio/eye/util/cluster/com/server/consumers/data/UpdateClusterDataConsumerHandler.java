/*
 * Reads a batch of cluster data objects from a region of a messages file on disk and applies each
 * one to this node's log state. messageArrived checks the file path and positions. It reads a
 * message count and a gzip-compressed serialized object stream from the region, then passes each
 * object to handleClusterData0. That method either puts the object on a ClusterDataThreadsHolder
 * queue inside a ClusterDataWrapper that holds this handler, or calls handleClusterData directly.
 * handleClusterData picks a path by wrapper type: data commits merge store-file and block info
 * into the log's LogDataInfo, indexing info replaces the log's indexing info, and analytics info
 * refreshes dashboard caches.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.util.ObjectStreamFilter;
import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.log.info.LogAnalyticsInfo;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.file.ExtraDataSaveResponse;
import zalmerio.eye.data.store.file.FileBlocksInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogStoreFileInfo;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.LogAnalyticsInfoWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.LogFileDataCommitWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.LogIndexingInfoWrapper;
import zalmerio.eye.util.cluster.com.server.consumers.data.threading.ClusterDataThreadsHolder;
import zalmerio.eye.util.cluster.com.server.consumers.data.threading.ClusterDataWrapper;

public class UpdateClusterDataConsumerHandler extends ZalmerioMessageConsumerHandler {
	
	protected static final Logger log = Logger.getLogger(UpdateClusterDataConsumerHandler.class);
	
	/**
	 * Read once when the handler is constructed, so a later change to the property does not affect
	 * an existing instance. It controls the single audit entry written for each file region read.
	 */
	protected boolean auditIncomingClusterMessage = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.auditIncomingClusterMessage",false);
	/**
	 * Controls the per-object audit entries written by the three wrapper handlers, separately from
	 * the per-region entry above.
	 */
	protected boolean auditIncomingClusterMessageDetails = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.auditIncomingClusterMessageDetails",false);
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		// All four values arrive as strings. A missing position or count makes Long.parseLong
		// throw, and the outer Throwable catch logs that.
		String clusterMessagesFilePath = message.getProperties().getProperty("clusterMessagesFilePath");
		String startPositionStr = message.getProperties().getProperty("startPosition");
		String endPositionStr = message.getProperties().getProperty("endPosition");
		String numMessagesStr = message.getProperties().getProperty("numMessages");
		// A missing or empty path makes the method return without logging anything.
		if((clusterMessagesFilePath != null) && (clusterMessagesFilePath.length()>0)) {
			File clusterMessagesFile = new File(ZalmerioUtil.replaceWithEnvVariables(clusterMessagesFilePath));
			RandomAccessFile raf = null;
			// A file that does not exist or fails the location check is skipped silently.
			if(clusterMessagesFile.exists() && isClusterMessagesFile(clusterMessagesFile)) {
				long startPosition = -1;
				long endPosition = -1;
				long numMessages = -1;
				long length = -1;
				try {
					startPosition = Long.parseLong(startPositionStr);
					endPosition = Long.parseLong(endPositionStr);
					numMessages = Long.parseLong(numMessagesStr);
					length = clusterMessagesFile.length();
					if(auditIncomingClusterMessage) {
						String readMessage = "Read cluster data from file " + clusterMessagesFilePath + ", " +
							"start position = " + startPosition + ", end position = " + endPosition + 
							", number of messages = " + numMessages + ", file length = " + length;
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
								SystemUserConext.getSystemUserContext(), "CHANGE", "Update cluster data", "DATA_STORE",
								readMessage);
					}
					// The region holds a 4-byte count at startPosition, followed by compressed
					// payload up to endPosition. A negative start, or a start past the end, is
					// only logged; the new Throwable is there to record a stack trace.
					if((startPosition >= 0) && (startPosition <= endPosition)) {
						raf = new RandomAccessFile(clusterMessagesFile, "rw");
						raf.seek(startPosition);
						// readInt reads a big-endian 4-byte int. It must equal the numMessages
						// property, which rejects a position that does not point at the start of a
						// batch.
						int numMessagesToRead = raf.readInt();
						if(numMessagesToRead == numMessages) {
							// The 4 bytes of the count are already consumed. Example: start 100
							// and end 600 give 600 - 100 - 4 = 496 payload bytes. If start equals
							// end the length is negative, the array allocation throws, and the
							// outer catch logs it.
							int bufferLength = (int)(endPosition - startPosition - 4); 
							byte[] bytes = new byte[bufferLength];
							// Uses a single read call, and any short read is treated as an error
							// rather than retried.
							int bytesRead = raf.read(bytes);
							if(bytesRead == bufferLength) {
								ObjectInputStream ois = null;
								try {
									// The bytes are decompressed and then deserialized.
									// GZIPInputStream reads the gzip header in its constructor, so
									// a bad header fails here and is logged by the inner catch.
									ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
									// The filter has to be installed before the first readObject
									// call; ObjectInputStream rejects setting it later.
									ois.setObjectInputFilter(ObjectStreamFilter.FILTER);
									// Objects are applied in stream order. An exception stops the
									// loop, but objects handled before it stay applied.
									for(int i=0; i < numMessagesToRead; i++) {
										Object o = ois.readObject();
										handleClusterData0(o);
									}
								} catch(Exception e) {
									log.error("Failed to read messages from file " + clusterMessagesFile, e);
								} finally {
									if(ois != null) {
										try {
											ois.close();
											ois = null;
										} catch(Exception e) {
											log.error("Failed to close object input stream while reading messages from " + clusterMessagesFile, e);
										}
									}
								}
								
							} else {
								log.error("Read " + bytesRead + " out of expected " + bufferLength + " bytes to read from " + clusterMessagesFile, new Exception());
							}
						} else {
							log.error("Number of messages read (" + numMessagesToRead + 
									") is different than expected number of messages " + numMessages, new Exception());
						}
					} else {
						String errorMessage = "Cannot read data from file " + clusterMessagesFilePath + ", " +
						"start position = " + startPosition + ", end position = " + endPosition + 
						", number of messages = " + numMessages + ", file length = " + length;
						log.error(errorMessage, new Throwable());
					}
				} catch(Throwable t) {
					// Catches parse errors, I/O errors and anything thrown while handling objects
					// outside the inner try, and logs them with the message's properties.
					log.error("Failed to consume message " + message.getPropertiesList(), t);
				} finally {
					// Runs on every path once the file has been opened, including the error
					// branches.
					if(raf != null) {
						try {
							raf.close();
						} catch(IOException e) {
							log.error("Failed to close input file " + clusterMessagesFile, e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Whether the file is one that a node's messages dumper writes: a messages file in the cluster
	 * folder of a node under the log folder of the root path.
	 */
	protected boolean isClusterMessagesFile(File file) {
		// Canonical paths resolve ".." and symbolic links, so the checks compare real locations.
		// Path.startsWith matches whole name elements, so a sibling folder whose name only begins
		// with "log" does not match. An IOException during canonicalization makes the method
		// return false, and the message is ignored.
		try {
			File logFolder = new File(ZalmerioUtil.replaceWithEnvVariables("${zalmerio.root.path}/log")).getCanonicalFile();
			File canonicalFile = file.getCanonicalFile();
			File folder = canonicalFile.getParentFile();
			return canonicalFile.getName().startsWith(ClusterMessagingManager.CLUSTER_MESSAGES_FILE_NAME) && folder != null
					&& folder.getName().equals(ClusterMessagingManager.CLUSTER_DIRECTORY_NAME) && folder.toPath().startsWith(logFolder.toPath());
		} catch(IOException e) {
			return false;
		}
	}
	
	/**
	 * Read once at construction and used only for the queue debug line below.
	 */
	protected boolean isDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"cluster.handleClusterData.debugEnabled", false);

	protected void handleClusterData0(Object o) {
		// Read on every call, so switching between queued and direct handling takes effect without
		// a new handler.
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"cluster.handleClusterData.usePriorityQueue", false)) {
			// Only a priority commit sets this to true. It affects just the text of the log lines
			// below.
			boolean usePriority = false;
			try {
				ClusterDataThreadsHolder clusterDataThreadsHolder = ClusterDataThreadsHolder.getInstance(); 
				ClusterDataWrapper clusterDataWrapper = new ClusterDataWrapper(this, o);
				// Commits follow their own priority flag, indexing info always goes to the
				// standard queue, and analytics info goes to the heavy queue when it is marked
				// heavy. Objects of any other type are neither queued nor handled.
				if(o instanceof LogFileDataCommitWrapper) {
					usePriority = ((LogFileDataCommitWrapper)o).isPriority();
					if(usePriority) {
						clusterDataThreadsHolder.putPriority(clusterDataWrapper);
					} else {
						clusterDataThreadsHolder.putStandard(clusterDataWrapper);
					}
				} else if(o instanceof LogIndexingInfoWrapper) {
					clusterDataThreadsHolder.putStandard(clusterDataWrapper);
				} else if(o instanceof LogAnalyticsInfoWrapper) {
					LogAnalyticsInfoWrapper analyticsInfoWrapper = (LogAnalyticsInfoWrapper)o;
					if(analyticsInfoWrapper.isHeavy()) {
						clusterDataThreadsHolder.putHeavy(clusterDataWrapper);
					} else {
						clusterDataThreadsHolder.putStandard(clusterDataWrapper);
					}
				}
				if(isDebug) {
					log.debug("Handling cluster data in " + (usePriority ? "priority" : "standard") + " queue");
				}
			} catch (InterruptedException e) {
				log.error("Could not add " + (usePriority ? "priority" : "standard") + " job to queue ", e);
			}
		} else {
			// In the direct path only heavy analytics info is queued, and only when useHeavyQueue
			// is set. If putHeavy is interrupted, doHandle stays true and the object is handled
			// inline instead.
			boolean doHandle = true;
			if(o instanceof LogAnalyticsInfoWrapper) {
				LogAnalyticsInfoWrapper analyticsInfoWrapper = (LogAnalyticsInfoWrapper)o;
				if(analyticsInfoWrapper.isHeavy() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
						"cluster.handleClusterData.useHeavyQueue", false)) {
					ClusterDataThreadsHolder clusterDataThreadsHolder = ClusterDataThreadsHolder.getInstance(); 
					ClusterDataWrapper clusterDataWrapper = new ClusterDataWrapper(this, o);
					try {
						clusterDataThreadsHolder.putHeavy(clusterDataWrapper);
						doHandle = false;
					} catch (InterruptedException e) {
						log.error("Could not add heavy job to queue ", e);
					}
				}
			}
			if(doHandle) {
				handleClusterData(o);
			}
		}
	}
	
	public void handleClusterData(Object o) {
		// In agent mode incoming cluster data is dropped without changing anything. Objects of
		// unknown types are also ignored.
		if(Configuration.getInstance().isAgentMode()) {
			return;
		}
		if(o instanceof LogFileDataCommitWrapper) {
			LogFileDataCommitWrapper commitWrapper = (LogFileDataCommitWrapper)o;
			handleLogFileDataCommitWrapper(commitWrapper);
			
		} else if(o instanceof LogIndexingInfoWrapper) {
			LogIndexingInfoWrapper indexingInfoWrapper = (LogIndexingInfoWrapper)o;
			handleLogIndexingInfoWrapper(indexingInfoWrapper);
			
		} else if(o instanceof LogAnalyticsInfoWrapper) {
			LogAnalyticsInfoWrapper analyticsInfoWrapper = (LogAnalyticsInfoWrapper)o;
			handleLogAnalyticsInfoWrapper(analyticsInfoWrapper);
		}
	}
	
	protected void handleLogFileDataCommitWrapper(LogFileDataCommitWrapper commitWrapper) {
		String lbmId = commitWrapper.getLbmId();
		// The log is looked up by its id. The audit entry is written even when the log is unknown,
		// using "NA" as the name.
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if(auditIncomingClusterMessageDetails) {
			String lbmName = logInfo != null ? logInfo.getLbmName() : "NA";
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(), "CHANGE", "Update cluster data", "DATA_STORE",
					"Updating log file data commit for " + lbmName + " (" + lbmId + ")");
		}
		LogDataInfo logDataInfo = logInfo != null ? logInfo.getLogDataInfo() : null;
		DataCommit dataCommit = commitWrapper.getDataCommit();
		// With an unknown log or no commit, nothing is applied.
		if(dataCommit == null || logDataInfo == null) {
			return;
		}
		DataCommit.DataCommitSaveResponse dataCommitSaveResponse = commitWrapper.getDataCommitSaveResponse();
		if(dataCommitSaveResponse != null) {
			// Must run before setLastDataCommit, because updateDataCommitFromExtraData reads the
			// previous commit from logDataInfo to merge with.
			updateDataCommitFromExtraData(logDataInfo, dataCommit, dataCommitSaveResponse);
		}
		LogDataInfo commitLogDataInfo = commitWrapper.getLogDataInfo();
		if(commitLogDataInfo != null) {
			logDataInfo.updateFromLogDataInfo(commitLogDataInfo);
		}
		// The incoming commit becomes the last commit only after its file info has been merged and
		// the sender's LogDataInfo applied.
		logDataInfo.setLastDataCommit(dataCommit);
	}
	
	/**
	 * For each store file in the incoming commit, this attaches persistency info for the file's
	 * data version and merges in the same-named file from the previous commit. It then merges the
	 * saved blocks from the save response, and finally calls update on the commit's files info.
	 */
	protected void updateDataCommitFromExtraData(LogDataInfo logDataInfo, DataCommit dataCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
		ExtraDataSaveResponse extraDataSaveResponse = dataCommitSaveResponse.getExtraDataSaveResponse();
		if(extraDataSaveResponse == null) {
			return;
		}
		ZalmerioDataInfo zalmerioDataInfo = null;
		ZalmerioFilesInfo zalmerioFilesInfo = null;
		StoreFilesInfo storeFilesInfo = null;
		StoreFilesInfo lastCommitStoreFilesInfo = null;
		StoreFileInfo[] storeFileInfos = null;
		StoreFileInfo storeFileInfo = null;
		StoreFileInfo currentStoreFileInfo = null;
		FileBlocksInfo fileBlocksInfo = null;
		String fileName = null;
		StoreFileInfo.StoreFileInfoSaveResponse storeFileInfoSaveResponse = null;
		FileBlocksInfo saveResponseFileBlocksInfo = null;
		LbmPersistencyInfo lbmPersistencyInfo = null;
		String lbmId = logDataInfo.getLbmId();
		LogManager logManager = null;
		DataCommit lastDataCommit = logDataInfo.getLastDataCommit();
		boolean doPrint = false;
		// With no previous commit, every file in the incoming commit is treated as new.
		if(lastDataCommit != null) {
			zalmerioDataInfo = lastDataCommit.getDataInfo();
			if(zalmerioDataInfo instanceof ZalmerioFilesInfo) {
				zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
			}
			if(zalmerioFilesInfo != null) {
				lastCommitStoreFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			}
			doPrint = ZalmerioFileHandler.doPrintLog(lbmId);
			if(doPrint) {
				// A commit id lower than the previous commit's is only logged; the update still
				// goes ahead.
				if(lastDataCommit.getCommitId() > dataCommit.getCommitId()) { 
					ZalmerioFileHandler.printLog.error(lbmId + " - update cluster : error update commit of older version " + lastDataCommit.getCommitId() + " with new " + dataCommit.getCommitId());
				} else {
					if(ZalmerioFileHandler.printLog.isDebugEnabled()) {
						ZalmerioFileHandler.printLog.debug(lbmId + " - update cluster : update commit of older version " + lastDataCommit.getCommitId() + " with new " + dataCommit.getCommitId());
					}
				}
			}
		}
		// zalmerioFilesInfo now refers to the incoming commit. If its data info is not a
		// ZalmerioFilesInfo, nothing below runs.
		zalmerioDataInfo = dataCommit.getDataInfo();
		if(zalmerioDataInfo instanceof ZalmerioFilesInfo) {
			zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
			storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			logManager = LogsManager.getInstance().getLogManager(lbmId);
			for(int i=0; i<storeFileInfos.length; i++) {
				storeFileInfo = storeFileInfos[i];
				// Reset on each pass so that a previous file's blocks are never reused.
				fileBlocksInfo = null;
				if(storeFileInfo instanceof LogStoreFileInfo) {
					LogStoreFileInfo logStoreFileInfo = (LogStoreFileInfo)storeFileInfo;
					int dataVersion = logStoreFileInfo.getDataVersion();
					if(logManager != null) {
						lbmPersistencyInfo = logManager.getLbmPersistencyInfo(dataVersion);
						if(lbmPersistencyInfo != null) {
							logStoreFileInfo.setLbmPersistencyInfo(lbmPersistencyInfo);
						}
					}
				}
				fileName = storeFileInfo.getFileName();
				if(lastCommitStoreFilesInfo != null) {
					currentStoreFileInfo = lastCommitStoreFilesInfo.getStoreFileInfo(fileName);
				} else {
					currentStoreFileInfo = null;
				}
				// fileBlocksInfo is taken up front only when the blocks are known to be loaded:
				// the previous file had them loaded, or the file is new.
				if(currentStoreFileInfo != null) {
					storeFileInfo.merge(currentStoreFileInfo);
					if(currentStoreFileInfo.isFilesBlocksInfoLoaded()) {
						fileBlocksInfo = storeFileInfo.getFileBlocksInfo();
					}
				} else {
					fileBlocksInfo = storeFileInfo.getFileBlocksInfo();
				}
				storeFileInfoSaveResponse = extraDataSaveResponse.getStoreFileInfoSaveResponse(fileName);
				if(storeFileInfoSaveResponse != null) {
					saveResponseFileBlocksInfo = storeFileInfoSaveResponse.getFileBlocksInfo();
					if(saveResponseFileBlocksInfo != null) {
						// Example: the file existed with blocks not loaded, so fileBlocksInfo is
						// still null here. It is fetched again after the merge; if it is still
						// null, the response's blocks become the file's blocks and are marked
						// loaded, and otherwise they are merged in.
						if(fileBlocksInfo == null) {
							fileBlocksInfo = storeFileInfo.getFileBlocksInfo();
						}
						if(fileBlocksInfo == null) {
							storeFileInfo.setFileBlocksInfo(saveResponseFileBlocksInfo);
							storeFileInfo.setFilesBlocksInfoLoaded(true);
						} else {
							fileBlocksInfo.merge(saveResponseFileBlocksInfo);
						}
					}
				}
			}
			// Called once, after every file has been processed.
			zalmerioFilesInfo.update();
		}
	}
	
	protected void handleLogIndexingInfoWrapper(LogIndexingInfoWrapper indexingInfoWrapper) {
		String lbmId = indexingInfoWrapper.getLbmId();
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if(auditIncomingClusterMessageDetails) {
			String lbmName = logInfo != null ? logInfo.getLbmName() : "NA";
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(), "CHANGE", "Update cluster data", "DATA_STORE",
					"Updating log indexing info for " + lbmName + " (" + lbmId + ")");
		}
		// An unknown log or a null indexing info leaves everything unchanged. A new info replaces
		// the old one, and then the log's default searcher is refreshed.
		if(logInfo != null) {
			LogIndexingInfo logIndexingInfo = indexingInfoWrapper.getLogIndexingInfo();
			if(logIndexingInfo != null) {
				logInfo.setLogIndexingInfo(logIndexingInfo);
				SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
			}
		}
	}
	
	/**
	 * Valid results are prepared with postReadSerializable and then used to build the cache query.
	 * Otherwise the query names only this log, which is always sent when the results are null and,
	 * for invalid non-null results, sent when reloadNotValidResults is true (its default). Both
	 * caches always receive the same query.
	 */
	protected void handleLogAnalyticsInfoWrapper(LogAnalyticsInfoWrapper analyticsInfoWrapper) {
		String lbmId = analyticsInfoWrapper.getLbmId();
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if(auditIncomingClusterMessageDetails) {
			String lbmName = logInfo != null ? logInfo.getLbmName() : "NA";
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(), "CHANGE", "Update cluster data", "DATA_STORE",
					"Updating log analytics info for " + lbmName + " (" + lbmId + ")");
		}
		if(logInfo != null) {
			LogAnalyticsInfo logAnalyticsInfo = analyticsInfoWrapper.getLogAnalyticsInfo();
			if(logAnalyticsInfo != null) {
				ComputationResults compResults = logAnalyticsInfo.getLastResults();
				if(isComputationResultsValid(compResults)) {
					compResults.postReadSerializable();
					DashboardUpdateCacheQuery dashboardUpdateCacheQuery = new DashboardUpdateCacheQuery(compResults);
					DashboardDataManager.getInstance().updateLogCache(dashboardUpdateCacheQuery);
					EnhancementsBridgeServiceHelper.updateAnalyticsLogCache(dashboardUpdateCacheQuery);
				} else {
					DashboardUpdateCacheQuery dashboardUpdateCacheQuery = new DashboardUpdateCacheQuery();
					HashSet<String> logs = new HashSet<String>();
					logs.add(lbmId);
					dashboardUpdateCacheQuery.setLogsIds(logs);
					if(compResults == null || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
							"cluster.updateAnalytics.reloadNotValidResults", true)) {
						DashboardDataManager.getInstance().updateLogCache(dashboardUpdateCacheQuery);
						EnhancementsBridgeServiceHelper.updateAnalyticsLogCache(dashboardUpdateCacheQuery);
					}
				}
			}
		}
	}
	
	/**
	 * Results are valid only with positive times, a start before the end, and both times inside
	 * the window. Example: a start time of 0 returns false at the first check.
	 */
	protected boolean isComputationResultsValid(ComputationResults compResults) {
		if(compResults == null) {
			return false;
		}
		long startTime = compResults.getStartTime();
		long endTime = compResults.getEndTime();
		if(startTime <= 0 || endTime <= 0 || startTime >= endTime) {
			return false;
		}
		// accepted range: from ten years back up to two days ahead
		long startTimeLimit = System.currentTimeMillis() - 10*365*24*3600*1000L;
		// 2*24*3600*1000L is 172,800,000 ms.
		long endTimeLimit = System.currentTimeMillis() + 2*24*3600*1000L;
		if(startTime < startTimeLimit || endTime > endTimeLimit) {
			return false;
		}
		return true;
	}
	
	/**
	 * Runs messageArrived once on a fixed message and then exits the JVM. Its positions give
	 * 166949 - 164112 - 4 = 2833 payload bytes, which must hold 2 objects.
	 */
	public static void main(String[] args) {
		UpdateClusterDataConsumerHandler consumerHandler = new UpdateClusterDataConsumerHandler();
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setProperty("clusterMessagesFilePath", "C:\\xplgshare\\logs\\testhost\\cluster\\3\\clustermessages1370419214733");
		message.setProperty("startPosition", "164112");
		message.setProperty("endPosition", "166949");
		message.setProperty("numMessages", "2");
		consumerHandler.messageArrived(message);
		System.exit(0);
	}
}
