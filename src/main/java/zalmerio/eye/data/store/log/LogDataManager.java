/*
 * Stores and reads the on-disk log records of one log, identified by lbmId. init() creates the
 * persistency factory, resolves or creates the data directory, then builds a DataManager, a file
 * handler, a reader that wraps the handler and, for writable managers, a writer that wraps the
 * reader. Read methods call ensureInitalized() first, so the first read runs init lazily, and then
 * delegate to the reader. use() and release() count usages, and the file handler is closed when
 * the count falls to zero. As a LogDataStatusEventListener, the manager reinitializes its file
 * handler when the shared LogDataInfo reports a newer commit.
 */
package zalmerio.eye.data.store.log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.file.Block;
import zalmerio.eye.data.store.file.DataManager;
import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.data.store.file.FileDataPosition;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandlerInitRequest;
import zalmerio.eye.data.store.file.ZalmerioFileReadRequest;
import zalmerio.eye.data.store.file.ZalmerioFileReadResponse;
import zalmerio.eye.data.store.file.ZalmerioFileReader;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.util.DateUtil;

public class LogDataManager implements LogDataStatusEventListener {

    /**
     * Shared by all instances and only incremented under the class lock in getNextId(), so
     * successive constructors get ids "1", "2", "3" and so on within one process.
     */
    protected static long lastId = 0;

    protected String lbmId;

    protected String id;

    protected String key;

    protected File directory;

    protected HashMap extraDetails = null;

    protected HashMap<String, Block> blocksCache;

    protected DataManager dataManager;

    protected LogFileHandler fileHandler;

    protected ZalmerioFileReader reader;

    protected LogFileWriter writer;

    protected LogDataInfo logDataInfo;

    /**
     * Commit id taken from logDataInfo in setLogDataInfo(); dataStatusUpdated() reinitializes the
     * handler only for commits with a higher id.
     */
    protected int lastDataCommitId = 0;

    protected LogRecordsFilePersistencyFactory factory;

    /**
     * Read by init() and initFileHandler(), so it must be set before init runs. While it is true,
     * init never creates the directory and never builds a writer.
     */
    protected boolean readOnly = true;

    protected boolean isDedicated = true;

    protected boolean isMaintenanceMode = false;

    protected boolean isReconstructionMode = false;

    /**
     * Balanced by release(): init() counts as one usage through use(), and the file handler is
     * closed once the count returns to zero.
     */
    protected int usages = 0;

    /**
     * Set as soon as the file handler initializes, even when the writer step then returns false,
     * so later calls do not run init() again.
     */
    protected boolean initialized = false;

    /**
     * Descriptive interval, "1day" by default, that initFileHandler() turns into the maximum time
     * span of a read block.
     */
    protected String LOG_RECORDS_READ_BLOCK_TIME_SPAN_STR = Configuration.getInstance().getPropertiesManager().getProperty("data.store.logRecordsReadBlockTimeSpan", "1day");

    protected static final Logger log = Logger.getLogger(LogDataManager.class);

    protected static synchronized long getNextId() {
        return ++lastId;
    }

    public LogDataManager() {
        id = (String.valueOf(getNextId()));
    }

    public LogDataManager(String lbmId) {
        this();
        this.lbmId = lbmId;
    }

    public LogDataManager(String lbmId, ZalmerioFileReader reader) {
        this();
        this.lbmId = lbmId;
        this.reader = reader;
    }

    /**
     * Order matters: the factory must exist before the handler, reader and writer, which all come
     * from it; the reader wraps the handler; the writer is built from the reader. Returns false
     * when the directory is missing in read-only mode, mkdirs fails, or the handler fails to init.
     */
    public synchronized boolean init() {
        factory = new LogRecordsFilePersistencyFactory();
        // Only writable managers pass the log's persistency settings to the factory.
        if (!isReadOnly()) {
            LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
            if (logInfo != null) {
                factory.setLbmPersistencyInfo(logInfo.getLbmPersistencyInfo());
            }
        }

        String dataDir = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
        directory = new File(dataDir);
        if (!directory.exists()) {
            // A read-only manager never creates a directory, so a log with no stored data simply
            // fails to initialize.
            if (isReadOnly()) {
                return false;
            }
            boolean madeDirs = directory.mkdirs();
            if (!madeDirs) {
                log.error("Failed to create data directory " + directory, new Exception());
                return false;
            }
        }

        dataManager = new DataManager(directory, lbmId, "Log");
        // Registers this init as one usage, which a later release() balances.
        use();

        boolean result = initFileHandler(directory.getAbsolutePath());
        if (!result) {
            return false;
        }
        result = initReader(directory);
        if (result && !isReadOnly()) {
            result = initWriter(directory.getAbsolutePath());
        }

        initialized = true;
        return result;
    }

    // Commit files are named "<commitId>.cmt"; returns the id of the last one, or -1 if none
    protected int getLastCommitFileId(File directory) {
        File[] dataCommitFiles = dataManager.getCommitFiles(directory);
        if (dataCommitFiles != null) {
            int len = dataCommitFiles.length;
            File lastDataCommitFile = len > 0 ? dataCommitFiles[len - 1] : null;
            if (lastDataCommitFile != null) {
                String fn = lastDataCommitFile.getName();
                int ind = fn.indexOf(".cmt");
                // A name such as "17.cmt" yields 17, and a name without ".cmt" counts as 0. A
                // non-numeric prefix makes Integer.parseInt throw NumberFormatException.
                String commitIdStr = (ind != -1) ? fn.substring(0, ind) : "0";
                return Integer.parseInt(commitIdStr);
            }
        }
        return -1;
    }

    /**
     * The first call only initializes; each later call asks the file handler to refresh from disk.
     */
    public synchronized boolean update() {
        if (!initialized) {
            return init();
        }
        return fileHandler.update();
    }

    public synchronized boolean isDataUpdated() {
        return fileHandler.isDataUpdated();
    }

    protected boolean ensureInitalized() {
        if (!initialized) {
            return init();
        }
        return true;
    }

    /**
     * The writer exists only for writable managers, so in read-only mode only the handler receives
     * the rewrite flag.
     */
    public void forceRewrite(boolean useOnlineDataSourceForRewrite) {
        LogFileWriter writer = getLogFileWriter();
        if (writer != null) {
            writer.setRewrite(true);
            writer.setUseOnlineDataSourceForRewrite(useOnlineDataSourceForRewrite);
        }
        fileHandler.setForRewrite(useOnlineDataSourceForRewrite);
    }

    /**
     * Read-only handlers receive the shared DataManager and the last commit already known from
     * logDataInfo. Writable handlers instead ask to open the current main file. The commit filter
     * is added only when the log's info is registered.
     */
    protected synchronized boolean initFileHandler(String directory) {

        boolean doPrint = LogFileHandler.doPrintLog(lbmId);

        ZalmerioFileHandlerInitRequest initRequest = new ZalmerioFileHandlerInitRequest();
        // Converts a text such as "1day" into a numeric interval for the handler's block size.
        long logRecordsBlockTimeSpan = DateUtil.getDescriptiveTimeInterval(LOG_RECORDS_READ_BLOCK_TIME_SPAN_STR);
        initRequest.setMaxBlockTimeSpan(logRecordsBlockTimeSpan);
        initRequest.setExtraDetails(getExtraDetails());
        initRequest.setExtraData("lbmId", lbmId);
        initRequest.setExtraData("loadBackupCommits", "true");

        fileHandler = (LogFileHandler)factory.getZalmerioFileHandler();
        fileHandler.setDirectory(directory);
        fileHandler.setObjectId(lbmId);
        fileHandler.setObjectType("Log");
        fileHandler.setReadOnly(isReadOnly());
        fileHandler.setFactory(factory);
        fileHandler.setPrint(doPrint);
        fileHandler.setMaintenanceMode(isMaintenanceMode());
        fileHandler.setReconstructionMode(isReconstructionMode());

        // logDataInfo is used here only if setLogDataInfo() ran before init.
        if (isReadOnly()) {
            fileHandler.setDataMgr(dataManager);
            if (logDataInfo != null) {
                fileHandler.setLogDataInfo(logDataInfo);
                fileHandler.setLastCommit(logDataInfo.getLastDataCommit());
            }
        } else {
            initRequest.setInitCurrentMainFile(true);
        }
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
        if (logInfo != null) {
            LogFileDataCommitFilter dataCommitFilter = new LogFileDataCommitFilter(logInfo);
            initRequest.setDataCommitFilter(dataCommitFilter);
        }
        return fileHandler.init(initRequest);
    }

    /**
     * Does nothing until both the handler and logDataInfo exist. Otherwise it points the handler
     * at the latest commit and reinitializes it, reopening the current main file when writable.
     */
    protected synchronized void updateFileHandler() {
        if (fileHandler != null && logDataInfo != null) {
            ZalmerioFileHandlerInitRequest initRequest = new ZalmerioFileHandlerInitRequest();
            if (!isReadOnly()) {
                initRequest.setInitCurrentMainFile(true);
            }
            fileHandler.setLastCommit(logDataInfo.getLastDataCommit());
            fileHandler.reinit(initRequest);
        }
    }

    protected synchronized boolean initReader(File directory) {
        reader = new ZalmerioFileReader(directory, fileHandler, factory);
        return true;
    }

    /**
     * The writer reads through the same reader, receives the same extraDetails map as the handler,
     * and checks existing commits with verifyCommits() before it is returned.
     */
    protected synchronized boolean initWriter(String directory) {
        FileHandlerRequest fileHandlerRequest = new FileHandlerRequest();
        fileHandlerRequest.setDirectory(directory);
        fileHandlerRequest.setExtraDetails(getExtraDetails());
        writer = (LogFileWriter)factory.getDataWriter(reader);
        writer.setLbmId(lbmId);
        writer.setLogDataInfo(logDataInfo);
        writer.setRequest(fileHandlerRequest);
        writer.verifyCommits();
        return true;
    }

    /**
     * Does not trigger init, so it returns false for a manager that was never initialized or when
     * any files-info level is missing.
     */
    public boolean dataExists() {
        boolean result = false;
        if (fileHandler != null) {
            ZalmerioFilesInfo filesInfo = fileHandler.getFilesInfo();
            if (filesInfo != null) {
                StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
                if (storeFilesInfo != null) {
                    result = storeFilesInfo.hasData(fileHandler.getDirectory());
                }
            }
        }
        return result;
    }

    public synchronized LogFileWriter getLogFileWriter() {
        return writer;
    }

    /**
     * Returns null when initialization fails, otherwise the reader's limit uids, which getSize()
     * reads as a [min, max] pair.
     */
    public long[] getLimitUids() {
        if (!ensureInitalized()) {
            return null;
        }
        return reader.getLimitUids();
    }

    /**
     * Always returns null here.
     */
    public DataReference getMinOnlineDataRef() {
        return null;
    }

    /**
     * Always returns null here.
     */
    public DataReference getMaxOfflineDataRef() {
        return null;
    }

    public synchronized ZalmerioFileReadResponse getFirstBlock() {
        if (!ensureInitalized()) {
            ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
            response.setErrorMessage("Failed to initialize data manager for " + getLbmId());
            return response;
        }
        return reader.getFirstBlock();
    }

    public synchronized ZalmerioFileReadResponse getLastBlock() {
        if (!ensureInitalized()) {
            ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
            response.setErrorMessage("Failed to initialize data manager for " + getLbmId());
            return response;
        }
        return reader.getLastBlock();
    }

    /**
     * Signals an initialization failure with -1 instead of an error response.
     */
    public synchronized long getFirstBlockId() {
        if (!ensureInitalized()) {
            ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
            response.setErrorMessage("Failed to initialize data manager for " + getLbmId());
            return -1;
        }
        return reader.getFirstBlockId();
    }

    public synchronized long getLastBlockId() {
        if (!ensureInitalized()) {
            ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
            response.setErrorMessage("Failed to initialize data manager for " + getLbmId());
            return -1;
        }
        return reader.getLastBlockId();
    }

    /**
     * Returns null when initialization fails.
     */
    public synchronized FileDataPosition getLastDataPosition() {
        if (!ensureInitalized()) {
            ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
            response.setErrorMessage("Failed to initialize data manager for " + getLbmId());
            return null;
        }
        return reader.getLastFileDataPosition();
    }

    public FileDataPosition removeStoreFileInfo(String fileName) {
        if (!ensureInitalized()) {
            ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
            response.setErrorMessage("Failed to initialize data manager for " + getLbmId());
            return null;
        }
        return reader.removeStoreFileInfo(fileName);
    }

    /**
     * Passes false as the reader's second argument, with the same null result on initialization
     * failure as removeStoreFileInfo().
     */
    public FileDataPosition getNextFileDataInfo(String fileName) {
        if (!ensureInitalized()) {
            ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
            response.setErrorMessage("Failed to initialize data manager for " + getLbmId());
            return null;
        }
        return reader.getNextFileDataInfo(fileName, false);
    }

    public synchronized ZalmerioFileReadResponse readBlock(ZalmerioFileReadRequest request) {
        if (!ensureInitalized()) {
            ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
            response.setErrorMessage("Failed to initialize data manager for " + getLbmId());
            return response;
        }
        return reader.read(request);
    }

    /**
     * Initializes first if needed, then resets the handler through the reader, skipping the reset
     * when no reader exists.
     */
    public synchronized void reset() {
        ensureInitalized();

        if (reader != null) {
            reader.resetFileHandler();
        }
    }

    /**
     * Counts uids inclusively: limits [5, 9] give 9 - 5 + 1 = 5. A null result, a length other
     * than 2, or -1 as the first limit (no data) gives 0.
     */
    public long getSize() {
        long[] limitUids = getLimitUids();
        if (limitUids != null && limitUids.length == 2 && limitUids[0] != -1) {
            return limitUids[1] - limitUids[0] + 1;
        }
        return 0;
    }

    public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime) {
        return getFileBlockInfosByTime(minTime, maxTime, true);
    }

    /**
     * Returns an empty list on initialization failure. The log's time zone is passed when the log
     * is registered, otherwise null.
     */
    public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime, boolean retrieveAll) {
        if (!ensureInitalized()) {
            return new ArrayList<>();
        }
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
        String timeZone = logInfo != null ? logInfo.getTimeZone() : null;
        return reader.getFileBlockInfosByTime(minTime, maxTime, retrieveAll, timeZone);
    }

    @Override
    public boolean dataStatusUpdated(LogDataStatusEvent dataStatusEvent) {
        // The event's own payload is not read; the check uses this manager's logDataInfo, and true
        // is returned in every path.
        if (logDataInfo == null || dataStatusEvent == null) {
            return true;
        }
        DataCommit newCommit = logDataInfo.getLastDataCommit();
        if (newCommit != null) {
            int newCommitId = newCommit.getCommitId();
            // With lastDataCommitId 4, a new commit 5 triggers a reinit, while commit 4 does
            // nothing.
            if (newCommitId > lastDataCommitId) {
                synchronized (this) {
                    updateFileHandler();
                }
            }
        }
        return true;
    }

    public synchronized void use() {
        ++usages;
    }

    /**
     * Only the step to exactly zero closes the handler; release() calls beyond that take the count
     * below zero without closing again.
     */
    public synchronized void release() {
        usages--;
        if (usages == 0 && fileHandler != null) {
            fileHandler.close();
        }
    }

    /**
     * Returns null before init, because dataManager is created there.
     */
    public DataCommit loadDataCommit(String commitId, boolean loadDetailedFileBlockInfos, boolean allowLazyLoadingOfExtraData, long dataLazyTime) throws Exception {
        if (dataManager != null) {
            return dataManager.loadDataCommit(commitId, loadDetailedFileBlockInfos, allowLazyLoadingOfExtraData, dataLazyTime);
        }
        return null;
    }

    /**
     * Reads from the file handler, so init must already have run.
     */
    public DataCommit getLastDataCommit() {
        return fileHandler.getLastCommit();
    }

    public StoreFileInfo getLastStoreFileInfo() {
        return fileHandler.getLastStoreFileInfo();
    }

    public Object getExtraData(String key) {
        return extraDetails == null ? null : extraDetails.get(key);
    }

    /**
     * The map is created on first use. init hands this same map to the handler and writer, so
     * entries must be set before init: if the map is still null then, they receive null, and a map
     * created later is not shared with them.
     */
    public void setExtraData(String key, Object value) {
        if (extraDetails == null) {
            extraDetails = new HashMap<>();
        }
        extraDetails.put(key, value);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public HashMap getExtraDetails() {
        return extraDetails;
    }

    public void setExtraDetails(HashMap extraDetails) {
        this.extraDetails = extraDetails;
    }

    public String getLbmId() {
        return lbmId;
    }

    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }

    public HashMap<String, Block> getBlocksCache() {
        return blocksCache;
    }

    public void setBlocksCache(HashMap<String, Block> blocksCache) {
        this.blocksCache = blocksCache;
    }

    public ZalmerioFileReader getReader() {
        return reader;
    }

    public void setReader(ZalmerioFileReader reader) {
        this.reader = reader;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public LogDataInfo getLogDataInfo() {
        return logDataInfo;
    }

    /**
     * Also records the last commit id as the baseline for dataStatusUpdated(). Call it before init
     * so that a read-only handler starts from this commit.
     */
    public void setLogDataInfo(LogDataInfo logDataInfo) {
        this.logDataInfo = logDataInfo;
        if (logDataInfo != null) {
            DataCommit lastDataCommit = logDataInfo.getLastDataCommit();
            if (lastDataCommit != null) {
                this.lastDataCommitId = lastDataCommit.getCommitId();
            }
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isDedicated() {
        return isDedicated;
    }

    public void setDedicated(boolean isDedicated) {
        this.isDedicated = isDedicated;
    }

    public boolean isMaintenanceMode() {
        return isMaintenanceMode;
    }

    public void setMaintenanceMode(boolean isMaintenanceMode) {
        this.isMaintenanceMode = isMaintenanceMode;
    }

    public boolean isReconstructionMode() {
        return isReconstructionMode;
    }

    public void setReconstructionMode(boolean isReconstructionMode) {
        this.isReconstructionMode = isReconstructionMode;
    }
}
