/*
 * Keeps the state of one log, keyed by lbmId: settings copied from a LogBrowsingManager, plus four
 * progress records for stored data, indexing, analytics and data consumption. The constructor sets
 * only the id, name and creation time, and initFromLbm fills in the rest, so getters such as
 * getDataVersion return defaults until it runs. Each progress record is built lazily by its getter
 * under its own lock, and each getter returns null in agent mode or when the data volume is
 * disabled. The is…Missing checks compare the data record's last reference key with each
 * consumer's max key. getSegmentIndexerInfos uses the same records to split unindexed data into
 * block ranges for parallel indexers.
 */
package zalmerio.eye;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexingInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.MultiLinearRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.info.LogAnalyticsInfo;
import zalmerio.eye.data.log.info.LogDataConsumerInfo;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.log.listeners.ListenerDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommitError;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.analytics.MultiLogComputationResultsPersistency;
import zalmerio.eye.data.store.file.DataManager;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.tagging.GeneralTagManager;
import zalmerio.eye.tagging.SystemTagManager;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Implements Cloneable for clone below. All fields, including the lock objects and flags, are
 * non-transient, so a serialized instance carries its progress records and lazy-init state with
 * it.
 */
public class LogInfo implements Serializable, Cloneable{

	

	private static final long serialVersionUID = 2960110009845897375L;
	public static final String LOG_INFO_SER_FILE_NAME  = "logInfo.ser";
	public static final String LOG_INDEXING_INFO_UPDATE_FILE_NAME_INDICATOR = "i";
	public static final String LOG_ANALYTICS_INFO_UPDATE_FILE_NAME_INDICATOR = "a";
	
	/**
	 * Only setCollecting in this class moves the state away from idle. Reads and writes of
	 * dataState are serialized on logDataInfoLock.
	 */
	public static final int DATA_STATE_IDLE = 0;
	public static final int DATA_STATE_COLLECTING = 1;
	public static final int DATA_STATE_MAINTENANCE = 2;
	
	/**
	 * Read from configuration when the object is constructed, with a default of 1. Field
	 * initializers do not run on deserialization, so a deserialized instance keeps the value that
	 * was serialized with it. dataCommitOk compares against this limit.
	 */
	protected int MAX_COMMIT_ERRORS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.maxCommitErrors", 1);
	
	protected String lbmId;
	protected String lbmName;
	protected String lbmType;
	protected long lastModified;
	protected String timeZone;
	protected String parentFolder;
	protected String pathToRoot;
	
	protected LbmPersistencyInfo lbmPersistencyInfo;
	protected String logCollectionPolicyId;
	
	protected boolean useIndexing = true;
	protected boolean useAnalytics = true;
	protected boolean useDataConsumer = false;
	
	protected File logBaseDirectory;

	protected boolean isImported = false;
	
	protected String listenerAccountInfoId;
	protected String listenerLogSourceId;
	protected boolean collectAllData = true;
	protected String tags = null;
	protected String sourceTypes = null;

	protected boolean needToVerifyData = false;
	
	/**
	 * Holds one of the DATA_STATE_* values and starts as idle.
	 */
	protected int dataState=DATA_STATE_IDLE;
	
	protected JobStatus jobStatus;
	
	/**
	 * Created on the first addDataError call and stays null until then. dataCommitOk treats null
	 * as "no errors".
	 */
	protected HashMap<String,DataCommitError> commitErrors;
	
	/**
	 * Each record stays null until its getter first runs, unless a setter or updateLogDataInfo
	 * stores one earlier.
	 */
	protected LogDataInfo logDataInfo = null;
	protected LogIndexingInfo logIndexingInfo = null;
	protected LogAnalyticsInfo logAnalyticsInfo = null;
	protected LogDataConsumerInfo logDataConsumerInfo = null;
	
	/**
	 * Set once the lazy getter has built its record. Afterwards a null record, for example after
	 * clearLogIndexingInfo, is not rebuilt by a plain get; only the reset variants rebuild it.
	 */
	protected boolean logDataInfoInitialized = false;
	protected boolean logIndexingInfoInitialized = false;
	protected boolean logAnalyticsInfoInitialized = false;
	protected boolean logDataConsumerInfoInitialized = false;
	
	/**
	 * The lock is an anonymous Serializable rather than a plain Object so that this non-transient
	 * field can be written with the rest of the instance.
	 */
	private Object logDataInfoLock = new Serializable() {
		private static final long serialVersionUID = 1L;
	};
	
	private Object logIndexingInfoLock = new Serializable() {
		private static final long serialVersionUID = 1L;
	};
	
	private Object logAnalyticsInfoLock = new Serializable() {
		private static final long serialVersionUID = 1L;
	};
	
	private Object logDataConsumerInfoLock = new Serializable() {
		private static final long serialVersionUID = 1L;
	};
	
	/**
	 * Evaluated per instance at construction. It is null when virtual hosts are disabled, and then
	 * the mask-column scans in initFromLbm and reset never set virtualHostColumnIndex.
	 */
	protected String virtualHostColName = HostsManager.isVirtualHostEnabled()? HostsManager.getVirtualColumnName() : null;
	/**
	 * Position in the record mask's columns of the column matched to the virtual host column; -1
	 * when no column matched.
	 */
	private int virtualHostColumnIndex=-1;
	
	protected static final Logger log = Logger.getLogger(LogInfo.class);
	
	/**
	 * Resolves the display name from the site's module member when an id is given. An IOException
	 * is logged and leaves lbmName null, so getLbmNameAndId would then print "null (id)".
	 */
	public LogInfo(String lbmId){
		this.lbmId = lbmId;
		ModuleMember mm;
		if (lbmId!=null){
			try {
				mm = SiteManagment.getInstance().getModuleMember(lbmId);
				if (mm!=null){
					this.lbmName = mm.getName();
				}
			} catch (IOException e) {
				LogInfo.log.error("Failed to get log module member from id " + lbmId, e);
			}
		}
		this.lastModified = System.currentTimeMillis();
	}
	
	/**
	 * Replaces logDataInfo with a fresh record, then reconciles it with the commit files in the
	 * log's data directory. If the directory is missing, it returns early and the fresh empty
	 * record remains in the field. Callers reach this through getLogDataInfo, which already holds
	 * the same lock.
	 */
	protected void initLogDataInfo() {
		synchronized (logDataInfoLock) {
			logDataInfo = new LogDataInfo(lbmId);
			
			String dataDir = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
			File directory = new File(dataDir);
			
			if (!directory.exists()){
				return;
			}
			
			DataManager dataManager = new DataManager(directory,lbmId,"Log");
			HashMap infoMap = new HashMap();
			infoMap.put("lbmId",lbmId);
			dataManager.setInfoMap(infoMap);
			
			if (logDataInfo!=null){
				logDataInfo.setLbmPersistencyInfo(getLbmPersistencyInfo());
				DataCommit lastCommit = logDataInfo.getLastDataCommit();
				int lastCommitFileId = dataManager.getLastCommitFileId(directory); // to check if commits were added to folder
				// A reload from disk is needed when no commit is known yet, or when the directory
				// holds a newer commit file. Example: a known commit id of 5 with a newest file id
				// of 7 reloads the last commit and merges its LogDataInfo.
				if (lastCommit == null || lastCommit.getCommitId() < lastCommitFileId){
					try {
						lastCommit = dataManager.loadLastDataCommit(false,false,-2L);
						if (lastCommit instanceof LogFileDataCommit){
							LogDataInfo lastCommitLogDataInfo = ((LogFileDataCommit)lastCommit).getLogDataInfo();
							if (lastCommitLogDataInfo != null){
								logDataInfo.updateFromLogDataInfo(lastCommitLogDataInfo);
							}
							logDataInfo.setLastDataCommit(lastCommit);
						}
					} catch (Exception e) {
						LogInfo.log.error("Failed to load last data commit from directory " + directory,e);
					}
					
				}
			}
			// The lock is reentrant, so calling the synchronized setter here, inside the same
			// lock, does not deadlock.
			setLogDataInfo(logDataInfo);
		}
	}
	
	/**
	 * Works copy-on-write: it clones the current indexing record, applies the changes to the
	 * clone, then swaps the reference. Code holding the old object therefore never sees a
	 * half-applied update. The getter may create the record first; when the getter returns null,
	 * nothing happens.
	 */
	public void updateFromIndexingInfo(IndexingInfo indexingInfo){
		synchronized (logIndexingInfoLock) {
			LogIndexingInfo logIndexingInfo = getLogIndexingInfo();
			if (logIndexingInfo != null){
				logIndexingInfo = (LogIndexingInfo)logIndexingInfo.clone();
				// An indexing time of -1 means the time is not set, so the stored last index time
				// is kept.
				if (indexingInfo.getIndexingTime()!=-1){
					logIndexingInfo.setLastIndexTime(indexingInfo.getIndexingTime());
				}
				
				// The record is marked indexed once a min key, a max key or segment info is
				// present. This method never clears the flag.
				boolean isIndexed = false;
				if (indexingInfo.getMinRefKey()!=null){
					logIndexingInfo.setIndexMinRefKey(indexingInfo.getMinRefKey());
					isIndexed = true;
				}
				
				if (indexingInfo.getMaxRefKey()!=null){
					logIndexingInfo.setIndexMaxRefKey(indexingInfo.getMaxRefKey());
					isIndexed = true;
				}
				
				IndexSegmentsInfo indexSegmentsInfo = indexingInfo.getSegmentsInfo();
				if (indexSegmentsInfo!=null){
					// The segments info is cloned so that later changes to the caller's
					// IndexingInfo do not alter the stored record.
					logIndexingInfo.setIndexSegmentsInfo((IndexSegmentsInfo) indexSegmentsInfo.clone());
					isIndexed = true;
				}
				
				if (isIndexed){
					logIndexingInfo.setIndexed(true);
				}
				
				setLogIndexingInfo(logIndexingInfo);
			}
		}
	}
	
	/**
	 * Unlike updateFromIndexingInfo, this mutates the current record in place under the indexing
	 * lock. It creates the segments container when the first segment arrives, then appends the
	 * segment.
	 */
	public void updateFromIndexSegmentInfo(IndexSegmentInfo indexSegmentInfo){
		synchronized (logIndexingInfoLock) {
			LogIndexingInfo logIndexingInfo = getLogIndexingInfo();
			IndexSegmentsInfo indexSegmentsInfo = logIndexingInfo.getIndexSegmentsInfo();
			if (indexSegmentsInfo == null){
				indexSegmentsInfo = new IndexSegmentsInfo(lbmId);
				logIndexingInfo.setIndexSegmentsInfo(indexSegmentsInfo);
			}
			indexSegmentsInfo.addSegmentInfo(indexSegmentInfo);
		}
	}
	
	/**
	 * The analytics max key only moves when a non-null key is passed. The current hourly results
	 * are always replaced, including with null.
	 */
	public void updateAnalyticsInfo(String dataRefKey, MultiLogComputationResultsPersistency currentMultiCompResultsPersistency){
		synchronized (logAnalyticsInfoLock) {
			LogAnalyticsInfo logAnalyticsInfo = getLogAnalyticsInfo();
			if (dataRefKey!=null){
				logAnalyticsInfo.setAnalyticsMaxRefKey(dataRefKey);
			}
			
			logAnalyticsInfo.setCurrentHourlyResults(currentMultiCompResultsPersistency);
		}
	}
	
	/**
	 * Advances the consumer's max key only when a non-null key is given; a null key leaves the
	 * record unchanged.
	 */
	public void updateDataConsumerInfo(String dataRefKey){
		synchronized (logDataConsumerInfoLock) {
			LogDataConsumerInfo logDataConsumerInfo = getLogDataConsumerInfo();
			if (dataRefKey!=null){
				logDataConsumerInfo.setDataConsumerMaxRefKey(dataRefKey);
			}
		}
	}
	
	/**
	 * Copies a LogBrowsingManager's settings into this object, builds the persistency info,
	 * resolves the log's base directory and registers its tags. It is synchronized on the
	 * instance, which is a different monitor from the four record locks. A null lbm leaves
	 * everything untouched.
	 */
	protected synchronized void initFromLbm(LogBrowsingManager lbm){
		if (lbm!=null){
			this.setLbmName(lbm.getName());
			this.setLbmType(lbm.getType());
			TimeZone lbmTimeZone = lbm.getTimeZone();
			// A null time zone becomes the JVM default through setTimeZone.
			setTimeZone(lbmTimeZone !=null? lbmTimeZone.getID() : null);
			String logCollectionPolicyId = lbm.getLogCollectionPolicyId();
			LogCollectionPolicy logCollectionPolicy = null;
			// The policy is looked up only for a non-empty id. It stays null otherwise, which
			// skips encryption info and the policy file location below.
			if (logCollectionPolicyId!=null && logCollectionPolicyId.length()>0){
				logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			}
			
			this.setLogCollectionPolicyId(logCollectionPolicyId);
	        this.setUseIndexing(lbm.isUseIndexing());
	        // The analytics flag is taken from the manager's dashboard setting.
	        this.setUseAnalytics(lbm.isUseInDashboard());
	        this.setUseDataConsumer(lbm.isUseDataConsumer());
	        this.setImported(lbm.isImported());
	        
	        this.setListenerAccountInfoId(lbm.getListenerAccountInfoId());
	        this.setListenerLogSourceId(lbm.getListenerLogSourceId());
	        this.setCollectAllData(lbm.isCollectAllData());
	        
	        this.setSourceTypes(lbm.getSourceTypes());
			
			int[] storeTransformersColumns = LogAdminHelper.getExpressionDataTransformersColumns(lbm);
			LbmPersistencyInfo lbmPersistencyInfo = new LbmPersistencyInfo(lbmId,lbm.getDataVersion(),lbm.getRecordMask(),storeTransformersColumns);
			
			if (logCollectionPolicy != null){
				lbmPersistencyInfo.setDataEncryptionInfo(logCollectionPolicy.getDataEncryptionInfo());
			}
			// The filter query and date filter are copied into the persistency info before it is
			// stored, so the stored info is complete when it becomes visible.
			updateLbmPersistencyInfo(lbm,lbmPersistencyInfo);
			this.setLbmPersistencyInfo(lbmPersistencyInfo);
			
			// update collection source info
			DataSource onlineDataSource = LogAdminHelper.getOnlineDataSource(lbm);
			ListenerDataSource listenerDs;
			// Listener ids set directly on the manager take priority. The online listener data
			// source fills in only the ids that are still null.
			if (onlineDataSource instanceof ListenerDataSource) {
				listenerDs = (ListenerDataSource)onlineDataSource;
				if (listenerDs!=null){
					if (this.getListenerAccountInfoId() == null){
						this.setListenerAccountInfoId(listenerDs.getListenerAccountInfoId());
					}
					if (this.getListenerLogSourceId() == null){
						this.setListenerLogSourceId(listenerDs.getCollectionSourceId());
					}
				}
			}
			
			// update parent folder
			Module parent = null;
			try {
				parent = SiteManagment.getInstance().getParentModule(lbmId);
			} catch (IOException e) {
				LogInfo.log.error("Failed to get parent module for log " + lbmId, e);
			}
			if (parent!=null){
				this.setParentFolder(parent.getName());
			}
			
			
			// update path
			String pathToRoot = ModuleMembersUtil.getPathToRoot(lbmId,",");
			
			this.setPathToRoot(pathToRoot);
			
			// update location
			if (logCollectionPolicy != null){
				FileLocationInfo fileLocationInfo = logCollectionPolicy.getDefaultFileLocationInfo();
				if (fileLocationInfo!=null && fileLocationInfo.getPath()!=null){
					String path = fileLocationInfo.getPath();
					if (path!=null){
						// Non-word runs in the id are collapsed to one underscore, for example
						// "web logs.2" becomes "web_logs_2" and the directory is
						// <path>/logs/web_logs_2. If that directory is missing but one named with
						// the raw id exists, the raw one is used; if neither exists, the
						// underscored path is still chosen.
						File baseDir = new File(new File(path,"logs"),lbmId.replaceAll("\\W+", "_"));
						if (!baseDir.exists()){
							File baseDirWithSpecialChars = new File(new File(path,"logs"),lbmId);
							if (baseDirWithSpecialChars.exists()){
								setLogBaseDirectory(baseDirWithSpecialChars);
							}else{
								setLogBaseDirectory(baseDir);
							}
						}else{
							setLogBaseDirectory(baseDir);
						}
					}
				}
			}
			
			// a policy without a file location of its own: the log's folder where the data store keeps it
			if (getLogBaseDirectory() == null) {
				setLogBaseDirectory(ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId));
			}
			// A <lbmId>.xml file in the data store's log directory marks the log as needing data
			// verification. The flag is only ever set to true here, never cleared.
			String fileInLogDataDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId).getAbsolutePath() + "/" + lbmId + ".xml";
			
			File f = new File(fileInLogDataDirectory);
			if (f.exists()){
				this.setNeedToVerifyData(true);
			}
			
			// Tags are registered under separate categories: user tags, system tags, source types,
			// system types and user field types. Any exception is logged and skips the remaining
			// registrations, but the settings applied above are kept.
			try {
				if (lbm.getTags() !=null){
					String tags = lbm.getTags().trim();
					if (tags.length()>0){
						GeneralTagManager.getInstance().addSimpleTags(tags, "Log", lbm.getId());
					}
				}
				
				if (lbm.getSystemTags() !=null){
					String tags = lbm.getSystemTags().trim();
					if (tags.length()>0){
						SystemTagManager.getInstance().addMultiSystemTags(tags, "Log", lbm.getId());
					}
				}
				
				if (lbm.getSourceTypes() !=null){
					String types = lbm.getSourceTypes().trim();
					if (types.length()>0){
						GeneralTagManager.getInstance().addSimpleTags(types, "SourceLogType", lbm.getId());
					}
					// System type names are registered one by one, and only when source types are
					// set.
					List<String> sourceTypesIds = lbm.getSystemsTypesName();
			        if(sourceTypesIds != null && !sourceTypesIds.isEmpty() ){
			    	  for( String sourceTypesId : sourceTypesIds){
			    		  	GeneralTagManager.getInstance().addSimpleTags(sourceTypesId, "SystemLogType", lbm.getId());
			    	  }
			        }
				}
				
				RecordMask mask = lbm.getRecordMask();
				StringBuilder bldr = null;
				if (mask != null){
					MaskColumn[] columns = mask.getMaskColumns();
					if (columns!=null){
						for (int i=0;i<columns.length;i++){
							MaskColumn column = columns[i];
							String fieldTypes = column.getFieldTypes();
							// A column counts as the virtual host column when the configured
							// column name ends with its field type. When several columns match,
							// the last one wins.
							if (virtualHostColName!=null && StringUtil.isNotEmpty(fieldTypes) && virtualHostColName.endsWith(fieldTypes)) {
								virtualHostColumnIndex = i;
							}
							if (column!=null && fieldTypes!=null && fieldTypes.length()>0){
								if (bldr == null){
									bldr = new StringBuilder();
								}
								// The non-empty field types are joined with commas, and the
								// trailing comma is removed before registration. For example,
								// types "ip", "" and "url" give "ip,url".
								bldr.append(fieldTypes+",");
							}
						}
					}
					
					if (bldr!=null){
						bldr.deleteCharAt(bldr.length()-1);
						GeneralTagManager.getInstance().addSimpleTags(bldr.toString(), "UserFieldTypes", lbm.getId());
					}
				}
				
				
			} catch (Exception e) {
				LogInfo.log.error("Failed to update tags " + lbm.getTags() + " , " + lbm.getSystemTags() + " , " + lbm.getSourceTypes(), e);
			}
		}
	}
	
	/**
	 * Undoes the tag registrations made by initFromLbm for the given manager and recomputes
	 * virtualHostColumnIndex. All other fields are left unchanged. Exceptions are logged, and they
	 * stop the remaining removals.
	 */
	public void reset(LogBrowsingManager lbm) {
		if (lbm!=null){
			try {
				if (lbm.getTags() !=null){
					String tags = lbm.getTags().trim();
					if (tags.length()>0){
						GeneralTagManager.getInstance().removeSimpleTag(tags, "Log", lbm.getId());
					}
				}
				
				if (lbm.getSystemTags() !=null){
					String tags = lbm.getSystemTags().trim();
					if (tags.length()>0){
						SystemTagManager.getInstance().removeMultiSystemTags(tags, "Log", lbm.getId());
					}
				}
				
				if (lbm.getSourceTypes() !=null){
					String types = lbm.getSourceTypes().trim();
					if (types.length()>0){
						GeneralTagManager.getInstance().removeSimpleTags(types, "SourceLogType", lbm.getId());
					}
				}
				
				// Unlike in initFromLbm, system type tags are removed even when the manager has no
				// source types.
				List<String> sourceTypesIds = lbm.getSystemsTypesName();
		        if(sourceTypesIds != null && !sourceTypesIds.isEmpty() ){
		    	  for( String sourceTypesId : sourceTypesIds){
		    		  	GeneralTagManager.getInstance().removeSimpleTags(sourceTypesId, "SystemLogType", lbm.getId());
		    	  }
		        }
				
				RecordMask mask = lbm.getRecordMask();
				StringBuilder bldr = null;
				if (mask != null){
					MaskColumn[] columns = mask.getMaskColumns();
					if (columns!=null){
						for (int i=0;i<columns.length;i++){
							MaskColumn column = columns[i];
							String fieldTypes = column.getFieldTypes();							
							// Here a column matches when its field type appears anywhere in the
							// virtual host column name.
							if (virtualHostColName!=null && StringUtil.isNotEmpty(fieldTypes) && virtualHostColName.contains(fieldTypes)) {
								virtualHostColumnIndex = i;
							}
							if (column!=null && fieldTypes!=null && fieldTypes.length()>0){
								if (bldr == null){
									bldr = new StringBuilder();
								}
								bldr.append(fieldTypes+",");
							}
						}
					}
					
					if (bldr!=null){
						bldr.deleteCharAt(bldr.length()-1);
						GeneralTagManager.getInstance().removeSimpleTags(bldr.toString(), "UserFieldTypes", lbm.getId());
					}
				}
				
				
			} catch (Exception e) {
				LogInfo.log.error("Failed to reset tags " + lbm.getTags() + " , " + lbm.getSystemTags() + " , " + lbm.getSourceTypes(), e);
			}
		}
		
	}
	
	/**
	 * Finds the online linear data source behind the manager's default builder and copies its
	 * filter query and date filter into the persistency info. When the record builder is a
	 * multi-builder, its online record builder's source is used. Otherwise a MultiLogDataSource is
	 * unwrapped to its online source. For a builder that is not a DefaultLinearDataBuilder, the
	 * info is left untouched.
	 */
	protected void updateLbmPersistencyInfo(LogBrowsingManager lbm,LbmPersistencyInfo lbmPersistencyInfo){
		LinearDataBuilder linearDataBuilder = lbm.getDefaultLinearDataBuilder();
		if (linearDataBuilder instanceof DefaultLinearDataBuilder){
			LinearRecordBuilder linearRecordBuilder = ((DefaultLinearDataBuilder)linearDataBuilder).getLinearRecordsBuilder().getLinearRecordBuilder();
			if (linearRecordBuilder instanceof MultiLinearRecordBuilder){
				linearRecordBuilder = ((MultiLinearRecordBuilder)linearRecordBuilder).getOnlineRecordBuilder();
				if (linearRecordBuilder!=null){
					LinearDataSource lds = linearRecordBuilder.getLinearDataSource();
					if (lds!=null){
						lbmPersistencyInfo.setDataFilterQuery(lds.getDataFilterQuery());
						lbmPersistencyInfo.setDataDateFilter(lds.getDataDateFilter());
					}
				}
			}else{
				LinearDataSource lds = linearRecordBuilder.getLinearDataSource();
				if (lds instanceof MultiLogDataSource){
					lds = ((MultiLogDataSource)lds).getOnlineDataSource();
				}
				if (lds!=null){
					lbmPersistencyInfo.setDataFilterQuery(lds.getDataFilterQuery());
					lbmPersistencyInfo.setDataDateFilter(lds.getDataDateFilter());
				}
			}
			
			
		}
	}
	
	/**
	 * Returns -1 until initFromLbm or setLbmPersistencyInfo has supplied persistency info.
	 */
	public int getDataVersion(){
		if (lbmPersistencyInfo!=null){
			return lbmPersistencyInfo.getDataVersion();
		}
		return -1;
	}
	
	@Override
	public Object clone(){
		LogInfo res = null;
		try {
			res = (LogInfo)super.clone();
			if (logDataInfo!=null){
				res.logDataInfo = (LogDataInfo) logDataInfo.clone();
			}
			if (logIndexingInfo!=null){
				res.logIndexingInfo = (LogIndexingInfo) logIndexingInfo.clone();
			}
			if (logAnalyticsInfo!=null){
				res.logAnalyticsInfo = (LogAnalyticsInfo) logAnalyticsInfo.clone();
			}
			if (logDataConsumerInfo!=null){
				res.logDataConsumerInfo = (LogDataConsumerInfo) logDataConsumerInfo.clone();
			}
		} catch (CloneNotSupportedException e) {
			LogInfo.log.error("Failed to clone LogInfo of " + (lbmName!=null? (lbmName + " (" + lbmId +")") : lbmId),e);
		}
		return res;
 	}
	
	/**
	 * Like the store getters below, this may trigger the lazy load from disk. It returns -1 when
	 * the data record is unavailable, for example in agent mode.
	 */
	public long getStoreLastModified(){
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null){
			return logDataInfo.getStoreLastModified();
		}
		return -1;
	}
	
	public int getStoreLastCommitId(){
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null){
			return logDataInfo.getLastDataCommitId();
		}
		return -1;
	}

	/**
	 * Has no effect when the data record is unavailable.
	 */
	public void updateLastCommit(DataCommit lastCommit) {
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null){
			logDataInfo.setLastDataCommit(lastCommit);
		}
	}

	/**
	 * Returns 0 rather than -1 when the data record is unavailable, so callers can add sizes
	 * without checking.
	 */
	public long getSizeInStore() {
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null){
			return logDataInfo.getSize();
		}
		return 0;
	}
	
	public boolean hasDataCommit(){
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null){
			return logDataInfo.getLastDataCommit() != null;
		}
		return false;
	}
	
	/**
	 * Returns the difference in milliseconds between the raw offsets (ZONE_OFFSET, excluding
	 * daylight saving) of the log's zone and the JVM's zone. Example: a log in UTC+2 on a UTC
	 * server gives 7200000. TimeZone.getTimeZone maps an unknown id to GMT.
	 */
	public long getTimeDiff(){
		long timeDiff = 0;
		String timeZoneId = getTimeZone();
		if (timeZoneId!=null && timeZoneId.length()>0){
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
			if (timeZone!=null){
				timeDiff = Calendar.getInstance(timeZone).get(Calendar.ZONE_OFFSET) - Calendar.getInstance().get(Calendar.ZONE_OFFSET);
			}
		}
		return timeDiff;
	}

	/**
	 * Returns true when stored data has a last reference and analytics either has no max key or
	 * lags behind it. It returns false when either record is unavailable or when no data is stored
	 * yet.
	 */
	public boolean isAnalyticsDataMissing() {
		LogAnalyticsInfo logAnalyticsInfo = getLogAnalyticsInfo();
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null && logAnalyticsInfo!=null){
			String lastDataInfoRefKey = logDataInfo.getLastDataRef();
			String lastAnalyticsInfoRefKey = logAnalyticsInfo.getAnalyticsMaxRefKey();
			if (lastDataInfoRefKey!=null){
				if (lastAnalyticsInfoRefKey==null){
					return true;
				}else{
					StoreFileDataReference lastDataInfoRef = StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
					StoreFileDataReference lastAnalyticsInfoRef = StoreFileDataReference.createStoreFileDataReference(lastAnalyticsInfoRefKey);
					// means that data ahead of analytics info
					return lastDataInfoRef.compareToDataRef(lastAnalyticsInfoRef) > 0;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the same rule as isAnalyticsDataMissing, applied to the indexing record's max key.
	 */
	public boolean isIndexingMissing() {
		LogIndexingInfo logIndexingInfo = getLogIndexingInfo();
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null && logIndexingInfo!=null){
			String lastDataInfoRefKey = logDataInfo.getLastDataRef();
			String lastIndexingInfoRefKey = logIndexingInfo.getIndexMaxRefKey();
			
			if (lastDataInfoRefKey!=null){
				if (lastIndexingInfoRefKey==null){
					return true;
				}else{
					StoreFileDataReference lastDataInfoRef = StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
					StoreFileDataReference lastIndexingInfoRef = StoreFileDataReference.createStoreFileDataReference(lastIndexingInfoRefKey);
					// means that data ahead of indexing info
					return lastDataInfoRef.compareToDataRef(lastIndexingInfoRef) > 0;
				}
			}			
		}
		return false;
	}

	/**
	 * Uses the same rule as the other checks, applied to the data consumer's max key.
	 */
	public boolean isDataConsumerMissing() {
		LogDataConsumerInfo logDataConsumerInfo= getLogDataConsumerInfo();
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null && logDataConsumerInfo!=null){
			String lastDataInfoRefKey = logDataInfo.getLastDataRef();
			String dataConsumerMaxRefKey = logDataConsumerInfo.getDataConsumerMaxRefKey();
			if (lastDataInfoRefKey!=null){
				if (dataConsumerMaxRefKey==null){
					return true;
				}else{
					StoreFileDataReference lastDataInfoRef = StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
					StoreFileDataReference lastDataConsumerInfoRef = StoreFileDataReference.createStoreFileDataReference(dataConsumerMaxRefKey);
					// means that data ahead of data consumer info
					return lastDataInfoRef.compareToDataRef(lastDataConsumerInfoRef) > 0;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks the opposite direction from isIndexingMissing: an index max key that is ahead of the
	 * data. A missing index key while data exists also counts, but only the ahead case is logged.
	 */
	public boolean isIndexingMismatchWithData() {
		LogIndexingInfo logIndexingInfo = getLogIndexingInfo();
		LogDataInfo logDataInfo = getLogDataInfo();
		if (logDataInfo!=null && logIndexingInfo!=null){
			String lastDataInfoRefKey = logDataInfo.getLastDataRef();
			String lastIndexingInfoRefKey = logIndexingInfo.getIndexMaxRefKey();
			
			if (lastDataInfoRefKey!=null){
				if (lastIndexingInfoRefKey==null){
					return true;
				}else{
					StoreFileDataReference lastDataInfoRef = StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
					StoreFileDataReference lastIndexingInfoRef = StoreFileDataReference.createStoreFileDataReference(lastIndexingInfoRefKey);
					// indexing info ref ahead of data ref is a mismatch
					boolean result = lastDataInfoRef.compareToDataRef(lastIndexingInfoRef) < 0;
					if (result){
						log.error("Index mismatch between index refs and data refs for log " + lbmId  + " , lastDataInfoRef="+lastDataInfoRef + " , lastIndexingInfoRef="+lastIndexingInfoRef);
					}
					return result;
				}
			}			
		}
		return false;
	}
	
	/**
	 * With no bounds given, returns the whole stored size. Otherwise a missing lower bound becomes
	 * the reference (0,0,0,0,0) and a missing upper bound becomes the data's last reference before
	 * the size difference is taken. Returns -1 when the data record is unavailable.
	 */
	public long getMissingIndexedDataSize(StoreFileDataReference minRef, StoreFileDataReference maxRef) {
		LogDataInfo logDataInfo = getLogDataInfo();
		long dataSizeToIndex = -1;
		if (logDataInfo!=null){
			String lastDataInfoRefKey = logDataInfo.getLastDataRef();
			if (minRef == null && maxRef == null){
				dataSizeToIndex = logDataInfo.getSize();
			}else{
				if (minRef == null){
					minRef = new StoreFileDataReference(0,0,0,0,0);
				}
				if (maxRef == null){
					maxRef = StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
				}
				dataSizeToIndex = logDataInfo.getSizeDiff(minRef, maxRef);
			}
			
		}
		
		return dataSizeToIndex;
	}
	
	/**
	 * Mirrors getMissingIndexedDataSize but counts events. With no bounds, it returns the number
	 * of uids.
	 */
	public long getMissingIndexedEventsNumber(StoreFileDataReference minRef, StoreFileDataReference maxRef) {
		LogDataInfo logDataInfo = getLogDataInfo();
		long numEventsToIndex = -1;
		if (logDataInfo!=null){
			String lastDataInfoRefKey = logDataInfo.getLastDataRef();
			if (minRef == null && maxRef == null){
				numEventsToIndex = logDataInfo.getNumberOfUids();
			}else{
				if (minRef == null){
					minRef = new StoreFileDataReference(0,0,0,0,0);
				}
				if (maxRef == null){
					maxRef = StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
				}
				numEventsToIndex = logDataInfo.getEventsDiff(minRef, maxRef);
			}
			
		}
		
		return numEventsToIndex;
	}
	
	/**
	 * Splits the unindexed data into consecutive block ranges of about one configured segment size
	 * each, one range per indexer. It returns null unless at least two ranges result. The last
	 * range has a null max reference, meaning it runs to the end of the data.
	 */
	public DefaultIndexingHelper.SegmentIndexerInfo[] getSegmentIndexerInfos(String currSegmentMinRefKey, String currSegmentMaxRefKey){
		LogIndexingInfo logIndexingInfo = getLogIndexingInfo();
		LogDataInfo logDataInfo = getLogDataInfo();
		StoreFileDataReference lastDataInfoRef = null;
		long lastDataInfoRefBlockId = -1;
		long dataSizeToIndex = -1;
		if (logDataInfo!=null){
			long averageBlockSize = logDataInfo.getAverageBlockSize();
			String lastDataInfoRefKey = logDataInfo.getLastDataRef();
			lastDataInfoRef = StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
			lastDataInfoRefBlockId = lastDataInfoRef.getBlockId();
			// The amount to index is the whole store when there is no indexing record or no
			// segments yet. Otherwise it is the size between the last segment's max reference and
			// the data's last reference.
			if (logIndexingInfo == null){
				dataSizeToIndex = logDataInfo.getSize();
			}else{
				IndexSegmentsInfo indexSegmentsInfo = logIndexingInfo.getIndexSegmentsInfo();
				if (indexSegmentsInfo!=null && indexSegmentsInfo.getLastSegmentId()>0){
					IndexSegmentInfo lastSegmentInfo = indexSegmentsInfo.getLastSegmentInfo();
					String lastIndexingInfoRefKey = lastSegmentInfo != null? lastSegmentInfo.getSegmentMaxRefKey() : null;
					if (lastDataInfoRefKey!=null){
						if (lastIndexingInfoRefKey==null){
							dataSizeToIndex = logDataInfo.getSize();
						}else{
							StoreFileDataReference lastIndexingInfoRef = StoreFileDataReference.createStoreFileDataReference(lastIndexingInfoRefKey);
							dataSizeToIndex = logDataInfo.getSizeDiff(lastIndexingInfoRef, lastDataInfoRef);
						}
					}	
				}else{
					dataSizeToIndex = logDataInfo.getSize();
				}
			}
			
			// A size of zero or less, including the -1 left when the data has no last reference,
			// means there is nothing to split.
			if (dataSizeToIndex <= 0){
				return null; // no new data to index
			}
			
			int lbmDataVersion = lastDataInfoRef.getLbmDataVersion();
			
			long currDataRefMaxBlockId = -1;
			
			if (dataSizeToIndex != -1){
				long indexSegmentDataSize = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.maxSegmentDataSize", 2147483648L);
				if (indexSegmentDataSize<=0){
					return null;
				}
				// Splitting happens only when the data covers at least two whole segments.
				// Example: with the default segment size of 2147483648, 5000000000 gives 2
				// indexers and continues, while 4000000000 gives 1 and returns null.
				int numIndexers = (int)(dataSizeToIndex / indexSegmentDataSize);
				if (numIndexers <= 1){
					return null;
				}
				// Block ids advance by this many blocks per segment. The segment size is converted
				// to blocks using the average block size.
				long numberOfBlocksInSegment = indexSegmentDataSize / averageBlockSize;
				
				List<DefaultIndexingHelper.SegmentIndexerInfo> segmentIndexerInfosList = new ArrayList<DefaultIndexingHelper.SegmentIndexerInfo>();
				StoreFileDataReference currSegmentMinRef = currSegmentMinRefKey!=null? StoreFileDataReference.createStoreFileDataReference(currSegmentMinRefKey) : null;
				StoreFileDataReference currSegmentMaxRef = currSegmentMaxRefKey!=null? StoreFileDataReference.createStoreFileDataReference(currSegmentMaxRefKey) : null;
				
				// With no in-progress segment, the walk starts at the data's first block. Note
				// that this start does not depend on where the size estimate above began.
				if (currSegmentMinRef == null && currSegmentMaxRef == null){
					currDataRefMaxBlockId = logDataInfo.getFirstBlockId();
				}
				
				// set first indexer
				boolean firstIndexer = true;
				while(true){
					StoreFileDataReference segmentMinRef = null;
					StoreFileDataReference segmentMaxRef = null;
					// With an in-progress segment, the first range continues from its max
					// reference. It takes as many blocks as the segment still lacks, and at least
					// one. Example: 100 blocks per segment and a current segment spanning blocks
					// 40 to 70 give a first range from 70 to block 140.
					if (firstIndexer && currSegmentMinRef != null && currSegmentMaxRef != null){
						long currSegmentMinBlock = currSegmentMinRef.getBlockId();
						long currSegmentMaxBlock = currSegmentMaxRef.getBlockId();
						long currSegmentNumberOfBlocks = currSegmentMaxBlock - currSegmentMinBlock;
						long currSegmentNumberOfMissingBlock = numberOfBlocksInSegment - currSegmentNumberOfBlocks;
						if (currSegmentNumberOfMissingBlock <=0 ){
							currSegmentNumberOfMissingBlock = 1;
						}
						segmentMinRef = currSegmentMaxRef;
						long maxRefBlockId = currSegmentMaxBlock + currSegmentNumberOfMissingBlock;
						segmentMaxRef = new StoreFileDataReference(lbmDataVersion,-1,maxRefBlockId,0,0);
						DefaultIndexingHelper.SegmentIndexerInfo segmentIndexerInfo = new DefaultIndexingHelper.SegmentIndexerInfo(segmentMinRef,segmentMaxRef);
						segmentIndexerInfosList.add(segmentIndexerInfo);
						currDataRefMaxBlockId = maxRefBlockId;
					}else{
						// Reached only when exactly one of the current segment keys was given. The
						// range then starts at that key, which may be null, and ends at block
						// numberOfBlocksInSegment.
						if (currDataRefMaxBlockId == -1){ // first segment
							segmentMinRef = currSegmentMaxRef;
							currDataRefMaxBlockId = numberOfBlocksInSegment;
							if (currDataRefMaxBlockId < lastDataInfoRefBlockId){
								segmentMaxRef = new StoreFileDataReference(lbmDataVersion,-1,currDataRefMaxBlockId,0,0);
							}
						}else{
							// Each later range starts where the previous one ended. Its max
							// reference becomes null once the walk reaches the data's last block.
							// Example: first block 0, 100 blocks per segment and last block 250
							// give ranges 0–100, 100–200 and 200–end, so three entries are
							// returned.
							long currDataRefMinBlockId = currDataRefMaxBlockId;
							segmentMinRef = new StoreFileDataReference(lbmDataVersion,-1,currDataRefMinBlockId,0,1);
							currDataRefMaxBlockId += numberOfBlocksInSegment;
							if (currDataRefMaxBlockId < lastDataInfoRefBlockId){
								segmentMaxRef = new StoreFileDataReference(lbmDataVersion,-1,currDataRefMaxBlockId,0,0);
							}
						}
						DefaultIndexingHelper.SegmentIndexerInfo segmentIndexerInfo = new DefaultIndexingHelper.SegmentIndexerInfo(segmentMinRef,segmentMaxRef);
						segmentIndexerInfosList.add(segmentIndexerInfo);
						
						if (currDataRefMaxBlockId >= lastDataInfoRefBlockId){
							if (segmentIndexerInfosList.size()>1){
								return segmentIndexerInfosList.toArray(new DefaultIndexingHelper.SegmentIndexerInfo[segmentIndexerInfosList.size()]);
							}
							return null;
						}
					}
					firstIndexer = false;
				}
				
			}
		}
		return null;
	}

	/**
	 * The map is created with a double-checked lock on the instance. The first error for a commit
	 * id creates its entry, and later errors for the same id are appended to it.
	 */
	public void addDataError(String commitId, String error) {
		if (commitErrors == null){
			synchronized (this) {
				if (commitErrors == null){
					commitErrors = new HashMap<String,DataCommitError>();
				}
			}
		}
		DataCommitError commitError = commitErrors.get(commitId);
		if (commitError == null){
			commitError = new DataCommitError(commitId,error);
			commitErrors.put(commitId, commitError);
		}else{
			commitError.addError(error);
		}
	}

	/**
	 * A commit stays acceptable while its error count is below MAX_COMMIT_ERRORS. With the default
	 * of 1, a single recorded error makes it fail. Commit ids with no errors recorded are always
	 * accepted.
	 */
	public boolean dataCommitOk(String commitId) {
		if (commitErrors ==  null){
			return true;
		}
		DataCommitError commitError = commitErrors.get(commitId);
		if (commitError == null){
			return true;
		}else{
			return commitError.getNumberOfErrors() < MAX_COMMIT_ERRORS;
		}
		
	}

	/**
	 * Returns false when there is no policy id or the policy cannot be found. Otherwise the
	 * policy's own canRun decides.
	 */
	public boolean canRunCollection() {
		String logCollectionPolicyId = getLogCollectionPolicyId();
		LogCollectionPolicy logCollectionPolicy;
		if (logCollectionPolicyId!=null && logCollectionPolicyId.length()>0){
			logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			if (logCollectionPolicy!=null){
				return logCollectionPolicy.canRun();
			}
		}
		return false;
	}

	public String getLbmNameAndId() {
		return lbmName + " (" + lbmId +")";
	}

	public void setCollecting() {
		setDataState(DATA_STATE_COLLECTING);
	}

	public boolean isNeedToVerifyData() {
		return needToVerifyData;
	}

	public void setNeedToVerifyData(boolean needToVerifyData) {
		this.needToVerifyData = needToVerifyData;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getLbmName() {
		return lbmName;
	}

	public void setLbmName(String lbmName) {
		this.lbmName = lbmName;
	}

	public String getLbmType() {
		return lbmType;
	}

	public void setLbmType(String lbmType) {
		this.lbmType = lbmType;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * A null id is replaced with the JVM default zone id. So once set through this setter, the
	 * field is never null, but it is null before the first call.
	 */
	public void setTimeZone(String timeZone) {
		if (timeZone==null){
			timeZone = TimeZone.getDefault().getID();
		}
		this.timeZone = timeZone;
	}
	
	


	public String getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}
	
	public String getPathToRoot() {
		return pathToRoot;
	}

	public void setPathToRoot(String pathToRoot) {
		this.pathToRoot = pathToRoot;
	}

	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}

	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public boolean isUseIndexing() {
		return useIndexing;
	}

	public void setUseIndexing(boolean useIndexing) {
		this.useIndexing = useIndexing;
	}

	public boolean isUseAnalytics() {
		return useAnalytics;
	}

	public void setUseAnalytics(boolean useAnalytics) {
		this.useAnalytics = useAnalytics;
	}
	
	public boolean isUseDataConsumer() {
		return useDataConsumer;
	}

	public void setUseDataConsumer(boolean useDataConsumer) {
		this.useDataConsumer = useDataConsumer;
	}

	public File getLogBaseDirectory() {
		return logBaseDirectory;
	}

	public void setLogBaseDirectory(File logBaseDirectory) {
		this.logBaseDirectory = logBaseDirectory;
	}

	public boolean isImported() {
		return isImported;
	}

	public void setImported(boolean isImported) {
		this.isImported = isImported;
	}

	public boolean isCollectAllData() {
		return collectAllData;
	}

	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}

	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}

	public void setListenerAccountInfoId(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}
	
	/**
	 * Guarded by the data record's lock rather than by the instance, so state changes are
	 * serialized with data record loading.
	 */
	public int getDataState() {
		synchronized (logDataInfoLock) {
			return dataState;
		}		
	}
	
	public void setDataState(int dataState) {
		synchronized (logDataInfoLock) {
			this.dataState = dataState;
		}
	}
	
	



	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	/**
	 * Returns null in agent mode or when the data volume is disabled, before taking the lock.
	 * Otherwise the record is loaded from disk once. After that, even setLogDataInfo(null) does
	 * not trigger another load, because the initialized flag stays set.
	 */
	public LogDataInfo getLogDataInfo() {
		if (Configuration.getInstance().isAgentMode() || SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()){
			return null;
		}
		synchronized (logDataInfoLock) {
			if (logDataInfo == null && !logDataInfoInitialized){
				initLogDataInfo();
				logDataInfoInitialized = true;
			}
			return logDataInfo;
		}
	}
	
	public void setLogDataInfo(LogDataInfo logDataInfo) {
		synchronized (logDataInfoLock) {
			this.logDataInfo = logDataInfo;
		}
	}
	
	/**
	 * The first incoming record is stored as a clone, so the caller's later changes do not leak
	 * in. Once a record exists, the incoming one is merged into it in place. This method does not
	 * trigger the lazy load from disk.
	 */
	public void updateLogDataInfo(LogDataInfo logDataInfo){
		synchronized (logDataInfoLock) {
			if (this.logDataInfo == null){
				if (logDataInfo!=null){
					logDataInfo = (LogDataInfo)logDataInfo.clone();
				}
				this.logDataInfo = logDataInfo;
			}else{
				this.logDataInfo.updateFromLogDataInfo(logDataInfo);
			}
		}
	}

	public LogIndexingInfo resetLogIndexingInfo() {
		return getLogIndexingInfo(true);
	}
	
	public LogIndexingInfo getLogIndexingInfo() {
		return getLogIndexingInfo(false);
	}
	
	/**
	 * reset always replaces the record with a freshly initialized one, discarding any indexing
	 * progress. Without reset, the record is built at most once.
	 */
	public LogIndexingInfo getLogIndexingInfo(boolean reset) {
		if (Configuration.getInstance().isAgentMode() || SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()){
			return null;
		}
		synchronized (logIndexingInfoLock) {
			if (reset || (logIndexingInfo == null && !logIndexingInfoInitialized)){ 
				logIndexingInfo = new LogIndexingInfo(lbmId);
				logIndexingInfo.init();
				setLogIndexingInfo(logIndexingInfo);
				logIndexingInfoInitialized = true;
			}
			return logIndexingInfo;
		}
	}

	/**
	 * The record stays null for plain getters until a reset, because the initialized flag is not
	 * cleared.
	 */
	public void clearLogIndexingInfo() {
		synchronized (logIndexingInfoLock) {
			logIndexingInfo = null;
		}
	}
	
	public void setLogIndexingInfo(LogIndexingInfo logIndexingInfo) {
		synchronized (logIndexingInfoLock) {
			this.logIndexingInfo = logIndexingInfo;
		}
	}

	public LogAnalyticsInfo resetLogAnalyticsInfo() {
		return getLogAnalyticsInfo(true);
	}
	
	public LogAnalyticsInfo getLogAnalyticsInfo() {
		return getLogAnalyticsInfo(false);
	}
	
	/**
	 * Follows the same reset and lazy-init rules as getLogIndexingInfo, applied to the analytics
	 * record.
	 */
	public LogAnalyticsInfo getLogAnalyticsInfo(boolean reset) {
		if (Configuration.getInstance().isAgentMode() || SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()){
			return null;
		}
		synchronized (logAnalyticsInfoLock) {
			if (reset || (logAnalyticsInfo == null && !logAnalyticsInfoInitialized)){ 
				logAnalyticsInfo = new LogAnalyticsInfo(lbmId);
				logAnalyticsInfo.init();
				setLogAnalyticsInfo(logAnalyticsInfo);
				logAnalyticsInfoInitialized = true;
			}
			return logAnalyticsInfo;
		}
	}

	public void setLogAnalyticsInfo(LogAnalyticsInfo logAnalyticsInfo) {
		synchronized (logAnalyticsInfoLock) {
			this.logAnalyticsInfo = logAnalyticsInfo;
		}
	}
	
	public LogDataConsumerInfo resetLogDataConsumerInfo() {
		return getLogDataConsumerInfo(true);
	}
	
	public LogDataConsumerInfo getLogDataConsumerInfo() {
		return getLogDataConsumerInfo(false);
	}
	
	/**
	 * Follows the same reset and lazy-init rules as getLogIndexingInfo, applied to the data
	 * consumer record.
	 */
	public LogDataConsumerInfo getLogDataConsumerInfo(boolean reset){
		if (Configuration.getInstance().isAgentMode() || SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()){
			return null;
		}
		synchronized (logDataConsumerInfoLock) {
			if (reset || (logDataConsumerInfo == null && !logDataConsumerInfoInitialized)){ 
				logDataConsumerInfo = new LogDataConsumerInfo(lbmId);
				logDataConsumerInfo.init();
				setLogDataConsumerInfo(logDataConsumerInfo);
				logDataConsumerInfoInitialized = true;
			}
			return logDataConsumerInfo;
		}
	}

	public void setLogDataConsumerInfo(LogDataConsumerInfo logDataConsumerInfo) {
		synchronized (logDataConsumerInfoLock) {
			this.logDataConsumerInfo = logDataConsumerInfo;
		}
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getSourceTypes() {
		return sourceTypes;
	}

	public void setSourceTypes(String sourceTypes) {
		this.sourceTypes = sourceTypes;
	}

	public String getListenerLogSourceId() {
		return listenerLogSourceId;
	}

	public void setListenerLogSourceId(String listenerLogSourceId) {
		this.listenerLogSourceId = listenerLogSourceId;
	}

	/**
	 * Returns -1 until initFromLbm or reset finds a mask column matching the virtual host column.
	 */
	public int getVirtualHostColumnIndex() {
		return virtualHostColumnIndex;
	}

	public void setVirtualHostColumnIndex(int virtualHostColumnIndex) {
		this.virtualHostColumnIndex = virtualHostColumnIndex;
	}
	
}
