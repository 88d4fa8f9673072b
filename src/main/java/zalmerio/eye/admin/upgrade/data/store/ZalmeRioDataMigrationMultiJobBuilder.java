/*
 * Builds a group job that migrates storage logs into the data store. createZalmeRioQueueJob reads
 * storageLogsMapping.prop from the migration directory, where each entry maps a storage lbm id to
 * "onlineLbmId;cuId". For each online log that has no processedLogs marker, it builds a child
 * store collection job through getStorageLogCollectionJob. That method loads the storage lbm from
 * logsconf and uses createDataCommit to take a start commit and a read limit from the newest meta
 * file. It also names StorageStoreCollectionAdapterExecutionWrapper so that finished children
 * write their markers. setMigrationDirectory must be called before createZalmeRioQueueJob.
 */
package zalmerio.eye.admin.upgrade.data.store;

import com.zalmerio.logcollection.data.writers.FileWriterMetaData;
import com.zalmerio.logcollection.data.writers.PacketWriterMetaData;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreCollectionJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.logcollection.datasources.ZalmerioCollectionDSMetaData;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.ModuleMembersUtil;

public class ZalmeRioDataMigrationMultiJobBuilder extends ZalmeRioMultiJobBuilder {

	protected static Logger log = Logger.getLogger(ZalmeRioDataMigrationMultiJobBuilder.class);
	
	/**
	 * Must be set before createZalmeRioQueueJob; a null value throws NullPointerException at
	 * setShortJobName.
	 */
	protected File migrationDirectory = null;
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		ArrayList list = new ArrayList();
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataMigration_Group", 	
				"dataStoreCollection", "Data Migration Group");

		details.setShortJobName(migrationDirectory.toString());
		
		details.setExtraData(ZalmeRioDataMigrationJobExecuter.MIGRATION_DIRECTORY_ATT, 
				migrationDirectory);
		
		// The group job itself runs ZalmeRioDataMigrationJobExecuter, which saves the migration
		// status.
		details.setExecuterClass(ZalmeRioDataMigrationJobExecuter.class.getName());

		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(this.getGroupId());
		
		setPriority(JobExecutionPolicy.STORE_COLLECTION_PRIORITY);
		
		// Every child job gets the group job's own id, which ties it to this group.
		final String groupId = multiJob.getJobId();
		
		final DataMigrationInfo dataMigrationInfo = new DataMigrationInfo(migrationDirectory);
		
		final File storageLogsMappingFile = new File(migrationDirectory, "storageLogsMapping.prop");
		// If the mapping file is missing, empty or unreadable, a group job with an empty child
		// list is still returned.
		if (storageLogsMappingFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(storageLogsMappingFile);
				
				final Properties prop = new Properties();
				prop.load(fis);
				if (prop.size() > 0) {
					final File logsConfDirectory 		= new File(migrationDirectory, "logsconf");
					final File collectionDataDirectory	= new File(migrationDirectory, "collectiondata");
					final File processedLogsDirectory	= new File(migrationDirectory, DataMigrationInfo.PROCESSED_LOGS_DIR_NAME);
					
					String storageLbmId;
					String value;
					int index;
					String onlineLbmId;
					String cuId;
					
					final Iterator it = prop.entrySet().iterator();
					while (it.hasNext()) {
						final Map.Entry entry = (Map.Entry)it.next();
						storageLbmId = (String)entry.getKey();
						value 		 = (String)entry.getValue();
						
						// The value is split at its first ';'. For example, "abc;7" gives online
						// id "abc" and cuId "7". An entry without ';', or with a null value, is
						// skipped without a log message.
						if (value != null && (index = value.indexOf(";")) != -1) {
							onlineLbmId = value.substring(0, index);
							cuId  = value.substring(index + 1);
							
							final File processedLogFile = new File(processedLogsDirectory, onlineLbmId);
							// The wrapper names its marker after the job's lbm id, which
							// getStorageLogCollectionJob takes from the online log's LogInfo, so a
							// log that was already collected is not queued again.
							if (processedLogFile.exists()) {
								//already migrated - skipping this log								
							} else {
								final File storageLbmFile = new File(logsConfDirectory, storageLbmId + ".xml");
								// For cuId "7" this is collectiondata/7/0/meta under the migration
								// directory.
								final File metaDataDirectory = new File(collectionDataDirectory + File.separator + cuId + File.separator + "0" + File.separator + "meta");
								
								ZalmeRioQueueJob job = this.getStorageLogCollectionJob(storageLbmId, storageLbmFile, onlineLbmId, metaDataDirectory, dataMigrationInfo, groupId);
								if (job != null) {
									list.add(job);
								}
							}				
						}					
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop early; jobs added before it stay in the list and the
				// group job is still returned.
				log.error("Failed to read migration file " + storageLogsMappingFile, e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						log.error("Failed to close input stream of migration file " + storageLogsMappingFile, e);
					}
				}
			}
		}
		
		// Defaults and the child list are applied whatever number of children was built, including
		// none.
		updateJobDefaults(multiJob);
		
		multiJob.setJobsList(list);	
		
		return multiJob;
	}
	
	/**
	 * Returns null, which means this log is skipped, when the online log is unknown or is a local
	 * data store log. It also returns null when the storage lbm cannot be loaded, when that lbm
	 * has no linear data source, or when meta data exists but gives no commit. An exception while
	 * building is logged and also yields null.
	 */
	public ZalmeRioQueueJob getStorageLogCollectionJob(String storageLbmId, File storageLbmFile, String onlineLbmId, File metaDataDirectory, DataMigrationInfo dataMigrationInfo, String groupId) {
		ZalmeRioQueueJob job = null;
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(onlineLbmId);
		// An online id unknown to LogsManager skips this log only.
		if (logInfo == null) {
			log.error("Online log " + onlineLbmId + " not found, skipping storage log " + storageLbmId);
			return null;
		}
		// Logs already of type DATA_STORE_LOG_TYPE are audited and skipped, so they are not
		// collected into the store again.
		if (logInfo.getLbmType() != null && logInfo.getLbmType().equals("DATA_STORE_LOG_TYPE")) {
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
					"CHANGE", 
					"Data Store Upgrade", 
					"DATA_STORE", 
					"Skip collection of local zalmerio log " + logInfo.getLbmNameAndId() + " (" + ModuleMembersUtil.getPathToRoot(onlineLbmId) + ")");
			
			return null;
		}
		
		try {
			final ZalmeRioDataStoreCollectionJobBuilder storeJobBuilder = new ZalmeRioDataStoreCollectionJobBuilder();
			storeJobBuilder.setLbmId(logInfo.getLbmId());
			storeJobBuilder.setLogCollectionPolicyId(logInfo.getLogCollectionPolicyId());
			storeJobBuilder.setRunDataConsumers(true);

			// The request is pointed at the storage id with update enabled, so the storage lbm is
			// loaded from its old configuration file rather than from the online log.
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest(); 
			lbmRequest.setLbmId(storageLbmId);
			lbmRequest.setDoUpdate(true);
			
			LogBrowsingManager storageLbm = SiteManagment.getInstance().getLogBrowserFromFile(storageLbmFile, lbmRequest);
			if (storageLbm == null) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
						"CHANGE", 
						"Data Store Upgrade", 
						"DATA_STORE", 
						"Failed to initialize collection from storage lbm " + storageLbmId);
				
				return null;
			}
			
			storeJobBuilder.setExtraData("lbm", storageLbm);
			
			// The source is only checked for null here; a storage lbm without one cannot be
			// collected.
			final LinearDataSource lds = storageLbm.getLinearDataBuilder().getLinearDataSource();
			
			if (lds == null) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
						"CHANGE", 
						"Data Store Upgrade", 
						"DATA_STORE", 
						"Failed to fetch linear data source from storage lbm " + storageLbm.getName() + " (" + storageLbmId + ")");
				
				return null;
			}
			
			final MetaDataWrapper metaDataWrapper = createDataCommit(metaDataDirectory);
			// With no meta wrapper at all, the job is still built without a limit or start commit.
			// With a wrapper but no commit, the log is skipped, while a missing limit is only
			// audited.
			if (metaDataWrapper != null) {
				final DataReference limitRef = metaDataWrapper.limitRef;
				if (limitRef != null) {
					storeJobBuilder.setExtraData("limitRef", limitRef);	
				} else {
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
							"CHANGE", 
							"Data Store Upgrade", 
							"DATA_STORE", 
							"Failed to create limit ref from storage lbm " + storageLbm.getName() + " (" + storageLbmId + ")");
				}
				
				final LogFileDataCommit lastCommit = metaDataWrapper.logFileDataCommit;
				if (lastCommit != null) {
					storeJobBuilder.setExtraData("lastCommit", lastCommit);
				} else {
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
							"CHANGE", 
							"Data Store Upgrade", 
							"DATA_STORE", 
							"Failed to create data commit from storage lbm " + storageLbm.getName() + " (" + storageLbmId + ")");
					
					return null;
				}
			}
						
			// The wrapper class is given by its fully qualified name and matches
			// StorageStoreCollectionAdapterExecutionWrapper in this package.
			storeJobBuilder.setExtraData("collectAll", "true");	
			storeJobBuilder.setExtraData("storeCollectionAdapterExecutionWrapper", "zalmerio.eye.admin.upgrade.data.store.StorageStoreCollectionAdapterExecutionWrapper");
			
			// Every child receives the same DataMigrationInfo instance, which the wrapper reads in
			// updateFromExtraDetails to find the processedLogs directory.
			storeJobBuilder.setExtraData(StorageStoreCollectionAdapterExecutionWrapper.DATA_MIGRATION_INFO_ATT, dataMigrationInfo);
			
			if (logInfo != null) {
				final LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
				if(lbmPersistencyInfo != null) {
					storeJobBuilder.setDataFilterQuery(lbmPersistencyInfo.getDataFilterQuery());
				}
			}
			
			storeJobBuilder.setGroupId(groupId);
			
			job = storeJobBuilder.createZalmeRioQueueJob();
		} catch (Exception e) {
			log.error("Failed to add log data store collection job " + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")", e);
		}
		return job;
	}
	
	
	/**
	 * The commit is always non-null when createDataCommit returns a wrapper; limitRef may be null
	 * when no file writer target was found.
	 */
	static class MetaDataWrapper {
		LogFileDataCommit logFileDataCommit;
		DataReference limitRef;
		
		public MetaDataWrapper(LogFileDataCommit logFileDataCommit, DataReference limitRef) {
			this.logFileDataCommit = logFileDataCommit;
			this.limitRef = limitRef;
		}
	}
	
	/**
	 * Picks the newest file in metaDataDir by lastModified. On a tie it compares the numeric part
	 * between the last '_' and ".meta". For example, "x_100.meta" and "x_200.meta" with equal
	 * times give "x_200.meta". If either name lacks that pattern, the later-listed file wins; a
	 * non-numeric part keeps the current choice. A missing directory gives null.
	 */
	protected MetaDataWrapper createDataCommit(File metaDataDir) {
		File latestMetaFile = null;
		long latestMetaFileLastModified = -1;
		final File [] files = metaDataDir.listFiles();
		File file;
		for (int i=0; files != null && i < files.length; i++) {
			file = files[i];
			final long fileLastModified = file.lastModified();
			// -1 marks that no file has been chosen yet, so the first listed file always becomes
			// the candidate.
			if (latestMetaFileLastModified == -1 || latestMetaFileLastModified < fileLastModified) {
				//latest file
				latestMetaFile = file;
				latestMetaFileLastModified = latestMetaFile.lastModified();
			} else {
				if (latestMetaFile != null && latestMetaFileLastModified == fileLastModified) {
					//same timestamp last modified of two files is not guarantee
					//to find the latest meta data file the meta file name suffix is analyzed
					final String latestMetaFileName = latestMetaFile.getName();
					final String fileName = file.getName();
				
					final int latestMetaFileNameIndex0 	= latestMetaFileName.lastIndexOf("_");
					final int fileNameIndex0 			= fileName.lastIndexOf("_");
					final int latestMetaFileNameIndex1 	= latestMetaFileName.lastIndexOf(".meta");
					final int fileNameIndex1 			= fileName.lastIndexOf(".meta");
					
					if (latestMetaFileNameIndex0 != -1 && fileNameIndex0 != -1 &&
							latestMetaFileNameIndex1 != -1 && fileNameIndex1 != -1) {
						String latestMetaFileNameTimestampStr 	= latestMetaFileName.substring(latestMetaFileNameIndex0 + 1, latestMetaFileNameIndex1);
						String fileNameTimestampStr				= fileName.substring(fileNameIndex0 + 1, fileNameIndex1);
						
						if (latestMetaFileNameTimestampStr.length() > 0 && fileNameTimestampStr.length() > 0)
						try {	
							long latestMetaFileNameTimestamp 	= Long.parseLong(latestMetaFileNameTimestampStr);
							long fileNameTimestamp				= Long.parseLong(fileNameTimestampStr);
							if (latestMetaFileNameTimestamp < fileNameTimestamp) {
								latestMetaFile = file;
								latestMetaFileLastModified = latestMetaFile.lastModified();
							}
							
						} catch (Exception e) {}
					
					} else {
						//one of the files is not a metafile or file name are not matching the expected meta file name pattern !!
						latestMetaFile = file;
						latestMetaFileLastModified = latestMetaFile.lastModified();
					}
				} 
			}
		}
		
		if (latestMetaFile != null && latestMetaFile.exists()) {		
			DataReference limitRef = null;
			DataSourceMetaData meta = MetaDataReader.readMetaData(latestMetaFile);
			
			// Only ZalmerioCollectionDSMetaData yields a wrapper; any other meta type, or null,
			// makes the method return null.
			if (meta instanceof ZalmerioCollectionDSMetaData) {
				final ZalmerioCollectionDSMetaData zalmerioCollectionDSMetaData = 
					((ZalmerioCollectionDSMetaData)meta);
				
				final HashMap writersMetaData = zalmerioCollectionDSMetaData.getWritersMetaData();
				if (writersMetaData != null) {
					final Iterator mdid = writersMetaData.values().iterator();
					// Only the first writer in the HashMap's iteration order is used, and that
					// order is unspecified when there are several writers.
					if (mdid.hasNext()) {
						final PacketWriterMetaData pwmd = (PacketWriterMetaData)mdid.next();
						if (pwmd instanceof FileWriterMetaData) {
							final FileWriterMetaData fileWriterMetaData = (FileWriterMetaData)pwmd;
							// The limit is the writer's recorded file size, used as a pointer into
							// the target file named by the writer's file name pattern.
							final long pointer = fileWriterMetaData.getFileSize();
							final LocationInfo targetLocationInfo = fileWriterMetaData.getTarget();
							if (targetLocationInfo instanceof FileLocationInfo) {
								final FileLocationInfo targetFileLocationInfo = (FileLocationInfo)targetLocationInfo;
								final String fileName = targetFileLocationInfo.getFileNamePattern();
								if (fileName != null) {
									final FileDataReference fileDataReference = new FileDataReference();
									fileDataReference.setPointer(pointer);
									final MultiFilesDataReference multiFilesDataRef = 
								 			MultiFilesDataReference.createFileDataReference(fileDataReference, fileName, -1);
									limitRef = multiFilesDataRef;
								}
							}
						}
					}
				}
				
				// The commit's source reference is rebuilt from the meta data's end reference key,
				// so the commit points at the last position that the meta file recorded.
				final String refKey = meta.getEndRefKey();
				final DataReference dsRef = DataReference.createInstanceFromKey(refKey);
				
				final LogFileDataCommit logFileDataCommit = new LogFileDataCommit();
				logFileDataCommit.setSourceMetaData(meta);
				logFileDataCommit.setSourceDataRef(dsRef);
				
				return new MetaDataWrapper(logFileDataCommit, limitRef);
			}
		}
		return null;
	}

	@Override
	protected boolean isUsingLogicPolicyInformation() {
		return true;
	}

	@Override
	protected String getBuilderType() {
		return "dataMigration";
	}

	public File getMigrationDirectory() {
		return migrationDirectory;
	}

	public void setMigrationDirectory(File migrationDirectory) {
		this.migrationDirectory = migrationDirectory;
	}

}
