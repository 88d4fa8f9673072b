/*
 * Holds the settings shared by pumpers that move log data from an account's media into a target
 * directory, and leaves starting, stopping and progress checks to subclasses. setConfiguration
 * resolves the Account from XML and then looks up the Media for it, while getConfiguration writes
 * the class name, media type and account back out. The target directory given to setTargetLocation
 * is also the parent of four control files (status, processing, stop and failed), whose File
 * objects the getters rebuild on each call. writeStopFile puts the stop marker into that
 * directory.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class PumperManager {
    public static final String PUMPER_TAG = "PumperManager";

    public static final String MEDIA_TYPE_ATT = "mediaType";
    /**
     * Names of the control files, each resolved against rootLocation by its matching getter.
     */
    public static final String STATUS_FILE_NAME = "pump.status";
    public static final String IN_PROCESS_FILE_NAME = "pump.processing";
    public static final String STOP_FILE_NAME = "pump.stop";
    public static final String FAILED_FILE_NAME = "pump.failed";

    /**
     * Milliseconds since the epoch of the last updateLastAccess call, or -1 before the first one.
     */
    protected long lastAccess = -1;
    protected Media media = null;
    protected String mediaType = null;
    protected Account account = null;
    /**
     * Target directory, and the parent directory of every control file.
     */
    protected String rootLocation = null;

    protected String sourceFilePattern = null;

    protected ArrayList nameExprList = new ArrayList();

    protected ArrayList targetLocationList = new ArrayList();
    protected ArrayList sourceFilePatternList = new ArrayList();

    /**
     * When true, TimedPumperManager runs its task on a separate thread (unless during
     * administration); when false, on the caller's thread.
     */
    protected boolean workOnBackground = true;
    protected boolean onlyInit = false;

    protected File statusFile = null;
    protected File inProcessFile = null;
    protected File stopFile = null;
    protected File failedFile = null;
    protected String logBrowserId = null;

    protected DataStatus dataStatus;
    
    protected LogFileFilter fileFilter;

    public PumperManager() {
    }

    public void setMediaType(String _mediaType) {
        mediaType = _mediaType;
    }

    public void setMedia(Media _media) {
        media = _media;
    }

    public void setAccount(Account _account) {
        account = _account;
    }

    public Account getAccount() {
        return account;
    }

    public Media getMedia() {
        return media;
    }
    
    public void setConfiguration(Element elem) {
        // an account referenced by id wins over an inline account definition
        Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
        // With no Account element the current account is kept and only the media is looked up
        // again.
        if (e != null) {
            String id = e.getAttribute("id");
            if (id != null && id.length() > 0) {
                Account a = AddressBook.getInstance().getAccountById(id);
                if (a != null)
                    account = a;
            }
            // An account set earlier also stops the inline definition from being used, since the
            // element is only instantiated when no account is known yet.
            if (account == null) {
                account = (Account)Configurator.createInstance(e);
                account.setConfiguration(e);
            }
        }
        // Runs whether or not an Account element was present, so the media always follows the
        // current account.
        media = MediaManager.newInstace().getMediaByAccount(account);
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(PUMPER_TAG);
        elem.setAttribute("classKey", this.getClass()
                .getName());
        // The media must be set before this is called, since its type is read without a check.
        elem.setAttribute(MEDIA_TYPE_ATT, media.getType());
        if (account != null) {
            Element e = account.getConfiguration(doc);
            elem.appendChild(e);
        }
        return elem;
    }

    public File getStatusFile() {
        // When no root is set, the file built earlier, possibly null, is returned unchanged; the
        // other three control-file getters behave the same way.
        if (rootLocation != null)
            statusFile = new File(rootLocation, STATUS_FILE_NAME);
        return statusFile;
    }

    public File getStopFile() {
        if (rootLocation != null)
            stopFile = new File(rootLocation, STOP_FILE_NAME);
        return stopFile;
    }

    public File getInProcessFile() {
        if (rootLocation != null)
            inProcessFile = new File(rootLocation, IN_PROCESS_FILE_NAME);
        return inProcessFile;
    }

    public File getFailedFile() {
        if (rootLocation != null)
            failedFile = new File(rootLocation, FAILED_FILE_NAME);
        return failedFile;
    }

    public boolean writeStopFile() {
        // A missing target directory means there is nothing to stop, so success is reported
        // without writing anything.
        File target = new File(getTargetLocation());
        if (!target.exists())
            return true;

        // Called for its side effect of refreshing the stopFile field from rootLocation.
        getStopFile();
        if (stopFile.getParentFile() != null
                && !stopFile.getParentFile().exists())
            stopFile.getParentFile().mkdirs();
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileOutputStream(stopFile));
            pw.print("stopped");
        }
        catch (Exception e) {
            // Any failure to open or write the file is reported as false; the finally block still
            // closes a writer that was opened.
            return false;
        }
        finally {
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
        return true;
    }

    public void setTargetLocation(String location) {
        this.rootLocation = location;
    }

    public String getTargetLocation() {
        return rootLocation;
    }

    public void setSourceFilePattern(String _filePat) {
        this.sourceFilePattern = _filePat;
    }

    public String getSourceFilePattern() {
        return sourceFilePattern;
    }

    /**
     * TimedPumperManager implements this by running its task at once, on a schedule, or both.
     */
    public abstract void startPumpingData();

    public abstract void stopPumpingData();

    /**
     * Hook for releasing scheduling resources; it does nothing by default.
     */
    public void cleanPumper() {}

    public void updateLastAccess() {
        this.lastAccess = System.currentTimeMillis();
    }

    public abstract boolean isFinished();

    public abstract boolean isRunning();

    public abstract boolean isFailed();

    /**
     * Delegates to the media, so a media must be configured first.
     */
    public JobStatus getJobStatus() {
        return media.getJobStatus();
    }

    public boolean isWorkOnBackground() {
        return workOnBackground;
    }

    public void setWorkOnBackground(boolean workOnBackground) {
        this.workOnBackground = workOnBackground;
    }

    /**
     * The default ignores the filters; TimedPumperManager overrides it to pass them to its task.
     */
    public void filterDataSource(FilterCollection col) {
    }

    /**
     * Does nothing by default; TimedPumperManager uses it to prepare and schedule a task without
     * running it at once.
     */
    public void init() {
    }

    public boolean isOnlyInit() {
        return onlyInit;
    }

    public void setOnlyInit(boolean onlyInit) {
        this.onlyInit = onlyInit;
    }

    public String getLogBrowserId() {
        return logBrowserId;
    }

    public void setLogBrowserId(String logBrowserId) {
        this.logBrowserId = logBrowserId;
    }

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(DataStatus dataStatus) {
        this.dataStatus = dataStatus;
    }

    public ArrayList getSourceFilePatternList() {
        return sourceFilePatternList;
    }

    public void setSourceFilePatternList(ArrayList sourceFilePatternList) {
        this.sourceFilePatternList = sourceFilePatternList;
    }

    public ArrayList getTargetLocationList() {
        return targetLocationList;
    }

    public void setTargetLocationList(ArrayList targetLocationList) {
        this.targetLocationList = targetLocationList;
    }

    public ArrayList getNameExprList() {
        return nameExprList;
    }

    public void setNameExprList(ArrayList nameExprList) {
        this.nameExprList = nameExprList;
    }

    public LogFileFilter getFileFilter()
    {
        return fileFilter;
    }

    public void setFileFilter( LogFileFilter fileFilter )
    {
        this.fileFilter = fileFilter;
    }
}
