/*
 * Runs one pump cycle that fetches a log from a GAE media source into a target directory and then
 * publishes or cleans it. The cycle goes in this order: check the manager's timeout, take a file
 * lock under rootTarget, connect with the account, and ask the media to put the file at the
 * location through a query that carries the previous fetch state. It then renames the fetched file
 * into place, saves the returned state to info/lastData.properties, and copies or deletes target
 * contents. isRunning, isFinished and the in-process, status and lock files are shared with the
 * manager, and the outer finally always closes the media and releases and deletes them.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFileLocationQuery;
import zalmerio.eye.media.MediaFileLocationResult;
import zalmerio.eye.media.gae.GAEMedia;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class GAEPumpingTask extends PumpingTask {

    public GAEPumpingTask(Media media, Account account,
	    ArrayList sourceDirList, ArrayList targetList,
	    ArrayList sourceFilePatternList, ArrayList _nameExprList,
	    String _rootTarget, TimedPumperManager _manager) {
	super(media, account, sourceDirList, targetList, sourceFilePatternList,
		_nameExprList, _rootTarget, _manager);
    }

    public GAEPumpingTask(Media _media, Account _account, String _sourceDir,
	    String _sourceFilePattern, String _target, TimedPumperManager _manager) {
	super(_media, _account, _sourceDir, _sourceFilePattern, _target,
		_manager);
    }

    @Override
    public void run() {
	// isRunning is set first and cleared on every exit path below, including each early return.
	isRunning = true;
	if (!manager.isValidTimeOut()) {
	    isRunning = false;
	    return;
	}
	String lockFile = rootTarget + "/pump.lck";
	ZalmerioFileLock zalmerioFileLock = new ZalmerioFileLock(lockFile);
	// If createFileLock fails, the run stops before any connection or fetch.
	if (!zalmerioFileLock.createFileLock()) {
	    zalmerioFileLock.releaseFileLock();
	    isRunning = false;
	    return;
	}
	File targetDir = null;
	// The in-process marker is created only when it is set and absent, and a failure to create it
	// is ignored.
	if (inProcessFile != null && !inProcessFile.exists())
	    try {
		inProcessFile.createNewFile();
	    } catch (Exception e) {
	    }

	// Only the first source entry and the first target are fetched, and the same string serves as
	// both the query's source and its file name, so logFile is targetList[0]/name.
	String name = (String) sourceDirList.get(0);
	File targetFile = PumpingHelper.buildTargetFile(name, (String) targetList
		.get(0));
	
	((GAEMedia) media).setTmpDirectory(targetFile.getParentFile().getAbsolutePath());
	File logFile = new File((String) targetList.get(0), name);
	String sDir = (String) sourceDirList.get(0);

	if (!media.connect(account)) {
	    PrintWriter out = null;
	    try {
		// The error file is named after the first pattern of the first pattern list, or "NA" when
		// either list is missing or empty.
		out = new PrintWriter(new FileWriter(new File(rootTarget,
			sourceFilePatternList != null
				&& sourceFilePatternList.size() > 0
				&& ((ArrayList) sourceFilePatternList.get(0)).size() > 0 ? ((String) ((ArrayList) sourceFilePatternList
				.get(0)).get(0))
				: "NA")));
		out
			.println("ZalmeRio : The following errors occurred while loading the log from");
		out.println("The Data Source : " + media.getLastErrorMessage());
		out
			.println("Please check if the data source is running and ready for connections");

		out.flush();
		out.close();
		isRunning = false;
	    } catch (Exception e) {
		log
			.error("Failed to write error to file " + rootTarget, e);
		isRunning = false;
		return;
	    } finally {
		// This runs whether or not the error file was written: it releases the lock, records the
		// status and removes the marker and lock files, and the return then skips the fetch.
		zalmerioFileLock.releaseFileLock();
		try {
		    manager.setDataStatus(new DataStatus(2,
			    "Cannot connect to account "
				    + account.getAccountName(),
			    2));
		    FileUtil.deleteFile(inProcessFile);
		    FileUtil.deleteFile(new File(lockFile));
		} catch (Exception e) {
		    log.error("Failed to delete file", e);
		}
	    }

	    return;
	}

	if (media instanceof AbstractMedia) {
	    ((AbstractMedia) media).setInProcessFile(inProcessFile);
	    ((AbstractMedia) media).setStatusFile(statusFile);
	    ((AbstractMedia) media).setStopFile(stopFile);
	}

	boolean renamed = false;
	boolean doAppend = false;
	boolean fetched = false;
	try {

	    targetDir = new File((String) targetList.get(0));
	    if (!targetDir.exists())
		targetDir.mkdirs();
	    Properties lastData = new Properties();
	    Properties newLastData = new Properties();
	    File lastDataFile = new File(targetDir.getParentFile(),
		    "info/lastData.properties");
	    // During administration the previous state is not loaded, so the query starts from empty
	    // properties.
	    if (lastDataFile.exists() && !isDuringAdminstration()) {
		FileInputStream in = null;
		try {
		    in = new FileInputStream(lastDataFile);
		    lastData.load(in);

		} catch (Exception e) {
		    log.error("Failed to load lastDataFile - " + lastDataFile, e);
		} finally {
		    if (in != null)
			in.close();
		}
	    }
	    if (media != null && !media.isStopped()) {
		
	    	if(stopFile != null){
	    	    // Returning here still runs the outer finally, so cleanup and lock release happen.
	    	    if (stopFile.exists())
	    		return;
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
		    MediaFileLocationResult result = media
			    .putFileAtLocation(query);
		    if (!result.isSucceeded()) {
			// On failure the error text overwrites targetFile, which is still renamed into place
			// below.
			out = new PrintWriter(new FileWriter(targetFile));
			out
				.println("ZalmeRio : The following errors occurred while loading the log from");
			out.println("The Data Source : "
				+ media.getLastErrorMessage());
			out
				.println("Please check if the data source is running and ready for connections");

			out.flush();
		    } else {
			Properties prop = result.getLastDataProp();
			if (prop != null)
			    newLastData.putAll(prop);
			// The append flag later decides whether the copy into the parent directory appends.
			doAppend = result.isAppend();
			fetched = true;
		    }
		} catch (Exception e) {
		    log.error("failed to put file " + name + " at location "
			    + targetFile.getName(), e);
		    manager.setDataStatus(new DataStatus(2,
			    "failed to put file " + name + " at location "
				    + targetFile.getName(),
			    6));
		}finally {
		    if (out != null)
			try {
			    out.close();
			} catch (Exception e) {
			    log.error("failed to writer for file " + sDir + "/"
				    + name + " at location " + targetFile.getName(),
				    e);
			}
			 
			// move the fetched file into place, retrying a few times
			logFile.delete();
			// logFile is deleted first so an existing file cannot block the rename. Because of
			// ++tries < maxTries, the loop makes at most 9 attempts and sleeps 500 ms after each
			// failure; for example, success on the third try costs 1 s of sleep, plus the fixed
			// 500 ms after the loop.
			int maxTries = 10;
			int tries = 0;
			while (renamed == false && ++tries < maxTries) {
			    renamed = targetFile.renameTo(logFile);
			    if (renamed == false) {
				Thread.sleep(500);
			    }

			}
			Thread.sleep(500);
		}

		manager.updateLastAccess();
		isFinished = true;
		FileOutputStream fos = null;
		try {
		    if (!lastDataFile.getParentFile().getAbsoluteFile().exists())
			lastDataFile.getParentFile().mkdirs();
		    // newLastData holds only what the latest successful fetch returned, so it is stored
		    // only after a successful fetch and a failed one keeps the previous state.
		    if (fetched) {
			// A failed fetch leaves the file untouched, so the next run reuses the older state.
			fos = new FileOutputStream(lastDataFile);
			newLastData.store(fos, "");
		    }
		} catch (Exception e) {
		    log.error("Filed to save lastDataFile - " + lastDataFile, e);
		} finally {
		    if (fos != null)
			try {
			    fos.close();
			} catch (Exception e) {
			}
		}
	    }
	} catch (Throwable e) {
	    log.error("Error occurred during data pumping", e);
	} finally {
	    media.close();
	    File parent = null;
	    // Every target is processed here, although only the first was fetched.
	    for (int k = 0; targetList != null && k < targetList.size(); k++)
		try {
		    targetDir = new File((String) targetList.get(k));
		    if (targetDir != null) {
			if (isDuringAdminstration()
				|| manager.getLogBrowserId() == null
				|| manager.getLogBrowserId().equals("NA")) {

			    // This branch applies during administration or when the manager has no log browser
			    // id (null or "NA"), and it deletes in targetDir through
			    // onlyAdminFilesFileNameFilter.
			    FileUtil.deleteFile(targetDir, false,
				    onlyAdminFilesFileNameFilter());
			} else {
			    if (manager.getLogBrowserId() != null
				    && renamed) {
				parent = targetDir.getParentFile();
				if (parent != null && parent.exists()
					&& parent.isDirectory()) {
				    FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
				    copyInfo.setKeepFileLastUpdate(true);
				    FileUtil.copyDir(targetDir, parent, false,
					    doAppend,
					    noAdminFilesFileNameFilter(),
					    null, copyInfo);
				}
			    }
			}
		    }
		} catch (Throwable e) {
		    log.error("Failed to move files from "
			    + targetDir.getName() + " to "
			    + (parent != null ? parent.getName() : "NA"), e);

		}

	    // Lock, marker, status and lock files are cleared after the copy, so the next run cannot
	    // start on half-copied data.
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
}
