/*
 * Runs as a timer task that pulls log files through a Media connection into per-location staging
 * directories, then copies the results into each staging directory's parent. run takes a file lock
 * under rootTarget and connects. For each location it lists the source files and keeps only those
 * that are new or changed since the previous run, using a per-location name map that
 * updateFilesFromLocalDir can seed from disk. It then applies the size/date filter and a newest-N
 * limit and asks the media to write each file. Properties returned by the media are kept in
 * info/lastData.properties beside each staging directory, and the marker files and lock are
 * removed when the run ends.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFileLocationQuery;
import zalmerio.eye.media.MediaFileLocationResult;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class PumpingTask extends TimerTask {

	Media media = null;
	Account account = null;
	String rootTarget = null;
	/**
	 * sourceDirList, targetList, nameExprList, filesMapList and the doAppend array in run are all
	 * indexed by location, so entry j of each list must describe the same location.
	 */
	ArrayList sourceDirList = new ArrayList();
	ArrayList targetList = new ArrayList();
	ArrayList sourceFilePatternList = new ArrayList();

	/**
	 * Holds NameExpression objects; a location with no entry gets a fresh NameExpression in run.
	 */
	ArrayList nameExprList = new ArrayList();

	TimedPumperManager manager = null;

	/**
	 * isRunning is set at the start of run and cleared on each exit path; isFinished becomes true
	 * once the first location's files have been processed.
	 */
	boolean isFinished = false;
	boolean isRunning = false;

	protected FilterCollection filterCol = null;

	/**
	 * One name-to-XFileInfo map per location, built by updateFilesFromLocalDir and swapped into
	 * filesMap by compareToFormerList.
	 */
	protected List filesMapList = new ArrayList();
	/**
	 * The map for the location currently being compared; deleteUneededfiles and deleteFileInfo
	 * work on whichever map compareToFormerList last placed here.
	 */
	HashMap filesMap = new HashMap();

	protected long dataToFetch = -1; // -1 describes all and not partial of the
										// data

	protected boolean isDuringAdminstration = false;

	// Used to update state of the pumping
	protected File statusFile = null;
	protected File inProcessFile = null;
	protected File stopFile = null;
	protected File failedFile = null;

	protected LogFileFilter fileFilter;

	/**
	 * Name given to the placeholder entry when the media asks for a default file name; files with
	 * this name pass the name-expression check in run.
	 */
	public static String DEFAULT_FILE_NAME = "result";

	/**
	 * Created directly under rootTarget, so concurrent runs sharing a root exclude each other.
	 */
	public static final String LOCK_FILE_NAME = "pump.lck";
	Logger log = Logger.getLogger(PumpingTask.class);

	public PumpingTask(Media _media, Account _account,
			ArrayList _sourceDirList, ArrayList _targetList,
			ArrayList _sourceFilePatternList, ArrayList _nameExprList,
			String _rootTarget, TimedPumperManager _manager) {

		this.media = _media;
		this.account = _account;
		// An SFTP telnet account turns off the pseudo terminal on the shell manager before any
		// connection is made.
		if (media instanceof TelShManager && account instanceof TelnetAccount) {
			TelShManager med = (TelShManager) media;
			TelnetAccount acc = (TelnetAccount) account;
			if (acc.getTypeOfConnecion().equals("SFTP")) {
				med.setUsePseudoTerminal(false);
			}
		}
		// The caller's lists are kept as given, not copied, so later changes by the caller are
		// seen by the next run.
		this.sourceDirList = _sourceDirList;
		this.targetList = _targetList;

		this.sourceFilePatternList = _sourceFilePatternList;
		this.rootTarget = _rootTarget;

		this.nameExprList = _nameExprList;
		this.manager = _manager;
	}

	public PumpingTask(Media _media, Account _account, String _sourceDir,
			String _sourceFilePattern, String _target, TimedPumperManager _manager) {
	}

	/**
	 * Returns only the files that are new or changed compared with the stored map for location
	 * indx, and updates that map to match the current listing.
	 */
	protected XFileInfo[] compareToFormerList(XFileInfo[] _fileArr, int indx) {

		if (filesMapList != null && indx < filesMapList.size()) {
			filesMap = (HashMap) filesMapList.get(indx);
		}

		ArrayList list = new ArrayList();

		for (int i = 0; i < _fileArr.length; i++) {
			XFileInfo file = (XFileInfo) filesMap.get(_fileArr[i].getName());
			if (file == null) {
				filesMap.put(_fileArr[i].getName(), _fileArr[i]);
				list.add(_fileArr[i]);
			} else {
				// Two timestamps count as the same within 2000 ms, so 10000 against 11500 is
				// unchanged unless the size also differs, while 10000 against 12500 is reported
				// again.
				if (Math.abs(file.getLastupdate()
						- (_fileArr[i].getLastupdate())) > 2000) {
					filesMap.remove(file.getName());
					filesMap.put(_fileArr[i].getName(), _fileArr[i]);
					list.add(_fileArr[i]);
				} else if (file.getSize() != _fileArr[i].getSize()) {
					filesMap.remove(file.getName());
					filesMap.put(_fileArr[i].getName(), _fileArr[i]);
					list.add(_fileArr[i]);
				}
			}
		}

		// Runs after the loop has added every current name, so only names missing from the current
		// listing are pruned.
		deleteUneededfiles(_fileArr, indx);

		XFileInfo[] arr = (XFileInfo[]) list.toArray(new XFileInfo[list.size()]);
		if (filesMapList != null && indx < filesMapList.size()) {
			this.filesMapList.set(indx, filesMap);
		}
		return arr;
	}

	/**
	 * Any name still in filesMap but absent from files is treated as gone at the source, so its
	 * map entry and its local copy are removed; files dropped by filterXFileInfos count as gone
	 * too.
	 */
	protected void deleteUneededfiles(XFileInfo[] files, int indx) {
		HashMap map = new HashMap();

		for (int i = 0; i < files.length; i++) {
			map.put(files[i].getName(), files[i]);
		}

		XFileInfo f = null;

		String[] arr = (String[]) filesMap.keySet().toArray(
				new String[filesMap.size()]);
		for (int i = 0; i < arr.length; i++) {
			f = (XFileInfo) map.get(arr[i]);
			if (f == null) {
				f = (XFileInfo) filesMap.get(arr[i]);
				deleteFileInfo(f, indx);
			}
		}
	}

	protected void deleteFileInfo(XFileInfo fileInfo, int indx) {
		if (fileInfo == null)
			return;
		filesMap.remove(fileInfo.getName());
		// Outside administration, local copies sit in the parent of the target directory of this
		// location, which matches where the finally block of run copies them.
		File targetDir = new File(this.rootTarget);
		if (!isDuringAdminstration() && targetList != null && indx < targetList.size()) {
			File parent = new File((String) targetList.get(indx)).getParentFile();
			if (parent != null) {
				targetDir = parent;
			}
		}

		File logFile = new File(targetDir, fileInfo.getName());

		if (logFile.exists()) {
			if (isInsideDir(targetDir, logFile)) {
				logFile.delete();
			}
		}

		else {
			// When the file is not in the usual directory, a Location_<indx> folder under
			// rootTarget is tried instead.
			String path = rootTarget + "/" + "Location_" + indx + "/"
					+ fileInfo.getName();
			logFile = new File(path);
			if (isInsideDir(new File(rootTarget + "/" + "Location_" + indx), logFile)) {
				logFile.delete();
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first; the trailing separator stops
	 * "/data/a" from matching "/data/ab/x", and an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sorts oldest first, which filterFilesByFilesLimit relies on to keep the newest files.
	 */
	protected void sortFilesAccordingtoDate(XFileInfo[] files) {
		Arrays.sort(files, new XFileDateComparator());
	}

	public void run() {
		isRunning = true;

		// When the manager's timeout check fails the task returns before taking the lock or
		// connecting.
		if (!manager.isValidTimeOut()) {

			isRunning = false;

			return;
		}

		String lockFile = rootTarget + "/" + LOCK_FILE_NAME;

		ZalmerioFileLock zalmerioFileLock = new ZalmerioFileLock(lockFile);

		// If the lock cannot be created, another run is assumed to hold it and this run returns
		// without touching any files.
		if (!zalmerioFileLock.createFileLock()) {
			zalmerioFileLock.releaseFileLock();
			isRunning = false;
			return;
		}
		File targetDir = null;
		if (inProcessFile != null && !inProcessFile.exists()) {
			try {
				inProcessFile.createNewFile();
			} catch (Exception e) {
			}
		}

		// On connection failure an error note is written under rootTarget, the manager gets a
		// failed status, and the marker files and lock are removed.
		if (!media.connect(account)) {
			try {
				// The error file is named after the first pattern of the first pattern list, or
				// "NA" when there is none.
				PrintWriter out = new PrintWriter(
						new FileWriter(
								new File(
										rootTarget,
										(sourceFilePatternList != null
												&& sourceFilePatternList.size() > 0 && ((ArrayList) sourceFilePatternList
												.get(0)).size() > 0 ? (String) ((ArrayList) sourceFilePatternList
												.get(0)).get(0) : "NA"))));
				out.println("ZalmeRio : The following errors occured while loading the log from");
				out.println("The Data Source : " + media.getLastErrorMessage());
				out.println("Please check if the data source is running and ready for connections");
				out.flush();
				out.close();
				isRunning = false;
			} catch (Exception e) {
				log.error("Failed to write error to file " + this.rootTarget, e);
				isRunning = false;
				return;
			} finally {
				zalmerioFileLock.releaseFileLock();
				try {

					manager.setDataStatus(new DataStatus(
							2, "Cannot connect to account " + account.getAccountName(),
							2));
					FileUtil.deleteFile(inProcessFile);
					FileUtil.deleteFile(new File(lockFile));
				} catch (Exception e) {
					log.error("Failed to delete file", e);
				}

			}
			return;
		}
		boolean useDefaultFileName = false;
		if (media instanceof AbstractMedia) {
			((AbstractMedia) media).setInProcessFile(inProcessFile);
			((AbstractMedia) media).setStatusFile(statusFile);
			((AbstractMedia) media).setStopFile(stopFile);
			useDefaultFileName = ((AbstractMedia) media).useDefaultFileName();
		}

		boolean renamed = false;
		// Records per location whether the media reported appended data, which decides whether the
		// final copy appends or overwrites.
		boolean[] doAppend = new boolean[sourceDirList == null ? 0
				: sourceDirList.size()];
		try {

			for (int j = 0; sourceDirList != null && j < sourceDirList.size(); j++) {
				NameExpression nexpr = new NameExpression();
				if (nameExprList != null && nameExprList.size() > j) {
					nexpr = (NameExpression) nameExprList.get(j);
				}

				XFileInfo[] files = media
						.getFileList((String) sourceDirList.get(j));

				// An empty or missing listing still produces one placeholder entry, so the media
				// is asked once for the first pattern's name or for DEFAULT_FILE_NAME.
				if (files == null || files.length <= 0) {
					files = new XFileInfo[1];
					files[0] = new XFileInfo();
					files[0].setDirectory((String) sourceDirList.get(j));
					files[0].setLastupdate(System.currentTimeMillis());
					String nm = (nexpr.getPatternList().get(0) == null ? ""
							: nexpr.getPatternList().get(0).toString());
					files[0].setName(useDefaultFileName ? DEFAULT_FILE_NAME : nm);
				} else {
					// The order matters: filter by size and date, compare with the previous run,
					// sort by date, then cut to the newest N.
					files = filterXFileInfos(files);
					files = compareToFormerList(files, j);
					sortFilesAccordingtoDate(files);

					FileFilterConfiguration fileFilterConfiguration = fileFilter == null ? null
							: fileFilter.getFileFilterConfiguration();
					// Example: with a limit of 3 and 5 sorted files, only the last three (newest)
					// are kept.
					if (fileFilterConfiguration != null
							&& fileFilterConfiguration.getFilesLimit() > 0
							&& files.length > fileFilterConfiguration
									.getFilesLimit()) {
						files = filterFilesByFilesLimit(files,
								fileFilterConfiguration);
					}
				}

				String[] names = null;

				if (files == null || files.length == 0) {
					names = new String[0];
				} else {

					ArrayList list = new ArrayList();
					ArrayList filesList = new ArrayList();
					for (int i = 0; i < files.length; i++) {

						// names and files are rebuilt together so that names[i] and files[i]
						// always refer to the same entry in the loop below.
						if (nexpr.accept(files[i].getName()) || (files[i].getName() !=null && files[i].getName().equals(DEFAULT_FILE_NAME))) {
							list.add(files[i].getName());
							filesList.add(files[i]);
						}
					}
					names = (String[]) list.toArray(new String[list.size()]);
					files = (XFileInfo[]) filesList
							.toArray(new XFileInfo[filesList
									.size()]);
				}

				targetDir = new File((String) targetList.get(j));

				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}

				// The staging directory is cleared before fetching so that only this run's files
				// are later copied to the parent.
				clearDataInDir(targetDir);

				Properties lastData = new Properties();
				Properties newLastData = new Properties();

				File lastDataFile = new File(targetDir.getParentFile(),
						"info/lastData.properties");

				// During administration no previous properties are loaded, so the media receives
				// an empty set.
				if (lastDataFile.exists() && !isDuringAdminstration()) {
					FileInputStream in = null;
					try {
						in = new FileInputStream(lastDataFile);
						lastData.load(in);
					} catch (Exception e) {
						log.error("Failed to load lastDataFile - "
								+ lastDataFile, e);
					} finally {
						if (in != null) {
							in.close();
						}
					}
				}

				 doAppend[j] = false;
				for (int i = 0; i < names.length; i++) {
					
					renamed = false;
					// A stop request ends the file loop for this location only; each later
					// location checks again before its first file.
					if (media == null
							|| media.isStopped()
							|| (stopFile != null && stopFile
									.exists())) {
						break;
					}
					File targetFile = null;
					
					File logFile = new File((String) targetList.get(j), names[i]);
					// Names that resolve outside the location's target directory are skipped and
					// logged, not written.
					if (!isInsideDir(new File((String) targetList.get(j)), logFile)) {
						log.warn("Skipping file " + names[i]
								+ " - it resolves outside of " + targetList.get(j));
						continue;
					}
					targetFile = PumpingHelper.buildTargetFile(names[i], (String) targetList.get(j));

					String sDir = (String) sourceDirList.get(j);
					String name = names[i];
					// Entries taken from the listing carry their own directory, which overrides
					// the configured source directory.
					if (files != null && files.length != 0) {
						sDir = files[i].getDirectory();

					}
					PrintWriter out = null;
					try {
										  
						MediaFileLocationQuery query = new MediaFileLocationQuery();
						query.setSource(sDir);
						query.setFileName(name);
						query.setTargetFile(targetFile);
						query.setFilterCol(filterCol);
						query.setDataToFetch(dataToFetch);
						query.setLastDataProp(lastData);
									 
						MediaFileLocationResult result = media.putFileAtLocation(query);
						
						// On failure the error text is written into the target file, which the
						// finally block then renames so it takes the log's place.
						if (!result.isSucceeded()) {

							out = new PrintWriter(new FileWriter(targetFile));
							out.println("ZalmeRio : The following errors occured while loading the log from");
							out.println("The Data Source : "
									+ media.getLastErrorMessage());
							out.println("Please check if the data source is running and ready for connections");
							out.flush();

						} else {
							Properties prop = result.getLastDataProp();
							if(prop !=null){
								newLastData.putAll(prop);
							}
							// Overwritten by each successful file, so the location's append flag
							// follows the last file that succeeded.
							doAppend[j] = result.isAppend();
						}
					} catch (Exception e) {
						log.error("failed to put file " + sDir + "/" + name
								+ " at location " + targetFile.getName(), e);
						manager.setDataStatus(new DataStatus(
								2, "failed to put file " + sDir + "/" + name
										+ " at location " + targetFile.getName(),
								6));
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
								log.error("failed to writer for file " + sDir
										+ "/" + name + " at location " + targetFile.getName()
										, e);
							}
						}
						
						// The old copy is deleted first, because renameTo may fail when the
						// destination already exists.
						logFile.delete();

						int maxTries = 10;
						int tries = 0;
						// Because tries is incremented before the check against 10, the rename is
						// attempted at most nine times, with a 500 ms pause after each failure.
						while (!renamed && (++tries < maxTries)) {
							renamed = targetFile.renameTo(logFile);
							if (!renamed) {
								Thread.sleep(500);
							}
						}

						Thread.sleep(500);

						// Both copies take the source's last-update time, which the copy step
						// keeps and updateFilesFromLocalDir reads back on a later start.
						if (files != null && files.length > 0) {
							boolean result = logFile
									.setLastModified(files[i].getLastupdate());
							result = targetFile.setLastModified(files[i].getLastupdate());
						}

					}
				}

				manager.updateLastAccess();
				this.isFinished = true;
				FileOutputStream out = null;
				try {

					if (!lastDataFile.getParentFile().getAbsoluteFile()
							.exists()) {
						lastDataFile.getParentFile().mkdirs();
					}

					// The stored file holds only the properties returned in this run, replacing
					// the previous contents.
					out = new FileOutputStream(lastDataFile);

					newLastData.store(out, "");

				} catch (Exception e) {
					log.error("Filed to save lastDataFile - " + lastDataFile, e);
				} finally {
					if (out != null) {
						out.close();
					}
				}

			}
		} catch (Throwable e) {
			log.error("Error occured during data pumping", e);
		} finally {
			// Runs even after an error: it closes the media, publishes or tidies each location,
			// then releases the lock and deletes the marker files.
			media.close();
			File parent = null;
			for (int k = 0; targetList != null && k < targetList.size(); k++) {
				try {
					targetDir = new File((String) targetList.get(k));
					if (targetDir != null) {
						if (!isDuringAdminstration()
								&& manager.getLogBrowserId() != null
								&& !manager.getLogBrowserId().equals("NA")) {
							// Copying happens only when the last file handled before the loops
							// ended was renamed; it skips admin files and appends or overwrites
							// according to doAppend for that location.
							if (manager.getLogBrowserId() != null && renamed) {
								parent = targetDir.getParentFile();
								if (parent != null && parent.exists()
										&& parent.isDirectory()) {
									
									FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
									copyInfo.setKeepFileLastUpdate(true);
									FileUtil.copyDir(targetDir, parent, false, doAppend[k],
											noAdminFilesFileNameFilter(), null, copyInfo);
								}
							}
						}

						else {
							// During administration, or when no log browser id is set or it is
							// "NA", only the lock and marker files are removed from the staging
							// directory.
							FileUtil.deleteFile(targetDir, false,
									onlyAdminFilesFileNameFilter());
						}
					}
				} catch (Throwable e) {
					log.error("Failed to move files from "
							+ targetDir.getName()
							+ " to "
							+ (parent != null ? parent.getName() : "NA"), e);
				}
			}
			zalmerioFileLock.releaseFileLock();

			try {
				FileUtil.deleteFile(inProcessFile);
				FileUtil.deleteFile(statusFile);
				FileUtil.deleteFile(new File(lockFile));
			} catch (Exception e) {
				log.error("Failed to delete file", e);
			}
			isRunning = false;

		}

	}

	/**
	 * Keeps the files whose size and last-update time pass the configured filter; with no filter
	 * the array is returned unchanged.
	 */
	protected XFileInfo[] filterXFileInfos(XFileInfo[] files) {

		if (files == null || fileFilter == null) {
			return files;
		}

		List list = new LinkedList();

		for (int i = 0; i < files.length; i++) {
			long length = files[i].getSize();
			long lastModified = files[i].getLastupdate();
			if (!fileFilter.acceptByConfiguration(length, lastModified)) {
				continue;
			}

			list.add(files[i]);
		}

		return (XFileInfo[]) list.toArray(new XFileInfo[list.size()]);

	}

	/**
	 * A missing directory is ignored, and failures while deleting are swallowed so a run can still
	 * proceed.
	 */
	protected void clearDataInDir(File d) {
		if (d == null || !d.exists()) {
			return;
		}

		try {
			FileUtil.deleteFile(d, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Admin files are names ending in "lck" and the three pump marker files; this filter and
	 * onlyAdminFilesFileNameFilter accept exactly opposite sets of names.
	 */
	protected FilenameFilter noAdminFilesFileNameFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name != null && !name.endsWith("lck")
						&& !name.equals(LOCK_FILE_NAME)
						&& !name.equals("pump.processing")
						&& !name.equals("pump.status")
						&& !name.equals("pump.stop");
			}

		};
	}

	protected FilenameFilter onlyAdminFilesFileNameFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name != null
						&& (name.endsWith("lck") || name
								.equals(LOCK_FILE_NAME)
								|| name.equals("pump.processing")
								|| name.equals("pump.status") || name
								.equals("pump.stop"));
			}

		};
	}

	public boolean isFinished() {
		return isFinished;
	}

	/**
	 * Stopping the media as well lets a transfer already in progress see the stop, besides
	 * preventing later timer runs.
	 */
	public boolean cancel() {
		boolean result = super.cancel();
		if (this.media != null) {
			try {
				this.media.stop();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public void SetFilter(FilterCollection filterCol) {
		this.filterCol = filterCol;
	}

	public FilterCollection getFilter() {
		return this.filterCol;
	}



	/**
	 * Seeds one map per location from the files already on disk, reading the parent directory
	 * outside administration because that is where run copies the results.
	 */
	public void updateFilesFromLocalDir() {
		for (int indx = 0; this.targetList != null
				&& indx < targetList.size(); indx++) {
			this.filesMap = new HashMap();
			File targetDir = new File((String) targetList.get(indx));
			if (!isDuringAdminstration()) {
				File parent = targetDir.getParentFile();
				if (parent != null) {
					targetDir = parent;
				}
			}
			if (targetDir.exists() && targetDir.isDirectory()) {
				File[] files = targetDir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						XFileInfo in = new XFileInfo();
						in.setName(f.getName());
						in.setLastupdate(f.lastModified());
						in.setSize(f.length());
						// Entries are recorded only when a source directory exists for this index,
						// so such a location starts with an empty map.
						if (sourceDirList != null && sourceDirList.size() > indx) {
							in.setDirectory((String) sourceDirList.get(indx));
							filesMap.put(in.getName(), in);
						}
					}
				}

			}
			// Appends to the list rather than replacing it, so positions line up with targetList
			// only when the list starts empty.
			this.filesMapList.add(filesMap);
		}
	}

	/**
	 * Orders by last-update time in ascending order and puts null entries last.
	 */
	public class XFileDateComparator implements Comparator {

		public int compare(Object obj1, Object obj2) {
			if (obj1 == null && obj2 == null)
				return 0;
			if (obj1 == null)
				return 1;
			if (obj2 == null)
				return -1;
			XFileInfo f1 = (XFileInfo) obj1;
			XFileInfo f2 = (XFileInfo) obj2;
			Long l1 = new Long(f1.getLastupdate());
			Long l2 = new Long(f2.getLastupdate());
			return l1.compareTo(l2);
		}
	}

	public long getDataToFetch() {
		return dataToFetch;
	}

	public void setNumRecordsToFetch(long dataToFetch) {
		this.dataToFetch = dataToFetch;
	}

	public boolean isDuringAdminstration() {
		return isDuringAdminstration;
	}

	/**
	 * The flag is also passed to an AbstractMedia so the media and this task behave the same way.
	 */
	public void setDuringAdminstration(boolean inAdminstration) {
		this.isDuringAdminstration = inAdminstration;
		if (media != null && media instanceof AbstractMedia) {
			((AbstractMedia) media).setIsDuringAdministration(isDuringAdminstration);
		}
	}

	public File getStopFile() {
		return stopFile;
	}

	/**
	 * Setters for marker files forward the file to an AbstractMedia; run sets them on the media
	 * again after connecting.
	 */
	public void setStopFile(File stopFile) {
		this.stopFile = stopFile;
		if (media != null && media instanceof AbstractMedia) {
			((AbstractMedia) media).setStopFile(stopFile);
		}
	}

	public File getStatusFile() {
		return statusFile;
	}

	public void setStatusFile(File statusFile) {
		this.statusFile = statusFile;
		if (media != null && media instanceof AbstractMedia) {
			((AbstractMedia) media).setStatusFile(statusFile);
		}
	}

	public File getInProcessFile() {
		return inProcessFile;
	}

	public void setInProcessFile(File inProcessFile) {
		this.inProcessFile = inProcessFile;
		if (media != null && media instanceof AbstractMedia) {
			((AbstractMedia) media).setInProcessFile(inProcessFile);
		}
	}

	public File getFailedFile() {
		return failedFile;
	}

	public void setFailedFile(File failedFile) {
		this.failedFile = failedFile;
		if (media != null && media instanceof AbstractMedia) {
			((AbstractMedia) media).setInProcessFile(failedFile);
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public ArrayList getSourceDirList() {
		return sourceDirList;
	}

	public void setSourceDirList(ArrayList sourceDirList) {
		this.sourceDirList = sourceDirList;
	}

	public ArrayList getSourceFilePatternList() {
		return sourceFilePatternList;
	}

	public void setSourceFilePatternList(ArrayList sourceFilePatternList) {
		this.sourceFilePatternList = sourceFilePatternList;
	}

	public ArrayList getTargetList() {
		return targetList;
	}

	public void setTargetList(ArrayList targetList) {
		this.targetList = targetList;
	}

	public String getRootTarget() {
		return rootTarget;
	}

	public void setRootTarget(String rootTarget) {
		this.rootTarget = rootTarget;
	}

	public LogFileFilter getFileFilter() {
		return fileFilter;
	}

	public void setFileFilter(LogFileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	/**
	 * Copies the last getFilesLimit() entries; run calls this only when the array is longer than
	 * the limit, so the start index is never negative.
	 */
	protected XFileInfo[] filterFilesByFilesLimit(XFileInfo[] list,
			FileFilterConfiguration fileFilterConfiguration) {
		XFileInfo[] tmpList = new XFileInfo[fileFilterConfiguration
				.getFilesLimit()];
		System.arraycopy(list, list.length - fileFilterConfiguration
				.getFilesLimit(), tmpList, 0, tmpList.length);

		return tmpList;

	}

}
