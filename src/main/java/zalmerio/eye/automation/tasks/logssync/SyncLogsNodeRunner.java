/*
 * Runs one node of a log synchronization task: it copies files from configured source directories,
 * local or reached through remote accounts, into a repository, keeps per-file metadata, optionally
 * verifies checksums, and then rescans the repository. execute() blocks concurrent runs of the
 * same task and node with an in-process key map and, in cluster mode, a lock file, then hands over
 * to execute0(). execute0() builds one directory runner per configured directory, and
 * runSyncLogsDirectory() submits each runner to a shared pool and drains its results into the
 * repository and the runner's root meta. After all directories finish, checksum mismatches are
 * gathered into a system alert, and scanRespoitory() chooses a full, partial or changed-folders
 * scan per directory, storing scan meta as a gzipped serialized file in the node cache directory.
 * init() computes the key, host, remote accounts and notification service; execute() calls it when
 * the key is still unset, and deserialization calls it too.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerSorterConsumptionInfo;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsFileNotification;
import zalmerio.flux.tasks.notification.SyncLogsNotificationTaskInfo;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationType;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationsService;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsTaskNotification;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.automation.tasks.scan.ScanDirectory;
import zalmerio.eye.automation.tasks.scan.ScanDirectoryRunner;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Instances are serialized; the runners, repository, remote accounts, process info and logger are
 * transient and are rebuilt by execute0(), init() or readObject().
 */
public class SyncLogsNodeRunner implements ZalmeRioSystemProcess , ResourceConsumer, Serializable {
	private static final long serialVersionUID = 6935332849824585867L;
	
	protected transient Logger log = Logger.getLogger(this.getClass());
	/**
	 * Shared by every instance in the process and maps each active unique key to itself, so a
	 * second execute() for the same task and node returns at once instead of running in parallel.
	 */
	protected static final HashMap locksNodes = new HashMap();
	
	/**
	 * Values compared against scanDefaultType in scanRespoitory(); FULL forces a full update for
	 * every directory, PARTIAL forces a partial one, and any other value lets each directory
	 * decide from its stored timestamps.
	 */
	public static final int FULL_SCAN_TYPE = 0;
	public static final int PARTIAL_SCAN_TYPE = 1;
	public static final int QUICK_SCAN_TYPE = 2;
	
	
	protected SyncLogsNodeConfiguration config = null;	
	protected transient SyncLogsDirectoryRunner[] directoryRunners = null;
	protected SyncLogsRootDiretoryMeta[] directoryRunnersMeta = null;
	protected transient SyncLogsDirectoryRunner currentRunner = null;
	protected SyncLogsRepositoryConfiguration repositoryConfig = null;
	protected transient SyncLogsRepository repository = null;
	/**
	 * Source file paths whose write to the repository threw; later results for these paths are
	 * skipped, for as long as this instance (which is serialized) keeps the set.
	 */
	protected HashSet<String> failedLogs = new HashSet<String>();
	
	protected String key = null;
	protected String taskId = null;
	protected String taskName = null;
	protected File cacheDirectory = null;
	protected transient ZalmeRioSystemProcessInfo processInfo = null;
	protected JobStatus status = new JobStatus();
	
	public final boolean debug = Configuration.getInstance().getPropertiesManager()
	.getPropertyAsBoolean("tasks.logssync.debug", false);

	/**
	 * Default is 10 * 1024 * 1024 = 10485760; init() replaces it with the node configuration's
	 * value when that value is positive, and it is passed to each request as the data read
	 * setting.
	 */
	protected int readDataThroughput = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("tasks.logssync.readDataThroughput", 10 * 1024 * 1024);
	
	protected int metaBlockSize = Configuration.getInstance().getPropertiesManager()
		.getPropertyAsInt("tasks.logssync.metaBlockSize", 250);
	
	/**
	 * Caps how many checksum errors go into the HTML body of the alert; the plain-text log part of
	 * the alert always lists all of them.
	 */
	protected int checksumAlertMaxErrors = Configuration.getInstance().getPropertiesManager()
		.getPropertyAsInt("tasks.logssync.checksumAlertMaxErrors", 100);
	
	/**
	 * The default of -1 matches neither FULL_SCAN_TYPE nor PARTIAL_SCAN_TYPE, so unless it is
	 * configured the scan type is decided per directory.
	 */
	protected int scanDefaultType = Configuration.getInstance().getPropertiesManager()
		.getPropertyAsInt("tasks.logssync.scanDefaultType", -1);
	
	
	protected boolean recreateData = false;
	
	
	/**
	 * Created lazily in runSyncLogsDirectory() the first time a directory has checksums enabled,
	 * and filled with one HTML-encoded remote/local pair per file that reaches the retry limit.
	 */
	protected ArrayList<String> checksumErrors = null;	
	protected String host = null;
	protected boolean cancel = false;	
	protected boolean disableScanRepositoryLogs = false;
	
	protected transient RemoteXplgAccount[] remoteAccounts = null;
	/**
	 * When set, checksums run even if the current interval was already checked, and files whose
	 * root meta records checksum errors are dropped from the meta before the run.
	 */
	protected boolean checksumUpdate = false;
	
	protected SyncLogsNotificationsService notificationsService = null;
	protected SyncLogsNotificationTaskInfo taskInfo = null;

	
	@Override
	public void stop() {
		setCancel(true);
		// Copied to a local variable because currentRunner is reassigned by the executing thread
		// while stop() may be called from another.
		SyncLogsDirectoryRunner runner = currentRunner;
		if (runner != null) {
			runner.stop();
		}
	}

	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		execute();
	}
	
	/**
	 * Does nothing until both configurations are set. It must run before notifications are built,
	 * because the task info reads the host and node key computed here.
	 */
	public void init(){
		if (config == null){
			return;
		}
		
		if (repositoryConfig == null){
			return;
		}
		
		// The key falls back from the configured key to the repository directory with '/', '\',
		// whitespace and ':' replaced by '_' (for example "C:\logs dir" becomes "C__logs_dir"),
		// and finally to "noderunner".
		if (config.getKey() != null && config.getKey().length() > 0){
			key = config.getKey();
		}else if (config.getRepositoryDiretory() != null && config.getRepositoryDiretory().length() > 0) {
			key = config.getRepositoryDiretory();
			key = key.replaceAll("[/\\\\\\s:]", "_");
		}else{
			key = "noderunner";
		}
		
		if (config.getReadDataThroughput() > 0){
			readDataThroughput = config.getReadDataThroughput();
		}

		// Each account is resolved against the address book by id, then by name, and the
		// configured object itself is used if neither lookup finds it, so the list has one entry
		// per configured account.
		if (config.getRemoteAccount() != null || config.getProxyRemoteAccounts() != null) {
			AddressBook addressBook = AddressBook.getInstance();
			ArrayList<RemoteXplgAccount> remoteAccounts = new ArrayList<RemoteXplgAccount>();
			
			// A proxy account list, when present, takes the place of the single remote account.
			RemoteXplgAccount[] accounts = config.getProxyRemoteAccounts();
			if (accounts == null) {
				accounts = new RemoteXplgAccount[] { config.getRemoteAccount() };
			}
			
			RemoteXplgAccount remoteAccount = null;
			for (int j = 0; j < accounts.length; j++) {
				RemoteXplgAccount remoteXplgAccount = accounts[j];

				String accountId = remoteXplgAccount.getId();
				String accountName = remoteXplgAccount.getAccountName();

				remoteAccount = (RemoteXplgAccount) addressBook.getAccountById(accountId);
				if (remoteAccount == null) {
					remoteAccount = (RemoteXplgAccount) addressBook.getAccountByName(accountName);
				}

				if (remoteAccount == null) {
					remoteAccount = remoteXplgAccount;
				}

				if (remoteAccount != null) {
					remoteAccounts.add(remoteAccount);
				}
			}
			
			// In proxy mode the host comes from the configured remote account's host name or
			// account name, then from the last resolved proxy account, and finally "localhost".
			if (config.getProxyRemoteAccounts() != null) {
				this.host = config.getRemoteAccount().getHostName();
				if (this.host == null || this.host.length() == 0) {
					this.host = config.getRemoteAccount().getAccountName();
				}
				
				if (this.host == null || this.host.length() == 0) {
					this.host = remoteAccount.getHostName();
					if (this.host == null || this.host.length() == 0) {
						this.host = remoteAccount.getAccountName();
					}
				}

				if (this.host == null || this.host.length() == 0) {
					this.host = "localhost";
				}
			} else {
				// Without proxies, remoteAccount is the single resolved account, and its host
				// name, then its account name, then "localhost" become the host.
				this.host = remoteAccount.getHostName();
				if (this.host == null || this.host.length() == 0) {
					this.host = remoteAccount.getAccountName();
				}
				if (this.host == null || this.host.length() == 0) {
					this.host = "localhost";
				}
			}

			
			setRemoteAccounts(remoteAccounts.toArray(new RemoteXplgAccount[remoteAccounts.size()]));
		}
		
		// The notification task info is built last, because it needs the host and key set above;
		// the target repository path is the node cache directory.
		if (config.getNotificationsServiceConfiguration() != null){
			notificationsService = new SyncLogsNotificationsService(config.getNotificationsServiceConfiguration());
			notificationsService.init();
			taskInfo = new SyncLogsNotificationTaskInfo(getTaskName());
			taskInfo.setHostName(getHost());						
			taskInfo.setTargetKey(getNodeRunnerKey());			
			if (this.getNodeCacheDirectory() != null){
				taskInfo.setTargetRepositoryPath(this.getNodeCacheDirectory().getAbsolutePath());
			}
		}
	}
	
	/**
	 * Returns without side effects when configuration is missing or the key is already locked;
	 * otherwise it always clears its in-process lock and marks the status finished, even when
	 * execute0() throws.
	 */
	public void execute(){
		if (config == null){
			return;
		}
		
		if (repositoryConfig == null){
			return;
		}
		
		// A null key means init() has not run yet for this instance, for example when it was built
		// with setters only.
		if (key == null){
			init();
		}

		Object lock = new Object();
		String key = getUniqueKey();
		
		ZalmerioFileLock zalmerioFileLock = null;
		File lockFile = null;
		
		
		// The check and the insert happen under one monitor, so two threads with the same unique
		// key (for example "42_nodeA") cannot both pass.
		synchronized(locksNodes) {
			lock = locksNodes.get(key);
			if (lock != null){
				return;
			}
			
			lock = key;
			locksNodes.put(lock, lock);
		}
		
		try{		
			// The lock file is used only in cluster mode with a cache directory, so that nodes
			// sharing the cache directory do not sync the same target at once.
			if (Configuration.getInstance().isCluster() && cacheDirectory != null){
				try{	
					boolean ignoreFileLock = false;
					File dir = getNodeCacheDirectory();
					if (!dir.exists()){
						// If the node cache directory cannot be created, the run continues without
						// a file lock rather than stopping.
						if (!dir.mkdirs()){
							ignoreFileLock = true;
						}
					}
									
					if (!ignoreFileLock){
						lockFile = new File(dir, "syncLogs.lck");
						zalmerioFileLock = new ZalmerioFileLock(lockFile.getAbsolutePath());
						// Failing to get the lock means another holder has it; this run returns,
						// and the finally block still removes the in-process key and sets the
						// status finished.
						if (!zalmerioFileLock.createFileLock()){
							zalmerioFileLock.releaseFileLock();
							zalmerioFileLock = null;
							return;
						}
					}
				} catch (Exception e) {
					log.error("Failed to created lock file for node " + getUniqueKey(), e);
					status.setCurrentStatus("Failed to created lock file for node " + getUniqueKey());
					return;
				}
			}
			
			execute0();
		}finally{			
			synchronized(locksNodes){
				locksNodes.remove(lock);
			}
			
			try{
				// The lock is released before its file is deleted; a file that remains is only
				// reported in the log and status, and exceptions here are swallowed so that
				// setFinish still runs.
				if (zalmerioFileLock != null){
					zalmerioFileLock.releaseFileLock();
					FileUtil.deleteFile(lockFile);
					if (lockFile != null && lockFile.exists()){
						log.error("Failed to delete lock file for sync logs  " + getUniqueKey());
						status.setCurrentStatus("Failed to delete lock file for sync logs  " + getUniqueKey());
					}
				}
			}catch (Exception e) {
			}
			
			status.setFinish(true);
		}
	}
	
	/**
	 * Creates and initializes the repository, runs every directory in order, raises a checksum
	 * alert if needed, and then rescans; the finally block always unregisters the process and
	 * closes the repository.
	 */
	protected void execute0(){
		repository = new SyncLogsRepository();
		repository.setConfig(repositoryConfig);
		if (config.getRepositoryDiretory() != null && config.getRepositoryDiretory().length() > 0) {
			repository.setRelativePath(config.getRepositoryDiretory());
		}
					
		String globalPath = null;
		try{
			// An init failure ends the run before any process info is registered. globalPath stays
			// null when the repository has no root directory, which later disables the global
			// scan.
			repository.init();
			if (repository.getRootDirectory() != null){
				globalPath = repository.getRootDirectory().getAbsolutePath();
			}
		}catch (Exception e) {
			log.error("Failed to init repository " + repositoryConfig.getRepositoryDiretory() , e);
			return;
		}
		
		try{
			if (isCancel()){
				return;
			}
			String name = (this.taskName == null) ? this.getNodeRunnerKey() : this.taskName + " " + this.getNodeRunnerKey();
			addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Execute Sync Logs Task Node " + name + " (" + this.getTaskId() + ")");
			SyncLogsDirectoryConfiguration[] directoriesConfig = config.getSyncDirectriesConfig();
			if (directoriesConfig != null){
				directoryRunners = new SyncLogsDirectoryRunner[directoriesConfig.length];
				directoryRunnersMeta = new SyncLogsRootDiretoryMeta[directoryRunners.length];
				// The resolved host is kept in hostName for the proxy runners; from here on the
				// host field holds "localhost".
				String hostName = getHost();
				
				host = "localhost";
				String requestRemoteAccountId = null;
				String requestRemoteAccountName = null;
				for (int i = 0 ; i < directoriesConfig.length ; i++){
					SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration = directoriesConfig[i];
					
					// Remote accounts turn every directory into a proxy runner. Without a proxy
					// list the runner is marked as an agent and the request carries no account id
					// or name; with one, the request names the configured remote account.
					if (getRemoteAccounts() != null) {
						boolean isAgent = true;
						if (config.getProxyRemoteAccounts() != null) {
							isAgent = false;
							requestRemoteAccountId = config.getRemoteAccount().getId();
							requestRemoteAccountName = config.getRemoteAccount().getAccountName();
						}

						ProxySyncLogsDirectoryRunner runner = new ProxySyncLogsDirectoryRunner();
						runner.setRemoteAccounts(remoteAccounts);
						runner.setAgent(isAgent);
						runner.setHost(hostName);
						directoryRunners[i] = runner;
					}else{
						directoryRunners[i] = new SyncLogsDirectoryRunner();
					}
					
					
					// Each request shares one node-wide set of read, queue and checksum settings,
					// and a fresh root meta that is also kept in directoryRunnersMeta at the same
					// index.
					SynclogsDiretoryRequest request = new SynclogsDiretoryRequest();
					SyncLogsRootDiretoryMeta rootMeta = new SyncLogsRootDiretoryMeta();
					request.setConfig(syncLogsDirectoryConfiguration);
					request.setRemoteAccountId(requestRemoteAccountId);
					request.setRemoteAccountName(requestRemoteAccountName);
					request.setDataRead(getReadDataThroughput());
					request.setMultiReaders(this.config.isMultiReaders());
					request.setNumberOfReaders(this.config.getNumberOfReaders());
					request.setDataBlocksSize(this.config.getDataBlocksSize());
					request.setMaxQueueSize(this.config.getMaxQueueSize());
					request.setThroughputTimeCheck(this.config.getThroughputTimeCheck());
					if (this.config.getCheckSumConfig() != null) {
						request.setChecksumConfig(config.getCheckSumConfig());
					}
					// Only a positive meta block size is passed, so a zero or negative setting
					// leaves the request default in place.
					if (this.getMetaBlockSize() > 0){
						request.setMetaBlockSize(this.getMetaBlockSize());
					}
					request.setRootMeta(rootMeta);
					directoryRunnersMeta[i] = rootMeta;
					if (getCacheDirectory() != null){
						directoryRunners[i].setCacheDirectory(getNodeCacheDirectory());
					}
					directoryRunners[i].setRequest(request);
				}
				
				currentRunner = null;
				// Directories run one after another; a limited license whose data volume is
				// exceeded stops the loop before the next directory and skips the checksum alert
				// and the scan.
				for (int i = 0 ; i < directoryRunners.length && !isCancel(); i++){
					if (ZalmerioLicenseManager.getInstance().isLimitedLicense()) {
						if (SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded()) {
							return;
						}
					}

					// A runner whose init() returns false is skipped entirely, so it gets no
					// repository root and produces no results.
					if (directoryRunners[i].init()) {
						runSyncLogsDirectory(directoryRunners[i]);
					}
				}
				
				// The alert is built only for local checksum mode and only after at least one
				// error was recorded across all directories of this run.
				if (config.getCheckSumConfig() != null && this.config.isLocalCheckSum()  && checksumErrors != null && checksumErrors.size() > 0){
					StringBuffer checksumErrorsBuffer = new StringBuffer();
					StringBuffer checksumErrorsLogBuffer = new StringBuffer();
					checksumErrorsBuffer.append("Host: " + WebUtil.doHTMLEncoding(host, true)).append("<br>");
					checksumErrorsLogBuffer.append(host).append("\n");
					// For example, with 150 errors and a limit of 100, the HTML body gets the
					// first 100 entries plus a note, while the log text gets all 150.
					for (int i = 0 ; i < checksumErrors.size() ; i ++){
						String error = checksumErrors.get(i);
						if (i < checksumAlertMaxErrors) {
							checksumErrorsBuffer.append(error).append("<br>");
						}
						
						checksumErrorsLogBuffer.append(error).append("\n");
					}
					
					if (checksumErrors.size() > checksumAlertMaxErrors) {
						checksumErrorsBuffer.append("<br><br>...Note that the above list is partial. Additional information can be found at ZalmeRio System Alerts log");
					}

					if (checksumErrorsBuffer != null && checksumErrorsBuffer.length() > 0) {
						String key = "syncLogsChecksum_" + getUniqueKey();
						String templateId = "SyncLogsChecksumErrorsTampleate";

						String policyId = "sync_logs_checksum";
						// The alert key includes the unique key, so shouldSendAlert throttles per
						// task and node under the sync_logs_checksum policy.
						if (SystemAlertsManager.getInstance()
								.shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.SYSTEM_INFORMATION, key, policyId)) {
							SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.SYSTEM_INFORMATION, key,
									policyId, templateId, 1, "CONFIGURATION",
									"Failed to validate logs synchronization in task " + getTaskName() 
									+ " for node " + getNodeRunnerKey() 
									+ ":\nErrors:\n" + checksumErrorsLogBuffer);
							HashMap<String, Object> extraData = new HashMap<String, Object>();
							extraData.put("TASK_NAME", getTaskName());
							// The node name falls back from the configured key to the repository
							// directory, then to the node runner key, and is sent with a leading
							// "-".
							String nodeName = config.getKey();
							if (nodeName == null || nodeName.length() == 0) {
								nodeName = config.getRepositoryDiretory();
							}
							if (nodeName == null || nodeName.length() == 0) {
								nodeName = getNodeRunnerKey();
							}
							extraData.put("NODE_NAME", "-" + nodeName);
							extraData.put("HOST_NAME", host);
							// The HTML list is passed with an "XPLG_HTML:" prefix, and the entries
							// were already HTML-encoded when they were collected.
							extraData.put("CHECKSUM_ERRORS", "XPLG_HTML:" + checksumErrorsBuffer.toString());
							String emails = config.getCheckSumConfig().getMailRecipients();
							if (emails != null && emails.length() > 0) {
								extraData.put("ALERT_EMAIL_ADDRESSES", emails);
							}

							alert.setExtraData(extraData);
							SystemAlertsManager.getInstance().addAlert(alert);
						}
					}
					
					
					checksumErrorsBuffer = null;
				}
			}
			
			// The scan runs after every directory, so it can read each runner's
			// changed-directories map and root meta timestamps.
			if (!this.disableScanRepositoryLogs) {
				scanRespoitory(globalPath);
			}
		}catch (Throwable e) {
			log.error("Failed to execute sync logs node runner " + config.getRepositoryDiretory(), e);
			taskNotification(SyncLogsNotificationType.TASK_FAILED, "Failed to execute sync logs with casue: " + e.getMessage());
		}finally{
			removeProcessInfo();
			if (this.repository != null){
				this.repository.close();
			}
		}
	
	
		
	}
	
	/**
	 * Decides per directory whether to scan and how: directories with their own scan list get
	 * dedicated runners, and the rest are folded into one global scan of the repository root. The
	 * runners then run in sequence, their folder timestamps are merged, and the meta is saved.
	 */
	protected void scanRespoitory(String globalPath) {
		try{
			ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError();
		}catch (Exception e) {
			log.error("Skip scanning directory due to configuration problem", e);
			return;
		}
		SyncLogsScanMeta scanMeta = this.loadMeta();
		File fullScanFile = new File(getNodeCacheDirectory(), "fullscan");
		// A "fullscan" marker file in the node cache directory forces the global scan, makes it
		// remove empty nodes and ignore changed folders, and is deleted once the meta is saved.
		boolean doFullScan = fullScanFile.exists();
		HashMap<String, ScanDirectoryRunner> scanDirectoriesRunnersMap = null;
		ArrayList<LogsSyncDirectorySyncInfo> scanDirectoriesInfo = null;
		boolean doGlobalScan = doFullScan;
		boolean globalFullUpdate = false;
		boolean globalPartialUpdate = false;
		HashMap<String, Object> globalChangedDirectories = new HashMap<String, Object>();

		
		HashMap<String, SyncLogsDirectoryScanMeta> directoriesMetaMap = (scanMeta == null) ? new HashMap<String, SyncLogsDirectoryScanMeta>()
				: scanMeta.getDirectoriesMetaMap();	
		if (directoriesMetaMap == null){
			directoriesMetaMap = new HashMap<String, SyncLogsDirectoryScanMeta>();
		}
		// The entry under the empty key holds the global scan meta, separate from the
		// per-directory entries, which are keyed by runner key.
		SyncLogsDirectoryScanMeta globalScanMeta = (scanMeta == null) ? null : 
				scanMeta.getDirectoriesMetaMap().get("");
		
		
		for (int i = 0; i < directoryRunners.length && !isCancel(); i++) {
			
			HashMap<String, Object> changedDirectories = directoryRunners[i].getChangedDiretoriesMap();
			SyncLogsDirectoryScanMeta dirScanMeta = (scanMeta == null) ? null : 
				scanMeta.getDirectoriesMetaMap().get(directoryRunners[i].getDiretoryRunnerKey());
			
			// A new directory meta has no sync change time, so the check below treats that
			// directory as needing a full update.
			if (dirScanMeta == null) {
				dirScanMeta = new SyncLogsDirectoryScanMeta();
				directoriesMetaMap.put(directoryRunners[i].getDiretoryRunnerKey(), dirScanMeta);
			}

			long prevSyncChange = dirScanMeta.getLogsSyncChangeTime();
			// Full when forced or never synced. Partial when forced, or when files were created
			// after the last recorded change but no changed folders were reported; && binds
			// tighter than ||, so the timestamp and empty-map checks go together.
			boolean fullUpdate = this.scanDefaultType == FULL_SCAN_TYPE || prevSyncChange <= 0;
			boolean partialUpdate = this.scanDefaultType == PARTIAL_SCAN_TYPE ||
					prevSyncChange < directoryRunners[i].getPreviousCreatedTimestamp() &&
					(changedDirectories == null || changedDirectories.isEmpty());
			
			// The stored times are advanced to this run's root meta values before they are used
			// again, so the next run compares against what this run saw.
			if (directoryRunners[i].getRootMeta() != null) {
				dirScanMeta.setLogsSyncChangeTime(directoryRunners[i].getRootMeta().getFilesCreatedtimestamp());
				dirScanMeta.setLogsSyncTime(directoryRunners[i].getRootMeta().getTimestamp());
			}			
			
			// A scan is needed for a full or partial update, or when folders changed and the
			// runner has a repository root.
			if (fullUpdate || partialUpdate || changedDirectories != null &&  
					!changedDirectories.isEmpty() 
					&& directoryRunners[i].getRepositoryRootDirectory() != null) {		
				
				if (scanDirectoriesRunnersMap == null) {
					scanDirectoriesRunnersMap = new HashMap<String, ScanDirectoryRunner>();
					scanDirectoriesInfo = new ArrayList<LogsSyncDirectorySyncInfo>();
				}

				
				
				// The directory's own scan configuration is marked inner; otherwise the node-level
				// one is used, and a directory with neither is skipped without scanning.
				LogsRespositoryScanConfiguration repositoryScanConfiguration = directoryRunners[i]
						.getRequest().getConfig().getLogsRepositoryScanConfig();
				boolean isInner = true;
				if (repositoryScanConfiguration == null) {
					repositoryScanConfiguration = this.config.getLogsRepositoryScanConfig();
					isInner = false;
					if (repositoryScanConfiguration == null){
						continue;
					}
				}
				ScanConfiguration[] scans = isInner ? repositoryScanConfiguration.getScanList() : null;
				
				// Full and partial updates scan whole trees, so the changed-folders list is
				// dropped for them.
				if (partialUpdate || fullUpdate){
					changedDirectories = null;
				}				
				
				if (scans != null && scans.length > 0){	
					
					if (fullUpdate){						
						// After a full update the most updated folder time is reset to -1, so
						// createScanDirectoryRunner() sets no minimum modification time.
						dirScanMeta.setMostUpdateFolderTime(-1);
					}
					
					// One runner per scan entry, keyed as runnerKey_j, with the same directory
					// meta and changed folders; the loop stops if the repository root is missing.
					for (int j = 0; j < scans.length; j++) {
						
						ScanConfiguration scanConfiguration = scans[j];
						
						if (directoryRunners[i].getRepositoryRootDirectory() == null){
							break;
						}
						String path = directoryRunners[i].getRepositoryRootDirectory().getAbsolutePath();
						
						ScanDirectoryRunner runner = 
							createScanDirectoryRunner(repositoryScanConfiguration, 
									path, 
									isInner, 
									directoryRunners[i].getDiretoryRunnerKey() + "_" + j, 
									scanConfiguration, 
									dirScanMeta, changedDirectories);	
						
						if (runner != null && scanDirectoriesInfo != null){
							scanDirectoriesInfo.add(new LogsSyncDirectorySyncInfo(runner, dirScanMeta));
						}
						
					}					
					
				}else{	
					// Directories without their own scan list share the global scan, which
					// combines their changed folders and full or partial flags.
					doGlobalScan = true;	
					
					if (globalScanMeta == null){
						globalScanMeta = new SyncLogsDirectoryScanMeta();
						directoriesMetaMap.put("", globalScanMeta);
						if (scanMeta == null){
							scanMeta = new SyncLogsScanMeta();						
						}
					}
					if (changedDirectories != null){
						globalChangedDirectories.putAll(changedDirectories);
					}
					
					if (fullUpdate){
						globalFullUpdate = fullUpdate;//change the full update
						globalScanMeta.setMostUpdateFolderTime(-1);
					}
					if (partialUpdate){
						globalPartialUpdate = partialUpdate;//change the partial update
					}		
					
					// The global mark takes the oldest value among the folded directories, so the
					// shared scan still covers folders that any of them has not seen.
					if (dirScanMeta.getMostUpdateFolderTime() <  globalScanMeta.getMostUpdateFolderTime()){
						globalScanMeta.setMostUpdateFolderTime(dirScanMeta.getMostUpdateFolderTime());
					}
				}
			}
		}
		
		// The global scan needs a repository root path and a node configuration that allows
		// scanning logs; with no scan list, one default ScanConfiguration is used.
		if (doGlobalScan && globalPath != null){			
			LogsRespositoryScanConfiguration repositoryScanConfiguration = this.config.getLogsRepositoryScanConfig();
			if (repositoryScanConfiguration == null || !repositoryScanConfiguration.isScanLogs(true)){
				repositoryScanConfiguration = null;
			}			
			
			if (repositoryScanConfiguration != null){
				ScanConfiguration[] scans = repositoryScanConfiguration.getScanList(true);
				if (scans == null) {
					scans = new ScanConfiguration[] { new ScanConfiguration() };
				}
				
				
				
				if (scans != null && scans.length > 0){				
					// A full or partial update in any folded directory turns the global scan into
					// a whole-tree scan.
					if (globalPartialUpdate || globalFullUpdate){
						globalChangedDirectories = null;
					}
					for (int j = 0; j < scans.length; j++) {
						ScanConfiguration scanConfiguration = scans[j];
						scanConfiguration.setRemoveEmptyNodes(doFullScan);
						String key = getUniqueKey() + "_" + j;
						HashMap<String, Object> changedDirs = doFullScan ? 
								null : globalChangedDirectories;
						ScanDirectoryRunner runner = 
							createScanDirectoryRunner(repositoryScanConfiguration, 
									globalPath, 
									true, 
									key, 
									scanConfiguration, 
									globalScanMeta, changedDirs);
						
						if (runner != null){
							if (scanDirectoriesRunnersMap == null) {
								scanDirectoriesRunnersMap = new HashMap<String, ScanDirectoryRunner>();
								scanDirectoriesInfo = new ArrayList<LogsSyncDirectorySyncInfo>();
							}
							
							if (scanDirectoriesInfo != null){
								scanDirectoriesInfo.add(new LogsSyncDirectorySyncInfo(runner, globalScanMeta));
							}
						}
					}
				}
			}
		}
		
		HashMap<String, Long> updatedFoldersTimestamps = null;
		HashMap<String, Long> newFoldersTimestamps = null;
		if (scanDirectoriesInfo != null){
			// Runners run one at a time on this thread; one that throws is printed and skipped,
			// and the rest still run.
			for (int i = 0 ; i < scanDirectoriesInfo.size() ; i++){
				LogsSyncDirectorySyncInfo scanRunnerInfo = scanDirectoriesInfo.get(i);
				ScanDirectoryRunner scanDirectoryRunner = scanRunnerInfo.runner;
				
				try{
					scanDirectoryRunner.run(new WizardScannerSorterConsumptionInfo());
					newFoldersTimestamps = scanDirectoryRunner.getFoldersTimestamps();
					if (newFoldersTimestamps != null){
						// Across runners each folder keeps its earliest timestamp, because the
						// merge is called with setIfNewer false.
						if (updatedFoldersTimestamps == null){
							updatedFoldersTimestamps = newFoldersTimestamps;
						}else{
							updateFoldersTimestamps(updatedFoldersTimestamps, newFoldersTimestamps, false);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// The merged timestamps are then written into the global meta keeping the newer value, and
		// the largest timestamp seen raises the most updated folder time.
		if (globalScanMeta != null){
			HashMap<String, Long> foldersTimestamps = globalScanMeta.getFoldersTimestamps();
			if (updatedFoldersTimestamps != null && foldersTimestamps != null){
				long maxTimestamp = updateFoldersTimestamps(foldersTimestamps, updatedFoldersTimestamps, true);
				
				if (maxTimestamp > globalScanMeta.getMostUpdateFolderTime()){
					globalScanMeta.setMostUpdateFolderTime(maxTimestamp);
				}
			}
		}
		
		
		// The meta is saved even when nothing was scanned, so the directory times updated above
		// persist.
		if (scanMeta == null){
			scanMeta = new SyncLogsScanMeta();
		}
		
		scanMeta.setDirectoriesMetaMap(directoriesMetaMap);
		
		this.saveScanMeta(scanMeta);	
		
		if (doFullScan){
			try {
				FileUtil.deleteFile(fullScanFile);
			} catch (IOException e) {
				log.error("Failed to delete file " + fullScanFile, e);
			}
		}
	}
	
	/**
	 * Merges newFoldersTimestamps into foldersTimestamps and returns the largest non-null new
	 * value, or -1 if there is none. For example, stored {a=5} and new {a=7, b=3} give {a=7, b=3}
	 * with setIfNewer true, {a=5, b=3} with false, and return 7 in both cases.
	 */
	protected long updateFoldersTimestamps(HashMap<String, Long> foldersTimestamps, HashMap<String, Long> newFoldersTimestamps, boolean setIfNewer){
		long maxTimestamp = -1;
		Iterator<Map.Entry<String,Long>> it = newFoldersTimestamps.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<String,Long> entry = it.next();
			String dir = entry.getKey();
			Long newTimestamp = entry.getValue();
			if (newTimestamp == null){
				continue;
			}
			
			if (maxTimestamp ==  -1 || newTimestamp > maxTimestamp){
				maxTimestamp = newTimestamp;
			}
			
			Long timestamp = foldersTimestamps.get(dir);
			if (timestamp == null ||setIfNewer && newTimestamp > timestamp || 
					!setIfNewer && newTimestamp < timestamp){
				foldersTimestamps.put(dir, newTimestamp);
			}
		}
		
		return maxTimestamp;
	}
	
	/**
	 * Writes the meta as a gzipped Java-serialized object to logsScan.ser in the node cache
	 * directory, creating the directory if needed; failures are only logged.
	 */
	public void saveScanMeta(SyncLogsScanMeta meta) {		
		File cacheDirectory = getNodeCacheDirectory();
		if (cacheDirectory == null || meta == null) {
			return;
		}

		if (!cacheDirectory.exists()) {
			if (!cacheDirectory.mkdirs()) {
				log.error("saveScanMeta: Unable create directory for " + cacheDirectory);
				return;
			}
		}

		File metaFile = new File(cacheDirectory, "logsScan.ser");

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(metaFile);
			oos = new ObjectOutputStream(new GZIPOutputStream(fos));
			oos.writeObject(meta);		
		} catch (Exception e) {
			log.error("Failed to save logs scan meta to file " + metaFile , e);
		} finally {
			// Closing the object stream also closes the gzip and file streams under it; the file
			// stream is closed directly only when the object stream was never created.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream for logs scan meta file " + metaFile , e);
				}
			} else if (fos != null) {

				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream for logs scan meta file " + metaFile , e);
				}
			}
		}
	}
	
	/**
	 * Returns null when the file is missing or cannot be read or deserialized, so the caller
	 * starts with fresh scan meta.
	 */
	public SyncLogsScanMeta loadMeta(){
		File cacheDirectory = getNodeCacheDirectory();
		if (cacheDirectory == null) {
			return null;
		}
		
		File metaFile = new File(cacheDirectory, "logsScan.ser");
		if (metaFile != null && metaFile.exists()) {
			SyncLogsScanMeta meta = null;

			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(metaFile);
				ois = new ObjectInputStream(new GZIPInputStream(fis));
				meta = (SyncLogsScanMeta) ois.readObject();
			} catch (Exception e) {
				log.error("Failed to load logs scan meta to file " + metaFile , e);
			} finally {
				if (ois != null) {

					try {
						ois.close();
					} catch (IOException e) {
					}
				} else if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}

			return meta;
		}

		return null;
	}
	
	/**
	 * Builds, but does not run, a scanner for scanPath. It applies the stored folder time and
	 * parent application from the meta, narrows the scan to changed folders when there are any,
	 * and uses one thread with its own status.
	 */
	protected ScanDirectoryRunner createScanDirectoryRunner(LogsRespositoryScanConfiguration repositoryScanConfiguration,
			String scanPath,
			boolean forceCreation,
			String key,
			ScanConfiguration scanConfiguration,
			SyncLogsDirectoryScanMeta dirScanMeta,
			HashMap<String, Object> changedDirectories){
		SyncLogsRepositoryConfiguration config = this.getRepositoryConfig();
		String configDir = config.getRepositoryDiretory();
		String nodeName = null;
		// The node name is the first part of the path below the repository configuration
		// directory. For example, configDir "/data/repo" and scanPath "/data/repo/hostA/app/" give
		// "hostA"; a path one level deep such as "/data/repo/hostA" gives null.
		if (scanPath.startsWith(configDir)){
			nodeName = scanPath.substring(configDir.length());
			
			if (nodeName.startsWith("\\") || nodeName.startsWith("/")){
				nodeName = nodeName.substring(1);
			}
			
			if (nodeName.endsWith("\\") || nodeName.endsWith("/")){
				nodeName = nodeName.substring(0, nodeName.length() - 1);
			}
			
			nodeName = ZalmerioUtil.replaceAll(nodeName, "\\", "/");
			int index = nodeName.lastIndexOf("/");
			if (index != -1){
				nodeName = nodeName.substring(0, index);
			}else{
				nodeName = null;
			}
		}
		
		ScanDirectoryRunner runner = null;

		ScanDirectory directory = new ScanDirectory();
		HashMap<String, Long> foldersTimestamps = null;
		if (dirScanMeta != null){
			long mostUpdatedFolderTime = dirScanMeta.getMostUpdateFolderTime();
			if (mostUpdatedFolderTime > 0){
				scanConfiguration.setMinDirectoriesLastModified(mostUpdatedFolderTime);
			}			
			
			String parentApplication = repositoryScanConfiguration.getParentApplication(true);
			if (parentApplication != null){
				scanConfiguration.setOnlineLogsApplication(parentApplication);
			}
			
			foldersTimestamps = dirScanMeta.getFoldersTimestamps();
			if (foldersTimestamps != null){
				// The runner gets a shallow copy, so its updates reach the stored meta only
				// through the merge in scanRespoitory().
				foldersTimestamps = (HashMap<String, Long>)foldersTimestamps.clone();
			}
		}
		directory.setScanConf(scanConfiguration);
		directory.setScanPath(scanPath);
		
		if (runner == null) {
			runner = new ScanDirectoryRunner(directory, "syncScanRunner." + key);
			String parentModuleId = repositoryScanConfiguration.getParentModuleId(true);			
			runner.setParentModuleId(parentModuleId);
			runner.setNodeName(nodeName);
			runner.setScanConf(scanConfiguration);
			
			// Each key of the changed map is a folder path. An empty or null key drops the list,
			// so the whole scan path is scanned; otherwise only the listed folders are scanned,
			// one subfolder level deep.
			if (changedDirectories != null && !changedDirectories.isEmpty()){
				Iterator<String> it = changedDirectories.keySet().iterator();
				List<String> dirsList = new ArrayList<String>();
				while (it.hasNext()){
					String dir = it.next();
					if (dir == null || dir.length() <= 0){
						dirsList = null;
						break;
					}
					dirsList.add(dir);
				}
				if (dirsList != null && dirsList.size() > 0){
					runner.setScanPaths(dirsList.toArray(new String[dirsList.size()]));
					scanConfiguration.setSubdirsScanLevel(1);
				}
			}
			runner.setFoldersTimestamps(foldersTimestamps);
			
			
			
			runner.setScannerLog(log);
			runner.setNumberOfAvailableThreads(1);
			runner.setStatus(new JobStatus());
		}
		
		return runner;
	}
	
	/**
	 * The node cache directory is the cache directory plus the node key; lock files, fullscan
	 * markers and logsScan.ser all live there.
	 */
	public File getNodeCacheDirectory(){
		return new File(this.getCacheDirectory(), getNodeRunnerKey());
	}
	
	/**
	 * Points the repository at the directory's path, then sets checksum state, runs the directory
	 * runner on the shared pool, and applies each result to the repository and root meta until the
	 * runner reports completion, cancel is set, or a read returns nothing. It then saves meta and
	 * checksums.
	 */
	public void runSyncLogsDirectory(SyncLogsDirectoryRunner directoryRunner) throws Exception{
		SyncLogsRootDiretoryMeta rootMeta = directoryRunner.getRootMeta();
		currentRunner = directoryRunner;
		
		String prevRelative = repository.getRelativePath();
		// The path is the node's repository directory plus the directory's own one, joined with
		// "/". For example, "nodeA" and "app1" give "nodeA/app1"; the repository is reinitialized
		// only when this differs from its current relative path.
		String relativePath = this.config.getRepositoryDiretory();
		if (relativePath == null){
			relativePath = "";
		}
		String directoryRepositoryPath = currentRunner.getRequest().getConfig().getRepositoryDiretory();
		if (directoryRepositoryPath != null && directoryRepositoryPath.length() > 0 ){
			if (relativePath.length() > 0 && !(relativePath.endsWith("/") || relativePath.endsWith("\\"))){
				relativePath += "/";
			}
			
			relativePath += directoryRepositoryPath;
		}
		if (prevRelative != null && !prevRelative.equals(relativePath)){
			repository.setRelativePath(relativePath);
			repository.reinit();
		}		
		
		directoryRunner.setRepositoryRootDirectory(repository.getRootDirectory());
		
		// When recreating data, file entries whose repository copy no longer exists are removed
		// from the root meta before the run.
		if (this.isRecreateData() && rootMeta != null && rootMeta.getFilesMap() != null && 
				!rootMeta.getFilesMap().isEmpty()){
			Set<Map.Entry<String, SyncLogsFileMeta>> set = rootMeta.getFilesMap().entrySet();
			Iterator<Map.Entry<String, SyncLogsFileMeta>> iter = set.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SyncLogsFileMeta> entry = iter.next();
				File f = repository.getRepositoryFilePath(entry.getValue());
				if (!f.exists()) {
					iter.remove();
				}
			}
		}
		
		
		if (debug) {
			if (log.isDebugEnabled()){
				log.debug("node runner runSyncLogsDirectory  " + getTaskName() + " (" + getTaskId() + ")");
			}
		}
		
		long checksumTime = -1;
		int checksumRetries = 0;
		long calculatData = 0;
		boolean updateLicense = false;
		
		// Written bytes are counted for the data slot only when the license feature string
		// contains "logssync", ignoring case.
		String updateLicenseStr = ZalmerioLicenseManager.getInstance().getFeatureString();
		if (updateLicenseStr != null) {
			updateLicenseStr = updateLicenseStr.toLowerCase();
			updateLicense = updateLicenseStr.indexOf("logssync") >= 0;
		}

		
		HashMap<String, Object> changesMap = null;
		// The changes map is kept only when repository scanning is enabled; it later becomes the
		// runner's changed-directories map.
		if (!isDisableScanRepositoryLogs()) {
			changesMap = new HashMap<String, Object>();
		}
		if (currentRunner.getRequest().getChecksumConfig() != null) {
			
			SyncLogsChecksumConfiguration checksumConfig = currentRunner.getRequest().getChecksumConfig();
			if (checksumConfig.isEnabled()) {
				if (checksumErrors == null) {
					checksumErrors = new ArrayList<String>();
				}
				String intervalStr = checksumConfig.getInterval();
				checksumRetries = checksumConfig.getRetryAttempts();
				
				// With an interval, checksums run at most once per interval step: if the step's
				// start time is not later than the last checksum time and no forced update is set,
				// checksumming is switched off for this run. A missing interval or a disabled
				// configuration also switches it off.
				long interval = (intervalStr == null || intervalStr.length() == 0) ? -1
						: DateUtil.getDescriptiveTimeInterval(intervalStr);
				if (interval > 0) {
					long prevUpdate = rootMeta.getChecksumTimestamp();
					long startTime = DateUtil.getStartTimeByStep(System.currentTimeMillis(), interval);
					if (startTime <= prevUpdate && !checksumUpdate){
						currentRunner.getRequest().setChecksumConfig(null);
					}else{
						checksumTime = startTime;
					}
				} else {
					currentRunner.getRequest().setChecksumConfig(null);
				}
			} else {
				currentRunner.getRequest().setChecksumConfig(null);
			}
			
			// A forced update removes every file with a positive checksum error count from the
			// meta, together with its error count.
			if (checksumUpdate) {
				//remove from meta all the files with inconsistent checksum
				HashMap<String, Integer> chcksumErrorsMap = rootMeta.getChecksumErrors();
				if (chcksumErrorsMap != null) {
					Iterator iterator = chcksumErrorsMap.keySet().iterator();
					while (iterator.hasNext()) {
						String path = (String) iterator.next();
						int errorsCount = chcksumErrorsMap.get(path); 
						if (errorsCount > 0) {
							SyncLogsFileMeta meta = rootMeta.getFileMeta(path);
							if (meta != null) {
								rootMeta.removeFileMeta(path);
								rootMeta.removeChecksumError(path);
							}
						}
					}
				}
			}
			
		}

		
		
		
		
		// The runner works on another thread while this one reads its result queue in chunks.
		Configuration.generalCacheThreadPool.submit(directoryRunner);
		SyncLogsDirectoryRunnerResult result = directoryRunner.getResult();
		
		String completedError = null;
		boolean hasData = false;

		if (result != null){
			boolean completed = false;
			// Each read asks for up to readChunkSize bytes (1024 * 1024 by default) and waits up
			// to the configured timeout, one minute by default; the response object is reused and
			// reset after each read.
			long max = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("tasks.logssync.readChunkSize", 1024 * 1024);
			SyncLogsRunnerResultResponse reuseResult = new SyncLogsRunnerResultResponse();
			while(!completed && !isCancel()){
				long timeout = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("tasks.logssync.readResults.runner.timeout", DateUtil.MINUTE);
				
				reuseResult = result.readResults(max, timeout, reuseResult);
				
				if (reuseResult != null){
					List<SyncLogsFileResult> list = reuseResult.getResultsList();
					if (list != null){
						hasData = !list.isEmpty();
						for (int i = 0 ; i < list.size() ; i++){
							SyncLogsFileResult syncLogsFileResult = list.get(i);
							SyncLogsFileMeta meta = syncLogsFileResult.getFileMeta();
							String name = meta.getFilePath();
							// Results for paths whose write failed earlier are ignored, so no meta
							// or notification is produced for them.
							if (failedLogs.contains(name)) {
								if (debug) {
									if (log.isDebugEnabled()){
										log.debug("node runner found failed file " + name + " , task = " + getTaskName() + " (" + getTaskId() + ")");
									}
								}
							}else if (syncLogsFileResult.getType() == 4) {
								if (debug) {
									if (log.isDebugEnabled()){
										log.debug("node runner remove file " + name + " , task = " + getTaskName() + " (" + getTaskId() + ")");
									}
								}
								rootMeta.removeFileMeta(name);
								fileNotification(SyncLogsNotificationType.FILE_DELETE, meta, null);
							}else if (syncLogsFileResult.getType() == 7){
								boolean addMetaData = true;
								if (meta.getChecksum() != null) {
									File f = repository.getRepositoryFilePath(meta);
									if (f != null) {
										if (debug) {
											if (log.isDebugEnabled()){
												log.debug("node runner checksum file " + f + " , task = " + getTaskName() + " (" + getTaskId() + ")");									
											}
										}
										SyncLogsChecksumRunner runner = new SyncLogsChecksumRunner(config.getCheckSumConfig());
										byte[] bytes = runner.doCheckSum(f, meta.length);
										boolean checksumEquals = Arrays.equals(bytes, meta.getChecksum());
										int checksumErrorsCount = rootMeta.getChecksumErrors(name);
										if (!checksumEquals) {
											// Mismatch handling, traced with retries 3: counts 0
											// to 2 remove the meta and add an error, count 3
											// records one alert entry and keeps the meta, and
											// higher counts keep the meta silently. With -1 every
											// mismatch removes the meta; with -2 the meta is kept
											// and nothing is recorded.
											if (checksumErrorsCount >= checksumRetries && checksumRetries != -1) {
												if (checksumRetries != -2 && checksumErrorsCount == checksumRetries) {
													rootMeta.addChecksumError(name);
													
													
													// The remote path gets a separator in the style of
													// the sync directory: "/var/log" gives
													// "/var/log/name", "C:\logs" gives "C:\logs\name",
													// and a plain "logs" gives "logs/name".
													String remoteFile = currentRunner.getRequest().getConfig().getSyncDirectory();
													if (!(remoteFile.endsWith("/") || remoteFile.endsWith("\\"))){
														if (remoteFile.indexOf("/") >= 0){
															remoteFile += "/";
														}else if (remoteFile.indexOf("\\") >= 0){
															remoteFile += "\\";
														}else{
															remoteFile += "/";
														}
													}
													remoteFile += name;
													
													String error = "Remote file: " + WebUtil.doHTMLEncoding(remoteFile, true) + " (checksum: " + ZalmerioUtil.bytesToHex(meta.getChecksum()) + ")\n<br>" +
															"Local file: " + WebUtil.doHTMLEncoding(f.toString(), true) + " (checksum: " + ZalmerioUtil.bytesToHex(bytes) + ")";															
													
													checksumErrors.add(error);
												}
											} else {
												rootMeta.removeFileMeta(name);
												rootMeta.addChecksumError(name);
												addMetaData = false;
											}
										} else if (checksumErrorsCount > 0) {
											rootMeta.removeChecksumError(name);
										}

									}
								}
								
								if (addMetaData){
									rootMeta.addFileMeta(meta);
								}
							}else if (syncLogsFileResult.getType() == 8){
								if (debug) {
									if (log.isDebugEnabled()){
										log.debug("node runner completed file " + name + " , task = " + getTaskName() + " (" + getTaskId() + ")");
									}
								}
								
								rootMeta.addFileMeta(meta);
								fileNotification(SyncLogsNotificationType.FILE_COMPLETED, meta, null);
							}else if (syncLogsFileResult.getType() == 5){
								if (debug) {
									if (log.isDebugEnabled()){
										log.debug("node runner fail file " + name + " , task = " + getTaskName() + " (" + getTaskId() + ")");
									}
								}
								
								if (notificationsService != null && meta.getFailureInfo() != null) {
									SyncLogsFileMeta fileMeta = rootMeta.getFileMeta(meta.getFilePath());
									
									if (fileMeta != null){
										fileMeta.setFailureInfo(meta.getFailureInfo());
									}else{
										SyncLogsFileMeta newMeta = new SyncLogsFileMeta();
										newMeta.setFilePath(meta.getFilePath());
										newMeta.setFileName(meta.getFileName());	
										newMeta.setFailureInfo(meta.getFailureInfo());
										newMeta.setFileType(meta.getFileType());
										newMeta.setState(meta.getState());
										rootMeta.addFileMeta(newMeta);
										
										fileMeta = newMeta;
									}
									if (isAllowSendingErrorNotification(fileMeta)){
										fileNotification(SyncLogsNotificationType.FILE_READ_FAILURE, meta, syncLogsFileResult.getError());
									}
								}
							} else {
								// Other types with data are written to the repository; type 3
								// without data only updates the meta.
								if (syncLogsFileResult.getData() != null) {
									
									try{										
										File f = this.repository.writeFileResult(syncLogsFileResult);
										if (debug) {
											if (log.isDebugEnabled()){
												log.debug("node runner write file "  + name + " , to " + f + " from pos " + syncLogsFileResult.getStartPos() 
														+ " to pos " + syncLogsFileResult.getEndPos() + " , task = " + getTaskName() + " (" + getTaskId() + ")");
											}
										}
										
										if (updateLicense && syncLogsFileResult.getData() != null) {
											calculatData += syncLogsFileResult.getData().length;
										}
										
										// Type 1 or a start position of 0 marks the first chunk of
										// a file, which triggers the new-file notification and the
										// changed-folder tracking.
										if (syncLogsFileResult.getType() == 1 || syncLogsFileResult.getStartPos() == 0){
											if (debug) {
												if (log.isDebugEnabled()){
													log.debug("node runner new file " + name);
												}
											}
											
											fileNotification(SyncLogsNotificationType.FILE_NEW, meta, null);
										}
										
										if (f != null && !isDisableScanRepositoryLogs() 
												&& (syncLogsFileResult.getType() == 1 
												|| syncLogsFileResult.getStartPos() == 0)){
											rootMeta.setFilesCreatedtimestamp(System.currentTimeMillis());
											
											String path = f.getParentFile().getAbsolutePath();
											String fileName = f.getName();
											
											// Per parent folder, the map holds one file name as a
											// String, then a List of names. Once the list holds
											// more than 20 names, the next file replaces it with
											// "", and createScanDirectoryRunner() treats that as a
											// signal to scan the whole tree.
											if (changesMap != null){
												Object obj = changesMap.get(path);
												if (obj == null){
													changesMap.put(path, fileName);
												}else if (obj instanceof String){
													String str = (String)obj;
													if (str.length() > 0){
														List<String> l = new ArrayList<String>();
														l.add(str);
														l.add(fileName);
														changesMap.put(path, l);
													}
												}else if (obj instanceof List){
													List<String> l = (List<String>)obj;
													if (l.size() > 20){
														changesMap.put(path, "");
													}else{
														l.add(fileName);
													}
												}
											}
										}
										
										// The data buffer is dropped after writing, before the
										// meta is stored.
										syncLogsFileResult.setData(null);
										rootMeta.addFileMeta(meta);
									}catch (Exception e) {
										log.error("Failed to write to repository", e);
										// A failed write blocks further results for this path, and
										// the file's failure info is switched to write type (reset
										// if it was read type) before its count is increased.
										failedLogs.add(name);
										if (notificationsService != null) {
											SyncLogsFileMeta fileMeta = rootMeta.getFileMeta(meta.getFilePath());
											
											if (fileMeta == null){
												SyncLogsFileMeta newMeta = new SyncLogsFileMeta();
												newMeta.setFilePath(meta.getFilePath());
												newMeta.setFileName(meta.getFileName());	
												newMeta.setFileType(meta.getFileType());
												newMeta.setState(meta.getState());
												rootMeta.addFileMeta(newMeta);
												
												fileMeta = newMeta;
											}
											
											if (fileMeta.getFailureInfo() == null || fileMeta.getFailureInfo().isReadType()){
												SyncLogsMetaFailureInfo failureInfo = new SyncLogsMetaFailureInfo();
												failureInfo.setReadType(false);
												fileMeta.setFailureInfo(failureInfo);
											}
											fileMeta.getFailureInfo().increaseError();
											
											if (isAllowSendingErrorNotification(fileMeta)){
												fileNotification(SyncLogsNotificationType.FILE_WRITE_FAILURE, meta, e.getMessage());
											}
										}
									}
								}else if (syncLogsFileResult.getType() == 3){
									rootMeta.addFileMeta(meta);
								}
							}
						}
					}
					
					// An error in the completed response wins over the result's own error.
					completed = reuseResult.isComplete();
					if (completed && StringUtil.isNotEmpty(reuseResult.getError())) {
						completedError = reuseResult.getError();
					} else if (completed && StringUtil.isNotEmpty(result.getError())) {
						completedError = result.getError();
					}

					reuseResult.reset();
				}else{
					if (debug) {
						if (log.isDebugEnabled()){
							log.debug("node runner no result from queue , task = " + getTaskName() + " (" + getTaskId() + ")");
						}
					}
					break;
				}
			}
			directoryRunner.setChangedDiretoriesMap(changesMap);
			
			// On cancel, the method returns before meta, checksum time or the license data count
			// are saved.
			if (isCancel()){
				return;
			}
			
			// The checksum time is the interval step start, or now when no interval step was
			// computed.
			if (directoryRunner.getRequest().getChecksumConfig() != null){
				rootMeta.setChecksumTimestamp(
						checksumTime == -1 ? System.currentTimeMillis() : checksumTime);
			}
			
			if (rootMeta.getFilesCreatedtimestamp() == -1) {
				rootMeta.setFilesCreatedtimestamp(System.currentTimeMillis());
			}
			
						
			if (completed){
				if (debug) {
					if (log.isDebugEnabled()){
						log.debug("node runner completed task  " + getTaskName() + " (" + getTaskId() + ")");
					}
				}
				
				// A completion error with no data in this run increases the root failure count and
				// may send a task failure notification; any data, or a clean completion, clears
				// the failure info.
				if (StringUtil.isNotEmpty(completedError)) {
					taskNotification(SyncLogsNotificationType.TASK_COMPLETED_WITH_ERROR, completedError);

					if (!hasData) {
						SyncLogsMetaFailureInfo failureInfo = rootMeta.getFailureInfo();
						if (failureInfo == null) {
							failureInfo = new SyncLogsMetaFailureInfo();
							rootMeta.setFailureInfo(failureInfo);
						}
						failureInfo.increaseError();
						if (isAllowSendingErrorNotification(failureInfo)) {
							taskNotification(SyncLogsNotificationType.TASK_FAILED, completedError);
						}
					} else {
						rootMeta.setFailureInfo(null);
					}
				} else {
					taskNotification(SyncLogsNotificationType.TASK_COMPLETED, null);
					rootMeta.setFailureInfo(null);
				}
			}

			directoryRunner.saveMeta();
			if (debug) {
				if (log.isDebugEnabled()){
					log.debug("node runner save meta task  " + getTaskName() + " (" + getTaskId() + ")");
				}
			}
			
			if (calculatData > 0) {
				SiteManagment.getInstance().getZalmerioManagment().increaseCurrentDataSlotIndexSize(calculatData);
			}
			

			
			if (directoryRunner.getRequest().getChecksumConfig() != null){
				directoryRunner.saveChecksum();
			}
			
			
		}
		
	}
	
	/**
	 * Passes the file's failure info, or null, to the overload, which then returns false.
	 */
	protected boolean isAllowSendingErrorNotification(SyncLogsFileMeta fileMeta){
		return isAllowSendingErrorNotification(fileMeta == null  ? null : fileMeta.getFailureInfo());
	}
	
	/**
	 * Returns true at most once per throttle window: the failure count must reach the retry count
	 * and the failures must span the retry time. Then either the keep-send time has passed since
	 * the last notification, or, when keep-send time is negative, nothing was sent before. For
	 * example, with retries 3 and a count of 2 it returns false.
	 */
	protected boolean isAllowSendingErrorNotification(SyncLogsMetaFailureInfo failureInfo){
		if (notificationsService == null || config.getNotificationsServiceConfiguration() == null || failureInfo == null){
			return false;
		}
		
		int retries = config.getNotificationsServiceConfiguration().getFailureNumberOfReties();
		if (retries > 0 && failureInfo.getCount() < retries){
			return false;
		}
		
		long failureTime = config.getNotificationsServiceConfiguration().getFailureRetriesTime();
		if (failureTime >= 0 && failureInfo.getLastFailureTime() - failureInfo.getFirstFailureTime() < failureTime){
			return false;
		}
		
		long keepSendingTime = config.getNotificationsServiceConfiguration().getFailureNotificationKeepSendTime();
		if (keepSendingTime >= 0){
			if (System.currentTimeMillis() - failureInfo.getLastNotificationTime() < keepSendingTime){  
				return false;
			}
		}else if (failureInfo.getLastNotificationTime() > 0){
			return false;
		}
		
		// Recording the send time here is what throttles the next call, so callers must send the
		// notification whenever this returns true.
		failureInfo.setLastNotificationTime(System.currentTimeMillis());
		
		return true;
	}
	
	/**
	 * Builds a file notification with the repository path (separators matched to the repository
	 * configuration's style) and the remote source path, and does nothing when no notification
	 * service exists.
	 */
	protected void fileNotification(SyncLogsNotificationType type, SyncLogsFileMeta meta, String failureReason ){
		if (notificationsService == null){
			return;
		}
		
		SyncLogsFileNotification notification = new SyncLogsFileNotification(type);
		notification.setTaskInfo(taskInfo);
		
		if (meta != null){
			String fileName = meta.getFileName();
			if (fileName != null){
				File f = repository.getRepositoryFilePath(meta);
				if (f != null){
					String path = f.getAbsolutePath();
					
					if (repository.getConfig() != null){
						String repositoryDiretory = repository.getConfig().getRepositoryDiretory();
						if (repositoryDiretory != null){
							if (repositoryDiretory.indexOf("/") >= 0){
								// When the repository directory uses "/", each run of backslashes
								// becomes one "/" (for example "C:\repo\\a" becomes "C:/repo/a");
								// when it uses only "\", slashes become backslashes.
								path = path.replaceAll("\\\\+", "/");
							}else if (repositoryDiretory.indexOf("\\") >= 0){
								path = path.replace('/', '\\');
							}
						}
					}
					notification.setTargetPath(path);
				}
				
				String remoteFile = currentRunner.getRequest().getConfig().getSyncDirectory();
				if (!(remoteFile.endsWith("/") || remoteFile.endsWith("\\"))){
					if (remoteFile.indexOf("/") >= 0){
						remoteFile += "/";
					}else if (remoteFile.indexOf("\\") >= 0){
						remoteFile += "\\";
					}else{
						remoteFile += "/";
					}
				}
				remoteFile += fileName;
				
				notification.setSourcePath(remoteFile);
				notification.setLastModified(meta.getLastModified());
				notification.setLastSynced(meta.getLastUpdated());
				notification.setSize(meta.getLength());				
			}
		}	
		
		if (failureReason != null){
			notification.setFailureReason(failureReason);
		}
		
		if (notificationsService != null){
			notificationsService.addFileNotification(notification);
		}
	}
	
	/**
	 * The notification is built even without a service but is sent only when one exists; only a
	 * completed type carries a last-synced time.
	 */
	protected void taskNotification(SyncLogsNotificationType type, String failureReason ){
		SyncLogsTaskNotification notification = new SyncLogsTaskNotification(type);
		notification.setTaskInfo(taskInfo);
		
		if (type == SyncLogsNotificationType.TASK_COMPLETED){
			notification.setLastSynced(System.currentTimeMillis());
		}
		
		if (failureReason != null){
			notification.setFailureReason(failureReason);
		}
		
		if (notificationsService != null){
			notificationsService.addTaskNotification(notification);
		}
	}
	
	public SyncLogsNodeConfiguration getConfig() {
		return config;
	}

	public void setConfig(SyncLogsNodeConfiguration config) {
		this.config = config;
	}

	public SyncLogsRepositoryConfiguration getRepositoryConfig() {
		return repositoryConfig;
	}

	public void setRepositoryConfig(SyncLogsRepositoryConfiguration repositoryConfig) {
		this.repositoryConfig = repositoryConfig;
	}

	public String getNodeRunnerKey() {
		return key;
	}
	
	/**
	 * The task id prefixes the node key, for example "42_nodeA", and this string keys the
	 * in-process lock, the file lock log text and the checksum alert.
	 */
	public String getUniqueKey(){
		return (this.taskId == null) ? getNodeRunnerKey() : this.taskId + "_" + getNodeRunnerKey();
	}

	public File getCacheDirectory() {
		return cacheDirectory;
	}

	public void setCacheDirectory(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	/**
	 * Registers this runner as a system process under the unique key with the current host;
	 * execute0() removes it in its finally block.
	 */
	public void addProcessInfo(UserContext context, JobStatus status, String description) {
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String name = (this.taskName == null) ? getNodeRunnerKey() : this.taskName + " " + getNodeRunnerKey();
		this.processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, name, description, this, context, status,
				null, "Task", getUniqueKey(), name, (getHost() == null) ? "" : getHost());
		if (this.processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(this.processInfo);
		}
	}

	public void removeProcessInfo() {
		if (this.processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(this.processInfo);
		}
	}


	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Override
	public void dispose() {
	}

	public int getReadDataThroughput() {
		return readDataThroughput;
	}

	public void setReadDataThroughput(int readDataThroughput) {
		this.readDataThroughput = readDataThroughput;
	}
	
	
	public int getMetaBlockSize() {
		return metaBlockSize;
	}

	public void setMetaBlockSize(int metaBlockSize) {
		this.metaBlockSize = metaBlockSize;
	}
	
	

	public ArrayList<String> getChecksumErrors() {
		return checksumErrors;
	}

	public void setChecksumErrors(ArrayList<String> checksumErrors) {
		this.checksumErrors = checksumErrors;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
	
	public boolean isDisableScanRepositoryLogs() {
		return disableScanRepositoryLogs;
	}

	public void setDisableScanRepositoryLogs(boolean disableScanRepositoryLogs) {
		this.disableScanRepositoryLogs = disableScanRepositoryLogs;
	}

	/**
	 * Pairs a scan runner with the scan meta it was built from, in the order the runners run.
	 */
	static class LogsSyncDirectorySyncInfo{
		ScanDirectoryRunner runner = null;
		SyncLogsDirectoryScanMeta meta = null;

		public LogsSyncDirectorySyncInfo(ScanDirectoryRunner runner, SyncLogsDirectoryScanMeta meta) {
			super();
			this.runner = runner;
			this.meta = meta;
		}				
		
		
		
	}

	public int getScanDefaultType() {
		return scanDefaultType;
	}

	public void setScanDefaultType(int scanDefaultType) {
		this.scanDefaultType = scanDefaultType;
	}

	public boolean isRecreateData() {
		return recreateData;
	}

	public void setRecreateData(boolean recreateData) {
		this.recreateData = recreateData;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public RemoteXplgAccount[] getRemoteAccounts() {
		return remoteAccounts;
	}

	public void setRemoteAccounts(RemoteXplgAccount[] remoteAccounts) {
		this.remoteAccounts = remoteAccounts;
	}

	public boolean isChecksumUpdate() {
		return checksumUpdate;
	}

	public void setChecksumUpdate(boolean checksumUpdate) {
		this.checksumUpdate = checksumUpdate;
	}
	
	/**
	 * Custom deserialization: the transient log is recreated; other transient fields (runners,
	 * repository, remote accounts, process info) are not restored, so init() rebuilds the key and
	 * remote accounts; any failure in init() is swallowed so a stored runner still loads.
	 */
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {		
		aInputStream.defaultReadObject();        
		log = Logger.getLogger(this.getClass());
		// The deserialized host is saved because init() may rewrite it, and it is put back if init
		// leaves the field null.
		String host = this.host;
		try{
			this.init();
			// The transient log field is recreated before init() runs, so init() may log.
			if (host != null && this.host == null){
				this.host = host;
			}			
		}catch (Exception e) {
		}
	}
	
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();		
	}		
}
