/*
 * Gathers shared helpers for collection units: finding a unit's first adapter and writer, loading
 * and saving the per-unit, per-adapter writers.meta properties file, deciding whether collection
 * may run, and measuring storage use. The meta file lives at base/cuId/caId/writers.meta, where
 * base is a file location's path or the collection infos directory. When the location's account is
 * a TelnetAccount, the file is staged at the local collection infos path and exchanged over SSH.
 * Capacity figures are directory sizes summed over the logs that share a collection policy, with
 * log ids obtained through the site and logs managers.
 */
package com.zalmerio.logcollection.admin.helpers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoConstraints;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class LogCollectionHelper {
	protected static final Logger log = Logger.getLogger(LogCollectionHelper.class);
	public static final String COLLECTION_DELETION_FILE_NAME = ".del";
	public static final String COLLECTION_COMPLETION_FILE_NAME = "collectionComplete";
	public static final String IN_PROCESS_FILE_NAME = "collecting";
	public static final String FILE_NAMES_MAPPING_FILE_NAME = "fileNamesMapping.xml";
	public static final String LOCK_FILE_NAME = "collect.lck";
	/**
	 * Filled once by the static block below when the class loads.
	 */
	protected static HashSet<String> nonCollectableLogTypes = new HashSet<String>();
	
	static {
		// Reads a comma-separated list of excluded log types; an absent or empty property falls
		// back to the two built-in defaults rather than leaving the set empty.
		String nonCollectableLogTypesList = Configuration.getInstance().getPropertiesManager().getProperty("data.store.collection.nonCollectableLogTypes", null);
		if (nonCollectableLogTypesList == null || nonCollectableLogTypesList.length() == 0) {
			//by default we don't collect merge or proxy logs
			nonCollectableLogTypes.add("MergeLog");
			nonCollectableLogTypes.add("PROXY_LOG_TYPE");
		} else {
			// Entries are added exactly as split, with no trimming, so "A, B" yields "A" and " B".
			String[] logTypes = nonCollectableLogTypesList.split(",");
			for (int i=0; i<logTypes.length; i++) {
				nonCollectableLogTypes.add(logTypes[i]);
			}
		}
	}

	
	public static String getCollectionInfosDirectory() {
		return Configuration.LOG_COLLECTION_INFOS_DIR;
	}
	
	/**
	 * Get the collection infos directory given the id. The full path would be: COLLECTION_INFOS_MAIN_DIR/id
	 */
	public static String getCollectionInfosDirectory(String id) {
		return getCollectionInfosDirectory(null, id);
	}
	
	/**
	 * Get the collection infos directory given the given id. The full path would be: COLLECTION_INFOS_MAIN_DIR/parentId/id
	 * If the parentId is null then the path would be: COLLECTION_INFOS_MAIN_DIR/id
	 */
	public static String getCollectionInfosDirectory(String parentId, String id) {
			// parentId is appended to the base by plain string concatenation with no separator
			// added, while id is joined through File. A null parentId with a null id reaches new
			// File(base, null), which throws NullPointerException.
			if (parentId != null) {
				if (id != null) {
					return new File(getCollectionInfosDirectory() + parentId, id).getAbsolutePath();
				} else {
					return new File(getCollectionInfosDirectory() + parentId).getAbsolutePath();
				}
			} else {
				return new File(getCollectionInfosDirectory(), id).getAbsolutePath();
			}
	}
	
	/**
	 * Get the first collection adapter of the collection unit
	 */
	public static CollectionAdapter getAdapterFromCollectionUnit(CollectionUnit cu) {
		// Only adapters[0] is consulted, so later adapters of the handler are ignored by every
		// helper here that builds on this method.
		if (cu !=null){
			CollectionHandler ch = cu.getCollectionHandler();
			if (ch !=null){
				CollectionAdapter[] adapters = ch.getAdapters();
				if (adapters != null && adapters.length > 0) {
					CollectionAdapter ca = adapters[0];
					return ca;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Get the LocationInfo in the collection unit
	 */
	public static LocationInfo getLocationInfoFromCollectionUnit(CollectionUnit cu) {
		CollectionAdapter ca = getAdapterFromCollectionUnit(cu);
		// Only reader adapters are accepted; any other adapter type gives null.
		if (ca != null && ca instanceof ReaderAdapter) {
			ReaderAdapter ra = (ReaderAdapter)ca;
			return ra.getLocationInfo();
		}
		return null;
	}
	
	/**
	 * Returns the file writer's target location, not the reader's source location, and null unless
	 * the first writer is a file writer.
	 */
	public static LocationInfo getWritersLocationInfoFromCollectionUnit(CollectionUnit cu) {
		FilePacketWriter pw = getFilePacketWriterFromCollectionUnit(cu);
		if (pw != null) {
			return pw.getLocationInfo();
		}
		return null;
	}
	
	public static FilePacketWriter getFilePacketWriterFromCollectionUnitId(String cuId) {
		// Looks the unit up in the global collection units manager; an unknown id gives null.
		CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
		CollectionUnit cu = cuMgr.getCollectionUnit(cuId);
		if (cu != null) {
			return getFilePacketWriterFromCollectionUnit(cu);
		}
		return null;
	}
	
	public static FilePacketWriter getFilePacketWriterFromCollectionUnit(CollectionUnit cu) {
		CollectionAdapter ca = getAdapterFromCollectionUnit(cu);
		if (ca != null && ca instanceof ReaderAdapter) {
			ReaderAdapter ra = (ReaderAdapter)ca;
			List writers = ra.getWriters();
			// Only the first writer is checked, so a file writer at a later position is not found,
			// unlike ReaderAdapterHelper.getFilePacketWriter, which scans the whole list.
			if (writers != null && writers.size() > 0) {
				PacketWriter pw = (PacketWriter)writers.get(0);
				if (pw != null && pw instanceof FilePacketWriter) {
					return (FilePacketWriter)pw;
				}
			}
		}
		return null;
	}
	
	public static PacketWriter getPacketWriterFromCollectionUnit(CollectionUnit cu) {
		CollectionAdapter ca = getAdapterFromCollectionUnit(cu);
		if (ca != null && ca instanceof ReaderAdapter) {
			ReaderAdapter ra = (ReaderAdapter)ca;
			List writers = ra.getWriters();
			if (writers != null && writers.size() > 0) {
				// Returns the first writer whatever its type, including a null entry.
				PacketWriter pw = (PacketWriter)writers.get(0);
				return pw;
			}
		}
		return null;
	}
	
	/**
	 * Get the writers meta data of collection unit and its collection adapter.
	 */
	public static Properties getWritersMeta(FileLocationInfo info, String cuId, String caId) {
		Properties prop = new Properties();
		FileInputStream in = null;
		File writersMetaFile = null;
		Account acc = null;
		//if we get info from a remote location then we will have to download the writers meta data file to a temp directory
		boolean useTempFile = false;
		// For an SSH account, the local path cuId/caId/writers.meta under the collection infos
		// directory serves as a scratch copy. The file at info path/cuId/caId is fetched into it,
		// read, and then deleted in the finally block. Exceptions from the SSH step are not caught
		// here and reach the caller.
		if (info != null) {
			acc = info.getAccount();
			if (acc instanceof TelnetAccount) {
				writersMetaFile = getWritersMetaFile(null, cuId, caId);
				String dir = info.getPath();
				if (dir != null) {
					dir = dir + "/" + cuId + "/" + caId;
				}
				getTempWritersMetaFileOverSsh(writersMetaFile.getName(), (TelnetAccount)acc, dir, writersMetaFile);
				useTempFile = true;
			}
		}
		
		// Without an SSH account the file is read in place, from info's path or from the
		// collection infos directory when info is null.
		if (writersMetaFile == null) {
			writersMetaFile = getWritersMetaFile(info, cuId, caId);
		}
		
		//load the writers meta data from the file to the properties object
		try {
			// A missing file and a read failure both give null rather than an empty Properties;
			// the finally block still runs on these returns.
			if (!writersMetaFile.exists()) {
				return null;
			}
			in = new FileInputStream(writersMetaFile);
			prop.load(in);
		} catch (Exception e) {
			log.error("failed to read writers meta data file " + writersMetaFile.getName(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				}catch(Exception e) {
				}
			}
			// Runs on every exit from the try, so the scratch copy is removed whether or not it
			// was read.
			if (useTempFile) {
				try{
					FileUtil.deleteFile(writersMetaFile);
				} catch (Exception e) {
					log.error("Failed to delete temp writers meta file " + writersMetaFile, e);
				}
			}
		}
		return prop;
	}
	
	/**
	 * With null info the directory is getCollectionInfosDirectory(cuId, caId); otherwise it is
	 * info path/cuId/caId. A non-null info with a null path leaves dir null, and new File(null,
	 * name) then treats writers.meta as a relative name.
	 */
	protected static File getWritersMetaFile(FileLocationInfo info, String cuId, String caId) {
		String dir = getCollectionInfosDirectory(cuId, caId);
		if (info != null) {
			dir = info.getPath();
			if (dir != null) {
				dir = new File(dir + "/" + cuId, caId).getAbsolutePath();
			}
		}
		File writersMetaFile = new File(dir, "writers.meta");
		return writersMetaFile;
	}
	
	protected static void getTempWritersMetaFileOverSsh(String fileName, TelnetAccount acc, String sshFilePath, File targetFile) {
		// Opens one connection per call and closes it in finally even if the transfer throws;
		// failures from connect propagate to the caller.
		TelShManager sshMedia = (TelShManager) MediaManager.newInstance().getMediaByAccount(acc);
		sshMedia.setAccount(acc);
		sshMedia.connect();
		try {
			sshMedia.putFileAtLocation(sshFilePath, fileName, targetFile);
		} finally {
			sshMedia.close();
		}
	}
	
	/**
	 * save the writers meta data
	 */
	public static void saveWriterMetaDatasDigest(Properties prop, FileLocationInfo info, String cuId, String caId) {
		// A null Properties is ignored, so nothing is written or sent.
		if (prop != null) {
			saveWritersMeta(prop, info, cuId, caId);
		}
	}
	
	protected static void saveWritersMeta(Properties prop, FileLocationInfo info, String cuId, String caId) {
		File writersMetaFile = null;
		Account acc = null;
		boolean copyOverSsh = false;
		if (info != null) {
			acc = info.getAccount();
			if (acc instanceof TelnetAccount) {
				// For an SSH location the file is first stored at the local collection infos path,
				// then sent to info path/cuId/caId, and the local copy is deleted.
				writersMetaFile = getWritersMetaFile(null, cuId, caId);
				copyOverSsh = true;
			}
		}
		if (writersMetaFile == null) {
			writersMetaFile = getWritersMetaFile(info, cuId, caId);
		}
		File parent = writersMetaFile.getParentFile();
		// If the parent directory is missing and cannot be created, nothing is written and no SSH
		// transfer happens.
		if (!parent.exists() && !parent.mkdirs()) {
			log.error("Failed to save writers meta file - could not create parent directory " + parent);
			return;
		}
		FileOutputStream out = null;
 		try{
			out = new FileOutputStream(writersMetaFile);
			// Written in Properties text format, with "writersMetaFile" as the header comment.
			prop.store(out, "writersMetaFile");
		}catch(Exception e) {
			log.error("Failed to save writers meta file",e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		// The transfer step runs whatever the outcome of store above; only a missing parent
		// directory stops it.
		if (copyOverSsh && acc instanceof TelnetAccount && info != null) {
			String sshPath = info.getPath() + "/" + cuId + "/" + caId;
			saveWritersMetaOverSsh(writersMetaFile, (TelnetAccount) acc, sshPath);
			try{
				FileUtil.deleteFile(writersMetaFile);
			} catch (Exception e) {
				log.error("Failed to delete temp writers meta file " + writersMetaFile, e);
			}
		}
	}
	
	/**
	 * Creates the remote directory when the permission check returns null or reports it missing,
	 * then sends the file. Failures inside are logged, not thrown. When the connection does not
	 * come up, nothing is sent and only close runs.
	 */
	public static void saveWritersMetaOverSsh(File f, TelnetAccount acc, String sshFilePath) {
			TelShManager sshMedia = (TelShManager) MediaManager.newInstance()
					.getMediaByAccount(acc);
			sshMedia.setAccount(acc);
			sshMedia.connect();
			if (sshMedia.isConnected()) {
				try {
					SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(sshFilePath);
					existsRequest.setCheckWritePermissions(true);
					SSHFilePermissionsResult existsResult = sshMedia.checkDirectoryPermissions(existsRequest);
					if (existsResult == null || !existsResult.exists()) {
						SSHFilePermissionsResult mkdirsResult = sshMedia.mkDirs(sshFilePath);
						
						if ((mkdirsResult == null || mkdirsResult.isError()) && mkdirsResult != null && mkdirsResult.getMessage() != null) {
							log.error("Failed to save writers meta file to " + sshFilePath + " on " + acc.getHost() );
						}
					} 
					sshMedia.send(sshMedia.getAccount(), f, sshFilePath);
				} catch (Exception e){
					log.error("Failed to save writers meta file to " + sshFilePath + " on " + acc.getHost() );
				}
			} 
			sshMedia.close();
	}

	/**
	 * Reads from one location and saves to the other; the source file is not deleted here, and
	 * nothing is saved when the source has no readable file.
	 */
	public static void moveWritersMetaData(FileLocationInfo fromLocation, FileLocationInfo toLocation, String cuId, String caId){
		Properties writersMeta = getWritersMeta(fromLocation, cuId, caId);
		if (writersMeta != null) {
			saveWritersMeta(writersMeta, toLocation, cuId, caId);
		}
	}
	
	/**
	 * Check if the collection unit can run by checking its collection adapter's log collection policy
	 */
	public static boolean collectionUnitCanRun(CollectionUnit cu) {
		// A unit with no adapter, or whose adapter has no policy, can always run.
		CollectionAdapter ca = getAdapterFromCollectionUnit(cu);
		return packetWriterCanRun(ca);
	}
	
	/**
	 * Check if the packet writer can run by checking its log collection policy's storage capacity
	 */
	public static boolean packetWriterCanRun(CollectionAdapter ca) {
		if (ca != null) {
			LogCollectionPolicy logCollectionPolicy = ca.getLogCollectionPolicy();
			if (logCollectionPolicy !=null){
				return storageCapacityOk(logCollectionPolicy.getId());
			}
		}
		return true;
	}
	
	public static boolean storageCapacityOk(String logCollectionPolicyId) {
		// Looks further only when overall collection health is not OK. First, a health repository
		// entry under the three keys below decides: a fail status gives false. Without such an
		// entry, a storage status of 2 from the system manager gives false, and any other status
		// gives true.
		LogCollectionSystemManager logCollectionSystemMgr = LogCollectionManager.getInstance().getSystemMgr();
		
		//check if collection storage capacity has reached the configured limit
		if (!ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCollectionOK()) {
			String policyId = logCollectionPolicyId;
			String[] keys = {"monitor_diskspace", "collections", "collection_policy_" + policyId};
			SystemHealthRepositoryData data = SystemHealthHelper.getDataByKeys(keys);
			if (data != null) {
				return !data.isStatusFail();
			}
			
			int storageStatus = logCollectionSystemMgr.getStorageStatus(logCollectionPolicyId);
			if (storageStatus == 2) {
				return false;
			}
		}
			
		return true;
	}
	
	public static long[] getLogCollectionPolicyCapacity(String logCollectionPolicyId, boolean skipSizeCheckWhenNotLimited) {
		// An unknown id passes null to the overload below, which then returns {0, 0}.
		LogCollectionPolicy policy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
		return getLogCollectionPolicyCapacity(policy, skipSizeCheckWhenNotLimited);
	}

	/**
	 * Returns {used, limit} in bytes. limit is the max size of the policy's default file location
	 * constraints, or 0 when these are absent. used is the sum of data-log directory sizes of the
	 * logs assigned to the policy; e.g. logs of 3 and 5 bytes with limit 10 give {8, 10}.
	 */
	public static long[] getLogCollectionPolicyCapacity(LogCollectionPolicy policy, boolean skipSizeCheckWhenNotLimited) {
		long current = 0;
		long total = 0;
		if (policy != null) {
			FileLocationInfo fli = policy.getDefaultFileLocationInfo();
			if (fli != null) {
				LocationInfoConstraints constraints = fli.getConstraints();
				if (constraints != null) {
					total = constraints.getMaxSizeInBytes();
				}
			}
			
			// With the flag set and no positive limit, the directory scan is skipped and {0,
			// total} is returned, e.g. {0, 0}.
			if (skipSizeCheckWhenNotLimited && total <= 0) {
				return new long[]{current, total};
			}
			
			//now lets get all the log browsers that belong to this log collection policy
			List<String> lbmIds = getLbmsByLogCollectionPolicy(policy.getId(), null);
			if (lbmIds != null && lbmIds.size()>0) {
				//now that we have all the log browsers, lets find out the space that the collection storage takes for each of the logs
				for (int i=0; i<lbmIds.size(); i++) {
					String lbmId = lbmIds.get(i);
					File logBaseDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId);
					if (logBaseDirectory != null) {
						long size = FileUtil.getFileSize(logBaseDirectory);
						// Zero or negative sizes are skipped, so they cannot lower the total.
						if (size > 0) {
							current += size;
						}
					}
				}
				
			}
		}
		return new long[]{current, total};
	}
	
	/**
	 * The file writer's location path is turned into the unit and adapter specific path by
	 * FileLocationInfo.getActualPath, resolved through the location, and wrapped as a file of the
	 * configured file system before being sized. The result is 0 when the unit, writer, location,
	 * adapter or resolved directory is missing.
	 */
	public static long getCollectionUnitCapacity(CollectionUnit cu) {
		if (cu == null) {
			return 0;
		}
		long current = 0;
		FilePacketWriter fpw = getFilePacketWriterFromCollectionUnit(cu);
		if (fpw != null) {
			FileLocationInfo fli = fpw.getFileLocationInfo();
			if (fli != null) {
				//get the collection dir here
				CollectionAdapter ca = getAdapterFromCollectionUnit(cu);
				if (ca != null) {
					String path = fli.getPath();
					path = FileLocationInfo.getActualPath(cu.getId(), ca.getId(), path);
					FileLocationFileRequest request = new FileLocationFileRequest(null, path);
					FileLocationResponse response = fli.getFile(request);
					File dir = response.getFile();
					if (dir != null) {
						dir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(dir);
						current = FileUtil.getFileSize(dir);
					}
				}
			}
		}
		return current;
	}
	
	public static String getSourceLog(CollectionUnit cu) {
		// cu must be non-null, since it is dereferenced before any check. Returns the log id of
		// the first adapter, in array order, whose source location is of the log location info
		// type.
		CollectionAdapter[] adapters = cu.getCollectionHandler() == null ? null : cu.getCollectionHandler().getAdapters();
		if (adapters != null && adapters.length > 0) {
			for (int i=0; i<adapters.length; i++) {
				LocationInfo info = adapters[i].getLocationInfo();
				if (info instanceof ZalmerioLogLocationInfo) {
					return ((ZalmerioLogLocationInfo)info).getLbmId();
				}
			}
		}
		return null;
	}
	
	public static String getSourceLogFilter(CollectionUnit cu) {
		// Same search as getSourceLog, but returns that location's filter id.
		CollectionAdapter[] adapters = cu.getCollectionHandler() == null ? null : cu.getCollectionHandler().getAdapters();
		if (adapters != null && adapters.length > 0) {
			for (int i=0; i<adapters.length; i++) {
				LocationInfo info = adapters[i].getLocationInfo();
				if (info instanceof ZalmerioLogLocationInfo) {
					return ((ZalmerioLogLocationInfo)info).getLbmFilterId();
				}
			}
		}
		return null;
	}
	
	public static List<String> getLbmsByLogCollectionPolicy(String logCollectionPolicyId, UserContext userContext) {
		return getLbmsByLogCollectionPolicy(logCollectionPolicyId, userContext, false);
	}
	
	/**
	 * Walks each log browser id visible to the user context and keeps those whose log info exists,
	 * passes LogDataStoreHelper.isCollectionAllowed with includeListener, and names this policy.
	 * Returns null only when listing the ids throws; otherwise it returns a possibly empty list.
	 */
	public static List<String> getLbmsByLogCollectionPolicy(String logCollectionPolicyId, UserContext userContext, boolean includeListener) {
		//Get all LBMs
		Set lbmIds = null;
		try {
			lbmIds = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
		} catch (Exception e) {
			log.error("Failed to get all log browser ids",e);
			return null;
		}
		
		List<String> result = new ArrayList<String>();
		if (lbmIds != null && lbmIds.size()>0) {
			String lbmId = null;
			LogInfo logInfo = null;
			LogsManager logsMgr = LogsManager.getInstance();
			
			//for each of them get the id of its log collection policy
			for (Iterator it=lbmIds.iterator(); it.hasNext();) {
				lbmId = (String)it.next();
				// Null or empty ids are skipped.
				if (lbmId != null && lbmId.length() != 0) {
					logInfo = logsMgr.getLogInfo(lbmId);
					//get only the logs that we want to collect based on the collection type settings 
					if (logInfo == null || !LogDataStoreHelper.isCollectionAllowed(logInfo, includeListener)) {
						continue;
					}
					//now check if this log has the same id as the input policy
					String lbmLogCollectionPolicyId = logInfo != null ? logInfo.getLogCollectionPolicyId() : null;
					// Policy ids are compared with equals, so a log without a policy never
					// matches, and neither does any log when the requested id is null.
					if (lbmLogCollectionPolicyId != null && lbmLogCollectionPolicyId.equals(logCollectionPolicyId)) {
						result.add(lbmId);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Groups each log browser by its collection policy id in one pass and leaves out logs without
	 * log info or without a policy. No collection-allowed check is applied here. A failure listing
	 * members is logged and gives an empty map rather than null.
	 */
	public static HashMap<String, List<String>> getLbmsByLogCollectionPolicies() {
		//Get all LBMs
		HashMap<String, List<String>> result = new HashMap<String, List<String>>();
		
		SiteManagment mgmt = SiteManagment.getInstance();
		ModuleMember[] members = null;
		try {
			members = mgmt.getAllLogBrowsersIds();
		} catch (Exception e) {
			log.error("Failed to get all logs members",e);
		}
		if (members != null) {
			LogsManager logsMgr = LogsManager.getInstance();
			String lbmId = null;
			LogInfo logInfo = null;
			String collectionPolicyId = null;
			List<String> logs = null;
			//for each of the members get the id of its log collection policy
			for (int i=0; i<members.length; i++) {
				lbmId = members[i].getId();
				logInfo = logsMgr.getLogInfo(lbmId);
				collectionPolicyId = logInfo != null ? logInfo.getLogCollectionPolicyId() : null;
				//group all the logs in the map by their policy id
				if (collectionPolicyId != null) {
					// Creates each policy's list the first time that id is seen; e.g. logs a and b
					// under p1 and c under p2 give {p1: [a, b], p2: [c]}.
					logs = result.get(collectionPolicyId);
					if (logs == null) {
						logs = new ArrayList<String>();
						result.put(collectionPolicyId, logs);
					}
					logs.add(lbmId);
				}
			}
		}
		
		return result;
	}
	
}
