/*
 * Feeds log files stored on HDFS into the multi-file data source. Configuration resolves an
 * account, connect obtains and connects the media for that account, and update walks each
 * configured location to list matching directories and then files. Each per-file child source
 * receives the same media. Directory patterns are expanded breadth-first through media.getDirList;
 * files are then gathered per location, de-duplicated by path, sorted by dateCompare and trimmed
 * to the files limit. The account, media and fs fields and the connected and isUpdated flags are
 * shared, so update reconnects only until one update succeeds, and dispose resets both flags.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.DirPaternFilter;
import zalmerio.eye.data.util.HdfsDirPaternFilter;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.LogHdfsFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.dfs.hdfs.HDFSMedia;
import zalmerio.eye.media.dfs.hdfs.ZalmerioHdfsFileSystem;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.logcache.LogFilesSourceInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class HdfsMediaMultiFilesDataSource extends MultiFilesDataSource
		implements Status {

	private static final long serialVersionUID = -3951380212766796785L;

	/**
	 * Resolved in setConfiguration, either from the address book or built from the Account
	 * element; transient, so it is not serialized with the source.
	 */
	protected transient HDFSAccount account = null;

	/**
	 * Created from the account on the first connect that finds it null, and closed and cleared by
	 * dispose only when it is connected.
	 */
	protected transient HDFSMedia media = null;

	/**
	 * Filesystem handle copied from the media on each connect; getFilesList, the wrapper factories
	 * and verifiyLocationDir all go through it, so they need a prior connect.
	 */
	protected transient ZalmerioHdfsFileSystem fs = null;

	/**
	 * True only while setConfiguration runs; update skips all of its work while it is set.
	 */
	protected boolean isInitConfiguration = false;

	/**
	 * Set once an update has listed files without a failed status; while it is true, update does
	 * not call connect again.
	 */
	protected boolean isUpdated = false;

	protected boolean isInitialized = false;

	/**
	 * Progress and failure text that getCurrentStatus reports once the media is connected; kept
	 * apart from the DataStatus set through setFailedStatus.
	 */
	protected JobStatus hdfsStatus;

	public HdfsMediaMultiFilesDataSource() {
		// Per-file children are created by class name through this factory; createDataSource then
		// hands each one the shared media.
		dataSourceFactory = new SimpleDataSourceFactory(
				"zalmerio.eye.data.log.files.HdfsMediaFileDataSource");
		hdfsStatus = new JobStatus();
	}

	public String getID() {
		return "HdfsMediaMultiFilesDataSource";
	}

	public String getName() {
		return "Hadoop HDFS Media Multi Files Data Source";
	}

	protected String getInstanceKey() {
		return HdfsMediaMultiFilesDataSource.class.getName();
	}

	/**
	 * Creates the media for the account only when none exists yet, then connects it if it is not
	 * already connected. A failed connect logs the error and leaves a failed status with
	 * sub-status 2. Here connected is only ever set to true. fs is refreshed from the media even
	 * when the connect fails.
	 */
	protected void connect() {
		clearStatus();
		if (account != null && media == null) {
			media = (HDFSMedia) MediaManager.newInstace().getMediaByAccount(
					account);
			if (media != null) {
				// The account is set on the media because connect and update later read the
				// account name back from it.
				media.setAccount(account);
			} else {
				log.error("Media was not created successfully", new Throwable());
			}
		}

		if (media != null) {
			boolean isConnected = media.isConnected();
			if (!isConnected) {
				if (log.isDebugEnabled()) {
					log.debug("Started media.connect() in connect()");
				}
				isConnected = media.connect();
				if (log.isDebugEnabled()) {
					log.debug("Finished media.connect() in connect(), isConnected = "
							+ isConnected);
				}
				if (isConnected) {
					this.connected = true;
				} else {
					log.error("Cannot connect to account "
							+ media.getAccount().getAccountName(),
							new Throwable());
					setFailedStatus("Failed to connect to account "
							+ media.getAccount().getAccountName(),
							2);
				}
			} else {
				this.connected = true;
			}
			fs = media.getFs();
		}
		if (log.isDebugEnabled()) {
			log.debug("finish connect, connected=" + this.connected);
		}
	}

	/**
	 * Rebases every location's root path under f. For example, f of /data and root path app/logs
	 * yield /data/app/logs. Backslashes from the platform separator are turned into slashes before
	 * the path is stored as the expression's directory.
	 */
	public void setRootDirectory(File f) {
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; this.locationsInfoList != null
				&& i < this.locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			if (locationInfo != null) {
				File dir = new File(f, locationInfo.getNexpr().getRootPath());
				String path = dir.getPath();
				if (path != null) {
					path = path.replaceAll("\\\\", "/");
				}
				locationInfo.getNexpr().setDirectory(path);
				locationInfo.setDir(dir);
				this.locationsInfoList.set(i, locationInfo);
			}
		}
	}

	/**
	 * isInitConfiguration is raised around the whole parse so that update does nothing meanwhile.
	 * An id attribute naming an HDFSAccount in the address book wins; otherwise the account is
	 * built from the element itself.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		isInitConfiguration = true;
		super.setConfiguration(elem, lbmRequest);

		Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (e != null) {

			String id = e.getAttribute("id");
			if (id != null && id.length() > 0) {
				Account a = AddressBook.getInstance().getAccountById(id);
				if ((a != null) && (a instanceof HDFSAccount)) {
					this.account = (HDFSAccount) a;
				}
			}

			// Reached when there is no id, the id is unknown, or the id names an account that is
			// not an HDFSAccount; the created instance is cast to HDFSAccount.
			if (this.account == null) {
				this.account = (HDFSAccount) Configurator
						.createInstance(e);
				this.account.setConfiguration(e);
			}

			setAccount(account);

		}

		isInitConfiguration = false;
	}

	public Element getConfiguration(Document doc) {

		Element elem = super.getConfiguration(doc);
		// The Account element is written only when an account is set.
		if (this.account != null) {
			elem.appendChild(this.account.getConfiguration(doc));
		}
		return elem;
	}

	/**
	 * Clears both flags so that the next update connects again; the media is closed and dropped
	 * only if it is still connected.
	 */
	public void dispose() {
		clearStatus();
		if (log.isDebugEnabled()) {
			log.debug("Started dispose");
		}
		super.dispose();

		if (media != null && media.isConnected()) {
			media.close();
			media = null;
		}

		connected = false;
		isUpdated = false;

		if (log.isDebugEnabled()) {
			log.debug("Finished dispose");
		}
	}

	/**
	 * Runs under the instance lock. It connects unless a previous update succeeded, points every
	 * HdfsMediaFileDataSource child at the current media, and then rebuilds the file list.
	 * isUpdated becomes true only if no failed status was recorded.
	 */
	public void update() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("start update");
		}

		synchronized (this) {// only one thread updates at a time
			clearStatus();

			if (!isInitConfiguration) {
				if (!isUpdated) {
					connect();
				}

				if (connected) {

					boolean isInitSession = true;
					// Children created earlier may hold a media from a former connect, so each one
					// is given the current media before listing.
					for (int i = 0; i < manager.getDataSourceCount(); i++) {
						DataSource ds = manager
								.getDataSourceAt(i);
						if (ds instanceof HdfsMediaFileDataSource) {
							((HdfsMediaFileDataSource) ds).setMedia(media);
						}
					}

					if (isInitSession) {
						hdfsStatus.setCurrentStatus("Processing files list");
						populateFileList();

						if (this.getStatus() == null
								|| !this.getStatus().isFailed()) {
							isUpdated = true;
						}

					}
				} else {
					// Reached when connect failed or no media was obtained; the account name is
					// taken from the media when there is one.
					String accountName = (media != null) ? media.getAccount()
							.getAccountName() : ((account != null) ? account
							.getAccountName() : null);
					log.error(
							"Cannot update when not connected to account "
									+ accountName,
							new Throwable());
					// This branch records the failure on hdfsStatus only; any DataStatus failure
					// here came from connect.
					hdfsStatus.setFailed(true);
					hdfsStatus.setCurrentStatus("Cannot connect to account: "
							+ accountName);

				}

			}
		}

		if (log.isDebugEnabled()) {
			log.debug("finish update");
		}
	}

	/**
	 * scan directories under each location until finding all matching
	 * directories
	 */
	protected ArrayList _getDirList0() {
		// A location whose expression has a directory pattern is expanded breadth-first from its
		// root. The full collected list, root included, is then tested with a plain
		// DirPaternFilter, and a clone of the location carries the accepted directories. Locations
		// without a pattern pass through unchanged. Without a connection an empty list is
		// returned.
		if (log.isDebugEnabled()) {
			log.debug("start getDirList0");
		}
		if (!connected) {
			return new ArrayList();
		}
		ArrayList acceptDir = null;
		ArrayList dirsToScan = null;

		ArrayList fullDirsList = new ArrayList();

		MultiFileLocationInfo locationInfo = null;
		NameExpression expr = null;

		for (int index = 0; this.locationsInfoList != null
				&& index < this.locationsInfoList.size(); index++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(index);
			expr = locationInfo.getNexpr();
			// HDFS variant used while listing; the cast at the getDirList call relies on
			// getDirPatternFilter returning an HdfsDirPaternFilter.
			DirPaternFilter dfl = getDirPatternFilter(expr);

			if (log.isDebugEnabled()) {
				log.debug("Getting directories for path "
						+ expr.getDirectory());
			}

			if (expr != null && expr.isDirPatten()) {
				dirsToScan = new ArrayList();
				int lastIndex = 0;
				int last = 0;
				dirsToScan.add(new MediaFile(expr.getRootPath()));

				File tempDir = null;
				MediaFile[] mediaFiles = null;
				// dirsToScan.size() is re-read on each pass, so directories appended during the
				// loop are scanned too. For example, root r with children a and b scans r, then a,
				// then b, then any children of a and b.
				for (int t = last; t < dirsToScan.size(); t++) {
					last = lastIndex;
					lastIndex = dirsToScan.size();

					tempDir = (File) dirsToScan.get(t);
					mediaFiles = media.getDirList(
							getUnixStylePath(tempDir),
							(HdfsDirPaternFilter) dfl);
					if (mediaFiles != null) {
						List list = new ArrayList();
						for (int i = 0; i < mediaFiles.length; i++) {
							list.add(mediaFiles[i]);
						}
						dirsToScan.addAll(list);
					}
				}

				if (dirsToScan != null && dirsToScan.size() > 0) {
					acceptDir = new ArrayList();
					File f = null;
					// The final accept test uses the generic filter on every collected directory,
					// including the root itself.
					dfl = new DirPaternFilter(expr);
					for (int i = 0; i < dirsToScan.size(); i++) {
						f = (File) dirsToScan.get(i);
						if (dfl.accept(f)) {
							if (log.isDebugEnabled()) {
								log.debug("Adding directory " + f.getPath());
							}
							acceptDir.add(f);
						}
					}

					// A clone is stored so the configured location keeps its own directory list;
					// the clone's dir is reset to the bare root path.
					MultiFileLocationInfo _locationInfo = (MultiFileLocationInfo) locationInfo
							.clone();
					_locationInfo.setMultiDirsList(acceptDir);
					_locationInfo.setDir(new File(locationInfo.getNexpr()
							.getRootPath()));

					fullDirsList.add(_locationInfo);

				}
			} else {
				fullDirsList.add(locationInfo);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("finish getDirList0, size=" + fullDirsList.size());
		}
		return fullDirsList;
	}

	private String getUnixStylePath(File dir) {
		String path = null;
		if (dir != null) {
			path = dir.getPath().replaceAll("\\\\", "/");
			if (!path.startsWith("/") && !path.startsWith("~")
					&& !path.startsWith(".")) {
				path = "/" + path;
			}
		}
		return path;
	}

	/**
	 * scan files under each location directory
	 */
	protected File[] _getFileList0() {
		// Builds one file list per location, keyed by its NameExpression, then merges them,
		// keeping the first file seen for each path. The result is sorted by dateCompare and cut
		// by the files limit. Because filesMap is a HashMap, which location supplies a duplicate
		// path follows its iteration order.
		if (log.isDebugEnabled()) {
			log.debug("start getFileList0");
		}
		if (!connected) {
			return new File[0];
		}
		ArrayList locationsList = getDirList0();

		HashMap filesMap = new HashMap();
		HashMap locationIndxMap = new HashMap();
		int locationIndx = 0;
		ArrayList fileList = null;
		for (int i = 0; locationsList != null && i < locationsList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsList
					.get(i);
			// dynamic type 4 marks an offline log
			if (locationInfo.getNexpr().getLogDynamicType() == 4
					&& offlineFilesList.size() != 0) {
				// An offline location reuses offlineFilesList instead of listing again, once that
				// list holds files. Only such locations get an entry in locationIndxMap, numbered
				// 0, 1, 2 in order of appearance.
				filesMap.put(locationInfo.getNexpr(), offlineFilesList);
				locationIndxMap
						.put(locationInfo.getNexpr(), new Integer(locationIndx));
				locationIndx += 1;
			} else {
				fileList = new ArrayList();
				LogFileFilter logFileFilter = getLogFileFilter(locationInfo);

				// A pattern location lists each accepted directory into the same fileList;
				// otherwise only the root path is listed.
				if (locationInfo.getMultiDirsList().size() > 0) {
					List l = locationInfo.getMultiDirsList();
					for (int j = 0; j < l.size(); j++) {
						String path = ((MediaFile) l.get(j)).getPath();
						updateLocationFileList(i, path,
								locationInfo.getNexpr(), logFileFilter,
								fileList);
					}
					filesMap.put(locationInfo.getNexpr(), fileList);

				} else {
					String path = locationInfo.getNexpr().getRootPath();
					updateLocationFileList(i, path, locationInfo.getNexpr(),
							logFileFilter, fileList);
					filesMap.put(locationInfo.getNexpr(), fileList);
				}
			}
		}

		ArrayList allFiles;
		ArrayList _fileList;
		NameExpression nexpr;
		allFiles = new ArrayList();

		Set entries = filesMap.entrySet();
		Iterator it = entries.iterator();
		int indx = 0;
		Map.Entry entry;
		MediaFile f;
		int filesIndx;
		HashSet filesExists = new HashSet();
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			nexpr = (NameExpression) entry.getKey();
			// Files from locations without an index get -1 as their location class index.
			filesIndx = locationIndxMap.containsKey(nexpr) ? ((Integer) locationIndxMap
					.get(nexpr)).intValue() : -1;
			_fileList = (ArrayList) entry.getValue();
			for (int k = 0; k < _fileList.size(); k++) {
				f = (MediaFile) _fileList.get(k);
				// A path already taken from an earlier entry is skipped, so indx counts only files
				// actually added to allFiles.
				if (!filesExists.contains(f.getPath())) {
					allFiles.add(f);

					if (f.getLogDynamicType() == 4) {
						offlineFilesList.add(allFiles.get(indx));
					}
					f.setLocationClsIndx(filesIndx);

					filesExists.add(f.getPath());
					indx += 1;
				}
			}
		}

		// Sorting and limiting apply only with two or more files; a limit of zero or less means no
		// limit.
		if (allFiles.size() > 1) {
			Collections.sort(allFiles, dateCompare);
			if (fileFilterConfiguration != null
					&& fileFilterConfiguration.getFilesLimit() > 0
					&& allFiles.size() > fileFilterConfiguration
							.getFilesLimit()) {
				allFiles = filterFilesByFilesLimit(allFiles);

			}
		}

		if (log.isDebugEnabled()) {
			log.debug("finish getFileList0, size=" + allFiles.size());
		}

		return (File[]) allFiles.toArray(new File[allFiles.size()]);

	}

	/**
	 * Lists path through the media with the HDFS filter and appends the results to fileList. When
	 * logFileFilter is not a LogHdfsFileFilter, null is passed as the filter. An empty listing
	 * marks hdfsStatus as failed, while a null result adds nothing and sets no status.
	 */
	protected void updateLocationFileList(int index, String path,
			NameExpression nexp, LogFileFilter logFileFilter,
			ArrayList fileList) {
		if (log.isDebugEnabled()) {
			log.debug("start updateLocationFileList of path " + path);
		}
		MediaFile[] mediaFiles = null;
		LogHdfsFileFilter hdfsFileFilter = null;
		if (logFileFilter instanceof LogHdfsFileFilter) {
			hdfsFileFilter = (LogHdfsFileFilter) logFileFilter;
		}
		mediaFiles = media.getFileList(path, hdfsFileFilter);
		if (mediaFiles != null) {
			if (mediaFiles.length == 0) {
				this.hdfsStatus.setFailed(true);
				this.hdfsStatus
						.setCurrentStatus("Failed to get files from path "
								+ path);
			}
			for (int i = 0; i < mediaFiles.length; i++) {
				fileList.add(mediaFiles[i]);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("finish updateLocationFileList of path " + path);
		}
	}

	/**
	 * The child built by the parent receives the shared media. A child of any other type leaves a
	 * failed status with sub-status 5 and is still returned.
	 */
	protected FileDataSource createDataSource(File f) throws Exception {
		clearStatus();
		FileDataSource fds = super.createDataSource(f);
		if (fds instanceof HdfsMediaFileDataSource) {
			((HdfsMediaFileDataSource) fds).setMedia(media);
		} else {
			log.error("FileDataSource is not instanceof HdfsMediaFileDataSource",
					new Throwable());
			setFailedStatus("An error occurred, please try again",
					5);
		}
		return fds;
	}

	protected DirPaternFilter getDirPatternFilter(NameExpression expr) {
		return new HdfsDirPaternFilter(expr);
	}

	/**
	 * Wraps the location's own filter so that listing through the media can use it.
	 */
	protected LogFileFilter getLogFileFilter(
			MultiFileLocationInfo locationInfo) {
		LogFileFilter logFileFilter = locationInfo.getLogfilt();
		return new LogHdfsFileFilter(logFileFilter);
	}

	/**
	 * Lists the directory through fs and turns each entry name into an HDFS-backed File under the
	 * same directory. Null is returned when fs gives no listing or when any exception is thrown;
	 * the exception is logged.
	 */
	protected File[] getFilesList(File directory, FileFilter fileFilter) {
		try {
			String hdfsDir = directory.getPath();
			XFileInfo[] fileStatuses = fs.getFileList(hdfsDir, fileFilter);
			if (fileStatuses == null) {
				return null;
			}

			File[] hdfsFiles = new File[fileStatuses.length];
			for (int i = 0; i < fileStatuses.length; i++) {
				hdfsFiles[i] = fs.createHdfsFile(hdfsDir,
						fileStatuses[i].getName());
			}
			return hdfsFiles;

		} catch (Exception e) {
			log.error("Failed to get files list of directory " + directory, e);
		}
		return null;
	}

	protected File getLocationInfoDirectory(MultiFileLocationInfo locationInfo) {
		String directory = locationInfo.getNexpr().getDirectory();
		return fs.createHdfsFile(null, directory);
	}

	protected ZalmeRioFileWrapper createZalmerioFileWrapper(String path) {
		return new ZalmeRioHdfsFileWrapper(fs.createHdfsFile(null, path));
	}

	protected ZalmeRioFileWrapper createZalmerioFileWrapper(File file) {
		return new ZalmeRioHdfsFileWrapper(file);
	}

	protected ZalmeRioFileWrapper createZalmerioFileWrapper(File parent,
			String name) {
		return new ZalmeRioHdfsFileWrapper(fs.createHdfsFile(
				parent.getAbsolutePath(), name));
	}

	protected ZalmeRioFileWrapper createZalmerioFileWrapperWithPrefixDir(
			File file, String prefixDir) {
		return new ZalmeRioHdfsFileWrapper(file, prefixDir);
	}

	/**
	 * Returns an empty string when the root path is usable, otherwise a message ending in a
	 * newline. A missing directory is checked again as a java.io.File built from the path with
	 * environment variables expanded. An unreadable one is recreated through fs from the expanded
	 * path and checked again.
	 */
	protected String verifiyLocationDir(NameExpression nexpr) {
		if (nexpr == null) {
			return "";
		}
		File dir = fs.createHdfsFile(null, nexpr.getRootPath());
		if (dir == null) {
			return "";
		}
		if (!dir.exists()) {
			String fullPath = ZalmerioUtil.replaceWithEnvVariables(dir
					.toString());
			dir = new File(fullPath);
			if (!dir.exists()) {
				return dir.getAbsolutePath() + " does not exist. \n";
			}
		} else if (!dir.canRead()) {
			String fullPath = ZalmerioUtil.replaceWithEnvVariables(dir
					.toString());
			dir = fs.createHdfsFile(null, fullPath);
			if (!dir.canRead()) {
				return "Can't read from " + dir.getAbsolutePath()
						+ ",please check dir premissions . \n";
			}

		}
		return "";
	}

	public String[] getAllStatus() {
		return null;
	}

	/**
	 * Reports hdfsStatus while the media is connected, the media's own status when it is not, and
	 * null before any media exists.
	 */
	public String getCurrentStatus() {
		if (media != null) {
			if (media.isConnected()) {
				return hdfsStatus.getCurrentStatus();
			} else {
				return media.getCurrentStatus();
			}
		}
		return null;
	}

	/**
	 * Status code 2 is used for every failure raised here; a negative subStatus builds the
	 * DataStatus without a sub-status.
	 */
	protected void setFailedStatus(String message, int subStatus) {
		if (log.isDebugEnabled()) {
			log.debug("setFailedStatus: " + message);
		}
		if (subStatus > -1) {
			setStatus(new DataStatus(2, message, subStatus));
		} else {
			setStatus(new DataStatus(2, message));
		}
	}

	public HDFSAccount getAccount() {
		return account;
	}

	public void setAccount(HDFSAccount account) {
		this.account = account;
	}

	public HDFSMedia getMedia() {
		return media;
	}

	public void setMedia(HDFSMedia media) {
		this.media = media;
	}

	/**
	 * Stores only the account id in the cache entry, or null when there is no account.
	 */
	protected void updateLogDataSourceInfoCache(LogManagerInfoCache logInfo,
			LogFilesSourceInfoCache dsInfo) {
		super.updateLogDataSourceInfoCache(logInfo, dsInfo);
		Account acc = getAccount();
		dsInfo.setAccountId((acc == null) ? null : acc.getId());
	}

	/**
	 * Restores the account on result by looking up the id in the address book; an empty or missing
	 * id clears it. result must be an HdfsMediaMultiFilesDataSource, and the account found is cast
	 * to HDFSAccount.
	 */
	public void cloneFromDSAccountInfoCache(MultiFilesDataSource result,
			LogManagerInfoCache infoCache, LogFilesSourceInfoCache dsInfo) {
		String accId = dsInfo.getAccountId();
		if (accId != null && accId.length() > 0) {
			Account acc = AddressBook.getInstance().getAccountById(accId);
			((HdfsMediaMultiFilesDataSource) result).account = (HDFSAccount) acc;
		} else {
			((HdfsMediaMultiFilesDataSource) result).account = null;
		}
	}

}
