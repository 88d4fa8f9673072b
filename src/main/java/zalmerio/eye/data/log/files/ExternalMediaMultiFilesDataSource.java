/*
 * Multi-file data source that lists and opens log files through an external media tied to an
 * account, not through the local file system. setConfiguration reads the Account element. update()
 * connects, resolving the media from the account when needed, then hands the media to each child
 * ExternalMediaFileDataSource, initialises it and populates the file list. Directory listing, file
 * creation and path checks all go through the media, so it must be set by connect() or setMedia()
 * before those methods run. Failures go both to the data status and to jobStatus, which
 * getCurrentStatus reports while the media is connected.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FileSourceFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.util.DirPaternFilter;
import zalmerio.eye.data.util.ExternalMediaDirPaternFilter;
import zalmerio.eye.data.util.LogDirFilter;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.logcache.LogFilesSourceInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class ExternalMediaMultiFilesDataSource extends MultiFilesDataSource implements Status {

	private static final long serialVersionUID = -3951380212766796785L;
	
	/**
	 * Transient, so neither is written on serialization; connect() looks up the media from the
	 * account only when media is null.
	 */
	protected transient ExternalAccount account = null;
	protected transient AbstractExternalMedia media = null;
	/**
	 * True only while setConfiguration runs; update() does nothing while it is set.
	 */
	protected boolean isInitConfiguration = false;
	/**
	 * Set after an update that ends without a failed status and cleared by dispose(); while set,
	 * update() skips connect().
	 */
	protected boolean isUpdated = false;
	protected boolean isInitialized = false;
	/**
	 * Progress and failure text, returned by getCurrentStatus while the media is connected.
	 */
	protected JobStatus jobStatus;
	

	public ExternalMediaMultiFilesDataSource() {
		super();
		// Child sources are created under this key, which createDataSource relies on to hand them
		// the media.
		dataSourceFactory = new SimpleDataSourceFactory("zalmerio.eye.data.log.files.ExternalMediaFileDataSource");
		jobStatus = new JobStatus();
	}
	
    @Override
	public String getID() {
		return "ExternalMediaMultiFilesDataSource";
	}
	
    @Override
    public String getName() {
    	return "Exernal Media Multi Files Data Source";
    }
    
    @Override
	protected String getInstanceKey() {
		return "zalmerio.eye.data.log.files.ExternalMediaMultiFilesDataSource";
	}
	
	@Override
	protected void connect() {

		// Cleared first so that a failure from an earlier call does not outlive this attempt.
		clearStatus();
		
		// setAccount does not clear media, so a media already held is reused as is.
		if ((account != null) && (media == null)) {
			MediaManager mediaManager = MediaManager.newInstace();
			// The manager's result is cast, so it must be an AbstractExternalMedia or null.
			media = (AbstractExternalMedia) mediaManager.getMediaByAccount(account);
			if (media != null) {
				media.setAccount(account);
			} else {
				log.error("Media was not created successfully", new Throwable());
			}
		}
		
		if (media != null) {
			// A failed connect records a failed status with sub-status 2; an already connected
			// media is used without reconnecting.
			boolean isConnected = media.isConnected();
			if (!isConnected) {
				if (log.isDebugEnabled()) {
					log.debug("Started media.connect() in connect()");
				}
				isConnected = media.connect();
				if (log.isDebugEnabled()) {
					log.debug("Finished media.connect() in connect(), isConnected = " + isConnected);
				}
				if (isConnected) {
					connected = true;
				} else {
					log.error("Cannot connect to account " + media.getAccount().getAccountName(), new Throwable());
					setFailedStatus("Failed to connect to account " + media.getAccount().getAccountName(), 2);
				}
			} else {
				connected = true;
			}
			// data view mode 1 is admin mode
			if (getDataViewMode() == 1) {
				media.setAdminMode(true);
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("finish connect, connected=" + connected);
		}
	}
	
	@Override
	public void setRootDirectory(File rootDir) {
		MultiFileLocationInfo locationInfo = null;
		
		// Each location root is resolved under rootDir. The name expression gets forward slashes
		// while the File keeps the platform path, e.g. rootDir C:\logs and root app give the
		// expression directory C:/logs/app on Windows.
		for (int i = 0; (locationsInfoList != null) && (i < locationsInfoList.size()); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);

			if (locationInfo != null) {
				File dir = new File(rootDir, locationInfo.getNexpr().getRootPath());
				String path = dir.getPath(); 
				if (path != null) {
					// The regex "\\\\" matches one backslash.
					path = path.replaceAll("\\\\", "/");
				}
				locationInfo.getNexpr().setDirectory(path);
				locationInfo.setDir(dir);
				locationsInfoList.set(i, locationInfo);
			}
		}
	}
	
	@Override
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		// Guards update() against running on a half-read configuration; it is reset at the end.
		isInitConfiguration = true;
		super.setConfiguration(elem, lbmRequest);
		
		Element account = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (account != null) {
			String id = account.getAttribute("id");
			// The address book is tried first; when the id is missing or does not name an
			// ExternalAccount, a new account is built from classKey and configured from the same
			// element.
			if (id != null && id.length() > 0) {
				Account acc = AddressBook.getInstance().getAccountById(id);
				if (acc instanceof ExternalAccount) {
					this.account = (ExternalAccount) acc;
				}
			}
			if (this.account == null) {
				this.account = ExternalMediasManager.getInstance().createExternalAccount(account.getAttribute("classKey"));
				this.account.setConfiguration(account);
			}
			setAccount(this.account);
		}
		isInitConfiguration = false;
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// A source configured without an Account element has a null account here, and no
		// Account element is written.
		if (account != null) {
			elem.appendChild(account.getConfiguration(doc));
		}
		return elem;
	}
	
	@Override
	public void dispose() {
		// A media is closed and dropped only when connected; a disconnected media is kept and
		// reused by the next connect(). Resetting isUpdated makes the next update reconnect.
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

	public void update(DataSourceMetaData dsMeta) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("start update");
		}
		
		// Serialises updates on the same instance; the debug logging stays outside the lock.
		synchronized (this) {
			clearStatus();
			
			if (!isInitConfiguration) {
				// Reconnects only until one update has finished without a failed status; after
				// that the existing connection is assumed until dispose().
				if (!isUpdated) {
					connect();
				}
				
				if (connected) {
					boolean isInitSession = true;
					// Children created earlier may hold no media or an older one, so each is given
					// the current media before any listing.
					for (int i = 0; i < manager.getDataSourceCount(); i++) {
						DataSource ds = manager.getDataSourceAt(i);
						if (ds instanceof ExternalMediaFileDataSource) {
							((ExternalMediaFileDataSource)ds).setMedia(media);
						}
					}
					
					// Does nothing when dsMeta is null, as it is for the no-argument update().
					initMedia(dsMeta);
					
					if (isInitSession) {
						
						jobStatus.setCurrentStatus("Processing files list");
						
						populateFileList();
						
						// The status was cleared at the start, so it reflects only failures from
						// this call's connect and listing.
						if (getStatus() == null || !getStatus().isFailed()) {
							isUpdated = true;
						}
					}
				} else {
					// The media may be null here, and the message then names a null account.
					String accountName = (media != null) ? media.getAccount().getAccountName() : null;
					log.error("Cannot update when not connected to account " + accountName, new Throwable());
					jobStatus.setFailed(true);
					jobStatus.setCurrentStatus("Cannot connect to account: " + accountName);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("finish update");
		}
	}
	
	/**
	 * Initialises the media with a File named after the data source; skipped when dsMeta or media
	 * is null.
	 */
	private void initMedia(DataSourceMetaData dsMeta) {
		if (dsMeta != null) {
			File file = null;
			if (media != null) {
				if (file == null) {
					file = new File(dsMeta.getDsName());
				}
				media.init(file);
			}
		}
	}
	
	@Override
	public void update() throws Exception
	{
		update(null);
	}
	
	protected void updateLocationFileList(int index, String path, NameExpression nexp, LogFileFilter logFileFilter, ArrayList fileList)
	{
		if (log.isDebugEnabled()) {
			log.debug("start updateLocationFileList of path " + path);
		}
		// Needs media set. An empty array marks the job failed, while a null result adds nothing
		// and leaves the job status unchanged.
		MediaFile mediaFiles[] = media.getFileList(path, logFileFilter);
		if (mediaFiles != null) {
			if (mediaFiles.length == 0) {
				jobStatus.setFailed(true);
				jobStatus.setCurrentStatus("Failed to get files from path " + path);
			}
			for (int i = 0; i < mediaFiles.length; i++) {
				fileList.add(mediaFiles[i]);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("finish updateLocationFileList of path " + path);
		}
	}
	
	@Override
	protected FileDataSource createDataSource(File f) throws Exception {
		// The child is returned even when it is of another type; a failed status with sub-status 5
		// is recorded then.
		clearStatus();
		FileDataSource fds = super.createDataSource(f);
		if (fds instanceof ExternalMediaFileDataSource) {
			((ExternalMediaFileDataSource)fds).setMedia(media);
		} else {
			log.error("FileDataSource is not instanceof ExternalMediaFileDataSource", new Throwable());
			setFailedStatus("An error occurred, please try again", 5);
		}
		return fds;
	}
	
	@Override
	protected File[] getFilesList(File directory, FileFilter fileFilter) {
		try {
			String dir = directory.getPath();
			XFileInfo[] fileStatuses = media.getList(dir, 0, fileFilter, fileFilterConfiguration);
			if (fileStatuses == null) {
				return null;
			}
			File[] files = new File[fileStatuses.length];
			for (int i = 0; i < fileStatuses.length; i++) {
				files[i] = media.createFile(fileStatuses[i].getDirectory(), fileStatuses[i].getName(), fileStatuses[i]);
			}
			return files;
		} catch (Exception e) {
			log.error("Failed to get files list of directory " + directory, e);
		}
		return null;
	}

	@Override
	protected File getLocationInfoDirectory(MultiFileLocationInfo locationInfo) {
		String directory = locationInfo.getNexpr().getDirectory();
		// The directory comes from the name expression, not from the location's stored dir.
		return media.createFile(null, directory);
	}
	
	@Override
	protected String verifiyLocationDir(NameExpression nexpr) {
		String msg = "";
		
		if (nexpr == null) {
			msg = "";
		} else {
		File dir = media.createFile(null, nexpr.getRootPath());
		if (dir == null) {
			msg = "";
		}
		else if (!dir.exists()) {
			// A missing root is retried after expanding environment variables, this time as a
			// plain File.
			String fullPath = ZalmerioUtil.replaceWithEnvVariables(dir.toString());
			dir = new File(fullPath);
			if (!dir.exists()) {
				msg = dir.getAbsolutePath() + " does not exist. \n";
			}
		} else if (!dir.canRead()) {
			// An unreadable root is retried after expanding environment variables, through the
			// media again.
			String fullPath = ZalmerioUtil.replaceWithEnvVariables(dir.toString());
			dir = media.createFile(null, fullPath);
			if (!dir.canRead()) {
				msg = "Can't read from " + dir.getAbsolutePath() + ",please check dir premissions . \n";
			}
		}
		}
		
		return msg;
	}
	
	@Override
	protected DirPaternFilter getDirPaternFilter(NameExpression expr) {
		return new ExternalMediaDirPaternFilter(expr);
	}
	
	@Override
	protected ZalmeRioFileWrapper createZalmerioFileWrapper(String path) {
		// The path is resolved by the media, so the wrapper points at the external store.
		return new ExternalMediaFileWrapper(media.createFile(null, path));
	}
	
	@Override
	protected ZalmeRioFileWrapper createZalmerioFileWrapper(File file) {
		return new ExternalMediaFileWrapper(file);
	}
	
	@Override
	protected ZalmeRioFileWrapper createZalmerioFileWrapper(File parent, String name) {
		// The parent's absolute path is used as the media directory.
		return new ExternalMediaFileWrapper(media.createFile(parent.getAbsolutePath(), name));
	}
	
	@Override
	protected ZalmeRioFileWrapper createZalmerioFileWrapperWithPrefixDir(File file, String prefixDir) {
		return new ExternalMediaFileWrapper(file, prefixDir);
	}
	
	@Override
	public String[] getAllStatus() {
		return null;
	}

	@Override
	public String getCurrentStatus() {
		// While connected, the job's progress is returned; otherwise the media's own status; null
		// when there is no media.
		if (media != null) {
			if (media.isConnected()) {
				return jobStatus.getCurrentStatus();
			} else {
				return media.getCurrentStatus();
			}
		} else {
			return null;
		}
	}
	
	protected void setFailedStatus(String message, int subStatus) {
		if (log.isDebugEnabled()) {
			log.debug("setFailedStatus: " + message);
		}
		// A negative subStatus means none is given. Failures in this class always use status code
		// 2.
		if (subStatus > -1) {
			setStatus(new DataStatus(2, message, subStatus));
		} else {
			setStatus(new DataStatus(2, message));
		}
	}

	public ExternalAccount getAccount() {
		return account;
	}

	public void setAccount(ExternalAccount account) {
		this.account = account;
	}
	
	public AbstractExternalMedia getMedia() {
		return media;
	}

	public void setMedia(AbstractExternalMedia media) {
		this.media = media;
	}

	@Override
	protected void updateLogDataSourceInfoCache(LogManagerInfoCache logInfo, LogFilesSourceInfoCache dsInfo) {
		super.updateLogDataSourceInfoCache(logInfo, dsInfo);
		Account acc = getAccount();
		// The account id is cached so cloneFromDSAccountInfoCache can find the account again; no
		// account stores null.
		dsInfo.setAccountId(acc == null ? null : acc.getId());
	}
	
	@Override
	public void cloneFromDSAccountInfoCache(MultiFilesDataSource result, LogManagerInfoCache infoCache, LogFilesSourceInfoCache dsInfo) {
		// The result's account comes from the address book by cached id; an empty or missing id
		// clears it. The casts need result to be of this class and the account to be an
		// ExternalAccount.
		String accId = dsInfo.getAccountId();
		if (accId != null && accId.length() > 0) {
			Account acc = AddressBook.getInstance().getAccountById(accId);
			((ExternalMediaMultiFilesDataSource)result).account = (ExternalAccount) acc;
		} else {
			((ExternalMediaMultiFilesDataSource)result).account = null;
		}
	}
	
	/**
	 * The value -1 means no limit in getDirList0.
	 */
	protected int getMaxFoldersToScanAdminMode() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.s3.admin.maxFolder");
	}
	protected int getMaxFoldersPerFolderToScanAdminMode() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.s3.admin.maxFoldersPerFolder");
	}
	@Override
	protected ArrayList getDirList0() {
		ArrayList acceptDir = null;
		
		ArrayList dirsToScan = null;
		
		ArrayList fullDirsList = new ArrayList();
		
		MultiFileLocationInfo locationInfo = null;
		
		NameExpression expr = null;
		
		DirPaternFilter dfl = null;
		
		String errorMsg = "";
		
		boolean result = false;
		
		
		for (int j = 0; j < locationsInfoList.size(); j++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(j);
			expr = locationInfo.getNexpr();
						
			errorMsg += this.verifiyLocationDir(expr);

			dfl = getDirPaternFilter(expr);

			if (expr.isDirPatten()) {
				boolean useFileFilter = false;
				FileSourceFilter sourceFilter = null;
				try {
					// A date filter in the configuration is swapped in as the only path filter
					// while scanning, and the finally block puts the original filter back.
					if (dfl != null && dfl.getExpCheck() != null && fileFilterConfiguration != null && fileFilterConfiguration.getDateFilter() != null) {
						// temporarily replace the file filter with a path filter holding only the date filter
						sourceFilter = dfl.getExpCheck().getFileFilter();
						useFileFilter = true;
						
						FileSourceFilter newSourceFilter = new FileSourceFilter();
						FilterCollection pathCol = new FilterCollection();
						pathCol.setId("path");
						pathCol.setName("path");
						pathCol.addFilter(fileFilterConfiguration.getDateFilter());
						newSourceFilter.setPathCollection(pathCol);
						
						
						dfl.getExpCheck().setFileFilter(newSourceFilter);
					}
					// scan the directory tree iteratively
					dirsToScan = new ArrayList();
					// dirsToScan grows while it is walked, giving breadth-first order. maxFolders
					// caps how many entries are listed, not the list size: with maxFolders 3, only
					// entries 0 to 2 are listed, but the children they add still reach the
					// acceptance pass.
					int lastIndex = 0;
					int last = 0;
					dirsToScan.add(createZalmerioFileWrapper(expr.getRootPath()));
					
					File tempDir = null;
					
					File[] tlist = null;
					
					int maxFolders = Integer.MAX_VALUE;
					int maxPerFolder = Integer.MAX_VALUE;
					
					// data view mode 1 is admin mode
					if (getDataViewMode() == 1) {
						maxPerFolder = getMaxFoldersPerFolderToScanAdminMode();
						if (maxPerFolder == -1) {
							maxPerFolder = Integer.MAX_VALUE;
						}
						
						maxFolders = getMaxFoldersToScanAdminMode();
						if (maxFolders == -1) {
							maxFolders = Integer.MAX_VALUE;
						}
					}
					
					for (int t = last; t < dirsToScan.size() && t < maxFolders; t++) {
						last = lastIndex;
						lastIndex = dirsToScan.size();
						tempDir = (File) dirsToScan.get(t);
						tlist = getFilesList(tempDir, dfl);
						
						// When the media has already filtered its response, every entry is added
						// without dfl.accept.
						boolean useFilter = !media.isResponseFiltered();
						isMediaSuppliedFiles = media.isMediaSuppliedFiles();
						
						// If the media supplies the final file list itself, the first listing is
						// returned as is and the tree walk stops. A null listing gives an
						// empty list.
						if (isMediaSuppliedFiles) {
							suppliedNameExp = dfl.getExpCheck();
							return (tlist == null) ? new ArrayList() : new ArrayList(Arrays.asList(tlist));
						}
						
						if (tlist != null) {
							if (tlist.length > 0) {
								File file = null;
								int count = 0;
								// maxPerFolder counts accepted children per listing, e.g. 2 with
								// five accepted entries adds the first two.
								for (int i = 0; i < tlist.length && count < maxPerFolder; i++) {
									file = tlist[i];
									if (!useFilter || dfl.accept(file)) {
										count++;
										dirsToScan.add(file);
									}
								}
							}
							
						}
					}
				} finally {
					if (useFileFilter) {
						dfl.getExpCheck().setFileFilter(sourceFilter);
					}
				}
				// The root itself is in dirsToScan and is tested too. A fresh filter is used here,
				// with the original file filter back in place.
				if (dirsToScan != null && dirsToScan.size() > 0) {
					acceptDir = new ArrayList();
					File f = null;
					dfl = getDirPaternFilter(expr);
					long tm = System.currentTimeMillis();
					for (int i = 0; i < dirsToScan.size(); i++) {
						f = (File) dirsToScan.get(i);
						LogDirFilter dr = new LogDirFilter();
						result = dfl.accept(f, dr);
						if (result) {
							acceptDir.add(f);
						}
					}
					if (log.isInfoEnabled()) {
						log.info("Scan retrived folder time(MS): " + (System.currentTimeMillis() - tm) + " | accepted dirs: " + acceptDir);
					}
					// Clones leave the configured locations unchanged between calls.
					MultiFileLocationInfo _locationInfo = (MultiFileLocationInfo) locationInfo.clone();
					_locationInfo.setMultiDirsList(acceptDir);
					_locationInfo.setDir(createZalmerioFileWrapper(locationInfo.getNexpr().getRootPath()));
					fullDirsList.add(_locationInfo);
				}
				
			} else {
				MultiFileLocationInfo _locationInfo = (MultiFileLocationInfo) locationInfo.clone();
				_locationInfo.setDir(createZalmerioFileWrapper(locationInfo.getNexpr().getRootPath()));
				fullDirsList.add(_locationInfo);
			}
		}
		if (errorMsg != null && errorMsg.length() > 0) {
			setStatus(new DataStatus(2, errorMsg));
		}
		return fullDirsList;
	}	
}
