/*
 * Reads records from a log data source and passes each packet to the reader adapter's writers. It
 * also saves its progress so that a later run resumes where the previous one stopped.
 * setCollectionRequest must be called first to bind the request, adapter, data source and working
 * directory. collect then runs either collect0, which matches every saved meta file to a data
 * source, or collect1, which resumes only from the newest meta file, depending on a configuration
 * flag. Both variants serialize runs for the same handler and adapter through a static lock map
 * and, in a cluster, a file lock. Resume points are kept under "meta", writer checksums in
 * writers.meta, writer keys in an XML info file and the newest modification time in lastDs.meta.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.ArchiveZipFilePacketWriter;
import com.zalmerio.logcollection.data.writers.DataForwarderPacketWriter;
import com.zalmerio.logcollection.data.writers.FileWriterMetaData;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriterException;
import com.zalmerio.logcollection.data.writers.PacketWriterMetaData;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.logcollection.data.MetaDataDataSourceWrapper;
import zalmerio.eye.logcollection.data.ZalmeRioCollectionMetaData;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.logcollection.datasources.DataSourceRequest;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDataSource;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.logcollection.datasources.ZalmerioCollectionDSMetaData;
import zalmerio.eye.logcollection.datasources.ZalmerioCollectionDsRequest;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.DataUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Registered as a running system process while collect runs, so it can be listed and stopped
 * through stop(), which only raises the cancel flag checked by the read loops.
 */
public class ZalmerioDataSourceReader implements ZalmeRioSystemProcess {
	
	/**
	 * XML file in the working directory with a Writers root and one Writer child per writer,
	 * holding id and key attributes. It is read by getWritersInfoKeys to restore writers and
	 * rewritten by writerWritersInfoKeys after a run.
	 */
	public static final String COLLECTION_INFO_FILE_NAME = "collectionInfo";
	public static final String WRITERS_TAG = "Writers";
	public static final String WRITER_TAG = "Writer";
	public static final String WRITER_ID_ATT = "id";
	public static final String WRITER_KEY_ATT = "key";
	/**
	 * Properties file holding only the lastModified value. createCollectionDsRequest reads it so
	 * the data source is updated relative to the newest modification time seen before.
	 */
	public static final String LAST_DS_META_FILE_NAME = "lastDs.meta";
	public static final String LAST_DS_LAST_MODIFIED_PROP = "lastModified";
	/**
	 * Properties file that maps a writer target's full path to its checksum, with ";status"
	 * appended when the security status is not 0.
	 */
	public static final String PACKET_WRITERS_META_FILE_NAME = "writers.meta";
	
	/**
	 * Result codes of initDs. initDs itself only returns OK, ERROR or EMPTY, and both collect
	 * variants abort on anything but OK, so an empty source also ends the run early.
	 */
	public static final int DATA_SOURCE_STATUS_NA = 0;
	public static final int DATA_SOURCE_STATUS_OK = 1;
	public static final int DATA_SOURCE_STATUS_ERROR = 2;
	public static final int DATA_SOURCE_STATUS_EMPTY = 3;
	
	protected Logger log = Logger.getLogger(getClass());
	protected Logger debugLog = Logger.getLogger(ZalmerioDataSourceReader.class);
	/**
	 * When true, the trace lines from writeDebugLog are emitted. Every such call is wrapped in
	 * this check so that no message strings are built when it is off.
	 */
	protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collection.writeToDebugLog", false);
	/**
	 * These two flags together choose which DataSourceRequest constant getDsRequest clones for
	 * matching meta data to data sources.
	 */
	protected boolean FAIL_IF_NO_NEW_FILES_FOUND = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collection.failIfNoNewFilesFound", false);
	protected boolean FAIL_IF_NO_FILE_DS_MATCHED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collection.failIfNoFileDsMatched", false);

	
	protected AdapterCollectionRequest request;
	protected CollectionAdapterStatus collectionAdapterStatus;
	
	/**
	 * Taken from the request in setCollectionRequest. Every read, position and writer-info call in
	 * the collect loops goes through it. historyCollectionDs is only reachable through its
	 * accessors.
	 */
	protected ZalmeRioCollectionDataSource collectionDs;
	protected ZalmeRioCollectionDataSource historyCollectionDs;
	protected JobStatus status = new JobStatus();
	/**
	 * Set to true at the end of a run or when the success file is created in the finally block.
	 * Neither clear nor setCollectionRequest resets it.
	 */
	protected boolean isCollectionCompleted = false;
	protected ReaderAdapter ca;
	
	protected String chName = null;
	protected String lbmId = null;
	protected String lbmName = null;
	protected String lbmType = null;
	
	protected LogCollectionPolicy logCollectionPolicy = null;
	
	/**
	 * Built by createDataSourceMappping for collect0. The first map holds each saved meta data and
	 * its matched data source, or null when none matched. The second map holds each matched data
	 * source and a MetaDataWrapper with its meta, end ref key and meta file name.
	 */
	protected HashMap metaDataToDataSource = new HashMap();
	protected HashMap dataSourceToMetaData = new HashMap();
	
	/**
	 * Passed to every getDataSourceByMetaData call made while matching meta data.
	 */
	protected HashSet mappedDataSources = new HashSet();
	
	/**
	 * Filled by getLatestMetaDataWrapper from the newest meta file. collect1 uses it to decide
	 * whether anything changed and where to resume. clear does not reset it, so a wrapper from an
	 * earlier run stays when no meta file is found.
	 */
	protected MetaDataWrapper lastDsMetaDataWrapper = null;
	
	protected boolean forceCollectionNeeded = false;
	
	protected String directory;
	protected String fnlPath;
	protected LinearDataSource linearDs;
	protected LinearDataSource currentDs;
	/**
	 * The total size of the data source and the summed size of all saved meta data. Their
	 * difference is the expected amount of new data, which is used for the progress percentage.
	 */
	protected long dataSourceTotalSize;
	protected long dataSourceLastModified;
	protected long metaDataTotalSize = 0;
	protected DataReference currentDsRef;
	protected String lastDsRefKey;
	protected long lastDsSize;
	/**
	 * -1 means no modification time is known yet. saveLastDsMeta only ever raises this value, and
	 * it writes lastDs.meta only once the value is not -1.
	 */
	protected long lastDsLastModified = -1;
	protected int currentFileNamesMappingVersion = 0;
	
	/**
	 * Created lazily from the first TelnetAccount that needs a remote writers.meta, then reused
	 * for later transfers until close().
	 */
	protected TelShManager sshMedia = null;
	
	protected Thread taskThread;
	protected Object taskLock = new Object();
	/**
	 * Set by cancel() and stop(), and cleared by setCollectionRequest and at the start of each
	 * collect variant. Both read loops check it before each data source and each packet.
	 */
	protected boolean cancel = false;
	
	protected double cpuLimit = -1;
	protected long minCalls = 1;
	protected long minTime = 1;
	
	/**
	 * Number of packets between debug progress lines in the read loops.
	 */
	protected long debugLinesInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerioDataSourceReader.debugLinesInterval", 100000);
	/**
	 * Milliseconds after which meta data is written even without a commit. -1 turns off this
	 * time-based write.
	 */
	protected long writeMdTimeInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerioDataSourceReader.writeMdTimeInterval", 60000);
	/**
	 * Bytes collected between explicit Runtime.gc() calls. -1 turns these calls off.
	 */
	protected long gcSizeInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerioDataSourceReader.gcSizeInterval", -1);
	/**
	 * Milliseconds between "collected so far" audit entries during a run. A value of 0 or less
	 * turns them off.
	 */
	protected long auditInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerioDataSourceReader.auditInterval", -1);
	
	protected boolean sendAlertsUponDsInitFailure = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collection.sendAlertsByDsInitFailure", true);
	
	/**
	 * Writer meta data older than this many milliseconds is dropped by getMinMetaData. The default
	 * 1000*60*60*24 is 86,400,000 ms, which is one day. -1 keeps writer meta of any age.
	 */
	protected long ignoreWriterMetaMinAge = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerioDataSourceReader.ignoreWriterMetaMinAge", 1000*60*60*24);

	/**
	 * Shared by all instances. The key is the chId and adapter id concatenated, and the value is
	 * that same string instance, which serves as the monitor for the run.
	 */
	protected static final HashMap locksLogs = new HashMap();
	
	/**
	 * Chooses collect1 together with getLatestMetaDataWrapper when true, and collect0 together
	 * with createDataSourceMappping when false.
	 */
	protected boolean useLastDataSourceMetaOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerioDataSourceReader.useLastDataSourceMetaOnly", false);

	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	/**
	 * clear runs first so maps and totals from a previous request do not leak into this one. ca
	 * must be assigned before updateLogInfo and before the directory fallback, since both read it.
	 * The method always returns true.
	 */
	public boolean setCollectionRequest(AdapterCollectionRequest request){
		clear();
		this.request = request;
		this.cpuLimit = request.getCpuLimit();
		this.ca = (ReaderAdapter)request.getAdapter();	
		logCollectionPolicy = request.getLogCollectionPolicy();
		updateLogInfo();
		collectionDs = (ZalmeRioCollectionDataSource)request.getDs();
		String requestDirectory = request.getDirectory();
		fnlPath = request.getFnlPath();
		// A null or empty request directory falls back to the per-handler, per-adapter collection
		// info directory.
		if(requestDirectory != null && requestDirectory.length() > 0){
			this.directory = requestDirectory;
		} else {			
			directory = LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId());
		}
		
		// chName stays at its earlier value when no handler id, unit or handler is found, because
		// it is not reset here.
		if(request.getChId() != null){
			CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(request.getChId());
			if(cu != null){
				CollectionHandler ch = cu.getCollectionHandler();
				if(ch != null){
					chName = ch.getName();
				}
			}	
		}
		// A fresh JobStatus is used so that status from a previous run is not reported for this
		// request.
		status = new JobStatus();
		cancel = false;
		return true;
	}
	
	/**
	 * Resets only per-run matching state and size totals. It leaves directory, the last meta
	 * wrapper, the cancel flag and the log fields untouched. It runs at the start of
	 * setCollectionRequest and in the finally block of each collect variant.
	 */
	public void clear(){
		cpuLimit = -1;
		metaDataToDataSource.clear();
		dataSourceToMetaData.clear();
		mappedDataSources.clear();
		dataSourceTotalSize = 0;
		metaDataTotalSize = 0;
	}
	
	/**
	 * Fetches the underlying source and sets its view mode. It then updates the collection source
	 * with a request built from lastDs.meta and classifies the outcome. Emptiness is checked only
	 * after the source is confirmed connected. A null source, a missing connection or an exception
	 * during update all give ERROR.
	 */
	public int initDs(){
		int dsStatus = DATA_SOURCE_STATUS_OK;
		if(writeToDebugLog){
			writeDebugLog("start initDs()");
		}
		
		linearDs = collectionDs.getDataSource();	
		
		if(linearDs == null){
			if(writeToDebugLog){
				writeDebugLog("linearDs == null - return false");
			}
			return DATA_SOURCE_STATUS_ERROR;
		}
		try {
			linearDs.setDataViewMode(7);
			// The request carries the last known modification time, if any, so the update can work
			// relative to it.
			ZalmerioCollectionDsRequest request = createCollectionDsRequest();
			collectionDs.update(request);
			if(!collectionDs.isConnected()){
				dsStatus = DATA_SOURCE_STATUS_ERROR;
				if(writeToDebugLog){
					writeDebugLog("!collectionDs.isConnected() - return false");
				}
				return DATA_SOURCE_STATUS_ERROR;
			} else if(collectionDs.isEmpty()){
				return DATA_SOURCE_STATUS_EMPTY;
			}
		} catch (Exception e) {
			log.error("Failed to update data source for " + chName + " (" + this.request.getChId() + ")", e);
			return DATA_SOURCE_STATUS_ERROR;
		}
		
		if(writeToDebugLog){
			writeDebugLog("Finish initDs() successfully");
		}
		return dsStatus;
	}
	
	/**
	 * Repeats initDs's update sequence but never checks isEmpty. It returns true whenever the
	 * update succeeds and the source is connected, and false for a null source, no connection or
	 * an exception.
	 */
	public boolean isDsEmpty(){
		if(writeToDebugLog){
			writeDebugLog("start isDsEmpty()");
		}
		
		linearDs = collectionDs.getDataSource();	
		
		if(linearDs == null){
			if(writeToDebugLog){
				writeDebugLog("linearDs == null - return false");
			}
			return false;
		}
		try {
			linearDs.setDataViewMode(7);
			ZalmerioCollectionDsRequest request = createCollectionDsRequest();
			collectionDs.update(request);
			if(!collectionDs.isConnected()){
				if(writeToDebugLog){
					writeDebugLog("!collectionDs.isConnected() - return false");
				}
				return false;
			}
		} catch (Exception e) {
			log.error("Failed to update data source for " + chName + " (" + this.request.getChId() + ")", e);
			return false;
		}
		
		if(writeToDebugLog){
			writeDebugLog("Finish initDs() successfully");
		}
		return true;
	}
	
	/**
	 * A missing or unreadable lastDs.meta, an empty value or a value that fails to parse all leave
	 * the request's last modified time at its default. For example, "lastModified=12345" sets it
	 * to 12345.
	 */
	protected ZalmerioCollectionDsRequest createCollectionDsRequest(){
		ZalmerioCollectionDsRequest request = new ZalmerioCollectionDsRequest();		
		Properties prop = getLastDsMeta();
		if(prop != null){
			String lastModifiedStr = prop.getProperty(LAST_DS_LAST_MODIFIED_PROP, null);
			if(lastModifiedStr != null && lastModifiedStr.length() > 0){
				try {
					request.setLastModified(Long.parseLong(lastModifiedStr));
				} catch(Exception e){
					log.error("Failed to parse data source last modified " + lastModifiedStr, e);
				}
			}
		}
		return request;			
	}
	
	/**
	 * Entry point for a run. It checks storage capacity, registers a process entry, audits the
	 * start, runs one collect variant and always deregisters and audits the finish. If a Throwable
	 * escapes, collectedSize stays null, so the finish audit omits the size.
	 */
	public void collect(){
		// When the adapter's packet writers may not run because storage is full, the run is only
		// audited and skipped. No process entry is registered in that case.
		boolean canRun = LogCollectionHelper.packetWriterCanRun(ca);
		if(!canRun){
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION", "Collection of " + (chName == null ? "" : chName) + "(" + request.getChId() + ") was skipped - storage capacity exceeded");
			if(writeToDebugLog){
				writeDebugLog("Collection was skipped - storage capacity exceeded");
			}
			return;
		}
		
		// lbmName may be null when the location is not a log location, and string concatenation
		// then yields "Collection log null".
		String desc = "Collection log " + lbmName;
		addProcessInfo(null, status, desc);
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
				"Start collecting " + chName + " (" + request.getChId() + ") - [" + toString() + "]");		
		String collectedSize = null;
		try {
			// A -1 from either variant means setup failed. That value is still passed to
			// formatSize.
			long totalSizeCollected = useLastDataSourceMetaOnly ? collect1() : collect0();
			collectedSize = ZalmerioUtil.formatSize(totalSizeCollected); 
		} catch(Throwable t){
			log.error("Failed to execute log collection for " + chName + " (" + request.getChId() + ")", t); 
			return;
		} finally {
			removeProcessInfo();
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
					"Finished collecting " + chName + " (" + request.getChId() + "). " + (collectedSize != null ? "collected: " + collectedSize + "." : "") + " - [" + toString() + "]");
		}
	}
	
	/**
	 * Full-mapping variant. It locks, initializes the source and creates the "collecting" marker.
	 * update() then restores writers and matches every saved meta file to a data source. Each data
	 * source is then resumed from its matched meta, its writers are refreshed and its packets are
	 * written and committed, with meta written along the way. It returns the bytes collected, or
	 * -1 when setup fails.
	 */
	protected long collect0(){
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS"); 
		long line = 0;		
		status.reset();
		String lockFile = LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId()) + ".collect.lck";
		ZalmerioFileLock zalmerioFileLock = null;
		boolean isCluster = Configuration.getInstance().isCluster();
		long startCollecting = System.currentTimeMillis();
		cancel = false;
		boolean createSuccess = true;
		// Inside the synchronized map, an existing entry for this handler and adapter pair is
		// reused so that concurrent runs for the same pair synchronize on one string instance. Two
		// separate concatenations would give two distinct objects.
		Object lock = new Object();
		synchronized(locksLogs){
			String lockId = request.getChId() + ca.getId();
			lock = locksLogs.get(lockId);
			if(lock == null){
				lock = request.getChId() + ca.getId();
				locksLogs.put(lock, lock);
			}			
		}
		long startPosition = 0;
		long currDsSizeCollected = 0;
		long totalSizeCollected = 0;
		long collectedWithoutGc = 0;
		float percent = 0;
		
		synchronized(lock){
			try {
				// A previous holder's finally block removes the entry after finishing. A thread
				// that was waiting on the same monitor therefore finds no entry and returns -1
				// instead of collecting again right away.
				if(!locksLogs.containsKey(lock)){
					try {
						clear();							
					} catch(Exception e){
						log.error("Failed to clear " + zalmerioFileLock, e);
					}
					return -1;
				}								
				// In a cluster, a file lock next to the collection info directory also guards
				// against other processes. If the lock cannot be taken, the run is audited and
				// returns -1.
				if(isCluster){
					zalmerioFileLock = new ZalmerioFileLock(lockFile);
					if(!zalmerioFileLock.createFileLock()){
						status.setCurrentStatus(chName + " (" + request.getChId() + ") is currently being collected by another process");						
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
								"already collecting " + chName + " (" + request.getChId() + ") - returning - [" + toString() + "]");
						try {
							clear();							
						} catch(Exception e){
							log.error("Failed to clear " + zalmerioFileLock, e);
						}
						return -1;
					}
				}
			} catch(Exception e){
				log.error("Failed to create lock file for " + chName + " (" + request.getChId() + ")", e);
				status.setCurrentStatus("Failed to created lock file for " + chName + " (" + request.getChId() + ") - returning");
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
						"Failed to created lock file for " + chName + " (" + request.getChId() + ") - returning - [" + toString() + "]");
				return -1;
			}
		}
		String dir = directory != null ? directory : LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId());
		File inProcessFile = null;
		File successFile = null;
		try {			
			// EMPTY is handled like ERROR here, so an empty source ends the run with -1. Because
			// this return is inside the try, the finally block still cleans up.
			if(initDs() != DATA_SOURCE_STATUS_OK){
				String dsError = collectionDs.getErrorMessage();
				String logInfo = lbmName != null ? lbmName + " (" + lbmId + ")" : chName + " (" + request.getChId() + ")";
				
				log.error("Failed to initialize data for " + logInfo + (dsError != null ? ". Cause: " + dsError : ""));
				status.setCurrentStatus("Failed to initialize data for " + logInfo + " - returning");
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
						"Failed to initialize data for " + logInfo + " - returning - [" + toString() + "]");
				return -1;
			}												
			// The "collecting" marker is recreated from scratch and its parent directories are
			// made. Its timestamp is touched after each data source and it is deleted in the
			// finally block.
			inProcessFile = new File(dir, "collecting");
			if(inProcessFile.exists()){
				try {FileUtil.deleteFile(inProcessFile);} catch(Exception e){}
			}
			if(inProcessFile.getParentFile() != null && !inProcessFile.getParentFile().exists() && !inProcessFile.getParentFile().mkdirs()){
				log.error("Failed to created process file for " + chName + " (" + request.getChId() + ")");
				return -1;
			}
			if(!inProcessFile.exists() && !inProcessFile.createNewFile()){
				log.error("Failed to created process file for " + chName + " (" + request.getChId() + ")");
				return -1;
			}
			// update() must run after the source is positioned at its start. It restores writers
			// from saved keys and builds the meta mapping, which adds to metaDataTotalSize. The
			// delta below depends on that total, so update must come first.
			collectionDs.setDataViewMode(7);			
			collectionDs.setCompleteDataRefInfo();
			collectionDs.gotoStart();
			update();
			
			// The old completion marker is removed so that its presence after the run reflects
			// this run only.
			successFile = new File(dir, "collectionComplete");
			if(successFile.exists()){
				try {FileUtil.deleteFile(successFile);} catch(Exception e){}
			}							
			dataSourceTotalSize = collectionDs.getDataSource().getSize();
			// Expected new bytes. For example, a source of 10,000 bytes with 8,000 bytes covered
			// by saved meta gives a delta of 2,000.
			long delta = (dataSourceTotalSize - metaDataTotalSize);
			// Recreates the marker and its directory if either was removed while the mapping step
			// ran.
			if(inProcessFile.getParentFile() != null && !inProcessFile.getParentFile().exists() && !inProcessFile.getParentFile().mkdirs()){
				log.error("Failed to created process file for " + chName + " (" + request.getChId() + ")");
				return -1;
			}
			if(!inProcessFile.exists() && !inProcessFile.createNewFile()){
				log.error("Failed to created process file for " + chName + " (" + request.getChId() + ")");
				return -1;
			}
			// These locals keep their values from one data source to the next unless they are
			// reassigned. Writer meta returned for one source therefore carries into the next.
			HashMap writersMetaData = new HashMap();
			HashMap newWritersMetaData = new HashMap();
			MetaDataWrapper mdWrapper = null;
			String metaDataMs = "";
			DataPacket dp = null;
			boolean writersMdUpdated = false;
			DataSourceMetaData dsmd = null;
			while(!cancel && (currentDs = collectionDs.getNextDataSource()) != null){				
				dsmd = currentDs.getMetaData();
				// On a dynamic source, invalid meta data stops the whole loop rather than skipping
				// just this source. isMetaDataValid has already reported the error.
				if(!isMetaDataValid(dsmd)){
					break;
				}
				collectionDs.setDataViewMode(7);
				metaDataMs = String.valueOf(System.currentTimeMillis());												
				boolean increaseSeq = true;
				currDsSizeCollected = 0;				
				// A mapped wrapper means this source was collected before. Reading then seeks to
				// the saved end reference, byte accounting starts from the saved size, the saved
				// writer meta is reused and the sequence is not increased.
				mdWrapper = (MetaDataWrapper)dataSourceToMetaData.get(currentDs);				
				if(mdWrapper != null){
					increaseSeq = false;
					String refKey = mdWrapper.getRefkey();
					if(refKey != null){
						DataReference dsRef = DataReference.createInstanceFromKey(refKey);
						if(dsRef != null){
							currentDs.goToByRef(dsRef);
							startPosition = mdWrapper.getDsMeta().getSize();
						}							
						DataSourceMetaData dsMd = mdWrapper.getDsMeta();
						if(dsMd instanceof ZalmerioCollectionDSMetaData){
							newWritersMetaData = ((ZalmerioCollectionDSMetaData)dsMd).getWritersMetaData();
						}							
					}						
					DataSourceMetaData md = mdWrapper.getDsMeta();
					if(md instanceof ZalmerioCollectionDSMetaData){
						writersMetaData = ((ZalmerioCollectionDSMetaData)md).getWritersMetaData();
					}
				}
				
				// The first packet is read before writers are set up. A source without packets
				// therefore skips writer updates and meta writing entirely.
				dp = getNextPacket();
				if(dp == null){
					continue;
				}
				// Writer meta returned by updateWriters or stored with the mapped meta takes
				// precedence over the wrapper's copy whenever it is non-empty.
				if(newWritersMetaData != null && !newWritersMetaData.isEmpty()){
					writersMetaData = newWritersMetaData;
				}
				
				// When there is no saved meta for this source, the writers are told not to read
				// existing meta data.
				WriterInfo info = collectionDs.getWriterInfo(increaseSeq, writersMetaData);
				
				if(mdWrapper == null){
					info.setReadMetaData(false);
				}
				info.setChId(request.getChId());
				info.setCaId(ca.getId());
				List emailAddresses = ZalmerioDataSourceReaderHelper.getAddresseeList(ca);
				try {										
					// The adapter returns the writer meta after the update. A writers.meta digest
					// is saved at most once per update, namely when any returned entry carries
					// nested writer meta.
					newWritersMetaData = ca.updateWriters(info);
					
					if(writersMetaData != null){
						Iterator it = newWritersMetaData.values().iterator();
						PacketWriterMetaData pwmd;
						while(it.hasNext()){
							pwmd = (PacketWriterMetaData)it.next();
							if(pwmd.hasWritersMetaData()){
								WriterInfo wi = new WriterInfo(newWritersMetaData);
								saveWriterMetaDatasDigest(wi);
								break;
							}
						}
					}					
				} catch (PacketWriterException e){
					log.error("Failed to update writer" + (currentDs != null ? " in data source " + currentDs.getID() : ""), e);
					String logInfo = lbmName != null ? lbmName + " (" + lbmId + ")" : chName + " (" + request.getChId() + ")";					
					String msg = "File integrity error detected while collecting " + logInfo;
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION", msg); 
					if(collectionAdapterStatus != null){
						collectionAdapterStatus.setErrorMessage(e.getMessage());
						collectionAdapterStatus.setErrorKey(String.valueOf(e.getError()));
						
						String errorMessage = e.getMessage();
						String errorFile = null;
						// The file name is whatever follows "for file " in the message, matched
						// case-insensitively. For example, "checksum mismatch for file
						// /logs/a.log" gives "/logs/a.log".
						if(errorMessage != null){
							int index = errorMessage.toLowerCase().indexOf("for file ");
							if(index != -1){
								errorFile = errorMessage.substring(index + "for file ".length());								
							}
						}
						
						msg += "\nThe most common reason for this error is data tampering.\nZalmeRio will continue to collect data in a new file";
						if(errorFile != null){
							msg += " - please verify the file " + errorFile;							
						}
						
						String readerInfo = getReaderInfo();						
						String key = "collectionFailure" + readerInfo;
						String policyId = "collcetion_failure_policy";
						if(SystemAlertsManager.getInstance().shouldSendAlert(2, key, policyId)){							
							SystemAlert alert = new SystemAlert(2, key, policyId, "CollectionErrorTampleate", 2, "LOG_COLLECTION", msg);
							HashMap extraData = new HashMap();
							extraData.put("COLLECTION_INFO", logInfo);
							extraData.put("ACCOUNT_NAME", "");
							extraData.put("ERRORS", msg == null ? "" : msg);
							if(emailAddresses != null && emailAddresses.size() > 0){
								extraData.put("ALERT_EMAIL_ADDRESSES", emailAddresses);
							}
							SystemAlertsManager.getInstance().addAlert(alert);
						}																	  
					}
					collectionDs.updateWriterInfo(info, false, true);
					info.setReadMetaData(false);
					try {
						newWritersMetaData = ca.updateWriters(info);
						WriterInfo wi = new WriterInfo(newWritersMetaData);
						saveWriterMetaDatasDigest(wi);
					} catch (PacketWriterException e1) {
						continue;
					}
				}							
				// lastTotal snapshots the bytes collected before this source, so each packet's
				// total is the earlier total plus this source's progress.
				long lastTotal = totalSizeCollected;
				long pos = 0;
				try {
					long collectionTime = System.currentTimeMillis();
					while(!cancel){
						if(auditInterval > 0 && (System.currentTimeMillis() - startCollecting) > auditInterval){							
							AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
									"collecting " + chName + " . Collected so far " + totalSizeCollected);
							startCollecting = System.currentTimeMillis();
						}
						// If the data sources change during reading, they are refreshed once. If
						// they still differ after the refresh, reading of this source stops.
						if(collectionDs.dsChanged()){
							collectionDs.updateDs();
							if(collectionDs.dsChanged()){
								log.error("Data sources changed after update in " + chName);
								break;
							}
						}						
						
						line++;
						if(log.isDebugEnabled() && line % debugLinesInterval == 0){
							log.debug("Collected line " + line + " at " + sdf.format(new Date()));
						}
						// When a packet reports a position, progress is that position minus the
						// start. Otherwise each packet counts as one. For example, start 500 and
						// position 1,700 with lastTotal 3,000 give a new total of 4,200.
						pos = dp.getPosition();
						if(pos != -1){
							currDsSizeCollected = (dp.getPosition() - startPosition);
						} else {
							currDsSizeCollected++;
						}
						long newTotal = lastTotal + currDsSizeCollected;
						// diff is the growth since the previous packet. It feeds the counter that
						// triggers garbage collection every gcSizeInterval bytes.
						long diff = newTotal - totalSizeCollected; 
						totalSizeCollected = newTotal;
						if(gcSizeInterval != -1){
							collectedWithoutGc += diff;
							if(collectedWithoutGc >= gcSizeInterval){
								if(log.isDebugEnabled()){
									log.debug("running garbage collection on collection " + chName + " after " + totalSizeCollected);
								}
								Runtime.getRuntime().gc();
								collectedWithoutGc = 0;
							}
						}
						
						// The multiplication and division are done in long arithmetic before
						// conversion to float. For example, 1,500 bytes against a delta of 2,000
						// gives 75. A zero delta divides by 100 instead, and the result is capped
						// at 100.
						percent = Math.min((totalSizeCollected * 100 / (delta != 0 ? delta : 100)), 100);
						status.setCurrentStatus("collecting " + currentDs.getName() + "    (" + (int)percent + "%)");							
						writersMdUpdated = false; 
						
						try {
							// Any failure to write cancels the whole run, not just this source.
							HashMap mdFromWrite = writePacket(dp);
							writersMdUpdated = writersMetaDataUpdated(mdFromWrite, newWritersMetaData);
														
						} catch(Throwable t){
							log.error("Failed to write packet. Canceling collection", t);
							cancel();
							break;						
						}
						long ct = System.currentTimeMillis();
						// Meta data is written after a commit, after a write that changed writer
						// meta, or once writeMdTimeInterval has passed, and only when the
						// collection uses meta data. This keeps the resume point close to what has
						// been committed.
						boolean committed = ca.commit(info);						
						if((committed || writersMdUpdated || (writeMdTimeInterval != -1 && (ct - collectionTime) > writeMdTimeInterval)) && currentDs != null && collectionDs.useMetaData()){
							collectionTime = ct;
							WriterInfo wi = new WriterInfo(newWritersMetaData);
							wi.setState(1);
							writeMetaData(wi, metaDataMs, mdWrapper);
						}
						
						// The next packet is fetched at the end of the loop because the first one
						// was fetched before the writers were set up.
						dp = getNextPacket();
						if(dp == null){
							break;
						}						
					}
					// When cancel is raised, a packet has already been fetched but not yet
					// written, so it is written here to keep it in the output.
					if(cancel && dp != null){
						HashMap mdFromWrite = writePacket(dp);
						writersMetaDataUpdated(mdFromWrite, newWritersMetaData);
					}
				} catch(Exception e){
					log.error("Failed to read next packet", e);
					break;
				}				
				lastTotal += currDsSizeCollected;
				
				// Writes the final meta for this source unless the run was cancelled or the last
				// write already updated writer meta.
				if(!cancel && collectionDs.useMetaData() && !writersMdUpdated){
					WriterInfo wi = new WriterInfo(newWritersMetaData);
					writeMetaData(wi, metaDataMs, mdWrapper);
				
				}
				// Touching the marker after each source shows the run is still progressing. The
				// marker is recreated if it was removed.
				if(!inProcessFile.exists()){
					if(!inProcessFile.createNewFile()){
						log.error("Failed to created process file for " + chName + " (" + request.getChId() + ")");
						return -1;
					}
				} else {
					if(!inProcessFile.setLastModified(System.currentTimeMillis())){
						if(log.isDebugEnabled()){
							log.debug("Failed to update process file timestamp for " + chName + " (" + request.getChId() + ")");
						}
					}
				}
				// A source is disposed here only when the run was not cancelled. The finally block
				// disposes the last current source in any case.
				if(!cancel && currentDs != null){
					currentDs.dispose();	
				}						
			}			
			// currentDs is null when the loop ended because no data source was left. This write
			// therefore only happens after a break or a cancel.
			if(currentDs != null && collectionDs.useMetaData() && !writersMdUpdated){												
				WriterInfo wi = new WriterInfo(newWritersMetaData);
				writeMetaData(wi, metaDataMs, mdWrapper);
			}
			if(cancel){
				status.setCurrentStatus("Collection stopped");
				log.debug("Collection stopped");
			}
			
			// Saves each writer's key so that the next run's update() can restore the same
			// writers.
			writerWritersInfoKeys();
			
			// A cancelled run also reaches this point and creates the completion marker, because
			// cancelling does not throw.
			if(!successFile.createNewFile()){
				if(log.isDebugEnabled()){
					log.debug("Failed to create success file for " + chName + " (" + request.getChId() + ")");
				}				
			}				
			isCollectionCompleted = true;							
			status.setCurrentStatus("Collection successfully completed");
			return totalSizeCollected;
		} catch(Exception e){
			log.error("Error occurred during collection of " + chName + " (" + request.getChId() + ")", e);
			status.setCurrentStatus("Collection failed");
			createSuccess = false;
			return totalSizeCollected;
		} finally {
			if(currentDs != null){
				currentDs.dispose();
			}
			synchronized(lock){
				if(createSuccess && successFile != null){
					try {
						successFile.createNewFile();
						isCollectionCompleted = true;
					} catch(Exception e){
						log.error("Failed to create success file for " + chName + " (" + request.getChId() + ")", e);
					}
				}
				try {
					FileUtil.deleteFile(inProcessFile);
				} catch(Exception e){
					e.printStackTrace();
				}
				try {
					if(isCluster && zalmerioFileLock != null){
						zalmerioFileLock.releaseFileLock();
						File f = new File(lockFile);
						if(!f.delete()){
							log.error("Failed to delete lock file for " + chName + " (" + request.getChId() + ")");
						}
					}				
					clear();							
				} catch(Exception e){
					
				}
				// Removing the entry makes any thread that waits on this monitor return -1 once it
				// gets in.
				synchronized(locksLogs){
					locksLogs.remove(lock);					
				}
			}
			status.setFinish(true);
		}		
	}
	
	
	/**
	 * Newest-meta-only variant. It resumes from the single meta file chosen by
	 * getLatestMetaDataWrapper and skips reading entirely when the last data source has not
	 * changed. It also skips data sources that come before the one matching that meta and attaches
	 * the current source's meta to result packets. Init failures are reported through an alert.
	 */
	protected long collect1(){
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS"); 
		long line = 0;		
		status.reset();
		String dir = directory != null ? directory : LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId());
		
		// The lock file path here is built from the chosen working directory, which may be the
		// request's directory rather than the default one.
		String lockFile = dir + ".collect.lck";
		ZalmerioFileLock zalmerioFileLock = null;
		boolean isCluster = Configuration.getInstance().isCluster();
		long startCollecting = System.currentTimeMillis();
		cancel = false;
		boolean createSuccess = true;
		Object lock = new Object();
		synchronized(locksLogs){
			String lockId = request.getChId() + ca.getId();
			lock = locksLogs.get(lockId);
			if(lock == null){
				lock = request.getChId() + ca.getId();
				locksLogs.put(lock, lock);
			}			
		}
		long startPosition = 0;
		long currDsSizeCollected = 0;
		long totalSizeCollected = 0;
		long collectedWithoutGc = 0;
		float percent = 0;
		
		File inProcessFile = null;
		File successFile = null;
		synchronized(lock){
			try {
				if(!locksLogs.containsKey(lock)){
					try {
						clear();							
					} catch(Exception e){
						log.error("Failed to clear " + zalmerioFileLock, e);
					}
					return -1;
				}								
				if(isCluster){
					zalmerioFileLock = new ZalmerioFileLock(lockFile);
					if(!zalmerioFileLock.createFileLock()){
						status.setCurrentStatus(chName + " (" + request.getChId() + ") is currently being collected by another process");						
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
								"already collecting " + chName + " (" + request.getChId() + ") - returning - [" + toString() + "]");
						if(writeToDebugLog){
							writeDebugLog("already collecting - returning - [" + toString() + "]");
						}
						try {
							clear();							
						} catch(Exception e){
							log.error("Failed to clear " + zalmerioFileLock, e);
						}
						return -1;
					}
				}
			} catch(Exception e){
				log.error("Failed to create lock file for " + chName + " (" + request.getChId() + ")", e);
				status.setCurrentStatus("Failed to created lock file for " + chName + " (" + request.getChId() + ") - returning");
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
						"Failed to created lock file for " + chName + " (" + request.getChId() + ") - returning - [" + toString() + "]");
				return -1;
			}			
		}		
		try {			
			if(initDs() != DATA_SOURCE_STATUS_OK){
				String logInfo = lbmName != null ? lbmName + " (" + lbmId + ")" : chName + " (" + request.getChId() + ")";
				String dsError = collectionDs.getErrorMessage();
				
				// When the error mentions "connect", in any case, and the log name is known, a
				// hint with the log's path is appended. For example, "Unable to connect" gets a
				// period and then a line asking to verify the connection of that log.
				if(dsError != null && dsError.length() != 0){
					String verifyConnectionMsg = null;
					if(dsError.toLowerCase().indexOf("connect") != -1 && lbmName != null){
						String logPath = ModuleMembersUtil.getPathToRoot(lbmId);
						verifyConnectionMsg = "Please verify connection of log " + lbmName + " (" + logPath + ")";
					} 
					dsError = "ZalmeRio failed to run collector " + getReaderInfo() + ".\nCause: " + dsError;
					
					if(verifyConnectionMsg != null){
						dsError += (dsError.endsWith(".") ? "" : ".") + "\n" + verifyConnectionMsg;
					}
				} else {
					dsError = "ZalmeRio failed to run collector " + getReaderInfo();
				}
				// setCollectionAdapterStatus must have been called before this point, since the
				// status is used here without a null check.
				collectionAdapterStatus.setErrorMessage(dsError);
				if(this.sendAlertsUponDsInitFailure){
					sendAlert(dsError, dsError, false);
				}
				log.error("Failed to initialize data for " + logInfo + (dsError != null ? ". Cause: " + dsError : ""));
				status.setCurrentStatus("Failed to initialize data for " + logInfo + " - returning");
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
						"Failed to initialize data for " + logInfo + " - returning - [" + toString() + "]");
				return -1;
			}															
			inProcessFile = new File(dir, "collecting");
			// createFile deletes any stale marker, makes the parent directories and creates a new
			// empty file. It returns false if that fails.
			if(!createFile(inProcessFile)){
				return -1;
			}
			collectionDs.setDataViewMode(7);			
			collectionDs.setCompleteDataRefInfo();
			collectionDs.gotoStart();
			update();
			
			successFile = new File(dir, "collectionComplete");
			if(successFile.exists()){				
				try {
					FileUtil.deleteFile(successFile);
				} catch (Exception e) {					
					log.error("Failed to create success file " + successFile + " for " + chName + " (" + request.getChId() + ")");
				}
			}							
			
			dataSourceTotalSize = collectionDs.getDataSource().getSize();
			long delta = (dataSourceTotalSize - metaDataTotalSize);
			if(inProcessFile.getParentFile() != null && !inProcessFile.getParentFile().exists() && !inProcessFile.getParentFile().mkdirs()){
				log.error("Failed to create process file for " + chName + " (" + request.getChId() + ")");
				return -1;
			}
			if(!inProcessFile.exists() && !inProcessFile.createNewFile()){
				log.error("Failed to create process file for " + chName + " (" + request.getChId() + ")");
				return -1;
			}
			HashMap writersMetaData = new HashMap();
			HashMap newWritersMetaData = new HashMap();
			MetaDataWrapper mdWrapper = null;
			String metaDataMs = "";
			DataPacket dp = null;
			boolean writersMdUpdated = false;
			DataSourceMetaData dsmd = null;
			MetaDataDataSourceWrapper lastMdDataSourceWrapper = null;
			DataSource lastMdDataSource = null;
			boolean useLastMdRefKey = true; 
			boolean isLastDataSourceChanged = true;
			
			// With no saved wrapper, isLastDataSourceChanged stays true and every data source is
			// read from its start.
			if(lastDsMetaDataWrapper != null){
				DataSourceMetaData lastDsMetaData = lastDsMetaDataWrapper.getDsMeta();
				isLastDataSourceChanged = collectionDs.isLastDataSourceChanged(lastDsMetaData);
				if(isLastDataSourceChanged){
					if(writeToDebugLog){
						writeDebugLog("Last meta data source was changed");
					}
					// up to 3 attempts to match the last meta data to a data source
					for(int i = 0; lastMdDataSource == null && i < 3; i++){
						// getDataSourceByMetaData is called again only while no source has
						// matched. useLastMdRefKey comes from the matched wrapper and decides
						// whether the saved reference is used for seeking.
						lastMdDataSourceWrapper = collectionDs.getDataSourceByMetaData(lastDsMetaData, getDsRequest(), mappedDataSources);
						if(lastMdDataSourceWrapper != null){
							lastMdDataSource = lastMdDataSourceWrapper.getDataSource();
							useLastMdRefKey = lastMdDataSourceWrapper.isUseMetaDataRefKey();
						}
					}
					if(writeToDebugLog){
						writeDebugLog("Last meta data source is " + lastMdDataSource);
					}
				}				
			} else {
				if(writeToDebugLog){
					writeDebugLog("Last meta data wrapper is null");
				}
			}
			// The list of latest data sources is refreshed only when there is something new to
			// read.
			if(isLastDataSourceChanged){
				collectionDs.updateLatestDs();
			}
			boolean lastMdDataSourceReached = false;
			// When the last data source is unchanged, this loop does not run at all. The run then
			// only completes and creates the markers.
			while(isLastDataSourceChanged && !cancel && (currentDs = collectionDs.getNextDataSource()) != null){				
				// skip data sources preceding the one of the last meta data
				if(lastMdDataSource != null && !lastMdDataSourceReached){
					// The comparison is by object identity, so only the exact instance returned by
					// the matching step counts. If it never appears, every data source is skipped.
					if(currentDs == lastMdDataSource){
						lastMdDataSourceReached = true;						
					} else {
						continue;
					}
				}
				
				dsmd = currentDs.getMetaData();
				if(!isMetaDataValid(dsmd)){
					break;
				}
				collectionDs.setDataViewMode(7);
				metaDataMs = String.valueOf(System.currentTimeMillis());												
				boolean increaseSeq = true;
				currDsSizeCollected = 0;
				
				// Only the matched source resumes from saved meta. Sources after it get no
				// wrapper, start at byte 0 and increase the sequence.
				if(lastDsMetaDataWrapper != null && (currentDs == lastMdDataSource)){
					mdWrapper = lastDsMetaDataWrapper;
					if(writeToDebugLog){
						writeDebugLog("mdWrapper " + mdWrapper + " is set to lastDsMetaDataWrapper");
					}
				} else {
					mdWrapper = null;
					if(writeToDebugLog){
						writeDebugLog("mdWrapper " + mdWrapper + " is set to null");
					}
				}
								
				if(mdWrapper != null){
					increaseSeq = false;
					String refKey = mdWrapper.getRefkey();
					// When the wrapper says not to use its ref key, the source is not
					// repositioned, and the writer meta from the wrapper is still applied below.
					if(refKey != null && useLastMdRefKey){
						DataReference dsRef = DataReference.createInstanceFromKey(refKey);
						if(dsRef != null){
							currentDs.goToByRef(dsRef);
							startPosition = mdWrapper.getDsMeta().getSize();
							if(writeToDebugLog){
								writeDebugLog("Go to ref " + dsRef + ", start position = " + startPosition);
							}							
						} else {
							if(writeToDebugLog){
								writeDebugLog("Failed to create data reference from key " + refKey);
							}
						}
						
						DataSourceMetaData dsMd = mdWrapper.getDsMeta();
						if(dsMd instanceof ZalmerioCollectionDSMetaData){
							newWritersMetaData = ((ZalmerioCollectionDSMetaData)dsMd).getWritersMetaData();
						}							
					} else {
						if(writeToDebugLog){
							writeDebugLog("No refKey for meta data found");
						}
					}						
					DataSourceMetaData md = mdWrapper.getDsMeta();
					if(md instanceof ZalmerioCollectionDSMetaData){
						writersMetaData = ((ZalmerioCollectionDSMetaData)md).getWritersMetaData();
					}
				} else {
					// Sources without saved meta count their progress from the beginning.
					startPosition = 0;
				}
				
								
				dp = getNextPacket();
				if(dp == null){
					continue;
				}
				if(newWritersMetaData != null && !newWritersMetaData.isEmpty()){
					writersMetaData = newWritersMetaData;
				}
				
				WriterInfo info = collectionDs.getWriterInfo(increaseSeq, writersMetaData);
				
				if(mdWrapper == null){
					info.setReadMetaData(false);
				}
				info.setChId(request.getChId());
				info.setCaId(ca.getId());
				List emailAddresses = ZalmerioDataSourceReaderHelper.getAddresseeList(ca);
				try {										
					newWritersMetaData = ca.updateWriters(info);
					
					if(writersMetaData != null){
						Iterator it = newWritersMetaData.values().iterator();
						PacketWriterMetaData pwmd;
						while(it.hasNext()){
							pwmd = (PacketWriterMetaData)it.next();
							if(pwmd.hasWritersMetaData()){
								WriterInfo wi = new WriterInfo(newWritersMetaData);
								saveWriterMetaDatasDigest(wi);
								break;
							}
						}
					}					
				} catch (PacketWriterException e){
					log.error("Failed to update writer" + (currentDs != null ? " in data source " + currentDs.getID() : ""), e);
					String logInfo = lbmName != null ? lbmName + " (" + lbmId + ")" : chName + " (" + request.getChId() + ")";					
					String msg = "File integrity error detected while collecting " + logInfo;
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION", msg); 
					if(collectionAdapterStatus != null){
						collectionAdapterStatus.setErrorMessage(e.getMessage());
						collectionAdapterStatus.setErrorKey(String.valueOf(e.getError()));
						
						String errorMessage = e.getMessage();
						String errorFile = null;
						if(errorMessage != null){
							int index = errorMessage.toLowerCase().indexOf("for file ");
							if(index != -1){
								errorFile = errorMessage.substring(index + "for file ".length());								
							}
						}
						
						msg += "\nThe most common reason for this error is data tampering.\nZalmeRio will continue to collect data in a new file";
						if(errorFile != null){
							msg += " - please verify the file " + errorFile;							
						}
						
						String readerInfo = getReaderInfo();						
						String key = "collectionFailure" + readerInfo;
						String policyId = "collcetion_failure_policy";
						if(SystemAlertsManager.getInstance().shouldSendAlert(2, key, policyId)){							
							SystemAlert alert = new SystemAlert(2, key, policyId, "CollectionErrorTampleate", 2, "LOG_COLLECTION", msg);
							HashMap extraData = new HashMap();
							extraData.put("COLLECTION_INFO", logInfo);
							extraData.put("ACCOUNT_NAME", "");
							extraData.put("ERRORS", msg == null ? "" : msg);
							if(emailAddresses != null && emailAddresses.size() > 0){
								extraData.put("ALERT_EMAIL_ADDRESSES", emailAddresses);
							}
							SystemAlertsManager.getInstance().addAlert(alert);
						}																	  
					}
					collectionDs.updateWriterInfo(info, false, true);
					info.setReadMetaData(false);
					try {
						newWritersMetaData = ca.updateWriters(info);
						WriterInfo wi = new WriterInfo(newWritersMetaData);
						saveWriterMetaDatasDigest(wi);
					} catch (PacketWriterException e1) {
						continue;
					}
				}							
				long lastTotal = totalSizeCollected;
				long pos = 0;
				try {
					long collectionTime = System.currentTimeMillis();
					while(!cancel){
						if(auditInterval > 0 && (System.currentTimeMillis() - startCollecting) > auditInterval){							
							AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION",
									"collecting " + chName + " . Collected so far " + totalSizeCollected);
							startCollecting = System.currentTimeMillis();
						}
						if(collectionDs.dsChanged()){
							collectionDs.updateDs();
							if(collectionDs.dsChanged()){
								log.error("Data sources changed after update in " + chName);
								break;
							}
						}						
						
						line++;
						if(log.isDebugEnabled() && line % debugLinesInterval == 0){
							log.debug("Collected line " + line + " at " + sdf.format(new Date()));
						}
						pos = dp.getPosition();
						if(pos != -1){
							currDsSizeCollected = (dp.getPosition() - startPosition);
						} else {
							currDsSizeCollected++;
						}
						long newTotal = lastTotal + currDsSizeCollected;
						long diff = newTotal - totalSizeCollected; 
						totalSizeCollected = newTotal;
						if(gcSizeInterval != -1){
							collectedWithoutGc += diff;
							if(collectedWithoutGc >= gcSizeInterval){
								if(log.isDebugEnabled()){
									log.debug("running garbage collection on collection " + chName + " after " + totalSizeCollected);
								}
								Runtime.getRuntime().gc();
								collectedWithoutGc = 0;
							}
						}
						
						percent = Math.min((totalSizeCollected * 100 / (delta != 0 ? delta : 100)), 100);
						status.setCurrentStatus("Collecting " + currentDs.getName() + "    (" + (int)percent + "%)");							
						writersMdUpdated = false; 
						
						try {
							// Result packets carry the current source's meta data, so writers
							// receive it together with each record.
							if(dp instanceof DataSourceResultDataPacket){
								((DataSourceResultDataPacket)dp).setDsMetaData(dsmd);
							}
							HashMap mdFromWrite = writePacket(dp);
							writersMdUpdated = writersMetaDataUpdated(mdFromWrite, newWritersMetaData);
														
						} catch(Throwable t){
							log.error("Failed to write packet. Canceling collection", t);
							cancel();
							break;						
						}
						long ct = System.currentTimeMillis();
						boolean committed = ca.commit(info);
						// Unlike collect0, a change in writer meta from a write does not trigger a
						// meta write by itself. Only a commit or an elapsed interval does.
						if((committed || (writeMdTimeInterval != -1 && (ct - collectionTime) > writeMdTimeInterval)) && currentDs != null && collectionDs.useMetaData()){
							if(writeToDebugLog){
								writeDebugLog((ct - collectionTime) + " ms since last commit - writing meta data");
							}
							
							collectionTime = ct;
							WriterInfo wi = new WriterInfo(newWritersMetaData);
							wi.setState(1);
							writeMetaData(wi, metaDataMs, mdWrapper);
						}
						
						dp = getNextPacket();
						if(dp == null){
							break;
						}						
					}
					if(cancel && dp != null){
						if(dp instanceof DataSourceResultDataPacket){
							((DataSourceResultDataPacket)dp).setDsMetaData(dsmd);
						}
						HashMap mdFromWrite = writePacket(dp);
						writersMetaDataUpdated(mdFromWrite, newWritersMetaData);
					}
				} catch(Exception e){
					log.error("Failed to read next packet for " + getReaderInfo(), e);
					break;
				}				
				lastTotal += currDsSizeCollected;
				
				// The final meta for each source is written whenever the run is not cancelled,
				// whatever the last write returned.
				if(!cancel && collectionDs.useMetaData()){
					if(writeToDebugLog){
						writeDebugLog("Writing meta data for data source " + currentDs.getID());
					}
					
					WriterInfo wi = new WriterInfo(newWritersMetaData);
					writeMetaData(wi, metaDataMs, mdWrapper);				
				}
				if(!inProcessFile.exists()){
					if(!inProcessFile.createNewFile()){
						log.error("Failed to create process file for " + chName + " (" + request.getChId() + ")");
						return -1;
					}
				} else {
					if(!inProcessFile.setLastModified(System.currentTimeMillis())){
						if(log.isDebugEnabled()){
							log.debug("Failed to update process file timestamp for " + chName + " (" + request.getChId() + ")");
						}
					}
				}
				if(!cancel && currentDs != null){
					currentDs.dispose();	
				}						
			}			
			if(currentDs != null && collectionDs.useMetaData() && !writersMdUpdated){
				
				if(writeToDebugLog){
					writeDebugLog("Writing meta data for data source " + currentDs.getID() + " after collection cancel");
				}
				
				WriterInfo wi = new WriterInfo(newWritersMetaData);
				writeMetaData(wi, metaDataMs, mdWrapper);
			}
			if(cancel){
				status.setCurrentStatus("Collection stopped");
				log.debug("Collection stopped");				
			}
			
			// Writer keys are rewritten only when data was actually read this run.
			if(isLastDataSourceChanged){
				writerWritersInfoKeys();
			}		
			
			// If createNewFile returns false, for example because the file already exists, this is
			// logged at error level. The finally block then calls createNewFile again.
			if(!successFile.createNewFile()){								
				if(log.isDebugEnabled()){
					log.debug("Failed to create success file for " + chName + " (" + request.getChId() + ")");
				}
				log.error("Failed to create success file for " + chName + " (" + request.getChId() + ")");
			}				
			isCollectionCompleted = true;														
			status.setCurrentStatus("Collection successfully completed");						
			return totalSizeCollected;
		} catch(Exception e){
			log.error("Error occurred during collection of " + chName + " (" + request.getChId() + ")", e);
			status.setCurrentStatus("Collection failed");
			createSuccess = false;
			return totalSizeCollected;
		} finally {
			if(currentDs != null){
				currentDs.dispose();
			}
			
			synchronized(lock){
				if(createSuccess && successFile != null){
					try {
						successFile.createNewFile();
						isCollectionCompleted = true;
					} catch(Exception e){
						log.error("Failed to create success file for " + chName + " (" + request.getChId() + ")", e);
					}
				}
				try {
					FileUtil.deleteFile(inProcessFile);
				} catch(Exception e){
					log.error("Failed to delete in processFile " + inProcessFile, e);
				}
				try {
					if(isCluster && zalmerioFileLock != null){
						zalmerioFileLock.releaseFileLock();
						File f = new File(lockFile);
						if(!f.delete()){
							log.error("Failed to delete lock file for " + chName + " (" + request.getChId() + ")");
						}
					}				
					clear();							
				} catch(Exception e){
					if(writeToDebugLog){
						writeDebugLog("1. Failed to delete lock file for " + chName + " (" + request.getChId() + ")");
					}
				}
				synchronized(locksLogs){
					locksLogs.remove(lock);					
				}
			}
			status.setFinish(true);
		}		
	}
	
	/**
	 * Returns a clone of one of four shared request constants. Both flags true gives the combined
	 * request, each flag alone gives its own request, and neither flag gives NEVER_FAIL.
	 */
	protected DataSourceRequest getDsRequest(){
		if(FAIL_IF_NO_FILE_DS_MATCHED && FAIL_IF_NO_NEW_FILES_FOUND){
			return (DataSourceRequest)DataSourceRequest.FAIL_IF_NO_FILES_FOUND_AND_NO_DS_MATCHED.clone();
		} else if(FAIL_IF_NO_NEW_FILES_FOUND){
			return (DataSourceRequest)DataSourceRequest.FAIL_IF_NO_FILES_FOUND.clone();
		} else if(FAIL_IF_NO_FILE_DS_MATCHED){
			return (DataSourceRequest)DataSourceRequest.FAIL_IF_NO_DS_MATCHED.clone();
		}
		return (DataSourceRequest)DataSourceRequest.NEVER_FAIL.clone();
	}
	
	/**
	 * Only dynamic collection sources are checked. There, null or invalid meta is optionally
	 * dumped block by block and recorded on the adapter status. It may also raise a throttled
	 * alert, and the method returns false. A source that is not dynamic always passes.
	 */
	protected boolean isMetaDataValid(DataSourceMetaData dsmd){
		if(collectionDs.isDynamic() && (dsmd == null || !dsmd.isValid())){
			if(writeToDebugLog){
				if(dsmd != null && !dsmd.isValid()){
					if(dsmd instanceof FileDataSourceMetaData){
						BlockInfo[] blocks = ((FileDataSourceMetaData)dsmd).getBlocks();
						writeDebugLog("meta data is not valid, blocks are " + blocks);
						if(blocks != null){
							writeDebugLog("meta data is not valid, blocks length is " + blocks.length);
							for(int i = 0; i < blocks.length; i++){
								writeDebugLog("meta data is not valid, blocks " + i + " is " + blocks[i]);								
							}
						}
					}
				}
			}
			if(collectionAdapterStatus != null){							
				String dsError = collectionDs.getErrorMessage();
				String accountInfo = null;
				if(dsError != null){
					// The account is the text after "to account " in the error. For example,
					// "Cannot connect to account box1" gives "box1".
					int index = dsError.toLowerCase().indexOf("to account");
					if(index != -1){
						accountInfo = dsError.substring(index + "to account ".length());								
					}
				}
				String logInfo = lbmName != null ? lbmName + " (" + lbmId + ")" : chName + " (" + request.getChId() + ")";								
				String msg = "ZalmeRio failed to collect data from the log " + logInfo;
				List emailAddresses = ZalmerioDataSourceReaderHelper.getAddresseeList(ca);
											 
				// This flag is fixed at true, so the alert branch runs whenever a status object
				// exists.
				boolean sendAlert = true;							
				collectionAdapterStatus.setErrorMessage(msg);
				
				if(sendAlert){						
					msg += "\nThe most common reason for this error is connection failure";
					if(accountInfo != null){
						msg += " \u00a9 please verify the connectivity of ZalmeRio to " + accountInfo;
					}
					
					String info = getReaderInfo();
					String key = "collectionFailure" + info;
					String policyId = "collcetion_failure_policy";							
					// shouldSendAlert throttles alerts by a key made from "collectionFailure" and
					// the reader info together with the policy id. This keeps repeated failures of
					// the same collector from producing an alert each time.
					if(SystemAlertsManager.getInstance().shouldSendAlert(2, key, policyId)){
						SystemAlert alert = new SystemAlert(2, key, policyId, "CollectionErrorTampleate", 2, "LOG_COLLECTION", msg);
						alert.setSendToAdmin(false);						
						HashMap extraData = new HashMap();
						extraData.put("COLLECTION_INFO", logInfo);
						if(accountInfo != null && accountInfo.length() > 0){
							extraData.put("ACCOUNT_NAME", "Account Name: " + accountInfo);							
						}
						extraData.put("ERRORS", dsError == null ? "" : dsError);
						if(emailAddresses != null && emailAddresses.size() > 0){
							extraData.put("ALERT_EMAIL_ADDRESSES", emailAddresses);
						}
						SystemAlertsManager.getInstance().addAlert(alert);
						collectionAdapterStatus.setAlertSent(true);
					}
				}									
			}
			return false;
		}
		return true;			
	}
	
	/**
	 * Used when initDs fails in collect1. With explainMsg set, the message gets a period if needed
	 * and a connectivity hint naming the account parsed from the error. The alert, if the throttle
	 * allows it, is not sent to the admin. It carries the extra data and marks the status as
	 * alerted, so the status must be set beforehand.
	 */
	protected void sendAlert(String msg, String errors, boolean explainMsg){
		String dsError = collectionDs.getErrorMessage();
		String accountInfo = null;
		if(dsError != null){
			int index = dsError.toLowerCase().indexOf("to account");
			if(index != -1){
				accountInfo = dsError.substring(index + "to account ".length());								
			}
		}
		List emailAddresses = ZalmerioDataSourceReaderHelper.getAddresseeList(ca);								 
		boolean sendAlert = true;
		long lastSuccessfulRun = request.getLastSuccessfulRun();
		if(lastSuccessfulRun <= 0){
			lastSuccessfulRun = System.currentTimeMillis();
		}
		
		if(sendAlert){						
			if(explainMsg){
				if(!msg.endsWith(".")){
					msg += ".";
				}
				msg += "\nThe most common reason for this error is connection failure.";
				if(accountInfo != null){
					msg += " - please verify the connectivity of ZalmeRio to " + accountInfo;
				}
			}
			
			
			String info = getReaderInfo();
			String key = "collectionFailure" + info;
			String policyId = "collcetion_failure_policy";							
			if(SystemAlertsManager.getInstance().shouldSendAlert(2, key, policyId)){
				SystemAlert alert = new SystemAlert(2, key, policyId, "CollectionErrorTampleate", 2, "LOG_COLLECTION", msg);
				alert.setSendToAdmin(false);
				HashMap extraData = new HashMap();
				extraData.put("COLLECTION_INFO", info);
				if(accountInfo != null && accountInfo.length() > 0){
					extraData.put("ACCOUNT_NAME", "Account Name: " + accountInfo);							
				}
				extraData.put("ERRORS", errors == null ? "" : errors);
				if(emailAddresses != null && emailAddresses.size() > 0){
					extraData.put("ALERT_EMAIL_ADDRESSES", emailAddresses);
				}
				alert.setExtraData(extraData);
				SystemAlertsManager.getInstance().addAlert(alert);
				collectionAdapterStatus.setAlertSent(true);
			}
		}								
	}
	
	/**
	 * chName may be null, which yields "null (id)".
	 */
	protected String getReaderInfo(){		
		return chName + " (" + request.getChId() + ")";
	}
	
	/**
	 * Returns false only when the parent directories or the file cannot be created. A failed
	 * delete of an existing file is only traced, and in that case the old file is kept as it is.
	 */
	protected boolean createFile(File file){
		if(file.exists()){
			try {
				FileUtil.deleteFile(file);
			} catch (Exception e) {
				if(writeToDebugLog){
					writeDebugLog("Failed to delete file " + file + " for " + getReaderInfo());
				}				
			}
		}
		if(file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs()){
			log.error("Failed to create file " + file + " for " + getReaderInfo());
			return false;
		}
		if(!file.exists()){
			try {
				if(!file.createNewFile()){
					log.error("Failed to create file " + file + " for " + getReaderInfo());
					return false;
				}
			} catch (Exception e) {							
				log.error("Failed to create file " + file + " for " + getReaderInfo());
				return false;
			}	
		}
		return true;
	}
	
	/**
	 * Merges the write result into writersMetaData in place. An entry that is the same object as
	 * EMPTY_PACKET_META removes that key, and any other entry replaces it. For example, {a: EMPTY,
	 * b: m} removes a, puts b and returns true. A null or empty result returns false.
	 */
	protected boolean writersMetaDataUpdated(HashMap mdFromWrite, HashMap writersMetaData) {
		boolean updated = false;
		if(mdFromWrite != null && writersMetaData != null){
			Map.Entry entry;
			PacketWriterMetaData md;
			String key;
			Iterator it = mdFromWrite.entrySet().iterator();
			while(it.hasNext()){
				entry = (Map.Entry)it.next();
				key = (String)entry.getKey();
				md = (PacketWriterMetaData)entry.getValue();
				
				if(md == PacketWriterMetaData.EMPTY_PACKET_META){
					writersMetaData.remove(key);
				} else {
					writersMetaData.put(key, md);
				}
				updated = true; 
			}
		}
		return updated;
	}
	
	/**
	 * Takes a snapshot of the current source's position. The adapter then refreshes the writer
	 * meta in info. If both succeed, the saved wrapper's file name is reused, or "<cleaned ds
	 * name>_<metaDataMs>.meta" is built. Since metaDataMs is fixed per data source, repeated
	 * writes within one source overwrite the same file. The checksum digest is saved before the
	 * meta file, and lastDs.meta after it.
	 */
	protected void writeMetaData(WriterInfo info, String metaDataMs, MetaDataWrapper mdWrapper){
		File metaDataDir = new File(directory, "meta");
		if(writeToDebugLog){
			writeDebugLog("Writing meta data to directory " + metaDataDir);
		}
		DataSourceMetaData meta = createMetaData();
		if(meta != null){
			boolean writersOk = ca.updateWritersMetaData(info);
			if(writersOk){
				HashMap newWritersMetaData = info.getWritersMetaData();
				ZalmerioCollectionDSMetaData dsMetaData = new ZalmerioCollectionDSMetaData(meta, newWritersMetaData);
				MetaDataWriter mdWriter = new MetaDataWriter(dsMetaData, new File(directory, "meta"));
				String fileName = null;
				if(mdWrapper != null && mdWrapper.getMetaDataFileName() != null){
					fileName = mdWrapper.getMetaDataFileName();
				} else {
					fileName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + "_" + metaDataMs + ".meta";
				}
				if(writeToDebugLog){
					writeDebugLog("Writing meta data to file " + fileName + ": " + getMetaDataAsString(meta, null));
				}
				saveWriterMetaDatasDigest(info);
				mdWriter.writeMetaData(new File(metaDataDir, fileName));
				
				saveLastDsMeta();
			} else {
				log.error("Errors in writers meta data for " + chName + " (" + request.getChId() + ") - meta data will not be written", new Throwable());
			}
		} else {
			log.error("Meta data for " + chName + " (" + request.getChId() + ") is null - meta data will not be written", new Throwable());
		}
	}
	
	/**
	 * Copies the checksum and checksum location from info's writer meta onto entries that already
	 * exist under the same key in the wrapper's meta. New keys are ignored.
	 */
	protected void updateMetaDataWrapper(MetaDataWrapper mdWrapper, WriterInfo info){
		if(mdWrapper != null && info != null){
			HashMap newWritersMetaData = info.getWritersMetaData();
			if(newWritersMetaData != null && !newWritersMetaData.isEmpty()){
				DataSourceMetaData meta = mdWrapper.getDsMeta();
				if(meta instanceof ZalmerioCollectionDSMetaData){
					ZalmerioCollectionDSMetaData collectionMeta = (ZalmerioCollectionDSMetaData)meta;
					HashMap writersMeta = collectionMeta.getWritersMetaData(); 
					if(writersMeta != null){
						Iterator it = newWritersMetaData.entrySet().iterator();
						Map.Entry entry;
						String writerKey;
						PacketWriterMetaData newMd;
						PacketWriterMetaData md;
						while(it.hasNext()){
							entry = (Map.Entry)it.next();
							writerKey = (String)entry.getKey();
							newMd = (PacketWriterMetaData)entry.getValue();
							if(newMd != null){
								md = (PacketWriterMetaData)writersMeta.get(writerKey);
								if(md != null){
									md.setCheckSum(newMd.getCheckSum());
									md.setChecksumLocationInfo(newMd.getChecksumLocationInfo());
								}								
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Loads the current writers.meta for info's location and records, for each writer meta, its
	 * target path, its previous target path and every nested mapped target. Each path maps to its
	 * checksum, with ";status" appended when the status is not 0. For example, checksum "ab12"
	 * with status 3 is stored as "ab12;3". The file is saved only when the resulting properties
	 * are not empty.
	 */
	protected void saveWriterMetaDatasDigest(WriterInfo info){
		HashMap writersMetaData = info.getWritersMetaData();
		Properties prop = getWritersMeta(info.getMetaDataLocationInfo());
		if(prop == null){
			prop = new Properties();
		}
		PacketWriterMetaData md = null;
		Iterator it = writersMetaData.values().iterator();
		while(it.hasNext()){
			md = (PacketWriterMetaData)it.next();
			if(md != null){
				LocationInfo target = md.getTarget();
				if(target instanceof FileLocationInfo){
					String path = ((FileLocationInfo)target).getFullPath();
					String checkSum = md.getCheckSum();
					int securityStatus = md.getSecurityStatus();
					if(checkSum != null){
						if(securityStatus != 0){
							checkSum = checkSum + ";" + String.valueOf(securityStatus);
						}					
						prop.setProperty(path, checkSum);
					}					
				}
				PacketWriterMetaData prevMd = md.getPreviousMetaData();
				if(prevMd != null){
					target = prevMd.getTarget();
					if(target instanceof FileLocationInfo){
						String path = ((FileLocationInfo)target).getFullPath();
						String checkSum = prevMd.getCheckSum();
						if(checkSum != null){
							// The previous target is stored with the current writer's security
							// status, not its own.
							int securityStatus = md.getSecurityStatus();
							if(securityStatus != 0){
								checkSum = checkSum + ";" + String.valueOf(securityStatus);
							}
							prop.setProperty(path, checkSum);
						}						
					}
				}
				HashMap<String, PacketWriterMetaData> metaDataMapping = md.getWritersMetaData();
				if(metaDataMapping != null && metaDataMapping.size() > 0){
					Set<Map.Entry<String, PacketWriterMetaData>> entrySet = metaDataMapping.entrySet();
					for(Map.Entry<String, PacketWriterMetaData> entry : entrySet){
						String prevPath = entry.getKey();
						PacketWriterMetaData newMd = entry.getValue();
						// A nested mapping's key is the old path. It is removed so that only the
						// new target's checksum remains.
						if(prop.containsKey(prevPath)){
							prop.remove(prevPath);
						}
						if(newMd != null){
							target = newMd.getTarget();
							if(target instanceof FileLocationInfo){
								String path = ((FileLocationInfo)target).getFullPath();
								String checkSum = newMd.getCheckSum();							
								if(checkSum != null){
									int securityStatus = newMd.getSecurityStatus();
									if(securityStatus != 0){
										checkSum = checkSum + ";" + String.valueOf(securityStatus);
									}
									prop.setProperty(path, checkSum);
								}						
							}
						}			
					}					
				}
			}
		}
		if(!prop.isEmpty()){
			saveWritersMeta(prop, info.getMetaDataLocationInfo());
		}
	}
	
	
	/**
	 * Keeps the larger of the stored time and the data source's fresh last modified time. For
	 * example, stored 500 and reported 400 keeps 500. The file is written only once a time is
	 * known.
	 */
	protected void saveLastDsMeta(){
		if(writeToDebugLog){
			writeDebugLog("Start saveLastDsMeta()");
		}
		collectionDs.updateLastModified();
		long lastModified = collectionDs.getLastModified();
		if(lastModified > lastDsLastModified){
			this.lastDsLastModified = lastModified;
		}
		if(this.lastDsLastModified != -1){
			File lastDsMetaFile = getLastDsMetaFile();
			if(writeToDebugLog){
				writeDebugLog("Writing last ds meta file " + lastDsMetaFile);
			}
			Properties prop = new Properties();
			prop.put(LAST_DS_LAST_MODIFIED_PROP, String.valueOf(lastDsLastModified));
			
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(lastDsMetaFile);
				prop.store(out, "lastDsMeta");
			} catch(Exception e){
				log.error("Failed to save last ds meta file", e);
			} finally {
				if(out != null){
					try {out.close();} catch(IOException e){}
				}
			}
		} else {
			if(writeToDebugLog){
				writeDebugLog("lastDsLastModified == -1. Not writing last ds meta file");
			}
		}
		if(writeToDebugLog){
			writeDebugLog("Finished saveLastDsMeta()");
		}
	}
	
	/**
	 * Returns null when lastDs.meta is missing or cannot be read, so callers treat both cases as
	 * having no previous run.
	 */
	protected Properties getLastDsMeta(){
		Properties prop = new Properties();
		FileInputStream in = null;
		File lastDsMetaFile = getLastDsMetaFile();
		try {
			if(!lastDsMetaFile.exists()){
				return null;
			}
			in = new FileInputStream(lastDsMetaFile);
			prop.load(in);
		} catch(Exception e){
			log.error("Failed to read last meta data file " + lastDsMetaFile.getName(), e);
			return null;
		} finally {
			if(in != null){
				try {in.close();} catch(Exception e){}
			}
		}
		return prop;
	}
	

	protected File getLastDsMetaFile(){
		return new File(directory, LAST_DS_META_FILE_NAME);
	}
	
	/**
	 * For a TelnetAccount location, the properties are first written to writers.meta in the local
	 * working directory. That file is then uploaded to "<path>/<chId>/<caId>" over SSH and the
	 * local copy is deleted. Otherwise the file is written at the local path resolved from info.
	 */
	protected void saveWritersMeta(Properties prop, FileLocationInfo info){
		File writersMetaFile = null;
		Account acc = null;
		boolean copyOverSsh = false;
		if(info != null){
			acc = info.getAccount();
			if(acc instanceof TelnetAccount){
				writersMetaFile = getWritersMetaFile();
				copyOverSsh = true;
			}			
		}
		if(writersMetaFile == null){
			writersMetaFile = getWritersMetaFile(info);
		}
		
		if(writeToDebugLog){
			writeDebugLog("Saving writers meta to file " + writersMetaFile);
		}
		File parent = writersMetaFile.getParentFile();
		// A parent directory that cannot be created aborts the save with only a log entry.
		if(!parent.exists() && !parent.mkdirs()){
			log.error("Failed to save writers meta file - could not create parent directory " + parent);
			return;
		}
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(writersMetaFile);			
			prop.store(out, "writersMetaFile");
		} catch(Exception e){
			log.error("Failed to save writers meta file", e);
		} finally {
			if(out != null){
				try {out.close();} catch(IOException e){
					log.error("Failed to close output stream when writing writers meta file to " + writersMetaFile, e);
				}
			}
		}		
		
		if(info != null && copyOverSsh && acc instanceof TelnetAccount){
			String sshPath = info.getPath() + "/" + request.getChId() + "/" + ca.getId();
			saveWritersMetaOverSsh(writersMetaFile, (TelnetAccount)acc, sshPath);
			try {
				FileUtil.deleteFile(writersMetaFile);
			} catch(Exception e){
				log.error("Failed to delete temp writers meta file " + writersMetaFile, e);
			}
		}
	}
	
	/**
	 * Makes sure the remote directory exists and is writable, creating it if needed, and then
	 * sends the file. The send is attempted even if directory creation reports an error. Failures
	 * are logged and never thrown.
	 */
	protected void saveWritersMetaOverSsh(File f, TelnetAccount acc, String sshFilePath){
		if(sshMedia == null){
			sshMedia = (TelShManager)(MediaManager.newInstace().getMediaByAccount(acc));
			sshMedia.setAccount(acc);
			sshMedia.connect();				
		}
		if(sshMedia != null && sshMedia.isConnected()){
			try {
				SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(sshFilePath);
				existsRequest.setCheckWritePermissions(true);
				SSHFilePermissionsResult existsResult = sshMedia.checkDirectoryPermissions(existsRequest);
				if(existsResult == null || !existsResult.exists()){
					SSHFilePermissionsResult mkdirsResult = sshMedia.mkDirs(sshFilePath);
					if(mkdirsResult == null || mkdirsResult.isError()){
						if(mkdirsResult != null && mkdirsResult.getMessage() != null){
							log.error("Failed to save writers meta file to " + sshFilePath + " on " + acc.getHost());
						}
					}
				}
				sshMedia.send(sshMedia.getAccount(), f, sshFilePath);
			} catch (Exception e){
				log.error("Failed to save writers meta file to " + sshFilePath + " on " + acc.getHost());
			}
		}
	}
	
	/**
	 * For a TelnetAccount location, the remote writers.meta is first fetched into the local
	 * working directory, read, and then deleted. This returns null when the file does not exist or
	 * cannot be read.
	 */
	protected Properties getWritersMeta(FileLocationInfo info){
		Properties prop = new Properties();
		FileInputStream in = null;
		File writersMetaFile = null;
		Account acc = null;
		boolean useTempFile = false;
		if(info != null){
			acc = info.getAccount();
			if(acc instanceof TelnetAccount){
				writersMetaFile = getWritersMetaFile();
				String dir = info.getPath();
				if(dir != null){
					dir += "/" + request.getChId() + "/" + ca.getId();
				}
				getTempWritersMetaFileOverSsh(writersMetaFile.getName(), (TelnetAccount)acc, dir, writersMetaFile);
				useTempFile = true;
			}
		}
		if(writersMetaFile == null){
			writersMetaFile = getWritersMetaFile(info);
		}		
		try {
			if(!writersMetaFile.exists()){
				return null;
			}
			in = new FileInputStream(writersMetaFile);
			prop.load(in);
		} catch(Exception e){
			log.error("Failed to read writers meta data file " + writersMetaFile.getName(), e);
			return null;
		} finally {
			if(in != null){
				try {in.close();} catch(Exception e){}
			}
			if(useTempFile){
				try {
					FileUtil.deleteFile(writersMetaFile);
				} catch(Exception e){
					log.error("Failed to delete temp writers meta file " + writersMetaFile, e);
				}
			}
		}
		return prop;
	}
	
	protected File getWritersMetaFile(){
		return getWritersMetaFile(null);
	}
	
	/**
	 * With no info, the file is in the working directory. With info, it is
	 * "<path>/<chId>/<caId>/writers.meta". For example, path "/data/sums", chId "c1" and adapter
	 * "a2" give "/data/sums/c1/a2/writers.meta". A null path leaves a null parent, so the file
	 * name becomes relative.
	 */
	protected File getWritersMetaFile(FileLocationInfo info){
		String dir = directory;
		if(info != null){
			dir = info.getPath();
			if(dir != null){
				dir = new File(dir + "/" + request.getChId(), ca.getId()).getAbsolutePath();
			}
			
		}
		return new File(dir, PACKET_WRITERS_META_FILE_NAME);
	}
	
	protected void getTempWritersMetaFileOverSsh(String fileName, TelnetAccount acc, String sshFilePath, File targetFile){
		if(sshMedia == null){
			sshMedia = (TelShManager)(MediaManager.newInstace().getMediaByAccount(acc));
			sshMedia.setAccount(acc);
			sshMedia.connect();
		}
		if(sshMedia != null){
			// The remote directory, the file name and the local target are passed to the SSH
			// media, which places the remote file at the local target.
			sshMedia.putFileAtLocation(sshFilePath, fileName, targetFile);		
		}
	}
	
	
	/**
	 * Returns the writer meta changed by the write. Without an adapter it returns null, and
	 * writersMetaDataUpdated then reports no change.
	 */
	protected HashMap writePacket(DataPacket dp) throws Exception{		
		if (ca != null){
			return ca.writePacket(dp);
		} 		
		return null;
	}
	
	public DataPacket getNextPacket() throws Exception {
		return collectionDs.getNextPacket();
	}

	/**
	 * Releases the data source and any SSH session opened for writers.meta transfers.
	 */
	public void close(){
		if(collectionDs != null){
			collectionDs.close();
		}
		if(sshMedia != null){
			sshMedia.close();
		}
	}
	
	@Override
	public void stop() {
		cancel();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void cancel(){
		cancel = true;		
	}
	
	/**
	 * getWritersInfoKeys returns an empty map rather than null, so writers are always
	 * re-initialized from the saved keys first. After that, either the newest meta wrapper or the
	 * full meta mapping is built, depending on the same flag that chose the collect variant.
	 */
	protected void update() throws Exception{
		HashMap writerInfoKeys = getWritersInfoKeys();
		if(writerInfoKeys != null){
			ca.initWritersFromKeys(writerInfoKeys);			
		}
		if(useLastDataSourceMetaOnly){
			getLatestMetaDataWrapper();
		} else {
			createDataSourceMappping();
		}		
	}
	
	/**
	 * Takes a snapshot of the current source at the collection's current reference and full size.
	 * It returns null when there is no current source or the source rejects the snapshot. An
	 * exception is logged and whatever meta was obtained before it is returned.
	 */
	protected DataSourceMetaData createMetaData(){
		if(writeToDebugLog){
			writeDebugLog("Start createMetaData()");
		}
		if(this.currentDs == null){
			if(writeToDebugLog){
				writeDebugLog("currentDs is null - returning");
			}
			return null;
		}			
		DataSourceMetaData currMeta = null;
		DataReference ref = collectionDs.getRef();
		try {
			currMeta = currentDs.getMetaData(null, ref, currentDs.getSize());
			if(writeToDebugLog){
				writeDebugLog("Meta data for currentDs is " + getMetaDataAsString(currMeta, null));
			}
			if(currMeta != null && !currentDs.metaDataValid(currMeta)){
				if(writeToDebugLog){
					if(currMeta instanceof FileDataSourceMetaData){
						BlockInfo[] blocks = ((FileDataSourceMetaData)currMeta).getBlocks();
						writeDebugLog("meta data is not valid, blocks are " + blocks);
						if(blocks != null){
							writeDebugLog("meta data is not valid, blocks length is " + blocks.length);
							for(int i = 0; i < blocks.length; i++){
								writeDebugLog("meta data is not valid, blocks " + i + " is " + blocks[i]);								
							}
						}
					}					
					writeDebugLog("meta data is not valid - returning"); 
				}				
				return null;
			}
		} catch(Exception e){
			log.error("Failed to create meta data", e);
		}
		if(writeToDebugLog){
			writeDebugLog("Finished createMetaData()");
		}		
		return currMeta;
	}
	
	/**
	 * Only Writer elements under the document's first child that have a non-empty id and key are
	 * kept. A missing file or a parse failure yields an empty or partial map.
	 */
	protected HashMap getWritersInfoKeys(){
		HashMap map = new HashMap();
		String dir = directory != null ? directory : LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId());
		File file = new File(dir, COLLECTION_INFO_FILE_NAME);
		if(!file.exists()){
			return map;
		}
		try {
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());
			Element e;
			if(doc != null){
				Element writersElem = (Element)doc.getFirstChild();
				if(writersElem != null){
					List list = XMLUtil.getChildsElementsByTagName(writersElem, WRITER_TAG);
					if(list != null){
						for(int i = 0; i < list.size(); i++){
							e = (Element)list.get(i);
							String id = e.getAttribute(WRITER_ID_ATT);
							String key = e.getAttribute(WRITER_KEY_ATT);
							if(id != null && id.length() > 0 && key != null && key.length() > 0){
								map.put(id, key);
							}  
						}
					}
				}
			}
		} catch(Exception e){
			log.error("Failed to get writers info keys from " + file.getAbsolutePath(), e);
		}
		return map;
	}
	
	/**
	 * Rewrites the file completely from the adapter's current writers. Writers without an id or
	 * key are left out, so they cannot be restored from this file.
	 */
	protected void writerWritersInfoKeys(){
		String dir = directory != null ? directory : LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId());
		File file = new File(dir, COLLECTION_INFO_FILE_NAME);		
		Document doc = null;
		try {
			doc = XMLUtil.buildXml();
			Element writersElem = doc.createElement(WRITERS_TAG);
			doc.appendChild(writersElem);						
			List writers = ca.getWriters();
			Element e;
			PacketWriter w;
			String key;
			if(writers !=  null){
				for(int i = 0; i < writers.size(); i++){
					w = (PacketWriter)writers.get(i);
					if(w.getId() == null || (key = w.getWriterInfoKey()) == null){
						continue;
					}
					e = doc.createElement(WRITER_TAG);
					e.setAttribute(WRITER_ID_ATT, w.getId());
					e.setAttribute(WRITER_KEY_ATT, key);
					writersElem.appendChild(e);
				}	
			}			
			XMLUtil.saveXml(doc, file);
		} catch(Exception e){
			log.error("Failed to save writers infos to " + file.getAbsolutePath(), e);
		}
	}
	
	/**
	 * Resets the maps and turns on meta caching in the data source, restoring the previous setting
	 * at the end. It loads the checksum properties once. For each meta file it restores the first
	 * writer's checksum and matches the meta to a data source. Every meta's size is added to
	 * metaDataTotalSize, matched or not.
	 */
	private void createDataSourceMappping(){
		metaDataToDataSource = new HashMap();
		dataSourceToMetaData = new HashMap();
		mappedDataSources = new HashSet();
		DataSourceMetaData meta = null;
		String refKey = null;
		boolean previousIsCacheMetadata = collectionDs.setFileDataSourceCacheMetadata(true);
		File metaDataDir = new File(directory + "/meta");	
		File[] files = metaDataDir.listFiles();
		FileLocationInfo checksumLocationInfo = ca.getChecksumLocationInfo();
		if(checksumLocationInfo == null && logCollectionPolicy != null){
			checksumLocationInfo = logCollectionPolicy.getDefaultChecksumLocationInfo();
		}
		Properties prop = getWritersMeta(checksumLocationInfo); 
		for(int i = 0; files != null && i < files.length; i++){
			File file = files[i];
			if(file.exists()){
				meta = getMetaData(file);		
				if(meta != null){
					refKey = meta.getEndRefKey();
					if(prop != null && meta instanceof ZalmerioCollectionDSMetaData){
						ZalmerioCollectionDSMetaData collectionDsMeta = (ZalmerioCollectionDSMetaData)meta;
						HashMap writersMetaData = collectionDsMeta.getWritersMetaData();
						if(writersMetaData != null){
							FileWriterMetaData writerMd;
							Map.Entry entry;							
							String cs;
							String fileName;
							LocationInfo target;	
							String securityStatusStr = null;
							int securityStatus = 0;
							int index;
							
							// restore the saved checksum and security status of the first writer's target file
							Iterator wmdIt = writersMetaData.entrySet().iterator();
							entry = wmdIt.hasNext() ? (Map.Entry)wmdIt.next() : null;
							writerMd = entry != null ? (FileWriterMetaData)entry.getValue() : null;
							if(writerMd != null){
								target = writerMd.getTarget();
								if(target != null && target instanceof FileLocationInfo){
									fileName = ((FileLocationInfo)target).getFullPath();
									if(fileName != null){
										cs = prop.getProperty(fileName);
										if(cs != null){
											// A stored value "ab12;3" splits into checksum "ab12"
											// and status 3. Without a ";" the status stays 0, and
											// an unparsable status is logged and also left at 0.
											index = cs.indexOf(";");
											if(index != -1){
												securityStatusStr = cs.substring(index + 1); 
												cs = cs.substring(0, index);
												if(securityStatusStr != null && securityStatusStr.length() > 0){
													try {
														securityStatus = Integer.parseInt(securityStatusStr);
													} catch(Exception e){
														log.error("Failed to parse security status " + securityStatusStr, e);
													}
												}
											}
										}
										if(cs != null){
											writerMd.setCheckSum(cs);
											writerMd.setSecurityStatus(securityStatus);									
										}
									}
								}						
							}
						}						
					}
					MetaDataDataSourceWrapper metaDataDsWrapper = null; 
					DataSource ds = null;
					try {
						metaDataDsWrapper = collectionDs.getDataSourceByMetaData(meta, getDsRequest(), mappedDataSources);							
						ds = metaDataDsWrapper != null ?  metaDataDsWrapper.getDataSource() : null;
					} catch(Exception e){
						log.error("Failed to get data source by meta data for " + file, e);
					}												
					metaDataToDataSource.put(meta, ds);
					metaDataTotalSize += meta.getSize();
					if(ds != null){
						dataSourceToMetaData.put(ds, new MetaDataWrapper(meta, refKey, file.getName()));	
					} else {
						// A meta file that matches no current data source is deleted so that it is
						// not considered again in later runs.
						try {
							FileUtil.deleteFile(file);
						} catch (IOException e) {
							log.error("Failed to delete meta data file " + file.getAbsolutePath(), e);
						}
					}					
				}
			} 
		}
		collectionDs.setFileDataSourceCacheMetadata(previousIsCacheMetadata);
	}
	
	/**
	 * Picks the newest meta file by modification time. On a tie, the numeric suffix between the
	 * last "_" and ".meta" decides. It may rename the file for an online database source, reads
	 * it, moves its resume point back with getMinMetaData and restores checksums or archive writer
	 * state for the first writer. The result is stored as lastDsMetaDataWrapper.
	 */
	private void getLatestMetaDataWrapper() throws Exception {
		DataSourceMetaData meta = null;
		String refKey = null;
		boolean previousIsCacheMetadata = collectionDs.setFileDataSourceCacheMetadata(true);
		File metaDataDir = new File(directory + "/meta");		
		File[] files = metaDataDir.listFiles();
		File file;
		String onlineDbMetaDsName = null;
		if(this.collectionDs instanceof ZalmeRioCollectionLogDataSource){
			ZalmeRioCollectionLogDataSource zalmerioCollectionDs = (ZalmeRioCollectionLogDataSource)this.collectionDs;
			LinearDataSource ds = zalmerioCollectionDs.getDataSource();			
			if(ds instanceof OnlineDBDataSource){
				OnlineDBDataSource onlineDbDs = (OnlineDBDataSource)ds;
				onlineDbMetaDsName = onlineDbDs.getMetaDataDsName();
			}
		}
		
		FileLocationInfo checksumLocationInfo = ca.getChecksumLocationInfo();
		if(checksumLocationInfo == null && logCollectionPolicy != null){
			checksumLocationInfo = logCollectionPolicy.getDefaultChecksumLocationInfo();
		}
		File latestMetaFile = null;
		long latestMetaFileLastModified = -1;
		long fileLastModified;
		for(int i = 0; files != null && i < files.length; i++){
			file = files[i];
			fileLastModified = file.lastModified();
			if(writeToDebugLog){
				writeDebugLog("Current file is " + file + " (" + fileLastModified + ")");
			}
			// For example, "a_100.meta" and "a_200.meta" with equal times resolve to the 200 file.
			// If either name lacks the pattern, the later-listed file wins. A suffix that does not
			// parse keeps the current choice.
			if(latestMetaFileLastModified == -1 || ((latestMetaFileLastModified < fileLastModified)) ){
				if(writeToDebugLog){
					writeDebugLog("Update latestMetaFile from " + latestMetaFile + " (" + latestMetaFileLastModified + ") to " + file + " (" + fileLastModified + ")");
				}
				latestMetaFile = file;
				latestMetaFileLastModified = latestMetaFile.lastModified();
			} else if(latestMetaFile != null && latestMetaFileLastModified == fileLastModified){
				// equal modification times: compare the timestamps embedded in the file names
				if(writeToDebugLog){
					writeDebugLog("timestamp of " + latestMetaFile + " (" + latestMetaFileLastModified + ") and " + file + " (" + fileLastModified + ") are equal");
				}
				String latestMetaFileName = latestMetaFile.getName();
				String fileName = file.getName();
				
				int latestMetaFileNameIndex0 = latestMetaFileName.lastIndexOf("_");
				int fileNameIndex0 = fileName.lastIndexOf("_");
				
				int latestMetaFileNameIndex1 = latestMetaFileName.lastIndexOf(".meta");
				int fileNameIndex1 = fileName.lastIndexOf(".meta");
				String latestMetaFileNameTimestampStr;
				String fileNameTimestampStr; 
				if(latestMetaFileNameIndex0 != -1 && fileNameIndex0 != -1 && latestMetaFileNameIndex1 != -1 && fileNameIndex1 != -1){
					latestMetaFileNameTimestampStr = latestMetaFileName.substring(latestMetaFileNameIndex0 + 1, latestMetaFileNameIndex1);
					fileNameTimestampStr = fileName.substring(fileNameIndex0 + 1, fileNameIndex1); 
				
					if(latestMetaFileNameTimestampStr.length() > 0 && fileNameTimestampStr.length() > 0){
						try {							
							long latestMetaFileNameTimestamp = Long.parseLong(latestMetaFileNameTimestampStr);
							long fileNameTimestamp = Long.parseLong(fileNameTimestampStr);
							if(latestMetaFileNameTimestamp < fileNameTimestamp){
								if(writeToDebugLog){
									writeDebugLog("Update latestMetaFile by file name timestamp from " + latestMetaFile + " (" + latestMetaFileLastModified + ") to " + file + " (" + fileLastModified + ")");
								}
								latestMetaFile = file;
								latestMetaFileLastModified = latestMetaFile.lastModified();	
							}
						} catch(Exception e){
						
						}
					}	
				} else {
					if(writeToDebugLog){
						writeDebugLog("Update latestMetaFile by file name (error) timestamp from " + latestMetaFile + " (" + latestMetaFileLastModified + ") to " + file + " (" + fileLastModified + ")");
					}
					latestMetaFile = file;
					latestMetaFileLastModified = latestMetaFile.lastModified();	
				}							
			}
		}		
		
		if(latestMetaFile != null && latestMetaFile.exists()){
			// For an online database source, the chosen file is renamed to "<meta ds
			// name>_<now>.meta" so its name starts with that source's meta name. A failed rename
			// throws, and the exception propagates out of update() into the collect variant's
			// catch block.
			if(onlineDbMetaDsName != null && !latestMetaFile.getName().startsWith(onlineDbMetaDsName)){
				String metaDataMs = String.valueOf(System.currentTimeMillis());		
				File onlineDbMetaDsFile = new File(metaDataDir, onlineDbMetaDsName + "_" + metaDataMs + ".meta");
				if(!FileUtil.rename(latestMetaFile, onlineDbMetaDsFile)){
					throw new Exception("Failed to rename meta data file " + latestMetaFile + " to " + onlineDbMetaDsFile);
				}
				latestMetaFile = onlineDbMetaDsFile;				
			}
			
			meta = getMetaData(latestMetaFile);
			if(meta != null){
				// Moves the resume point back to the earliest position still held by active,
				// recent writer meta, so no writer misses data.
				meta = getMinMetaData(meta);
				if(writeToDebugLog){
					writeDebugLog("Lastest meta data found: " + getMetaDataAsString(meta, latestMetaFile));
				}				
				refKey = meta.getEndRefKey(); 
				
				List writersList = ca.getWriters();
				PacketWriter writer = null;
				if(writersList != null && writersList.size() > 0){
					writer = (PacketWriter)writersList.get(0);
					// Only the first writer in the list decides which restore path is used.
					// Checksums are restored only if that writer has a checksum algorithm and
					// updates the checksum of an open file.
					if(writer.hasCheckSumAlgorithm() && writer.isUpdateChecksumOfOpenFile()){
						Properties prop = getWritersMeta(checksumLocationInfo);
						if(prop != null && meta instanceof ZalmerioCollectionDSMetaData){
							ZalmerioCollectionDSMetaData collectionDsMeta = (ZalmerioCollectionDSMetaData)meta;
							HashMap writersMetaData = collectionDsMeta.getWritersMetaData();
							if(writersMetaData != null){
								FileWriterMetaData writerMd;
								Map.Entry entry;							
								String cs;
								String fileName;
								LocationInfo target;	
								String securityStatusStr = null;
								int securityStatus = 0; 
								int index;
								
								Iterator wmdIt = writersMetaData.entrySet().iterator();
								entry = wmdIt.hasNext() ? (Map.Entry)wmdIt.next() : null;
								writerMd = entry != null ? (FileWriterMetaData)entry.getValue() : null;
								if(writerMd != null){
									target = writerMd.getTarget();
									if(target != null && target instanceof FileLocationInfo){
										fileName = ((FileLocationInfo)target).getFullPath();
										if(fileName != null){
											cs = prop.getProperty(fileName);
											if(cs != null){
												index = cs.indexOf(";");
												if(index != -1){
													securityStatusStr = cs.substring(index + 1); 
													cs = cs.substring(0, index);
													if(securityStatusStr != null && securityStatusStr.length() > 0){
														try {
															securityStatus = Integer.parseInt(securityStatusStr);
														} catch(Exception e){
															log.error("Failed to parse security status " + securityStatusStr, e);
														}
													}
												}
											}
											if(cs != null){
												writerMd.setCheckSum(cs);
												writerMd.setSecurityStatus(securityStatus);									
											}
										}
									}						
								}
							}						
						}
					} else if(writer instanceof ArchiveZipFilePacketWriter && meta instanceof ZalmerioCollectionDSMetaData){
						ZalmerioCollectionDSMetaData collectionDsMeta = (ZalmerioCollectionDSMetaData)meta;
						HashMap writersMetaData = collectionDsMeta.getWritersMetaData();						
						for(Object value : writersMetaData.values()) {							
							if(value instanceof PacketWriterMetaData) {
								writer.updateFromMetaData((PacketWriterMetaData)value);								
							}							
						}						
					}										
				}				
				// The wrapper keeps the file name so that writeMetaData overwrites this same meta
				// file on later writes.
				lastDsMetaDataWrapper = new MetaDataWrapper(meta, refKey, latestMetaFile.getName());
			} else {
				log.error("Meta data from file " + latestMetaFile + " for collection " + chName + " (" + request.getChId() + ") is null");
			}			
		} else {
			if(writeToDebugLog){
				writeDebugLog("Failed to find latest meta data file " + latestMetaFile);
			}			
		}
		collectionDs.setFileDataSourceCacheMetadata(previousIsCacheMetadata);
	}
	
	// Replaces the data source meta data with the earliest one kept by the (active) writers
	protected DataSourceMetaData getMinMetaData(DataSourceMetaData meta){
		if(meta instanceof ZalmerioCollectionDSMetaData){
			Set<String> enabledDataWriterKeys = null;
			// The filter set is built only when there are writers and the config flag, true by
			// default, is on. It holds the keys of data forwarder writers that are active and
			// whose forwarder is enabled. With no such writer type the set stays null and every
			// entry is considered. If forwarders exist but none qualify, the set is empty and
			// every entry is skipped.
			if(ca.getWriters() != null && !ca.getWriters().isEmpty() 
					&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataForwarderPacketReader.filterOnlyActiveWriters", true)) {								
				for(Object writer : ca.getWriters()) {									
					if(writer instanceof DataForwarderPacketWriter) {
						if(enabledDataWriterKeys == null) {
							enabledDataWriterKeys = new HashSet<>();
						}
						DataForwarderPacketWriter packetWriter = (DataForwarderPacketWriter) writer;
						String key = packetWriter.getWriterKey();
						DataForwarderWrapper dataForwarderWrapper = packetWriter.getDataForwarderWrapper();
						if(StringUtil.isNotEmpty(key) && packetWriter.isActive() && dataForwarderWrapper != null && dataForwarderWrapper.isEnabled()) {
							enabledDataWriterKeys.add(key);							
						}																										
					}					
				}				
			}
			
			ZalmerioCollectionDSMetaData zalmerioCollectionDsMetaData = (ZalmerioCollectionDSMetaData)meta;
			DataSourceMetaData dsMetaData = zalmerioCollectionDsMetaData.getDsMetaData();			
			HashMap writersMetaData = zalmerioCollectionDsMetaData.getWritersMetaData();
			if(writersMetaData != null){
				Iterator it = writersMetaData.values().iterator();
				PacketWriterMetaData md;
				AdapterMetaData packetSourceMetaData;
				ZalmeRioCollectionMetaData zalmerioCollectionMetaData;
				DataSourceMetaData writerDsMetaData;
				long current = System.currentTimeMillis(); 
				while(it.hasNext()){
					md = (PacketWriterMetaData)it.next();
					if(enabledDataWriterKeys != null && !enabledDataWriterKeys.contains(md.getWriterKey())) {
						continue;
					}
					packetSourceMetaData = md.getPacketSourceMetaData();
					if(packetSourceMetaData instanceof ZalmeRioCollectionMetaData){						
						zalmerioCollectionMetaData = (ZalmeRioCollectionMetaData)packetSourceMetaData;						
						long mdTime = md.getTime(); 
						// Writer meta whose time is at least ignoreWriterMetaMinAge old has its
						// inner meta cleared instead of being compared. With the one-day default,
						// meta from 86,400,001 ms ago is cleared.
						if(ignoreWriterMetaMinAge == -1 || (current - mdTime < ignoreWriterMetaMinAge)){
							writerDsMetaData = zalmerioCollectionMetaData.getMeta();
							if(writerDsMetaData != null){
								String metaRefKey = dsMetaData != null ? dsMetaData.getEndRefKey() : meta.getEndRefKey();
								String writerMetaRefKey = writerDsMetaData.getEndRefKey();
								// When the end references differ and the current candidate
								// compares greater, the writer's meta replaces it. Repeating this
								// for each entry leaves the smallest reference.
								if(metaRefKey != null && writerMetaRefKey != null && !metaRefKey.equals(writerMetaRefKey)){
									DataReference metaRef = DataReference.createInstanceFromKey(metaRefKey); 
									DataReference writerMetaRef = DataReference.createInstanceFromKey(writerMetaRefKey);
									if(DataUtil.compareDataRefs(metaRef, dsMetaData, writerMetaRef, writerDsMetaData) > 0){
										dsMetaData = writerDsMetaData;
									}
								}					
							}
						} else {
							zalmerioCollectionMetaData.setMeta(null);
						}
					}
				}				
			}
			// The result is written back into the same object, which is then returned, so callers
			// see the mutated meta.
			zalmerioCollectionDsMetaData.setDsMetaData(dsMetaData);
		}
		return meta;
	}
	
	private DataSourceMetaData getMetaData(File file){
		return MetaDataReader.readMetaData(file);
	}
	
	public CollectionAdapterStatus getCollectionAdapterStatus() {
		return collectionAdapterStatus;
	}

	public void setCollectionAdapterStatus(CollectionAdapterStatus collectionAdapterStatus) {
		this.collectionAdapterStatus = collectionAdapterStatus;
	}
	
	/**
	 * Only a log location with a non-null id fills the log fields. Otherwise they keep earlier
	 * values, since neither clear nor setCollectionRequest resets them.
	 */
	protected void updateLogInfo(){
		LocationInfo info = ca.getLocationInfo();
		if(info instanceof ZalmerioLogLocationInfo){
			ZalmerioLogLocationInfo zalmerioInfo = (ZalmerioLogLocationInfo)info;
			lbmId = zalmerioInfo.getLbmId();
			if(lbmId != null){
				ModuleMember mm = null;
				try {
					mm = SiteManagment.getInstance().getModuleMember(lbmId);
					if(mm != null){
						lbmName = mm.getName();
						lbmType = mm.getLogType();
					}
				} catch (IOException e) {					
					log.error("Failed to get lbm from id " + lbmId, e);
				}
			}				
		}
	}
	
	/**
	 * Registers this reader with the system process manager under a new id. The cached host and
	 * the log's id and name are attached when known, so the process can be identified while
	 * collect runs.
	 */
	public void addProcessInfo(UserContext context, JobStatus status, String desc){
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("LOG_COLLECTION", id, chName, desc, this, context, status, null);
		if(processInfo != null){
			processInfo.setObjectType("Log");
			String host = null;
			if(lbmId != null && lbmId.length() > 0){
				host = HostsManager.getInstance().getCachedHostForLog(lbmId);
			}
			if(host != null){
				processInfo.setHost(host);				
			}
			if(lbmId != null){
				processInfo.setObjectId(lbmId);
				ModuleMember mm = null;
				try {
					mm = SiteManagment.getInstance().getModuleMember(lbmId);
				} catch(Exception e){
					log.error("Failed to get log member " + lbmId, e);
				}
				if(mm != null){
					processInfo.setObjectName(mm.getName());					
				}								
			}
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}
	
	public void removeProcessInfo(){
		if(processInfo != null){
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}
	
	/**
	 * Trace lines go to the class logger at error level, so they pass any threshold up to error,
	 * and each line is tagged with the reader info.
	 */
	protected void writeDebugLog(String message) {
		debugLog.error(message + " " + getReaderInfo());
	}
	
	protected void writeDebugLog(String message, Throwable e) {
		debugLog.error(message + " " + getReaderInfo(), e);
	}
	
	/**
	 * In the block list, the first block is reported as the start and any later block as the end,
	 * with the last one winning. Each block is shown as its bytes decoded with the platform
	 * charset, followed by the byte count and point. A null block is shown as "NULL".
	 */
	protected String getMetaDataAsString(DataSourceMetaData meta, File metaFile){
		String startStr = "";
		String endStr = "";
		FileDataSourceMetaData fdsMeta = null;
		if(meta instanceof ZalmerioCollectionDSMetaData){
			ZalmerioCollectionDSMetaData cdsMeta = (ZalmerioCollectionDSMetaData)meta;
			DataSourceMetaData dsMeta = cdsMeta.getDsMetaData();
			if(dsMeta instanceof FileDataSourceMetaData){
				fdsMeta = (FileDataSourceMetaData)dsMeta;				
			}
		} else if(meta instanceof FileDataSourceMetaData){
			fdsMeta = (FileDataSourceMetaData)meta;
		}
		if(fdsMeta != null){
			BlockInfo[] blocks = fdsMeta.getBlocks();
			if(blocks != null){							
				for(int j = 0; j < blocks.length; j++){
					if(blocks[j] == null){
						if(j == 0){
							startStr = "NULL";
						} else {
							endStr = "NULL";
						}
					} else {								
						byte[] bytes = blocks[j].getBytes();
						String str = new String(bytes) + " (" + bytes.length + ", " + blocks[j].getPoint() + ")";
						if(j == 0){
							startStr = str;
						} else {
							endStr = str;
						}								
					}							
				}							
			}
		}
		String metaFileInfo = metaFile != null ? "File: " + metaFile.getName() + " (" + new Date(metaFile.lastModified()) + ")\n" : "";		
		return metaFileInfo +  "meta: " + meta + "\nStart block: " + startStr + "\nEnd block: " + endStr + "\n";				
	}
	
	/**
	 * Returns "NA" when no log name was resolved by updateLogInfo or set explicitly.
	 */
	public String getLbmNameAndId(){
		return lbmName != null ? lbmName + " (" + lbmId + ")" : "NA";
	}
	
	public String getDirectory() {
		return directory;
	}
	
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public boolean isSendAlertsUponDsInitFailure() {
		return sendAlertsUponDsInitFailure;
	}
	
	public JobStatus getStatus() {
		return status;
	}
	
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	public long getDataSourceLastModified() {
		return dataSourceLastModified;
	}

	public void setDataSourceLastModified(long dataSourceLastModified) {
		this.dataSourceLastModified = dataSourceLastModified;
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
	
	public MetaDataWrapper getLastDsMetaDataWrapper() {
		return lastDsMetaDataWrapper;
	}
	
	public void setLastDsMetaDataWrapper(MetaDataWrapper lastDsMetaDataWrapper) {
		this.lastDsMetaDataWrapper = lastDsMetaDataWrapper;
	}
	
	public long getMetaDataTotalSize() {
		return metaDataTotalSize;
	}
	
	public void setMetaDataTotalSize(long metaDataTotalSize) {
		this.metaDataTotalSize = metaDataTotalSize;
	}
	
	public ZalmeRioCollectionDataSource getHistoryCollectionDs() {
		return historyCollectionDs;
	}
	
	public void setHistoryCollectionDs(ZalmeRioCollectionDataSource historyCollectionDs) {
		this.historyCollectionDs = historyCollectionDs;
	}
	
	public LinearDataSource getCurrentDs() {
		return currentDs;
	}

	public boolean isForceCollectionNeeded() {
		return forceCollectionNeeded;
	}

	public void setForceCollectionNeeded(boolean forceCollectionNeeded) {
		this.forceCollectionNeeded = forceCollectionNeeded;
	}
	
	
}
