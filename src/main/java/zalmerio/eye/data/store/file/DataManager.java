/*
 * Stores and loads data commits for one directory. Each commit is a gzip-compressed serialized
 * object in a file named by its commit id with a ".cmt" suffix, and a commit can also live in
 * "temp" or "backup" subdirectories. Loading lists and sorts the commit files, then goes from the
 * end of the sorted array toward its start, reading each file through
 * loadDataCommit(DataCommitRequest), which checks the commit memory cache before deserializing and
 * then loads the commit's extra data. When no commit loads for an object of type "Log", a
 * configured recovery operation runs. It can fall back to a backup commit, move the data folder
 * aside, or raise an alert and throw. Saving writes extra data first and then the commit file,
 * caches it, and marks replaced store files with ".del" markers that removeDeleteFiles later acts
 * on; the infoMap is handed to every commit read.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.cache.handlers.custom.CommitMemoryCacheHandler;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommitDescriptor;
import zalmerio.eye.data.store.DataCommitFilter;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.data.store.log.MemoryLogCommitWrapper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.FileUtil;

/**
 * Each instance is bound to one root directory. objectId and objectType only matter for the Log
 * recovery branch and the alert subject, so an instance built with the one-argument constructor
 * never runs that branch.
 */
public class DataManager {

	/**
	 * Root of the store; temp and backup commits are kept in the "temp" and "backup"
	 * subdirectories beneath it.
	 */
	protected File directory;
	/**
	 * Raw map passed to postReadSerializable and to each FileDataCommitExtraDataInfo built while
	 * loading, so every commit read shares it; null until setExtraData or setInfoMap is called.
	 */
	protected HashMap infoMap;
	/**
	 * Together with objectType, this must be non-null for the load-failure recovery in
	 * loadDataCommits to run; it also keys index, analytics and consumer removal.
	 */
	protected String objectId;
	protected String objectType;
	
	protected static final Logger log = Logger.getLogger(DataManager.class);

	/**
	 * Codes for the configured load-failure operation. Only STOP, CONTINUE_BY_TIME and USE_BACKUP
	 * are matched in loadDataCommits; any other configured value, 3 included, enters neither
	 * branch, so the empty result is returned without error.
	 */
	protected static final int COMMIT_LOAD_FAILURE_OP_STOP = 0;
	protected static final int COMMIT_LOAD_FAILURE_OP_CONTINUE_BY_TIME = 1;
	protected static final int COMMIT_LOAD_FAILURE_OP_USE_BACKUP = 2;
	protected static final int COMMIT_LOAD_FAILURE_OP_RECONSTRUCT_FROM_BACKUP = 3;
	/**
	 * When USE_BACKUP is chosen but no backup commit was loaded, this flag (default true) switches
	 * to the CONTINUE_BY_TIME age checks instead of returning without error.
	 */
	protected static final boolean ALLOW_COMMIT_LOAD_FAILURE_OP_CONTINUE_BY_TIME_FALLBACK = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.allowCommitLoadFailureContinueByTimeOperationFallback", true);
	protected static final int COMMIT_LOAD_FAILURE_OP = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.commitLoadFailureDefaultOperation", COMMIT_LOAD_FAILURE_OP_USE_BACKUP);
	/**
	 * Default is 1000*60*60*24 = 86,400,000 ms, one day; used as the age limit that decides
	 * between raising an error and moving the data folder.
	 */
	protected static final long MAX_TIME_TO_IGNORE_UNUSABLE_COMMIT =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.maxTimeToIgnoreUnsuableCommit", 1000*60*60*24);
	/**
	 * Default 3,600,000 ms, one hour: the oldest commit file must be older than this before the
	 * backup commit replaces the failed ones.
	 */
	protected static final long MIN_TIME_TO_USE_BACKUP_COMMIT =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.minTimeToUseBackupCommit", 1000*60*60);
	/**
	 * Default one hour; a configured -1 removes the age condition in cleanDataCommits, so any
	 * unreferenced file older than the call start can be deleted.
	 */
	protected static final long MIN_TIME_TO_REMOVE_DANGLING_FILES =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.minTimeToRemoveDanglingFiles", 1000l*60*60);
	/**
	 * Master switch for loading only basic extra info for the commits that come after the first
	 * commit accepted by the request's filter.
	 */
	protected static final boolean LOAD_BASIC_ONLY_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.loadBasicOnly.enabled",true);
	
	
	public static final String LOAD_BACKUP_COMMITS_PROP = "loadBackupCommits";
	
	
	/**
	 * With no objectId or objectType, the Log recovery branch of loadDataCommits is skipped and a
	 * failed load just returns what could be read.
	 */
	public DataManager(File directory) {
		this.directory = directory;
	}
	
	public DataManager(File directory , String objectId , String objectType) {
		this.directory = directory;
		this.objectId = objectId;
		this.objectType = objectType;
	}
	
    public ZalmerioFilesInfo loadFilesInfo() throws Exception {
    	
    	// writerInfo.ser holds one serialized ZalmerioFilesInfo. A missing file returns null, while
    	// an unreadable one is logged and rethrown.
    	File writerInfoFile = new File(directory , "writerInfo.ser");
    	
    	if(writerInfoFile.exists() == false) {
    		return null;
    	}
    	
    	ZalmerioFilesInfo filesInfo = null;
    	
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;

    	try {
			fis = new FileInputStream(writerInfoFile);
			ois = new ObjectInputStream(fis);
		    filesInfo = (ZalmerioFilesInfo)ois.readObject();
    	} catch (Exception e) {
			log.error("Failed to load data writer infos from file " + writerInfoFile, e);
			throw e;
		}finally{
			// Closing the ObjectInputStream also closes the wrapped FileInputStream; fis is closed
			// directly only when the ObjectInputStream constructor failed, e.g. on a truncated
			// header.
			if(ois != null){
				try {
					ois.close();
				} catch (IOException e) {}
			}else if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		
		return filesInfo;
    }
    
    /**
     * Overwrites writerInfo.ser with a plain serialized object, unlike the gzip-compressed commit
     * files. Failures are logged and reported as false rather than thrown.
     */
    public boolean saveFilesInfo(ZalmerioFilesInfo filesInfo) {
    	
    	File writerInfoFile = new File(directory , "writerInfo.ser");

    	FileOutputStream fos = null;
    	ObjectOutputStream oos = null;

    	try {
			fos = new FileOutputStream(writerInfoFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(filesInfo);
			// The true result is fixed before the finally block runs, so an error while closing
			// the stream is only logged and the method still returns true.
			return true;
    	} catch (Exception e) {
			log.error("Failed to save writer info to file " + writerInfoFile, e);
		}finally{
			if(oos != null){
				try {
					oos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream for writer info file " + writerInfoFile, e);
				}
			}else if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream for writer info file " + writerInfoFile, e);
				}
			}
		}
		return false;
    }
    
    /**
     * Loads from the instance directory with a default request: extra data for the first commit
     * that loads, lazy loading allowed, no maintenance.
     */
    public DataCommits loadDataCommits() throws Exception {
		return loadDataCommits(directory , new DataCommitsRequest());
	}
    
    public DataCommits loadDataCommits(DataCommitsRequest dataCommitsRequest) throws Exception {
        return loadDataCommits(directory , dataCommitsRequest);
    }
    
    /**
     * The directory parameter is redirected to its "temp" or "backup" child as the request asks.
     * The commits that load are collected, sorted and returned, and a failure for a Log object may
     * trigger backup use, a folder move, or an alert followed by an exception.
     */
    public DataCommits loadDataCommits(File directory , DataCommitsRequest dataCommitsRequest) throws Exception {
		
    	// A missing temp directory, or a temp commit that LogDataStoreHelper reports unusable,
    	// yields an empty DataCommits; in the second case the temp directory is deleted first.
    	if(dataCommitsRequest.isLoadFromTemp()) {
    		directory = new File(directory , "temp");
    		
    		if(!directory.exists()) {
    			return new DataCommits();
    		}
    		
            if(!LogDataStoreHelper.tempCommitUsable(objectId)) {
            	
        		// Guards the recursive delete so that only a directory actually named "temp" is
        		// ever removed.
        		if(directory.getName().equals("temp")) {
        			FileUtil.deleteFile(directory, true);
        		}
    			return new DataCommits();
            }
    	} else if (dataCommitsRequest.isLoadFromBackup()) {
    		directory = new File(directory , "backup");

        	// A missing backup directory is created for later saves and an empty result is
        	// returned, since there is nothing to read yet.
        	if(!directory.exists()) {
        		// Create backup directory
        		directory.mkdirs();
    			return new DataCommits();
        	}
    	}
    	
    	// Null when the directory does not exist or cannot be listed; the loop below and the
    	// recovery branch both check for null and an empty array.
    	File[] commitFiles = getCommitFiles(directory);
    	DataCommits dataCommits = new DataCommits();
    	DataCommit dataCommit = null;
    	String lastCommitFileName = null;
    	
    	if(commitFiles != null && commitFiles.length > 0) {
    		
    		ArrayList commits = new ArrayList();
    		int lastCommitId = 0;
    		// These flags are inverted: false means extra data or detailed infos are still owed.
    		// Each request asks for them while the flag is false, and the first commit that loads
    		// sets both to true. For example, with loadLastCommitExtraData true, files keep being
    		// requested with loadExtraData true until one succeeds, and every later file gets
    		// false.
    		boolean commitExtraDataLoaded = !dataCommitsRequest.isLoadLastCommitExtraData();
    		boolean detailedFileBlockInfosLoaded = !dataCommitsRequest.isLoadLastCommitDetailedFileBlockInfos();
    		boolean allowExtraDataLazyLoading = dataCommitsRequest.isAllowExtraDataLazyLoading();
    		
    		boolean loadBasicOnly = false;
    		boolean loadBasicOnlyEnabled = LOAD_BASIC_ONLY_ENABLED;
    		// In maintenance mode a separate property (default true) decides whether basic-only
    		// loading may be used.
    		if(loadBasicOnlyEnabled && dataCommitsRequest.isMaintenanceMode()) {
    			loadBasicOnlyEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.loadBasicOnly.maintenance.enabled",true);
    		}
    		
    		// Walks from the end of the array sorted by DATA_COMMITS_FILE_COMPARATOR toward index
    		// 0; lastCommitFileName ends up as the name of commitFiles[0].
    		for(int i=commitFiles.length-1 ; i>=0 ; i--) {
    			
    			lastCommitFileName = commitFiles[i].getName();
    			
    			DataCommitRequest dataCommitRequest = new DataCommitRequest(commitFiles[i] , !commitExtraDataLoaded , !detailedFileBlockInfosLoaded , allowExtraDataLazyLoading);
    			dataCommitRequest.setTempCommit(dataCommitsRequest.isLoadFromTemp());
    			dataCommitRequest.setBackupCommit(dataCommitsRequest.isLoadFromBackup());
    			// False until a commit passes the filter; from then on each older file is
    			// requested with basic info only.
    			dataCommitRequest.setLoadExtraBasicInfo(loadBasicOnly);
    			try {
    				// A null result, for example when extra data failed, leaves the flags
    				// unchanged, so the next file is again asked for full extra data.
    				dataCommit = loadDataCommit(dataCommitRequest); 
        			if(dataCommit != null) {
    					// Tracks the largest commit id seen, whatever order the files were read
    					// in.
    					if(dataCommit.getCommitId() > lastCommitId) {
    						lastCommitId = dataCommit.getCommitId();				
    					}
    					commits.add(dataCommit);
    					
    					commitExtraDataLoaded = true;
    					detailedFileBlockInfosLoaded = true;
        				
    					// Once a commit passes the filter, only basic info is loaded for the older commits
            			if(dataCommitsRequest.getDataCommitFilter() != null && 
            			   !loadBasicOnly &&
            			   loadBasicOnlyEnabled && 
            			   dataCommitsRequest.getDataCommitFilter().isCommitOk(dataCommit)) {
            				loadBasicOnly = true;
            			}
    				}
    			}catch (Exception e) {
    				// One unreadable file is logged and skipped; the remaining files are still
    				// tried.
    				log.error("Failed to load data commit from file " + commitFiles[i], e);
    			}
    		}

    		// Sorting by DATA_COMMITS_COMPARATOR makes the returned order independent of the
    		// reverse loading order above.
    		Collections.sort(commits, DataCommits.DATA_COMMITS_COMPARATOR);
            
    		dataCommits.setCommits(commits);
    		dataCommits.setLastCommitId(lastCommitId);
    		dataCommits.setBackup(dataCommitsRequest.isLoadFromBackup());
    	}
    	
    	// Set even when there were no commit files, so callers always get the directory's
    	// modification time.
    	dataCommits.setLastModified(directory.lastModified());
    	
    	if(dataCommitsRequest.isMaintenanceMode()) {
    		// Only maintenance requests delete unreferenced files, and cleanDataCommits itself
    		// skips backup results.
    		cleanDataCommits(dataCommits);
    	}
    	
    	DataCommits backupDataCommits = null;
    	// dataCommit holds the last value assigned in the loop: the result for commitFiles[0] if
    	// that call returned, otherwise the latest earlier result. Backup commits are loaded only
    	// when it is null.
    	if(dataCommitsRequest.isLoadBackupCommits() && commitFiles != null && commitFiles.length > 0 && dataCommit == null) {
    		// The request is cloned so the caller's request is not changed. Clearing
    		// loadBackupCommits stops the recursive call from loading backups of backups.
    		DataCommitsRequest dataBackupCommitsRequest = (DataCommitsRequest)dataCommitsRequest.clone();
    		dataBackupCommitsRequest.setLoadBackupCommits(false);
    		dataBackupCommitsRequest.setLoadFromBackup(true);
    		
    		backupDataCommits = loadDataCommits(directory , dataBackupCommitsRequest);
    		
    		// Set commit ID for Log backup commits
    		List<DataCommit> commits = backupDataCommits.getCommits();
    		if(commits != null && lastCommitFileName != null) {
    			// Backup commits are renumbered to follow the id in lastCommitFileName. For
    			// example, with "57.cmt" and three backup commits, they get ids 57, 58 and 59 in
    			// their sorted order. A non-numeric prefix makes parseInt throw out of this
    			// method, and an id of 0 leaves the backup ids unchanged.
    			int ind = lastCommitFileName.indexOf(".cmt");
    			String commitIdStr = (ind != -1) ? lastCommitFileName.substring(0, ind) : "0";
    			int lastCommitId = Integer.parseInt(commitIdStr);
    			if(lastCommitId > 0) {
	    			for(int i=0 ; i<commits.size() ; i++) {
	    				DataCommit commit = commits.get(i);
	    				commit.setCommitId(lastCommitId++);
	    			}
    			}
    		}
    		
    		backupDataCommits.setBackup(true);
    		dataCommits.setBackupCommits(backupDataCommits);
    	}
    	
    	boolean error = false;
    	LogInfo logInfo = null;
    	
    	// Recovery runs only for a Log object, on a non-backup load, when commit files existed but
    	// the final loop result was null.
    	if(objectId != null && objectType != null && objectType.equals("Log") && !dataCommitsRequest.isLoadFromBackup() && commitFiles != null && commitFiles.length > 0 && dataCommit == null) {
    		DataCommit lastBackupCommit = (backupDataCommits != null) ? backupDataCommits.getLastDataCommit() : null;
        	if(COMMIT_LOAD_FAILURE_OP == COMMIT_LOAD_FAILURE_OP_STOP) {
        		error = true; 
        	} else if(COMMIT_LOAD_FAILURE_OP == COMMIT_LOAD_FAILURE_OP_CONTINUE_BY_TIME || COMMIT_LOAD_FAILURE_OP == COMMIT_LOAD_FAILURE_OP_USE_BACKUP) {
        		// CONTINUE_BY_TIME always checks file ages; USE_BACKUP checks them only when no
        		// backup commit exists and the fallback flag is set.
        		boolean checkIgnoreTime = (COMMIT_LOAD_FAILURE_OP == COMMIT_LOAD_FAILURE_OP_CONTINUE_BY_TIME);
        		if(COMMIT_LOAD_FAILURE_OP == COMMIT_LOAD_FAILURE_OP_USE_BACKUP) {
	        		if(lastBackupCommit != null) {
	        			// The backup is used only when commitFiles[0] was modified more than
	        			// MIN_TIME_TO_USE_BACKUP_COMMIT ago. With the one-hour default, a file
	        			// written 30 minutes ago raises an error instead.
	        			if(System.currentTimeMillis() - commitFiles[0].lastModified() > MIN_TIME_TO_USE_BACKUP_COMMIT) {
			        		ArrayList commits = new ArrayList();
			        		commits.add(lastBackupCommit);
			        		
			        		// Index segments tied to the backup commit's last data reference are
			        		// removed before the backup commit replaces the failed list.
			        		DataReference lastDataRef = ZalmerioDataStoreHelper.getDataCommitLastRef(lastBackupCommit);
			        		if(lastDataRef != null) {
			        			DefaultIndexingHelper.removeIndexSegmentsByReference(objectId, lastDataRef);
			        		}
			        		
		                	// The result becomes a single-commit list holding the backup commit;
		                	// this path logs at error level but does not set error, so no
		                	// exception is thrown.
		                	dataCommits.setCommits(commits);
		                	dataCommits.setLastCommitId(lastBackupCommit.getCommitId());
		                	
		        			String errorMessage = "Data collection warning - possible storage failure. Failed to load all data commits for " + objectId + " from " + directory + " . Commit files: " + commitFiles + ((logInfo != null) ? ", has cached commit: " + logInfo.hasDataCommit() : "") + ". Using backup commit " + lastBackupCommit.getCommitId() + " from " + new Date(lastBackupCommit.getTime());
		                	log.error(errorMessage,new Throwable());
	        			} else {
	        				error = true;
	        			}
	        		} else if(ALLOW_COMMIT_LOAD_FAILURE_OP_CONTINUE_BY_TIME_FALLBACK) {
	            		checkIgnoreTime = true;
	            	}
        		}
        		
        		if(checkIgnoreTime) {
        			// A lone commit file older than the limit is an error. A lone file modified
        			// within the limit, for example one hour ago against the one-day default,
        			// falls through to the folder move.
        			if(commitFiles.length == 1 && System.currentTimeMillis() - commitFiles[0].lastModified() > MAX_TIME_TO_IGNORE_UNUSABLE_COMMIT) {
            			error = true;
            		} else if(commitFiles.length >= 2) {
                		logInfo = LogsManager.getInstance().getLogInfo(objectId);
                		if(logInfo != null && logInfo.hasDataCommit()) {
                			error = true;
                		} else {
                			long lastCommitModified = 0;
                			for(int i=0 ; i<commitFiles.length ; i++) {
                				if(commitFiles[i].lastModified() > lastCommitModified) {
                					lastCommitModified = commitFiles[i].lastModified();
                				}
                			}
                        	
                        	if(System.currentTimeMillis() - lastCommitModified <= MAX_TIME_TO_IGNORE_UNUSABLE_COMMIT) {
                        		error = true;
                        	}
                		}
            		}
        			
        			if(!error) {
        				// Reconstruction mode counts as a successful move without moving anything.
        				// A real move that returns false turns into an error.
        				boolean result = (dataCommitsRequest.isReconstructionMode()) ? true : LogDataStoreHelper.moveDataFolder(objectId);
        				if(!result) {
        					error = true;
        				} else {
        					// After the data folder is set aside, the Log's index, analytics, data
        					// consumer and forward consumer are removed as well, so none of them
        					// refer to the old data.
        					LogDataStoreHelper.removeLogIndex(objectId);
        					LogDataStoreHelper.removeLogAnalytics(objectId);
        					LogDataStoreHelper.removeLogDataConsumer(objectId);
        					LogDataStoreHelper.removeDataForwardConsumer(objectId);
        				}
        			}
        		}
        	}
        }
    	
    	// Failure is reported three ways: a system alert, a fatal log entry with a stack trace,
    	// and an exception to the caller.
    	if(error && commitFiles != null) {
			sendCommitsLoadErrorAlert(directory , commitFiles.length);

    		String errorMessage = "Critical data collection failure - possible storage failure. Failed to load all data commits for " + objectId + " from " + directory + " . Commit files: " + commitFiles + ((logInfo != null) ? ", has cached commit: " + logInfo.hasDataCommit() : "");       	
    		log.fatal(errorMessage, new Throwable());
    		
    		throw new Exception("Failed to load all data commits from " + directory);
    	}
    	
    	return dataCommits;
	}
    
    /**
     * The alert key contains the directory, so repeated failures in one directory share a key. The
     * numeric argument and template name are passed through as they stand.
     */
    protected void sendCommitsLoadErrorAlert(File directory , int numberOfCommitFiles) {
		String key = "dataStore_noCommitsLoaded_" + directory;
		
		String policyId = "monitor_jobs_policy"; 
				
		String subject = "Critical data collection failure - possible storage failure of log " + getObjectId();
		String message = "Failed to load collection data from directory " + directory;
		
		SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.JOBS , 
											key, 
		                                    policyId, 
											"DefaultSystemAlertsTemplate", 
											2, 
											"DATA_STORE_COLLECTION", 
											message);
		
		HashMap<String , Object> extraData = new HashMap<String , Object>();
		extraData.put("ALERT_SUBJECT", subject);
		extraData.put("ALERT_CONTENT", message);
		alert.setExtraData(extraData);
		
		SystemAlertsManager.getInstance().addAlert(alert);
	}
    
    /**
     * Defaults: no detailed file block infos, lazy loading allowed, and a data lazy time of -1.
     */
    public DataCommit loadLastDataCommit() throws Exception {
        return loadLastDataCommit(false , true);
    }
    
    public DataCommit loadLastDataCommit(boolean loadDetailedFileBlockInfos , boolean allowExtraDataLazyLoading) throws Exception {
    	return loadLastDataCommit(directory , loadDetailedFileBlockInfos , allowExtraDataLazyLoading);
    }
    
    public DataCommit loadLastDataCommit(boolean loadDetailedFileBlockInfos , boolean allowExtraDataLazyLoading , long dataLazyTime) throws Exception {
    	return loadLastDataCommit(directory , loadDetailedFileBlockInfos , allowExtraDataLazyLoading , dataLazyTime);
    }
    
    protected DataCommit loadLastDataCommit(File directory , boolean loadDetailedFileBlockInfos , boolean allowExtraDataLazyLoading) throws Exception {
    	return loadLastDataCommit(directory , loadDetailedFileBlockInfos , allowExtraDataLazyLoading , -1);
    }

    /**
     * The first file in reverse sorted order that loads with its extra data is returned. Files
     * that throw are logged and skipped, and null is returned when none load or the directory
     * cannot be listed.
     */
    protected DataCommit loadLastDataCommit(File directory , boolean loadDetailedFileBlockInfos , boolean allowExtraDataLazyLoading , long dataLazyTime) throws Exception {
    	
    	File[] commitFiles = getCommitFiles(directory);
    	DataCommit dataCommit = null;

    	if(commitFiles != null) {
    		for(int i=commitFiles.length-1 ; i>=0 ; i--) {
        		try {
            		DataCommitRequest req = new DataCommitRequest(commitFiles[i] , true , loadDetailedFileBlockInfos , allowExtraDataLazyLoading);
            		// -2 means the lazy time is read from configuration: data.store.dataLazyTime
            		// (default -1), replaced on a cluster master or processor by
            		// data.store.processorDataLazyTime (default 0). Because dataLazyTime is
            		// overwritten, this runs only for the first file tried.
            		if(dataLazyTime == -2) {
            			dataLazyTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.dataLazyTime", -1);
            			if(Configuration.getInstance().isCluster() && Configuration.getInstance().isAllowedMasterOrProcessor(true)) {
            				dataLazyTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.processorDataLazyTime", 0);
            			}
            			
            			// Values from 1 to 9999 are taken as days and converted to milliseconds,
            			// so 7 becomes 7*24*60*60*1000 = 604,800,000. Values of 10000 and above
            			// are used as milliseconds.
            			if(dataLazyTime > 0 && dataLazyTime < 10000) {
            				dataLazyTime = dataLazyTime * 24l * 60l * 60l * 1000l;
            			}

            			// Any resolved time of 0 or more turns on lazy loading for this request.
            			// Later requests keep the caller's flag because the -2 branch no longer
            			// runs.
            			req.setAllowExtraDataLazyLoading(allowExtraDataLazyLoading || dataLazyTime >= 0);
            		}
            		req.setDataLazyTime(dataLazyTime);
            		dataCommit = loadDataCommit(req);
            		if(dataCommit != null) {
            			return dataCommit;
            		}
        		} catch(Exception e) {
        			log.error("Failed to load data commit " + commitFiles[i], e);
        		}
        	}	
    	}
    	
    	return null;
    }
    
    public DataCommit loadDataCommit(String commitId , boolean loadDetailedFileBlockInfos , boolean allowLazyLoadingOfExtraData) throws Exception {
    	return loadDataCommit(directory ,commitId , loadDetailedFileBlockInfos , allowLazyLoadingOfExtraData , -1);
    }
    
    public DataCommit loadDataCommit(String commitId , boolean loadDetailedFileBlockInfos , boolean allowLazyLoadingOfExtraData , long dataLazyTime) throws Exception {
    	return loadDataCommit(directory , commitId , loadDetailedFileBlockInfos , allowLazyLoadingOfExtraData , dataLazyTime);
    }
    
    /**
     * A null or empty commitId tries files from the end and returns the first that loads. A given
     * id only tries the file named id plus ".cmt" and returns its result, even when that result is
     * null.
     */
    protected DataCommit loadDataCommit(File directory , String commitId , boolean loadDetailedFileBlockInfos , boolean allowLazyLoadingOfExtraData , long dataLazyTime) throws Exception {

    	File[] commitFiles = getCommitFiles(directory);
    	
    	if(commitFiles != null) {
    		for(int i=commitFiles.length-1 ; i>=0 ; i--) {
        		String fileName;
    			// fileName is only assigned when commitId is non-empty, because the earlier
    			// conditions short-circuit.
    			if(commitId == null || commitId.length() <= 0 || (fileName = commitFiles[i].getName()).equals(commitId + ".cmt")) {
        			try {
        	    		DataCommitRequest req = new DataCommitRequest(commitFiles[i] , true , loadDetailedFileBlockInfos , allowLazyLoadingOfExtraData);
        	    		if(dataLazyTime == -2) {
        	    			dataLazyTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.dataLazyTime", -1);
        	    			if(Configuration.getInstance().isCluster() && Configuration.getInstance().isAllowedMasterOrProcessor(true)) {
        	    				dataLazyTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.processorDataLazyTime", 0);
        	    			}
        	    			
        	    			if(dataLazyTime > 0 && dataLazyTime < 10000) {
        	    				dataLazyTime = dataLazyTime * 24l * 60l * 60l * 1000l;
        	    			}
	        				req.setAllowExtraDataLazyLoading(allowLazyLoadingOfExtraData || dataLazyTime >= 0);

        	    		}
        	    		req.setDataLazyTime(dataLazyTime);
        	    		
            			DataCommit dataCommit = loadDataCommit(req);
            			// && binds tighter than ||, so this reads: a commit was loaded, or a
            			// specific id was requested.
            			if(dataCommit != null || commitId != null && commitId.length() > 0) {
            				return dataCommit;
            			}
            		} catch (Exception e) {
            			log.error("Failed to load data commit " + commitFiles[i], e);
            		}
        		}
        	}

    	}

    	return null;
    }
	
	/**
	 * Returns only names ending in ".cmt", sorted by DATA_COMMITS_FILE_COMPARATOR. It returns null
	 * when listFiles fails, for example when the directory is missing.
	 */
	public File[] getCommitFiles(File directory) {
    	File[] commitFiles = directory.listFiles(new FilenameFilter() {
   		    public boolean accept(File dir, String name) {
		        return name.endsWith(".cmt");
		    }
		});
		
    	if(commitFiles != null) {
    		Arrays.sort(commitFiles , DataCommits.DATA_COMMITS_FILE_COMPARATOR);
    	}
    	
    	return commitFiles;
	}
	
	/**
	 * Parses the numeric prefix of the last file in sorted order, so "42.cmt" gives 42. It returns
	 * -1 when there are no files or the directory cannot be listed, and throws
	 * NumberFormatException for a non-numeric prefix.
	 */
	public int getLastCommitFileId(File directory) {
		File[] dataCommitFiles = getCommitFiles(directory);
		if(dataCommitFiles != null) {
	    	int len = dataCommitFiles.length;
			File lastDataCommitFile = (len > 0) ? dataCommitFiles[len-1] : null;
			if(lastDataCommitFile != null) {
				String fn = lastDataCommitFile.getName();
				int ind = fn.indexOf(".cmt");
				String commitIdStr = (ind != -1) ? fn.substring(0, ind) : "0";
				return Integer.parseInt(commitIdStr);						
			}
			
		}
		
		return -1;
	}
	
    /**
     * Returns the cached wrapper, or a new empty one that is not yet in the cache; the caller
     * stores it only after reading the commit. It returns null when the cache is disabled.
     */
    protected MemoryLogCommitWrapper getOrCreateMemoryLogCommitWrapper(CommitMemoryCacheHandler commitCacheHandler ,  File directory , String dataCommitId) {
    	MemoryLogCommitWrapper memoryCommitWrapper = null;
    	if(commitCacheHandler.isEnabled()) {
    		memoryCommitWrapper = (MemoryLogCommitWrapper) commitCacheHandler.get(directory.getPath(), dataCommitId);
    		if(memoryCommitWrapper == null) {
    			memoryCommitWrapper = new MemoryLogCommitWrapper();
    			memoryCommitWrapper.setCommitId(dataCommitId);
    		}
    		
    		return memoryCommitWrapper;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns null for a null request or file. Read and stream errors propagate to the caller,
     * since only the finally block closes streams here. It also returns null when full extra data
     * loading reports failure.
     */
    protected DataCommit loadDataCommit(DataCommitRequest dataCommitRequest) throws Exception {
    	
    	if(dataCommitRequest == null) {
    		return null;
    	}
    	
    	File commitFile = dataCommitRequest.getCommitFile();
    	
    	if(commitFile == null) {
    		return null;
    	}
    	
    	DataCommit dataCommit = null;
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;

    	try {
    		CommitMemoryCacheHandler commitCacheHandler = ZalmeRioMemoryCacheHandlerManager.getCommitCacheHandler();
    		
    		// The commit file itself is passed as the directory argument, so the cache key is the
    		// commit file's path, matching the key used by put below and by saveDataCommit.
    		MemoryLogCommitWrapper memoryCommitWrapper = getOrCreateMemoryLogCommitWrapper(commitCacheHandler, commitFile , commitFile.getName());
    		// Only an empty wrapper is filled after a disk read; a wrapper that already holds a
    		// commit is never overwritten here.
    		boolean shouldSave = memoryCommitWrapper != null && memoryCommitWrapper.getDataCommit() == null;
    		
	    	if(memoryCommitWrapper != null && memoryCommitWrapper.getDataCommit() != null) {
	    		// Use a clone of the cached commit
    			try {
    				// A clone is handed out so callers do not modify the cached instance. If
    				// cloning fails, the commit is read from disk instead.
    				dataCommit = (DataCommit)memoryCommitWrapper.getDataCommit().clone();
    			} catch (Exception e) {}
	    	}
	    	
	    	if(dataCommit == null) {
	        	fis = new FileInputStream(commitFile);
				ois = new ObjectInputStream(new GZIPInputStream(fis));
			    dataCommit = (DataCommit)ois.readObject();
			    
				// Keep the loaded commit in the memory cache when caching is enabled
			    if(dataCommit != null && shouldSave) {
				    memoryCommitWrapper.setDataCommit(dataCommit);
				    commitCacheHandler.put(commitFile.getPath(), memoryCommitWrapper);
			    }
	    	}
	    	
	    	if(dataCommit == null) {
	    		return dataCommit;
	    	}
	    	
	    	// Restores transient state from infoMap and marks the commit as backup or not, based
	    	// on the request rather than the file's location.
	    	dataCommit.postReadSerializable(infoMap);
	    	dataCommit.setBackup(dataCommitRequest.isBackupCommit());
	    	
		    File directory = commitFile.getParentFile();
	    	String dataCommitId = String.valueOf(dataCommit.getCommitId());
	    	// Extra data is found from the commit file's parent directory and the commit id,
	    	// flagged as temp or backup just as the request says.
	    	FileDataCommitExtraDataInfo info = new FileDataCommitExtraDataInfo(directory , dataCommitId , this.infoMap);
	    	info.setTemp(dataCommitRequest.isTempCommit());
	    	info.setBackup(dataCommitRequest.isBackupCommit());
	    	
	    	// When extra data is not requested, lazy loading is forced on and the commit is
	    	// returned whatever loadExtraData reports.
	    	if(!dataCommitRequest.isLoadExtraData()) {
		    	info.setAllowLazyLoading(true);
	    		info.setBasicOnlyLoading(dataCommitRequest.isLoadExtraBasicInfo());
		    	dataCommit.loadExtraData(info);
		    	return dataCommit;
	    	}
	    	
	    	info.setDetailed(dataCommitRequest.isDetailed());
	    	info.setAllowLazyLoading(dataCommitRequest.isAllowExtraDataLazyLoading());
	    	info.setDataLazyTime(dataCommitRequest.getDataLazyTime());
	    	
			// A false result turns into null, which loadDataCommits and loadLastDataCommit treat
			// as a file to skip.
			boolean extraDataOk = dataCommit.loadExtraData(info); 
			if(extraDataOk) {
				return dataCommit;
			} else {
				return null;
			}
    	} finally{
			if(ois != null){
				try {
					ois.close();
				} catch (IOException e) {}
			}else if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {}
			}
    	}		
	}
    
    /**
     * Each commit in getCommitsToDelete is deleted on its own; failures are logged and the method
     * still returns true.
     */
    public boolean deleteDataCommits(DataCommits dataCommits) {
    	
    	if(dataCommits != null) {
    		
    		List<DataCommit> commitsToDelete = dataCommits.getCommitsToDelete();
    		
    		if(commitsToDelete != null) {
	    		for(int i=0 ; i<commitsToDelete.size() ; i++) {
	    			DataCommit dataCommit = commitsToDelete.get(i);
	    			    			
	    			try {
	    				deleteDataCommit(dataCommit);
	    			} catch (Exception e) {
	    				log.error("Failed to remove data commit " + dataCommit.getCommitId() + " from directory " + directory, e);
	    			}
	    		}
    		}
    	}
		
		return true;
	}
    
    /**
     * Deletes the ".cmt" file and the commit's extra data from the root or "backup" directory.
     * Temp and marked store files are removed only when the files info was not updated after the
     * commit: lastUpdated 1000 with commit time 1200 deletes them, while lastUpdated 1500 keeps
     * them.
     */
    public boolean deleteDataCommit(DataCommit dataCommit) throws Exception {
    	
    	File commitDirectory = directory;
    	if(dataCommit.isBackup()) {
    		commitDirectory = new File(commitDirectory, "backup");
    	}
    	
    	File dataCommitFile = new File(commitDirectory, dataCommit.getCommitId() + ".cmt");
    	FileUtil.deleteFile(dataCommitFile);
    	
    	FileDataCommitExtraDataInfo info = new FileDataCommitExtraDataInfo(commitDirectory , String.valueOf(dataCommit.getCommitId()));
    	dataCommit.deleteExtraData(info);

    	ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)dataCommit.getDataInfo();
    	StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
    	if(storeFilesInfo != null) {
    		// Remove all temp files created in this commit
    		
        	// Only delete temp files if no additional store files were updated since the commit was created
    		if(zalmerioFilesInfo.getLastUpdated() <= dataCommit.getTime()) {
    			// Remove all temp store files
        		StoreFileInfo[] tempFilesInfo = storeFilesInfo.getAllTempFileInfos();
        		if(tempFilesInfo != null) {
        			for(int i=0 ; i<tempFilesInfo.length ; i++) {
        				// Temp store files are resolved against the commit directory, so backup
        				// commits remove files under "backup".
        				File file = new File(commitDirectory , tempFilesInfo[i].getFileName());
        				if(file.exists()) {
        					FileUtil.deleteFile(file);
        				}
        			}
        		}
        		
        		// Remove all store files that are marked for removal
        		List<String> storeFileInfosToRemove = storeFilesInfo.getStoreFileInfosToRemove();
        		if(storeFileInfosToRemove != null && storeFileInfosToRemove.size() > 0) {
        			for(int i=0 ; i<storeFileInfosToRemove.size() ; i++) {
        				String fileName = storeFileInfosToRemove.get(i);
        				File file = new File(commitDirectory , fileName);
        				if(file.exists()) {
        					FileUtil.deleteFile(file);
        				}
        			}
        		}
        		
        		storeFilesInfo.getAllStoreFileInfos();
    		}
    		
    	}
    	
		return true;
	}
    
    /**
     * Deletes files in the root directory that no loaded commit's FileDataCommitDescriptor lists.
     * Directories, names ending "lbm.ser", "collectionComplete", and files modified at or after
     * the call start are always kept. Files too young for MIN_TIME_TO_REMOVE_DANGLING_FILES are
     * kept too: with one hour, an unreferenced file modified 90 minutes ago goes, one modified 30
     * minutes ago stays.
     */
    protected void cleanDataCommits(DataCommits dataCommits) {
    	long current = System.currentTimeMillis();
    	
    	// Backup commits are not cleaned
		if(dataCommits.isBackup()) {
    		return;
    	}
    	
    	long start = System.currentTimeMillis();
    	
		// Remove all unused files that are not part of the data commits
    	HashSet<String> files = new HashSet<String>();
    	List<DataCommit> commitsList = dataCommits.getCommits();
    	// With no commits loaded, nothing is deleted, since an empty reference set would match
    	// every file.
    	if(commitsList != null && commitsList.size() > 0) {
	    	for(int i=0 ; i<commitsList.size() ; i++) {
	    		DataCommit commit = commitsList.get(i);
	    		DataCommitDescriptor descriptor = commit.getDataCommitDescriptor();
	    		if(descriptor instanceof FileDataCommitDescriptor) {
	    			FileDataCommitDescriptor commitDescriptor = (FileDataCommitDescriptor)descriptor;
	    			HashSet<String> commitFiles = commitDescriptor.getFiles();
	    			if(commitFiles != null) {
	        			files.addAll(commitFiles);
	    			}
	    		}
	    	}
    	
	   		File[] allFiles = directory.listFiles(new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			        return !name.endsWith("lbm.ser") && !name.equals("collectionComplete");
			    }
			});
	   		
	   		if(allFiles != null && files != null) {
		    	for(int i=0 ; i<allFiles.length ; i++) {
		    		File file = allFiles[i];
		    		if(!file.isDirectory() && file.lastModified() < start && !files.contains(file.getName()) && (MIN_TIME_TO_REMOVE_DANGLING_FILES == -1 || current - file.lastModified() > MIN_TIME_TO_REMOVE_DANGLING_FILES)) {
		    			try {
		    				FileUtil.deleteFile(file);
		    				
		                    // Write audit record for the deleted file
		                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
		                                                     SystemUserConext.getSystemUserContext(), 
		                                                     "CHANGE", 
		                                                     "Data store maintenance", 
		                                                     "DATA_STORE_COLLECTION", 
		                                                     "Deleting dangling file " + file);
		                    
		    				
		    			} catch (IOException e) {
		    				log.error("Failed to delete file " + file,e);
		    			}
		    		}
		    	}
	   		}
    	}
    }
    
    public DataCommit.DataCommitSaveResponse saveDataCommit(DataCommit dataCommit) {
    	return saveDataCommit(directory , dataCommit);
    }
    
	/**
	 * Extra data is saved before the commit file; if that fails, the response carries its errors
	 * and no commit file is written. The commit is then prepared for serialization, marked ok, and
	 * written to the root, "temp" or "backup" directory as its flags say.
	 */
	public DataCommit.DataCommitSaveResponse saveDataCommit(File directory , DataCommit dataCommit) {
		
		DataCommit.DataCommitSaveResponse response = new DataCommit.DataCommitSaveResponse();
		
		int commitId = dataCommit.getCommitId();
		
    	FileDataCommitExtraDataInfo info = new FileDataCommitExtraDataInfo(directory , String.valueOf(commitId));
		info.setTemp(dataCommit.isTemp());
		info.setBackup(dataCommit.isBackup());
    	
    	ExtraDataSaveResponse extraDataSaveResponse = dataCommit.saveExtraData(info);
    	if(extraDataSaveResponse.isError()) {
    		response.addErrorMessages(extraDataSaveResponse.getErrorMessages());
    		return response;
    	}
    	
    	response.setExtraDataSaveResponse(extraDataSaveResponse);
    	
    	dataCommit.preWriteSerializable();
    	
    	boolean forceDelete = false;
    	
    	dataCommit.setOk();
    	
    	File commitDirectory = directory;
    	if(dataCommit.isTemp()) {
    		commitDirectory = new File(commitDirectory , "temp");
        	if(!commitDirectory.exists()) {
        		// A temp or backup directory that cannot be created stops the save with an error
        		// message before anything is written.
        		if(!commitDirectory.mkdirs()) {
        			response.addErrorMessage("Failed to create commit temp directory " + commitDirectory);
            		return response;
        		}
        	}
    	} else if(dataCommit.isBackup()) {
    		commitDirectory = new File(commitDirectory , "backup");
        	if(!commitDirectory.exists()) {
        		if(!commitDirectory.mkdirs()) {
        			response.addErrorMessage("Failed to create commit backup directory " + commitDirectory);
            		return response;
        		}
        	}
    	}
    	
		File dataCommitFile = new File(commitDirectory , commitId + ".cmt");
    	FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
    	
    	try {
			fos = new FileOutputStream(dataCommitFile);
			oos = new ObjectOutputStream(new GZIPOutputStream(fos));
			oos.writeObject(dataCommit);
			// Closing here completes the gzip stream on disk before the commit is cached and
			// removals are marked; the finally block closes it again.
			oos.close();
			
			// Keep the saved commit in the memory cache when caching is enabled
			CommitMemoryCacheHandler commitCacheHandler = ZalmeRioMemoryCacheHandlerManager.getCommitCacheHandler();
			// The saved instance itself is cached under the commit file path, so the next load of
			// this file returns a clone of it.
			if(commitCacheHandler.isEnabled()) {
				MemoryLogCommitWrapper commitWrapper = new MemoryLogCommitWrapper(dataCommitFile.getName());
				commitWrapper.setDataCommit(dataCommit);
				commitCacheHandler.putCommit(dataCommitFile.getPath(), commitWrapper);
			}
			
			ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)dataCommit.getDataInfo();
			StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			
	    	List<String> storeFileInfosToRemove = storeFilesInfo.getStoreFileInfosToRemove();
	    	if(storeFileInfosToRemove != null && storeFileInfosToRemove.size() > 0) {
	    		for(int i=0 ; i<storeFileInfosToRemove.size() ; i++) {
	    			String fileName = storeFileInfosToRemove.get(i);
	    			// Removal markers are resolved against the directory argument, not the temp or
	    			// backup subdirectory.
	    			File file = new File(directory , fileName);
	    			// Only existing ".xsf" files are handled. With forceDelete false as set above,
	    			// an empty "<name>.del" marker is created and the data file stays, to be dealt
	    			// with by removeDeleteFiles.
	    			if(file.exists() && fileName.endsWith(".xsf")) {
	    				if(forceDelete) {
	    					FileUtil.deleteFile(file);
	    				} else {
		    				File deletedFileName = new File(directory , fileName + ".del");
		    				// createNewFile returns false without error when the marker already
		    				// exists, so marking the same file twice is harmless.
		    				deletedFileName.createNewFile();	    					
	    				}
	    			}
	    		}
	    	}
			
		} catch (Exception e) {
			log.error("Failed to save data commit to file " + dataCommitFile, e);
			response.addErrorMessage("Failed to save data commit to file " + dataCommitFile);
			return response;
		} finally {
			if(oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream for data commit file " + dataCommitFile, e);
				}
			}else if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream for data commit file " + dataCommitFile, e);
				}
			}
		}
		
		return response;
	}
	
	/**
	 * A missing source file counts as success, because there is nothing to back up. The "backup"
	 * directory is created on demand and a copy failure is logged and reported as false.
	 */
	public boolean copyToBackupDirectory(String fileName) {

		File sourceFile = new File(directory , fileName);
		if(!sourceFile.exists()) {
			return true;
		}
		
    	File backupDirectory = new File(directory, "backup");
    	if(!backupDirectory.exists()) {
    		if(!backupDirectory.mkdirs()) {
    			log.error("Failed to create data backup directory " + backupDirectory, new Exception());
    			return false;
    		}
    	}
    		
    	
        File targetFile = new File(backupDirectory , fileName);
		try {
			FileUtil.copy(sourceFile, targetFile, true);
			return true;
		} catch (IOException e) {
			log.error("Failed to copy " + sourceFile + " to " + targetFile, e);
			return false;
		}
	}
	
	/**
	 * For each ".del" marker, the data file name is the part before ".del", so "a.xsf.del" gives
	 * "a.xsf". A data file that is already gone is skipped. A data file that still exists is
	 * deleted only when no file name ends with "a.xsf.fbi", and any name with that ending counts
	 * as a reference, prefixed ones included.
	 */
	public int removeDeleteFiles() {

		File[] deletedFiles = directory.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.endsWith(".del");
		    }
		});
		
		if(deletedFiles == null || deletedFiles.length <= 0) {
			return 0;
		}
				
		for(int i=0 ; i<deletedFiles.length ; i++) {
			File deletedFile = deletedFiles[i];
			String deletedFileName = deletedFile.getName();
			String dataFileName = deletedFileName.substring(0, deletedFileName.indexOf(".del"));
			File dataFile = new File(directory , dataFileName);
			if(dataFile.exists() == false) {
				continue;
			}
			
	    	String blockInfoFileName = dataFileName + ".fbi";
			File[] blockInfoFiles = directory.listFiles(new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			        return name.endsWith(blockInfoFileName);
			    }
			});
						
			// Delete the data file only when no block info file refers to it
			if(blockInfoFiles == null || blockInfoFiles.length == 0) {
				try {
					FileUtil.deleteFile(dataFile);
				} catch (IOException e) {
					log.error("Failed to remove deleted data store file " + dataFile, e);
				}
			}
		}
		
		return 0;
	}
	
	public int removeDanglingFiles() {
		return 0;
	}
	
	/**
	 * Returns null both for a missing key and when infoMap was never created.
	 */
	public Object getExtraData(String key) {
		return (infoMap == null) ? null : infoMap.get(key);
	}
	
	/**
	 * Creates infoMap on first use; entries reach commits loaded afterwards through
	 * postReadSerializable and extra data info.
	 */
	public void setExtraData(String key , Object value) {
		if(infoMap == null) {
			infoMap = new HashMap();
		}
		
		infoMap.put(key, value);
	}
	
	
	
	public HashMap getInfoMap() {
		return infoMap;
	}

	public void setInfoMap(HashMap infoMap) {
		this.infoMap = infoMap;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * Defaults: full extra data for the first commit that loads, no detailed file block infos,
	 * lazy loading allowed, and loading from the root directory without maintenance, temp or
	 * backup handling.
	 */
	public static class DataCommitsRequest implements Cloneable {
		protected boolean loadLastCommitExtraData = true;
		protected boolean loadLastCommitDetailedFileBlockInfos = false;
		protected boolean allowExtraDataLazyLoading = true;
		protected boolean maintenanceMode = false;
		protected boolean reconstructionMode = false;
		protected DataCommitFilter dataCommitFilter = null;
		protected boolean loadFromTemp = false;
		protected boolean loadBackupCommits = false;
		protected boolean loadFromBackup = false;
		
		public DataCommitsRequest() {
		}
		
		public DataCommitsRequest(boolean loadLastCommitExtraData) {
			this.loadLastCommitExtraData = loadLastCommitExtraData;
		}
		
		/**
		 * This is a shallow copy, so the clone shares the same DataCommitFilter instance.
		 * loadDataCommits clones before switching a request to backup loading.
		 */
		public Object clone() {
			DataCommitsRequest request = null;
			
	    	try {
	    		request = (DataCommitsRequest)super.clone();
	    	} catch (CloneNotSupportedException e) {
	    		log.error("Failed to clone data commits request",e);
	    	}
			
			return request;
		}
		
		public boolean isLoadLastCommitExtraData() {
			return loadLastCommitExtraData;
		}
		
		public void setLoadLastCommitExtraData(boolean loadLastCommitExtraData) {
			this.loadLastCommitExtraData = loadLastCommitExtraData;
		}
		public boolean isLoadLastCommitDetailedFileBlockInfos() {
			return loadLastCommitDetailedFileBlockInfos;
		}
		
		public void setLoadLastCommitDetailedFileBlockInfos(
				boolean loadLastCommitDetailedFileBlockInfos) {
			this.loadLastCommitDetailedFileBlockInfos = loadLastCommitDetailedFileBlockInfos;
		}
		
		public boolean isAllowExtraDataLazyLoading() {
			return allowExtraDataLazyLoading;
		}
		
		public void setAllowExtraDataLazyLoading(boolean allowExtraDataLazyLoading) {
			this.allowExtraDataLazyLoading = allowExtraDataLazyLoading;
		}
		
		public boolean isMaintenanceMode() {
			return maintenanceMode;
		}
		
		public void setMaintenanceMode(boolean maintenanceMode) {
			this.maintenanceMode = maintenanceMode;
		}
		
		public boolean isReconstructionMode() {
			return reconstructionMode;
		}
		
		public void setReconstructionMode(boolean reconstructionMode) {
			this.reconstructionMode = reconstructionMode;
		}
		
		public DataCommitFilter getDataCommitFilter() {
			return dataCommitFilter;
		}
		
		public void setDataCommitFilter(DataCommitFilter dataCommitFilter) {
			this.dataCommitFilter = dataCommitFilter;
		}
		
		public boolean isLoadFromTemp() {
			return loadFromTemp;
		}

		public void setLoadFromTemp(boolean loadFromTemp) {
			this.loadFromTemp = loadFromTemp;
		}
		
		public boolean isLoadBackupCommits() {
			return loadBackupCommits;
		}

		public void setLoadBackupCommits(boolean loadBackupCommits) {
			this.loadBackupCommits = loadBackupCommits;
		}
		
		public boolean isLoadFromBackup() {
			return loadFromBackup;
		}

		public void setLoadFromBackup(boolean loadFromBackup) {
			this.loadFromBackup = loadFromBackup;
		}
	}
	
	/**
	 * Per-file load options. loadExtraData defaults to false and dataLazyTime to -1; the
	 * loadLastDataCommit and loadDataCommit overloads treat a passed value of -2 as "read from
	 * configuration" before setting it here.
	 */
	public static class DataCommitRequest {
		
		protected File commitFile;
		protected boolean loadExtraData = false;
		protected boolean detailed = false;
		protected boolean allowExtraDataLazyLoading = true;
		protected boolean isTempCommit = false;
		protected boolean isBackupCommit = false;
		protected long dataLazyTime = -1L;
		protected boolean loadExtraBasicInfo = false;

		public DataCommitRequest(File commitFile) {
			this.commitFile = commitFile; 
		}
		
		/**
		 * The third argument fills the detailed flag, which decides whether detailed file block
		 * infos are loaded with full extra data.
		 */
		public DataCommitRequest(File commitFile , boolean loadExtraData , boolean loadDetailedFileBlockInfos , boolean allowExtraDataLazyLoading) {
			this.commitFile = commitFile;
			this.loadExtraData = loadExtraData;
			this.detailed = loadDetailedFileBlockInfos;
			this.allowExtraDataLazyLoading = allowExtraDataLazyLoading;
		}
		
		public File getCommitFile() {
			return commitFile;
		}
		
		public void setCommitFile(File commitFile) {
			this.commitFile = commitFile;
		}
		
		public boolean isLoadExtraData() {
			return loadExtraData;
		}
		
		public void setLoadExtraData(boolean loadExtraData) {
			this.loadExtraData = loadExtraData;
		}
		
		public boolean isDetailed() {
			return detailed;
		}
		
		public void setDetailed(boolean detailed) {
			this.detailed = detailed;
		}
		
		public boolean isAllowExtraDataLazyLoading() {
			return allowExtraDataLazyLoading;
		}
		
		public void setAllowExtraDataLazyLoading(boolean allowExtraDataLazyLoading) {
			this.allowExtraDataLazyLoading = allowExtraDataLazyLoading;
		}
		
		public boolean isTempCommit() {
			return isTempCommit;
		}
		
		public void setTempCommit(boolean isTempCommit) {
			this.isTempCommit = isTempCommit;
		}
		
		public boolean isBackupCommit() {
			return isBackupCommit;
		}

		public void setBackupCommit(boolean isBackupCommit) {
			this.isBackupCommit = isBackupCommit;
		}
		
		public long getDataLazyTime() {
			return dataLazyTime;
		}
		
		public void setDataLazyTime(long dataLazyTime) {
			this.dataLazyTime = dataLazyTime;
		}
		
		public boolean isLoadExtraBasicInfo() {
			return loadExtraBasicInfo;
		}

		public void setLoadExtraBasicInfo(boolean loadExtraBasicInfo) {
			this.loadExtraBasicInfo = loadExtraBasicInfo;
		}
	}
}
