/*
 * Wraps a multi-file log data source around a PumperManager that fills local directories with
 * data, and then reads those directories as the log files. setConfiguration builds the pumper from
 * its XML element. startDataSource then gives each location a target directory, either under the
 * external data dir keyed by the log browser id or under a fresh temp dir, and feeds those
 * directories and name expressions into the pumper's lists at matching indexes. Pumping starts at
 * most once, guarded by isPumpingDataStarted. Most read and navigation calls first refresh the
 * pumper's last-access mark and then delegate to the superclass.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class IntervalDataSource extends MultiFilesDataSource {
	private static final long	serialVersionUID				= -1431788950784286495L;

	public static final String AUTO_UPDATE_ATT = "autoUpdate";
	public static final String LOG_BROWSER_ID = "logBrowserId";

	/**
	 * The extention used to create a lock file on the directory where the
	 * concated files are and to avoid removing the directory it the reader is set to
	 * doSave
	 */
	public static final String	LCK_EXT							= "lck";

	/**
	 * Passed to every LogFileFilter built in init(); its single regex matches the "." + LCK_EXT
	 * lock file name.
	 */
	public final static HashSet	IGNORE_SET						= new HashSet();
	static {
		IGNORE_SET.add(Pattern.compile("\\." + LCK_EXT));
	}

	/**
	 * Root for per-log-browser data: startDataSource places location i at this dir + id +
	 * "/Location_" + i, and the pumper downloads into its "temp" subfolder.
	 */
	public static final String	EXTERNAL_DATA_DIR				= Configuration.ZALMERIO_TEMP_PATH + "externalData/";

    public static final String  EXTERNAL_ADMIN_DATA_DIR             =  Configuration.ZALMERIO_TEMP_PATH + "externalAdminData/";

	public static final String	DOWNLOAD_DIR					= "temp";

	public static final String	LOCATION_DIR					= "Location_";
	
	public static final String	ADMIN_DIR						= "admin";

	/**
	 * Built in setConfiguration from the PumperManager child element; getConfiguration, the start,
	 * stop and dispose paths and the status getters use it without a null check, so
	 * setConfiguration or setPumperManager must run first.
	 */
	protected PumperManager		pumper							= null;

	protected ArrayList			NameExprList					= new ArrayList();

	protected String			rootLocation					= null;

	protected String			targetLocation					= null;
	
	protected ArrayList			targetLocationList					= new ArrayList();

	/**
	 * Set when the pumper is started, and also by resetNameExp; startPumpingData, update and
	 * initPumper check it so the pumper is not started twice.
	 */
	protected boolean			isPumpingDataStarted			= false;

	/**
	 * True only while setConfiguration runs, so an update() during that time does not start
	 * pumping by itself.
	 */
	protected boolean			isInitConfiguration				= false;

	/**
	 * When false, getConfiguration writes a lock file into the pumper's target location, and
	 * update() starts pumping only if no temp data is found.
	 */
	protected boolean			autoUpdate						= true;

	protected boolean			doSave							= false;
	
	protected boolean			doUpdateDataSource     			= false;
	
	protected String            logBrowserId                    = null;
	

	public String getID() {
		return "IntervalDataSource";
	}

	/** Returns the datasource name * */
	public String getName() {
		return "Interval To Multi File Data Source";
	}

	protected String getInstanceKey() {
		return "IntervalDataSource";
	}

	/**
	 * Sets the data source configuration
	 * 
	 * @param elem
	 * @param lbmRequest
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		// Guards update() against starting the pumper while the configuration is still being read.
		isInitConfiguration = true;
		
		logBrowserId = XMLUtil.getAttribute(elem, LOG_BROWSER_ID, "NA");

		// We begin by defining doUpdateOnInit to true to force doUpdate
		// in the base configuration. We reset to the original value
		// right after it.
		boolean overrideDoUpdateOnInit = isOverrideDoUpdateOnInit();
		setOverrideDoUpdateOnInit(true);

		super.setConfiguration(elem, lbmRequest);
		setOverrideDoUpdateOnInit(overrideDoUpdateOnInit);

		// Any value other than exactly "false", including a missing attribute (DOM returns ""),
		// turns auto-update on.
		String str = elem.getAttribute(AUTO_UPDATE_ATT);
		if (str != null && str.equals("false")) {
			autoUpdate = false;
		} else {
			autoUpdate = true;
		}
		
		if (logBrowserId != null && logBrowserId.length() > 0 && !logBrowserId.equals("NA")) {
		}
		
		Element e = (Element) elem.getElementsByTagName("PumperManager").item(0);
		pumper = (PumperManager) Configurator.createInstance(e);
		pumper.setConfiguration(e);
		// The pumper always gets a non-null id; "NA" stands for no log browser throughout this
		// class.
		pumper.setLogBrowserId(logBrowserId == null ? "NA" : logBrowserId);
		
		// A reused request skips rebuilding the locations; otherwise locations are set up without
		// starting the pumper, which update() or startPumpingData do later.
		if((lbmRequest == null) || !lbmRequest.isReuse()){
				this.startDataSource(false);
		}
		isInitConfiguration = false;
	}
	
	/**
	 * Returns the configuration in XML format
	 * 
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration( doc);
		// Besides writing the attribute, this keeps the lock file in the pumper's target location
		// in step with autoUpdate: it is created when auto-update is off and removed when it is
		// on.
		if (autoUpdate) {
			elem.setAttribute(AUTO_UPDATE_ATT, "true");
          	removeLockFile(pumper.getTargetLocation());
		} else {
			elem.setAttribute(AUTO_UPDATE_ATT, "false");
			createLockFile(pumper.getTargetLocation());
		}
		
		if (logBrowserId != null) {
			elem.setAttribute(LOG_BROWSER_ID, logBrowserId);
		}
		// setConfiguration later reads back the first PumperManager element found under this data
		// source element.
		elem.appendChild(pumper.getConfiguration(doc));
		return elem;
	}

	/**
	 * Returns the absolute path of a new empty temp file named DataSourceLog…log inside the temp
	 * path + dir; on failure it falls back to a timestamp name relative to the working directory,
	 * which is not created.
	 */
	private String createUniqueFileLocation(String dir) {
		File file = null;
		try {
			file = File.createTempFile("DataSourceLog", ".log", new File(Configuration.ZALMERIO_TEMP_PATH + dir));
		} catch (Exception e) {
			String name = System.currentTimeMillis() + ".log";
			file = new File(name);
			log.error("Failed to createUniqueFileLocation with dir " + dir, e);
		}
		return file.getAbsolutePath();
	}

	/**
	 * 
	 * @return path for a new unique temporary directory
	 */
	public String createUniqueDirLocation() {
		File dir = null;
		try {
			File file = File.createTempFile("data_", "", new File(Configuration.ZALMERIO_TEMP_PATH));
			String name = file.getName();
			String p = file.getParent();
			// createTempFile only reserves a unique name; the file is deleted and a directory with
			// the same name is made in its place.
			file.delete();
			dir = new File(p + File.separator + name);
			dir.mkdirs();
		} catch (Exception e) {
			// The fallback name is time-based and the directory is not created here;
			// startDataSource's mkdirs on a subfolder creates it.
			String name = "data_" + System.currentTimeMillis();
			dir = new File(Configuration.ZALMERIO_TEMP_PATH + name);
			log.error("Failed to creatre unique dir location", e);
		}
		
		return dir.getPath();
	}

	/**
	 * Writes an empty "." + LCK_EXT file into dir; a null dir or a write failure is ignored.
	 */
	private void createLockFile(String dir) {
		if (dir == null)
			return;
		File f = new File(new File(dir), "." + LCK_EXT);
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(f));
		} catch (Exception e) {
			return;
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		}

	}

	/**
	 * dir must not be null here.
	 */
	public boolean lockFileExists(String dir) {
		File f = new File(new File(dir), "." + LCK_EXT);
		if (f.exists())
			return true;
		return false;
	}

	/**
	 * Returns false for a null dir or when no lock file was deleted.
	 */
	private boolean removeLockFile(String dir) {
		if (dir == null)
			return false;
		File f = new File(new File(dir), "." + LCK_EXT);
		return f.delete();
	}

	/**
	 * Starts the log browser data stream
	 */
	public void startDataSource() {
		startDataSource(true);
	}

	/**
	 * Starts the log browser data stream
	 */

	public void startDataSource(boolean startPumpData) {

		// Both pumper lists are emptied first so that the adds below can insert each location at
		// its own index i.
		String uniqueDir = null;
		pumper.getNameExprList().clear();
		pumper.getTargetLocationList().clear();

		for (int i = 0; i < locationsInfoList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);

			if (locationInfo != null) {
				String directory = "";
				String targetDir = "";
				// With a real log browser id, each location gets a fixed directory; e.g. id "b1"
				// and i = 1 set the name expression directory to externalData/b1/Location_1 under
				// the temp path and the pumper target to …/Location_1/temp.
				if(getLogBrowserId() != null && getLogBrowserId().length() > 0 && !logBrowserId.equals("NA")){
					targetDir =  EXTERNAL_DATA_DIR + getLogBrowserId() + "/"+ LOCATION_DIR + i +"/"+ DOWNLOAD_DIR;
					rootLocation = EXTERNAL_DATA_DIR + getLogBrowserId();
					locationInfo.getNexpr().setDirectory(EXTERNAL_DATA_DIR + getLogBrowserId() + "/"+ LOCATION_DIR + i);
				} else {
					// Without an id, a fresh temp directory is made only when pumping starts now,
					// once at location 0, and it is reused for the others; when startPumpData is
					// false, targetDir stays "" and that is set as the name expression directory.
					if(startPumpData){
						if(i == 0)
							uniqueDir = createUniqueDirLocation();  
						targetDir = uniqueDir + "/" + LOCATION_DIR + i;
						// create the directory of this location
						try {
							File dir = new File(targetDir);
							dir.mkdirs();
						} catch (Exception e) {
							log.error("Failed to creatre unique dir location", e);
							// A location whose directory cannot be made is skipped and is left out
							// of the pumper's lists.
							continue;
						}
						
					    rootLocation = uniqueDir;					
					}
					locationInfo.getNexpr().setDirectory(targetDir);
				}
				
				// We have a name expression, pass it to pumper.nameExprList
				// which will configure the pumper
				List list = locationInfo.getNexpr().getZalmerioPatternList();
				// With no patterns, a unique temp file is created, its name becomes the only
				// pattern, and rootLocation is replaced by that file's path.
				if (list == null || list.size() == 0) {	
					rootLocation = createUniqueFileLocation(directory);
					File f = new File(rootLocation);
					list = new ArrayList();
					list.add(f.getName());
					locationInfo.getNexpr().setPatternList(list);
					pumper.getTargetLocationList().add(i, targetDir);
					pumper.getNameExprList().add(i, locationInfo.getNexpr());
					// Only location 0 sets the pumper's single target location, which
					// clearTargetDir and the lock-file calls in getConfiguration use.
					if(i == 0)
						pumper.setTargetLocation(rootLocation);
				} else {
					pumper.getNameExprList().add(i, locationInfo.getNexpr());
					pumper.getTargetLocationList().add(i, targetDir);
					if(i == 0)
						pumper.setTargetLocation(rootLocation);
				}
				
				// The background flag is copied once here; setAllowUseInBackground keeps it in
				// step afterwards.
				if(i == 0)
					pumper.setWorkOnBackground(isAllowUseInBackground());

			}
		}
		if (startPumpData) {
			startPumpingData();
		}

		// The superclass update runs even when pumping was not started, and any exception from it
		// is dropped.
		try {
			super.update();
		} catch (Exception ignore) {
		}
	}
	
	/**
	 * Starts the pumper, only once
	 */
	public synchronized void startPumpingData() {
		// The flag check is done under the lock, so two threads cannot both start the pumper;
		// right after the start, the data source status is copied from the pumper.
		if (isPumpingDataStarted)
			return;
		pumper.startPumpingData();
		setStatus(pumper.getDataStatus());
		isPumpingDataStarted = true;
	}

	/**
	 * Stop pumping data
	 */
	public void stopPumpingData() {
		pumper.stopPumpingData();
	}

	/**
	 * Stop pumping data, clean targetLocation and close
	 */
	public void cleanAndClose() {
		pumper.stopPumpingData();
		clearTargetDir();
	}

	public void cleanPumper() {
		pumper.cleanPumper();
	}

	/**
	 * Reset configuration, remove all temporary created files if needed, and
	 * dispose
	 */
	public void dispose() {
		super.dispose();
		// With no usable log browser id, the temp target directory is stopped and deleted; with an
		// id, the external directory is kept and only the pumper is cleaned.
		if (logBrowserId == null || logBrowserId.length() == 0 || logBrowserId.equals("NA")) {
			cleanAndClose();
		} else {
			cleanPumper();
		}
	}

	/*
	 * 
	 * Delete the targetLocation directory unless it is locked and holds other files
	 *  
	 */
	protected void clearTargetDir() {
		// Reads the pumper's target location, not this class's targetLocation field.
		String targetLocation = pumper.getTargetLocation();
		if (targetLocation != null && !targetLocation.equals("")
				&& (logBrowserId == null || logBrowserId.length() == 0 || logBrowserId.equals("NA"))) {
			File file = new File(targetLocation);
			File[] files = file.listFiles();
			// A locked directory is kept if it holds anything besides the lock, e.g. [.lck,
			// a.log]; an unlocked one, or one holding only the lock, is deleted whole. A
			// plain-file target gives null from listFiles and is deleted.
			if (lockFileExists(file.getAbsolutePath()) && files != null && files.length > 1) { 
				return;
			} else {
				try {
					FileUtil.deleteFile(file);
				} catch (IOException e) {
					log.error("Failed to delete directories", e);
				}
			}
		}
	}

	// Pumper methods
	public boolean isRunning() {
		if (pumper == null)
			return false;
		return pumper.isRunning();
	}
	
	public void setPumperManager(PumperManager pumpMgr) {
		pumper = pumpMgr;
	}
	
	public PumperManager getPumperManager() {
		return pumper;
	}

	/**
	 * The overrides below call this before delegating, so each read or move counts as an access on
	 * the pumper.
	 */
	public synchronized void updateLastAccess() {
		if (pumper != null)
			pumper.updateLastAccess();
	}

	public File[] getDataAsFiles() {
		updateLastAccess();
		return super.getDataAsFiles();
	}
	
	public LinearMultiDataSourceManager getDataSourceManager() {
		updateLastAccess();
		return super.getDataSourceManager();
	}

	public File[] getFileList() {
		updateLastAccess();
		return super.getFileList();
	}

	public int getLineNumber() {
		updateLastAccess();
		return super.getLineNumber();
	}

	public DataReference getRef() throws Exception {
		updateLastAccess();
		return super.getRef();
	}

	public void goEnd() throws Exception {
		updateLastAccess();
		super.goEnd();
	}

	public void goStart() throws Exception {
		updateLastAccess();
		super.goStart();
	}

	public void goToByRef(DataReference ref) throws Exception {
		updateLastAccess();
		super.goToByRef(ref);
	}

	public LogDataSourceResult nextLogResult() throws Exception {
		updateLastAccess();
		return super.nextLogResult();
	}

	public void populateFileList() throws Exception {
		updateLastAccess();
		super.populateFileList();
	}

	public LogDataSourceResult prevLogResult() throws Exception {
		updateLastAccess();
		return super.prevLogResult();
	}

	/**
	 * Init fileFilt, dir and dateCompare
	 */
	protected void init() {
		// Rebuilds each location's file filter and File dir from its name expression; location 0
		// also configures the date comparator.
		MultiFileLocationInfo locationInfo = null;
		NameExpression nexpr = null;

		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			nexpr = locationInfo.getNexpr();
			// With an id, the directory is the browser's root rather than the Location_i subfolder
			// set in startDataSource.
			if(getLogBrowserId() != null && getLogBrowserId().length() > 0 && !getLogBrowserId().equals("NA")){
				locationInfo.getNexpr().setDirectory(EXTERNAL_DATA_DIR + getLogBrowserId());
			}else{
				locationInfo.getNexpr().setDirectory(nexpr.getRootPath());
			}

			if (useFileFilterConfiguration) {
				locationInfo.setLogfilt(new LogFileFilter(nexpr, IGNORE_SET, fileFilterConfiguration));
			} else {
				locationInfo.setLogfilt(new LogFileFilter(nexpr, IGNORE_SET));
			}

			// Only the first location's name expression drives the date comparison; sorting by
			// file-name attributes is the opposite of sortByLastUpdate.
			if (i == 0) {
				dateCompare.setNexp(nexpr);
				dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate);
			}
			locationInfo.setDir(new File(nexpr.getRootPath()));

			locationsInfoList.set(i, locationInfo);
		}
	}

	/**
	 * Update the datasource informations log file list, directory..after the
	 * last log file update.
	 */
	public void update() throws Exception {
		// Starts pumping lazily on the first update outside configuration, when auto-update is on
		// or no temp data exists yet; e.g. autoUpdate false with files already in a temp location
		// dir skips the pumper and only rereads them.
		if (!isPumpingDataStarted && !isInitConfiguration 
				&& pumper != null 
				&& (autoUpdate || !tempDataAvailable())) {
			startPumpingData();
			// The status set by startPumpingData is kept across super.update(), so the pumper's
			// status is what remains afterwards.
			DataStatus stat = getStatus();
			super.update();
			setStatus(stat);
		} else
			super.update();
		updateLastAccess();
	}

	/**
	 * Initializes the pumper and updates the data source if pumping has not started yet
	 * @throws Exception
	 */
	public void initPumper() throws Exception {
		// Only initialises the pumper and rereads the data; it does not mark pumping as started.
		if (isPumpingDataStarted || pumper == null)
			return;
		pumper.init();

		super.update();
	}

	/**
	 * Check if the temp directory is available with some valid temporary data
	 * 
	 * @return
	 */
	public boolean tempDataAvailable(ArrayList infoList) {
		// Stops at the first location that has data. A location counts only if its directory lies
		// under the temp path and has at least one entry, and a lone entry must also pass the
		// location's log filter; e.g. one rejected file means not available, while two files of
		// any kind mean available.
		boolean available = false;
		for (int i = 0; !available && i < infoList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) infoList.get(i);
			NameExpression nexp = locationInfo.getNexpr();

			if (nexp != null) {
				String dirStr = nexp.getDirectory();
				File directory = dirStr != null ? new File(dirStr) : null;
	
				if (directory != null) {
					String tempDir =  new File(Configuration.ZALMERIO_TEMP_PATH).getAbsolutePath();
					if (directory.getAbsolutePath().startsWith(tempDir)) {
						File[] files = directory.listFiles();
						if (files != null && files.length != 0 && 
								!(files.length == 1 && !locationInfo.getLogfilt().accept(files[0])))
							available = true;
					}
				}
			}
		}
		return available;
	}

	public boolean tempDataAvailable() {
		return tempDataAvailable(locationsInfoList);
	}

	/**
	 * Reset the name expression
	 * 
	 * @param newDir
	 */
	public void resetNameExp(String newDir) {

		// Setting the flag keeps update() from starting the pumper after the reset.
		isPumpingDataStarted = true;

		// Change the nameExp
		super.setDirectory(newDir);

		// init() must follow setDirectory so the filters and dirs use the new root; the manager is
		// then cleared and startDataSource(false) reassigns the target directories.
		init();
		manager.clear();

		startDataSource(false);
	}

	public boolean isFinished() {
		return pumper.isFinished();
	}
	
	public boolean isFailed() {
		return pumper.isFailed();
	}

	public JobStatus getJobStatus() {
		return pumper.getJobStatus();
	}
	
	public void setAllowUseInBackground(boolean allowUseInBackground) {
		super.setAllowUseInBackground(allowUseInBackground);

		if(pumper != null)
			pumper.setWorkOnBackground(allowUseInBackground);
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public String getTargetLocation() {
		return targetLocation;
	}

	public void setTargetLocation(String targetLocation) {
		this.targetLocation = targetLocation;
	}

	public boolean doSave() {
		return doSave;
	}

	public void setDoSave(boolean doSave) {
		this.doSave = doSave;
	}

	public boolean isDoUpdateDataSource() {
		return doUpdateDataSource;
	}

	public void setDoUpdateDataSource(boolean doUpdateDataSource) {
		this.doUpdateDataSource = doUpdateDataSource;
	}
	
	public void filterDataSource(FilterCollection col) {
		super.filterDataSource(col);
		if (pumper != null)
			pumper.filterDataSource(col);
	}

	public String getLogBrowserId() {
		return logBrowserId;
	}

	public void setLogBrowserId(String logBrowserId) {
		this.logBrowserId = logBrowserId;
	}
	
	public boolean isStopSupported() {
		// False when there is no pumper or the pumper has no media.
		if (pumper != null) {
			Media media = pumper.getMedia();
			if (media != null) {
				return media.isStopSupported();
			}
		}
		
		return false;
	}
	
	

	public ArrayList getTargetLocationList() {
		return targetLocationList;
	}

	public void setTargetLocationList(ArrayList targetLocationList) {
		this.targetLocationList = targetLocationList;
	}

	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {
		// Only marks the cache as unsupported; buffer is left untouched.
		logInfo.setSupported(false);
	}
}
