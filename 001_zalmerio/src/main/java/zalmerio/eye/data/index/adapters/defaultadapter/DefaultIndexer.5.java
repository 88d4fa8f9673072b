package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.LogMergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.InfoStream;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.KeepLastNCommitsDeletionPolicy;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

public class DefaultIndexer extends IndexAdapter {

    protected static final long COMMIT_SIZE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.commitSizeInterval", -1);

    protected static final long COMMIT_TIME_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.commitTimeInterval", -1);


    protected static final long GC_SIZE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.gcSizeInterval", -1);

    public double RAM_BUFFER_SIZE_MB = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.ramBufferSizeMB", 16.0);

    public boolean MARK_INDEX_FOR_MAINTENANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.markForMaintenance", true);

    public static final long IN_PROCESS_FILE_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.inProcessFileCheckInterval", 1000);

    public static final long REMOVE_INDEX_FILE_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.removeIndexFileCheckInterval", 1000);

    protected static final Logger log = Logger.getLogger(DefaultIndexer.class);

    protected static MergeScheduler globalMergeScheduler = new SerialMergeScheduler();

    protected LinearBrowsingManager lbm;

    protected String lbmId;

    protected IndexWriter indexWriter;

    protected KeepLastNCommitsDeletionPolicy commitsDeletionPolicy;

    protected ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();

    protected Calendar cal = null;

    protected VersionFileNamesMapper fileNamesMapper;

    protected int numDocs = 0;

    protected long newlyIndexedDataSize = 0;

    protected long sizeOfDeletedData = 0;

    protected boolean create = false;

    protected FileDataSource currentFileDs = null;

    protected FileDataSourceMetaData currentFileDsMeta;

    protected LinearDataSource generalDS;

    protected ZalmerioCharStream charStream = null;

    protected long dataSourceTotalSize;

    protected Document doc = null;

    protected MultiFilesDataReference maxRef;

    protected String maxRefFile;
    protected String maxRefKey;
    protected String maxRefLength;

    protected String previousMaxRefFile;
    protected String previousMaxRefLength;
    protected String previousMaxRefKey;
    protected long previousMaxRefLen = -1;

    protected long previousIndexedDataSize = 0;
    protected boolean isIndexWriter = true;
    protected boolean isMainIndexer = true;
    protected boolean updateSlotIndexSize = true;

    protected boolean isMultiThreadedIndexing = false;

    protected DataReference maxCsDataRef = null;


    protected boolean cancel = false;
    protected IndexingInfo indexingInfo = null;

    protected void initIndexWriter() throws Exception {
        if (isIndexWriter()) {
            Directory fsDirectory = DefaultIndexingHelper.open(new File(directory), DefaultIndexingHelper.getLockFactory());
            commitsDeletionPolicy = new KeepLastNCommitsDeletionPolicy();
            IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_40, analyzer);
            iwc.setIndexDeletionPolicy(commitsDeletionPolicy);
            iwc.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
            if (create) {
                iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            } else {
                iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            }

            LogMergePolicy logMergePolicy = new LogMergePolicy() {
                @Override
                protected long size(SegmentInfoPerCommit info) throws IOException {
                    return info.info.getDocCount();
                }
            };
            logMergePolicy.setUseCompoundFile(true);
            logMergePolicy.setNoCFSRatio(1.0);
            iwc.setMergePolicy(logMergePolicy);
            
            LogDocMergePolicy logDocMergePolicy = new LogDocMergePolicy();
            logDocMergePolicy.setUseCompoundFile(true);
            logDocMergePolicy.setNoCFSRatio(1.0);
            // This second policy replaces the LogMergePolicy set just above, so only
            // LogDocMergePolicy takes effect; both are configured alike with compound files always
            // used (a no-CFS ratio of 1.0 keeps every merged segment in compound form).
            iwc.setMergePolicy(logDocMergePolicy);
            
            int mergeSchedulerThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.merge.maxSchedulerThreads", -1);

            // The thread setting picks the scheduler: 1 gives this writer its own serial
            // scheduler, 0 shares the one static serial scheduler among all writers, and any other
            // value (including the default -1) uses a concurrent scheduler.
            if (mergeSchedulerThreads == 1) {
                iwc.setMergeScheduler(new SerialMergeScheduler());
            } else if (mergeSchedulerThreads == 0) {
                iwc.setMergeScheduler(globalMergeScheduler);
            } else {
                ConcurrentMergeScheduler mergeScheduler = new org.apache.lucene.index.ConcurrentMergeScheduler();
                // The concurrent scheduler's thread count is only lowered, never raised; a value
                // at or above its current maximum leaves that maximum unchanged.
                if (mergeSchedulerThreads > 1 && mergeSchedulerThreads < mergeScheduler.getMaxThreadCount()) {
                    mergeScheduler.setMaxThreadCount(mergeSchedulerThreads);
                }
                iwc.setMergeScheduler(mergeScheduler);
            }


            String outputType = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.merge.output", null);
            if (outputType != null && outputType.length() > 0) {
                try {
                    if (outputType.equalsIgnoreCase("out")) {
                        iwc.setInfoStream(java.lang.System.out);
                    } else if (outputType.startsWith("log")) {
                        Level level = Level.INFO;
                        // A value such as "logDEBUG" takes the level from the text after the first
                        // four characters; a bare "log" or an unknown level name falls back to
                        // INFO.
                        if (outputType.length() > "log".length()) {
                            String levelStr = outputType.substring(4);
                            level = Level.toLevel(levelStr, Level.INFO);
                        }
                        if (level != null) {
                            iwc.setInfoStream(new LogInfoStream(level));
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to init info stream " + outputType, e);
                }
            }
            indexWriter = new IndexWriter(fsDirectory, iwc);
        }
    }

    protected void index1(IndexingInfo indexingInfo) throws Exception {
        FileDataSource lastFileDs = null;
        IndexingProgressInfo indexingProgress = indexingInfo.getIndexingProgressInfo();

        File mntFile = (MARK_INDEX_FOR_MAINTENANCE ? getIndexMaintenanceFile() : null);

        while (!cancel && doIndexing() && (doc = createNextDocument()) != null) {
            numDocs++;

            long posBegin = charStream.getPosition();

            // Reference comparison: the file names mapper is updated once per file change, before
            // the first document of the new file is added, and a failed update ends indexing
            // without adding that document.
            if (lastFileDs != currentFileDs) {    //New file
                if (currentFileDs != null) {
                    currentFileDsMeta = createMetaData(currentFileDs);
                    boolean mapperUpdatedSuccessfully = updateFileNamesMapperWithMetaData(currentFileDsMeta);
                    if (!mapperUpdatedSuccessfully) {
                        return;
                    }
                    lastFileDs = currentFileDs;
                }

            }

            addDocument(doc);

            // This check runs at most once per interval, so a deleted in-process file is noticed
            // up to one interval late; a non-positive interval turns the check off.
            if ((IN_PROCESS_FILE_CHECK_INTERVAL > 0) && (System.currentTimeMillis() - indexingProgress.previousInProcessFileCheck > IN_PROCESS_FILE_CHECK_INTERVAL)) {
                if (isMainIndexer()) {  //only the main indexer watches the in-process file
                    if ((indexingProgress.inProcessFile != null) && (!indexingProgress.inProcessFile.exists())) {
                        log.error("inProcessFile was deleted during indexing of log " + getIndexNameAndId());
                        indexingInfo.failToIndex = true;
                        setIndexingInfoError("inProcessFile was deleted during indexing of log " + getIndexNameAndId());
                        return;
                    }
                }
                indexingProgress.previousInProcessFileCheck = System.currentTimeMillis();
            }
            if (log.isDebugEnabled()) {
                String fileName = (currentFileDs != null && (currentFileDs.getFile() != null) ? currentFileDs.getFile().getName() : "NO FILE NAME");
                String refKey = (currentFileDs != null && (currentFileDs.getRef() != null) ? currentFileDs.getRef().getKey() : "NO REF");
                log.debug("Added document: file=" + fileName + ", ref=" + refKey);
            }

            long posEnd = charStream.getPosition();
            long indexed = posEnd - posBegin;
            indexingProgress.indexedSoFar += indexed;

            long actuallyIndexedBytes = charStream.getIndexedBytes();
            newlyIndexedDataSize += actuallyIndexedBytes;

            if (updateSlotIndexSize) {
                indexingProgress.indexSizeToAddToCurrentSlot += actuallyIndexedBytes;
                indexingInfo.addDailyIndexSizeToCurrentDate(actuallyIndexedBytes, cal);  //add current doc (row) original data size to index size to current date
            }


            long indexedSoFar = indexingProgress.indexedSoFar;
            long delta = indexingProgress.delta;

            // Integer percent of progress, capped at 100. For example 250 of 1000 bytes gives 25;
            // a zero delta divides by 100 instead, so the value becomes the byte count up to a cap
            // of 100.
            float currentPercent = Math.min(indexedSoFar * 100 / (delta != 0 ? indexingProgress.delta : 100), 100);

            status.setCurrentPercent(currentPercent);
            status.setCurrentStatus("Indexing " + getIndexName() + " - adding " + charStream.getFile().getName() + "    (" + (int) currentPercent + "%)");
            status.setTotalSize(delta);
            status.setPosition(indexedSoFar);


            //commit by size or by time when configured

            if (isIndexWriter() && ((COMMIT_SIZE_INTERVAL != -1) || (COMMIT_TIME_INTERVAL != -1))) {
                if (indexingProgress.indexStartTimeWithoutCommitSoFar == 0) {
                    indexingProgress.indexStartTimeWithoutCommitSoFar = System.currentTimeMillis();
                }
                // The commit size counter grows by characters read from the stream, while the slot
                // and daily sizes use the stream's indexed byte count, so the two may differ.
                indexingProgress.indexSizeWithoutCommitSoFar += (posEnd - posBegin);
                boolean needToCommit = false;
                if (maxCsDataRef == null) {
                    // Size is checked before time, so when both thresholds are passed the commit
                    // is logged as a size commit.
                    if ((COMMIT_SIZE_INTERVAL != -1) && (indexingProgress.indexSizeWithoutCommitSoFar > COMMIT_SIZE_INTERVAL)) {
                        needToCommit = true;
                        if (log.isDebugEnabled()) {
                            log.debug("Commiting " + getIndexName() + " index by size after " + indexingProgress.indexSizeWithoutCommitSoFar + " events");
                        }
                    } else if ((COMMIT_TIME_INTERVAL != -1) && (System.currentTimeMillis() - indexingProgress.indexStartTimeWithoutCommitSoFar > COMMIT_TIME_INTERVAL)) {
                        needToCommit = true;
                        long diff = System.currentTimeMillis() - indexingProgress.indexStartTimeWithoutCommitSoFar;
                        if (log.isDebugEnabled()) {
                            log.debug("Commiting " + getIndexName() + " index by time after " + diff + " ms");
                        }
                    }
                }
                if (needToCommit) {
                    // The index is committed before the max-reference and log info files are
                    // written, so those files never describe data newer than the last commit.
                    indexWriter.commit();
                    updateSaveMaxRef();
                    saveLogInfo();

                    updateCurrentDsWithCpuLimitation(currentFileDs);

                    //reset counters
                    indexingProgress.indexSizeWithoutCommitSoFar = 0;
                    // The time window restarts at commit time, not at zero, so the next time-based
                    // commit comes one full interval after this one.
                    indexingProgress.indexStartTimeWithoutCommitSoFar = System.currentTimeMillis();
                    if (!isMultiThreadedIndexing()) {
                        updateUponCommit();
                    }

                    // A maintenance marker file stops indexing only right after a commit, so
                    // cancelling never drops uncommitted documents.
                    if (mntFile != null && mntFile.exists()) {
                        cancel();
                    }
                }
            }

            if (GC_SIZE_INTERVAL != -1) {
                indexingProgress.indexedWithoutGCSoFar += (posEnd - posBegin);
                // A forced GC runs each time this many characters have been read since the last
                // one; -1 turns it off.
                if (indexingProgress.indexedWithoutGCSoFar >= GC_SIZE_INTERVAL) {
                    if (log.isDebugEnabled()) {
                        log.debug("Running garbage collection on index of log " + getIndexNameAndId() + " index after " + indexingProgress.indexedSoFar);
                    }
                    Runtime.getRuntime().gc();
                    indexingProgress.indexedWithoutGCSoFar = 0;
                }
            }

            if (REMOVE_INDEX_FILE_CHECK_INTERVAL > 0 && (System.currentTimeMillis() - indexingProgress.previousRemoveIndexFileCheck > REMOVE_INDEX_FILE_CHECK_INTERVAL)) {
                // The remove-index marker is checked once per interval; finding it marks the run
                // as failed and stops it at once, without a commit.
                if (indexingProgress.removeIndexFile.exists()) {
                    indexingInfo.failToIndex = true;
                    cancel();
                    return;
                }
                indexingProgress.previousRemoveIndexFileCheck = System.currentTimeMillis();
            }
        } // end while
    }

    /**
     * Pushes the latest indexing info to the log's manager, when one exists, and refreshes the
     * default searcher so new commits become searchable.
     */
    protected void updateUponCommit() {
        LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
        if (logManager != null) {
            logManager.updateFromIndexingInfo(indexingInfo);
        }
        SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
    }

    protected boolean doIndexing() {//for sub-classes to override
        return true;
    }

    protected boolean isClosed() {
        return false;
    }

    /**
     * Sends Lucene writer diagnostics to log4j at a fixed level, tagging each message with an id
     * taken from the shared MESSAGE_ID counter so output from different writers can be told apart.
     */
    static class LogInfoStream extends InfoStream {
        Level level;
        int messageID;

        public LogInfoStream(Level level) {
            this.level = level;
            messageID = MESSAGE_ID.getAndIncrement();
        }

        @Override
        public void message(String component, String messagae) {
            log.log(level, component + " " + messageID + ": " + messagae);
        }

        @Override
        public boolean isEnabled(String s) {
            return true;
        }

        @Override
        public void close() throws IOException {
        }
    }


    /**
     * Writes the current maximum reference together with the mapping version, end date and
     * document count; nothing is written unless the file, key and length are all known.
     */
    protected void updateSaveMaxRef() throws Exception {
        if (lbm == null || lbm.getId() == null) {
            return;
        }
        File indexMaxRefFile = new File(directory, "indexMaxRef");

        updateMaxRefKey();

        if (maxRefFile != null && maxRefKey != null && maxRefLength != null) {
            Properties prop = new Properties();
            prop.put("maxRefFile", maxRefFile);
            prop.put("maxRefKey", maxRefKey);
            prop.put("maxRefLength", maxRefLength);

            prop.put("indexingVersion", String.valueOf(fileNamesMapper == null ? 0 : fileNamesMapper.getCurrentFileNamesMappingVersion()));
            // The date-search flag is written only when the file is first created; later writes
            // replace the whole file from this new set of properties.
            if (!indexMaxRefFile.exists()) {
                prop.put("dateSearchSupport", "true");
            }
            long endTime = getEndTime();
            prop.put("maxDate", String.valueOf(endTime)); //update indexMaxDate
            prop.put("numDocs", String.valueOf(numDocs));

            saveMaxRef(prop);
        }
    }

    protected void saveMaxRef(Properties prop) throws Exception {
        if (lbm == null || lbm.getId() == null) {
            return;
        }
        File indexMaxRefFile = new File(directory, "indexMaxRef");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(indexMaxRefFile);
            prop.store(out, "indexMaxRefData");

            // The completion marker is touched only after the properties have been stored, so a
            // failed write leaves the previous marker time as it was.
            writeIndexCompleteFile();

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    protected void saveLogInfo() throws Exception {
        saveLogInfo(false);
    }

    /**
     * With ignoreMaxRef set, log info is written even though no maximum reference is known yet.
     */
    protected void saveLogInfo(boolean ignoreMaxRef) throws Exception {
        saveLogInfo(directory, ignoreMaxRef);
    }

    protected void saveLogInfo(String directory, boolean ignoreMaxRef) throws Exception {
        if (lbm == null || lbm.getId() == null) {
            return;
        }
        if (ignoreMaxRef || (maxRefFile != null && maxRefKey != null && maxRefLength != null)) {

            File logInfoFile = new File(directory, "logInfo");
            // Existing properties are loaded and kept, so only dsSize or indexDataSize changes
            // here.
            Properties prop = DefaultIndexingHelper.getIndexPropertiesFromFile(directory, "logInfo");
            if (prop == null) {
                prop = new Properties();
            }
            if (generalDS == null) {
                long dsSize = dataSourceTotalSize;
                prop.put("dsSize", String.valueOf(dsSize));
            } else {
                // Total indexed size is the earlier total minus deleted data plus data added in
                // this run; for example 1000 - 200 + 300 gives 1100.
                long indexDataSize = previousIndexedDataSize - sizeOfDeletedData + newlyIndexedDataSize;
                prop.put("indexDataSize", String.valueOf(indexDataSize));
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(logInfoFile);
                prop.store(out, "indexMaxRefData");
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }


    /**
     * Refreshes the completion marker's modification time, or creates it if missing; failures are
     * logged and recorded, never thrown.
     */
    public void writeIndexCompleteFile() {
        File successFile = new File(directory, "indexComplete");

        if (successFile.exists()) {
            if (!successFile.setLastModified(System.currentTimeMillis())) {
                log.error("Failed to update last modified success file " + successFile + " for log " + getIndexNameAndId());
                setIndexingInfoError("Failed to update last modified success file " + successFile + " for log " + getIndexNameAndId());
            }
        } else {
            try {
                if (!successFile.createNewFile()) {
                    log.error("Failed to create success file " + successFile + " for log " + getIndexNameAndId());
                    setIndexingInfoError("Failed to create success file " + successFile + " for log " + getIndexNameAndId());

                }
            } catch (Exception e) {
                log.error("Failed to create success file " + successFile + " for log " + getIndexNameAndId());
                setIndexingInfoError("Failed to create success file " + successFile + " for log " + getIndexNameAndId());
            }
        }
    }


    protected void saveIndexPropertiesForStatic(DataSourceMappingInfo info) throws Exception {
        if (lbm == null || lbm.getId() == null || info == null || info.files == null) {
            return;
        }

        List filesList = info.files;

        int totalIndexedFiles = filesList.size();
        // The last entry of the list is taken as the last indexed file; an empty list records
        // "NA".
        String lastIndexedFile = (totalIndexedFiles > 0 ? (String) filesList.get(totalIndexedFiles - 1) : "NA");

        File indexStaticFile = new File(directory, "indexStatic");

        Properties prop = new Properties();
        prop.put("totalIndexedFiles", String.valueOf(totalIndexedFiles));
        prop.put("lastIndexedFile", lastIndexedFile);


        FileOutputStream out = null;
        try {
            out = new FileOutputStream(indexStaticFile);
            prop.store(out, "Index information for static log");
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    protected Properties maxRefProperties = null;

    /**
     * Every call clears the cached properties first, so a missing or unreadable file leaves null;
     * a failed load may leave a partially filled set behind.
     */
    protected Properties loadMaxRefProperties() {
        maxRefProperties = null;
        File indexMaxRefFile = new File(directory, "indexMaxRef");
        if (indexMaxRefFile.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(indexMaxRefFile);
                maxRefProperties = new Properties();
                maxRefProperties.load(in);
            } catch (Exception e) {
                log.error("Failed to load index properties from " + indexMaxRefFile + " for log " + getIndexNameAndId(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }

        }
        return maxRefProperties;
    }

    protected Properties updatePreviousMaxRef() {
        Properties prop = maxRefProperties;
        if (prop == null) {
            prop = loadMaxRefProperties();
        }

        if (prop != null) {
            String prevMaxRefKey = prop.getProperty("maxRefKey");

            String prevMaxRefFile = prop.getProperty("maxRefFile");
            String fileNameVersionStr = prop.getProperty("indexingVersion");
            int fileNameVersion = 0;
            try {
                // A missing or bad version is logged and recorded, and the stored file name is
                // then used without remapping.
                fileNameVersion = Integer.parseInt(fileNameVersionStr);
                if (fileNamesMapper != null) {
                    prevMaxRefFile = fileNamesMapper.getFileNameInLastIndexingVersion(prevMaxRefFile, fileNameVersion);
                }
            } catch (Throwable t) {
                log.error("Failed to parse indexing version " + fileNameVersionStr + " for log " + getIndexNameAndId());
                setIndexingInfoError("Failed to parse indexing version " + fileNameVersionStr + " for log " + getIndexNameAndId());

            }

            String prevMaxRefLength = prop.getProperty("maxRefLength");
            // The stored reference is adopted only when it is non-empty and either no previous
            // reference is held or compareRefs returns 1 for it against the held one, so the
            // previous reference never moves backwards.
            if ((prevMaxRefKey != null) && (prevMaxRefKey.length() > 0) &&
                    ((previousMaxRefKey == null) || (previousMaxRefKey.length() == 0) || (compareRefs(prevMaxRefKey, prevMaxRefFile, previousMaxRefKey, previousMaxRefFile) == 1))
                    ) {
                previousMaxRefKey = prevMaxRefKey;
                previousMaxRefFile = prevMaxRefFile;
                previousMaxRefLength = prevMaxRefLength;
                DataReference maxRef = DataReference.createInstanceFromKey(prevMaxRefKey);
                if (maxRef != null) {
                    if (maxRef instanceof FileDataReference) {
                        previousMaxRefLen = ((FileDataReference) maxRef).getPointer();
                    }
                }
            }

            String previousIndexedDataSizeStr = prop.getProperty("indexDataSize");
            if ((previousIndexedDataSizeStr != null) && (previousIndexedDataSizeStr.length() > 0)) {
                // A badly formed stored size throws NumberFormatException out of this method; it
                // is not caught like the version parse above.
                previousIndexedDataSize = Long.parseLong(previousIndexedDataSizeStr);
            }

        }
        return prop;
    }



    static class DataSourceMappingInfo {
        List files;
        long indexStartDate = -1;
        long indexEndDate = -1;

        boolean isError = false;
        String errorMessage = null;
    }
}
