/*
 * Gathers counters and timings for one directory scan and formats them for a log4j logger.
 * Scanning code raises the counters through the add methods and sets the timers and the results
 * map. mergeInfo folds a child scan's figures into a parent. writeInfoToLog then joins a timing
 * line, a summary line and, when configuration allows, the list of created results into one info
 * message. Nothing is built when the logger is null or its info level is off.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class WizardScannerExecutionInfo {

    protected File scanDir;
    /**
     * The counts stay at zero until add or set calls raise them. getInfoSummaryToLog shows a total
     * of -1 as 0.
     */
    protected int totalNumberOfFilesChecked = 0;
    protected int numberOfFilesAccepted = 0;
    protected int totalNumberOfDirectoriesChecked = 0;

    /**
     * The timers are plain sums. mergeInfo adds totalExecutionTime and timeToFetchFiles from child
     * scans, while the other three timers keep only this instance's values.
     */
    protected long totalExecutionTime;

    protected long timeToFetchFiles;
    protected long timeToScanChildren;
    protected long timeToValidateResults;
    protected long timeToUniteResults;

    /**
     * mergeInfo sums the three log counts but not numberOfPatterns. The summary falls back to the
     * results map size only when numberOfPatterns is negative, which needs an explicit setter call
     * because it starts at 0.
     */
    protected int numberOfLogs;
    protected int numberOfNewLogs;
    protected int numberOfDeletedLogs;
    protected int numberOfPatterns;

    /**
     * Its keys are the result names listed by getInfoExecutionResultToLog; nothing in this class
     * reads its values.
     */
    protected HashMap resultsMap; // contains the results created by this scanner

    /**
     * Starts true, and this class only reads and writes it through its accessors.
     */
    protected boolean performanceValidated = true;

    protected boolean writeExecutionResult;

    public WizardScannerExecutionInfo(File scanDir) {
        super();

        // Read once here from the configured property, with true passed as the default. It decides
        // whether writeInfoToLog adds the per-result listing.
        this.writeExecutionResult = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.admin.wizards.common.scanner.writeExecutionResultToLog",
                                                                                                            true);
        this.scanDir = scanDir;
    }

    // ========================================================================================
    // Events Handlers

    public void mergeInfo(WizardScannerExecutionInfo info) {
        // Adds the other info's files checked, files accepted, fetch time, total time and log
        // counts into this one. The directory count, pattern count, scan, validate and unite
        // times, and the results map are left as they are.
        this.setTotalNumberOfFilesChecked(this.getTotalNumberOfFilesChecked() + info.getTotalNumberOfFilesChecked());
        this.setNumberOfFilesAccepted(this.getNumberOfFilesAccepted() + info.getNumberOfFilesAccepted());
        this.setTimeToFetchFiles(this.getTimeToFetchFiles() + info.getTimeToFetchFiles());
        this.setTotalExecutionTime(this.getTotalExecutionTime() + info.getTotalExecutionTime());
        this.setNumberOfLogs(this.getNumberOfLogs() + info.getNumberOfLogs());
        this.setNumberOfNewLogs(this.getNumberOfNewLogs() + info.getNumberOfNewLogs());
        this.setNumberOfDeletedLogs(this.getNumberOfDeletedLogs() + info.getNumberOfDeletedLogs());
    }

    public void writeInfoToLog(Logger log) {
        // Returning early avoids building any strings when nothing would be logged.
        if (log == null || !log.isInfoEnabled())
            return;

        // Each part is appended on its own line only when it is non-empty, and the result listing
        // only when writeExecutionResult is true. The header line is still logged even if every
        // part is empty.
        String message = "Scanner " + this.scanDir + ":";
        String msg = this.getInfoTimesToLog(log);
        if (msg != null && msg.length() > 0)
            message += "\n" + msg;

        msg = getInfoSummaryToLog(log);
        if (msg != null && msg.length() > 0)
            message += "\n" + msg;

        if (this.writeExecutionResult) {
            msg = getInfoExecutionResultToLog(log);
            if (msg != null && msg.length() > 0)
                message += "\n" + msg;
        }
        if (message != null && message.length() > 0)
            log.info(message);

    }

    public String getInfoTimesToLog(Logger log) {

        // Returns an empty string rather than null when logging is off, unlike the other two
        // formatters; writeInfoToLog handles both.
        if (log == null || !log.isInfoEnabled())
            return "";

        String message = "Execution times - ";
        message += "total: " + this.getTotalExecutionTime();
        message += ", list files: " + this.getTimeToFetchFiles();
        message += ", scan children: " + this.getTimeToScanChildren();
        message += ", validate results: " + this.getTimeToValidateResults();
        message += ", unite results: " + this.getTimeToUniteResults();
        return message;
    }

    protected String getInfoSummaryToLog(Logger log) {
        if (log == null || !log.isInfoEnabled())
            return null;

        String message = "Execution summary - ";
        int totalFiles = this.getTotalNumberOfFilesChecked();
        // Ignored files are derived as checked minus accepted, so 10 checked and 7 accepted gives
        // 3 ignored.
        if (totalFiles == -1)
            totalFiles = 0;
        int totalDirectories = this.getTotalNumberOfDirectoriesChecked();
        int matchedFiles = this.getNumberOfFilesAccepted();
        int ignoredFiles = totalFiles - matchedFiles;
        int createdPatterns = this.getNumberOfPatterns() >= 0 ? this.getNumberOfPatterns()
                : (this.resultsMap != null ? this.resultsMap.size() : 0);
        message += "total files: " + totalFiles;
        message += ", matched files: " + matchedFiles;
        message += ", ignored files: " + ignoredFiles;
        message += ", total directories: " + totalDirectories;
        message += ", created patterns: " + createdPatterns;

        return message;
    }

    protected String getInfoExecutionResultToLog(Logger log) {
        if (log == null || !log.isInfoEnabled())
            return null;

        // Without a results map there is no result section. With one, each key goes on its own
        // line after a header giving the map size and the scan directory, so an empty map yields
        // just the header.
        if (this.resultsMap != null) {
            String message = "Execution result - created total of " + this.resultsMap.size() + " logs"
                    + " in directory " + this.scanDir + ":";
            Iterator it = this.resultsMap.keySet().iterator();
            while (it.hasNext()) {
                String logName = (String) it.next();
                message += "\n" + logName;
            }

            return message;
        }

        return null;
    }

    /**
     * Each add method raises its counter by one through the getter and setter, so a subclass that
     * overrides those accessors sees every increment.
     */
    public void addAcceptedFile() {
        int accepted = this.getNumberOfFilesAccepted();
        accepted++;
        this.setNumberOfFilesAccepted(accepted);
    }

    public void addCheckedFile() {
        int checked = this.getTotalNumberOfFilesChecked();
        checked++;
        this.setTotalNumberOfFilesChecked(checked);
    }

    public void addCheckedDirectory() {
        int checked = this.getTotalNumberOfDirectoriesChecked();
        checked++;
        this.setTotalNumberOfDirectoriesChecked(checked);
    }

    // ========================================================================================
    // Properties Accessors

    public File getScanDir() {
        return scanDir;
    }

    public void setScanDir(File scanDir) {
        this.scanDir = scanDir;
    }

    public int getTotalNumberOfFilesChecked() {
        return totalNumberOfFilesChecked;
    }

    public void setTotalNumberOfFilesChecked(int totalNumberOfFilesChecked) {
        this.totalNumberOfFilesChecked = totalNumberOfFilesChecked;
    }

    public int getNumberOfFilesAccepted() {
        return numberOfFilesAccepted;
    }

    public void setNumberOfFilesAccepted(int numberOfFilesAccepted) {
        this.numberOfFilesAccepted = numberOfFilesAccepted;
    }

    public int getTotalNumberOfDirectoriesChecked() {
        return totalNumberOfDirectoriesChecked;
    }

    public void setTotalNumberOfDirectoriesChecked(int totalNumberOfDirectoriesChecked) {
        this.totalNumberOfDirectoriesChecked = totalNumberOfDirectoriesChecked;
    }

    public long getTotalExecutionTime() {
        return totalExecutionTime;
    }

    public void setTotalExecutionTime(long totalExecutionTime) {
        this.totalExecutionTime = totalExecutionTime;
    }

    public long getTimeToFetchFiles() {
        return timeToFetchFiles;
    }

    public void setTimeToFetchFiles(long timeToFetchFiles) {
        this.timeToFetchFiles = timeToFetchFiles;
    }

    public long getTimeToScanChildren() {
        return timeToScanChildren;
    }

    public void setTimeToScanChildren(long timeToScanChildren) {
        this.timeToScanChildren = timeToScanChildren;
    }

    public long getTimeToValidateResults() {
        return timeToValidateResults;
    }

    public void setTimeToValidateResults(long timeToValidateResults) {
        this.timeToValidateResults = timeToValidateResults;
    }

    public long getTimeToUniteResults() {
        return timeToUniteResults;
    }

    public void setTimeToUniteResults(long timeToUniteResults) {
        this.timeToUniteResults = timeToUniteResults;
    }

    public int getNumberOfLogs() {
        return numberOfLogs;
    }

    public void setNumberOfLogs(int numberOfLogs) {
        this.numberOfLogs = numberOfLogs;
    }

    public int getNumberOfNewLogs() {
        return numberOfNewLogs;
    }

    public void setNumberOfNewLogs(int numberOfNewLogs) {
        this.numberOfNewLogs = numberOfNewLogs;
    }

    public int getNumberOfDeletedLogs() {
        return numberOfDeletedLogs;
    }

    public void setNumberOfDeletedLogs(int numberOfDeletedLogs) {
        this.numberOfDeletedLogs = numberOfDeletedLogs;
    }

    public HashMap getResultsMap() {
        return resultsMap;
    }

    public void setResultsMap(HashMap resultsMap) {
        this.resultsMap = resultsMap;
    }

    public int getNumberOfPatterns() {
        return numberOfPatterns;
    }

    public void setNumberOfPatterns(int numberOfPatterns) {
        this.numberOfPatterns = numberOfPatterns;
    }

    public boolean isPerformanceValidated() {
        return performanceValidated;
    }

    public void setPerformanceValidated(boolean performanceValidated) {
        this.performanceValidated = performanceValidated;
    }

}
