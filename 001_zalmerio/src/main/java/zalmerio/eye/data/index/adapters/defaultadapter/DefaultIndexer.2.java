package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.Reader;
import java.util.Calendar;
import java.util.Comparator;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.ZalmerioReader;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.io.RecordCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioLogRecordCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioOnlineDBCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioStoreCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioWinEventCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioXMLCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioXMLStoreCharStream;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.db.OnlineDBRecordBuilder;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;

/**
 * Indexer that turns a log's linear data source into Lucene documents, one per char stream chunk.
 * It works in one of two modes: a general data source (generalDS set, see init) or a multi-file
 * source walked file by file (mfds and lmdsm). createNextDocument picks the mode by whether
 * generalDS is null.
 */
public class DefaultIndexer extends IndexAdapter {

    /**
     * Stop indexing in case of character stream failure.
     */

    public boolean STOP_ON_CHARSTREAM_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.stopOnStreamError", false);


    protected static final Logger log = Logger.getLogger(DefaultIndexer.class);
    protected static Logger debugLog = Logger.getLogger(Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.debugLog", "scanner"));


    protected LinearBrowsingManager lbm;
    protected Calendar cal = null;
    protected VersionFileNamesMapper fileNamesMapper;
    protected FileDataSource currentFileDs = null;
    protected MultiFilesDataSource mfds = null;
    protected LinearMultiDataSourceManager lmdsm;
    protected LinearDataSource generalDS;
    protected ZalmerioReader reader = null;
    protected ZalmerioCharStream charStream = null;
    protected int currentFileDSpos;
    protected int fileDsCount;
    protected MultiFilesDataReference maxRef;
    protected DataReference maxGeneralRef;
    protected String maxRefFile;
    protected String maxRefKey;
    protected String maxRefLength;
    protected boolean needToUpdateMetaData = false;
    protected String previousMaxRefKey;
    protected boolean updateDataSource = true;
    protected boolean docCreated = false;
    protected DataReference minCsDataRef = null;
    protected DataReference maxCsDataRef = null;
    protected boolean cancel = false;
    protected boolean dsChanged = false;
    protected boolean findLastIndexDataSource = true;
    protected IndexingInfo indexingInfo = null;
    protected boolean indexFixRan = false;

    protected boolean writeDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.debug", false);
    protected boolean doPrintStoreLogs = false;

    /**
     * Resets per-run flags and resolves the data source to index. Returns true only when the
     * resolved source is a StoreDataSource whose update() succeeded. Every other outcome records
     * an indexing error and returns false.
     */
    private boolean init() {
        // The status object is kept across runs and created only on first use.
        if (status == null) {
            status = new JobStatus();
        }
        cancel = false;
        needToUpdateMetaData = false;
        dsChanged = false;
        findLastIndexDataSource = true;
        isIndexedCompleted = false;
        indexFixRan = false;

        // Start examine type support
        if (!isIndexedAllowed(lbm.getType())) {
            log.error("Log browsing from type " + lbm.getType() + " is not supported " + lbm.getId());
            setIndexingInfoError("Log browsing from type " + lbm.getType() + " is not supported " + lbm.getId());
            return false;
        }
        // End examine type support

        generalDS = null;
        mfds = null;
        lmdsm = null;

        doPrintStoreLogs = ZalmerioFileHandler.doPrintLog(lbm.getId());

        LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
        LinearDataSource xmlLds = null;
        // An XML element source is unwrapped only when its inner source is a MultiLogDataSource.
        // Any other inner source keeps the XML wrapper, which then fails the store check below.
        if (lds instanceof XMLElementDataSource) {
            XMLElementDataSource xmlElementDs = ((XMLElementDataSource) lds);
            xmlLds = xmlElementDs.getDataSource();
            if (xmlLds instanceof MultiLogDataSource) {
                lds = (xmlLds);
            }
        }
        if (lds instanceof MultiLogDataSource) {
            MultiLogDataSource multiLogDataSource = (MultiLogDataSource) lds;
            // A multi-log source is indexable only through its store source. Without one the run
            // stops here.
            if (!multiLogDataSource.isUseStoreDataSource() || multiLogDataSource.getStoreDataSource() == null) {
                log.error("Failed to updated multi log data source for log " + getIndexNameAndId());
                setIndexingInfoError("Failed to updated multi log data source for " + lbm.getId());
                return false;
            }
            lds = multiLogDataSource.getStoreDataSource();
        }
        if (lds instanceof StoreDataSource) {
            generalDS = (lds);
            try {
                // The store is updated before indexing so the stream sees its current content. A
                // failure here aborts init instead of indexing stale data.
                generalDS.update();
                return true;
            } catch (Exception e) {
                log.error("Failed to update store data source for log " + getIndexNameAndId(), e);
                setIndexingInfoError("Failed to update win data source for log " + getIndexNameAndId());
                return false;
            }
        }

        // Sources that are not store-backed, for example plain multi-file sources, always end
        // here.
        log.error("Cannot index non store data source for log " + getIndexNameAndId());
        setIndexingInfoError("Cannot index non store data source for log " + getIndexNameAndId());
        return false;
    }

    /**
     * clear() runs after super.finalize(), so resources are released even when the instance is
     * dropped without an explicit clear.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        clear();
    }

    /**
     * Returns null when the source is neither multi-file nor an XML wrapper around a multi-file
     * source.
     */
    protected MultiFilesDataSource getMultiFilesDataSource(LinearDataSource lds) {
        if (lds instanceof MultiFilesDataSource) {
            return (MultiFilesDataSource) lds;
        } else if (lds instanceof XMLElementDataSource) {
            XMLElementDataSource xmlDs = ((XMLElementDataSource) lds);
            LogDataSource logDs = xmlDs.getDataSource();
            if (logDs instanceof MultiFilesDataSource) {
                return ((MultiFilesDataSource) logDs);
            }
        }
        return null;
    }

    /**
     * The time and ref getters return -1 or null until a char stream has been created.
     */
    protected long getStartTime() {
        if (charStream == null) {
            return -1L;
        }
        return charStream.getStartTime();
    }

    protected long getEndTime() {
        if (charStream == null) {
            return -1L;
        }
        return charStream.getEndTime();
    }

    protected String getStartRefKey() {
        if (charStream == null) {
            return null;
        }
        return charStream.getStartRefKey();
    }

    /**
     * Builds the record stream matching the resolved source type. Returns null when no branch
     * matches, including the empty multi-log case, which is only logged here.
     */
    private ZalmerioCharStream createZalmerioCharStream() throws Exception {
        ZalmerioCharStream zalmerioCharStream;
        LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
        RecordCharStream recordCharStream = null;
        boolean ignoreUnparsedRecords = LogAdminHelper.isIgnoreUnparsedRecords((LogBrowsingManager) lbm);
        // For a multi-log source the online source takes precedence over the store source.
        if (lds instanceof MultiLogDataSource) {
            MultiLogDataSource multiLogDataSource = (MultiLogDataSource) lds;
            if (multiLogDataSource.isUseOnlineDataSource() && multiLogDataSource.getOnlineDataSource() != null) {
                lds = multiLogDataSource.getOnlineDataSource();
            } else if (multiLogDataSource.isUseStoreDataSource() && multiLogDataSource.getStoreDataSource() != null) {
                lds = multiLogDataSource.getStoreDataSource();
            } else {
				log.error("Failed to create zalmerio char stream for log " + getIndexNameAndId() + ". Multi log data source is empty");
				setIndexingInfoError("Failed to create zalmerio char stream for " + lbm.getId() + ". Multi log data source is empty");
            }
        }
        if (lds instanceof MultiFilesDataSource) {
            LogRecordBuilder builder = LogAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            // Works on a clone of the builder, with its current ref cleared and state reset.
            // Reading this stream therefore starts clean and leaves the instance from the helper
            // untouched.
            builder = (LogRecordBuilder) builder.clone();
            builder.clearCurrentRef();
            builder.reset();
            builder.setDataSource(currentFileDs);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioLogRecordCharStream(builder, currentFileDs, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (lds instanceof XMLElementDataSource) {
            if (generalDS instanceof StoreDataSource) {
                recordCharStream = new ZalmerioXMLStoreCharStream(XMLLogAdminHelper.getXMLRecordBuilder((LogBrowsingManager) lbm), (StoreDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues());
            } else {
                recordCharStream = new ZalmerioXMLCharStream(XMLLogAdminHelper.getXMLRecordBuilder((LogBrowsingManager) lbm), currentFileDs, lbm.getRecordMask(), lbm.isIndexNullValues());
            }
        } else if (lds instanceof WinEventDataSource) {
            WinEventRecordBuilder builder = WinEventAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioWinEventCharStream(builder, (WinEventDataSource) lds, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (lds instanceof OnlineDBDataSource) {
            OnlineDBRecordBuilder builder = DatabaseAdminHelper.getOnlineRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioOnlineDBCharStream(builder, (OnlineDBDataSource) lds, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (lds instanceof OnlineDBDataSource) {
            OnlineDBRecordBuilder builder = DatabaseAdminHelper.getOnlineRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioOnlineDBCharStream(builder, (OnlineDBDataSource) lds, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (lds instanceof StoreDataSource) {
            LogRecordBuilder builder = LogAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder = (LogRecordBuilder) builder.clone();
            builder.clearCurrentRef();
            builder.reset();
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            // maxCsDataRef is passed to the store stream, which may use it as an upper bound for
            // this pass.
            recordCharStream = new ZalmerioStoreCharStream(builder, (StoreDataSource) lds, lbm.getRecordMask(), lbm.isIndexNullValues(), maxCsDataRef);
        }
        if (recordCharStream != null) {
            recordCharStream.setIgnoreUnparsedRecords(ignoreUnparsedRecords);
        }
        zalmerioCharStream = recordCharStream;
        return zalmerioCharStream;
    }

    /**
     * Re-initialises an existing stream for the current source instead of allocating a new one.
     * The stream keeps its concrete type, so this dispatches on that type. For store streams the
     * builder is again a reset clone, as in creation.
     */
    private void initZalmerioCharStream(ZalmerioCharStream zalmerioCharStream) throws Exception {
        if (zalmerioCharStream instanceof ZalmerioSimpleCharStream) {
            ((ZalmerioSimpleCharStream) zalmerioCharStream).init(currentFileDs);
        } else if (zalmerioCharStream instanceof ZalmerioXMLCharStream) {
            XMLRecordBuilder builder = XMLLogAdminHelper.getXMLRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioXMLCharStream) zalmerioCharStream).init(builder, currentFileDs, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioXMLStoreCharStream) {
            XMLRecordBuilder builder = XMLLogAdminHelper.getXMLRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioXMLStoreCharStream) zalmerioCharStream).init(builder, (StoreDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioLogRecordCharStream) {
            LogRecordBuilder builder = LogAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder = (LogRecordBuilder) builder.clone();
            builder.clearCurrentRef();
            builder.reset();
            builder.setDataSource(currentFileDs);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioLogRecordCharStream) zalmerioCharStream).init(builder, currentFileDs, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioWinEventCharStream) {
            WinEventRecordBuilder builder = WinEventAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioWinEventCharStream) zalmerioCharStream).init(builder, (WinEventDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioOnlineDBCharStream) {
            OnlineDBRecordBuilder builder = DatabaseAdminHelper.getOnlineRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioOnlineDBCharStream) zalmerioCharStream).init(builder, (OnlineDBDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioStoreCharStream) {
            LogRecordBuilder builder = LogAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder = (LogRecordBuilder) builder.clone();
            builder.clearCurrentRef();
            builder.reset();
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioStoreCharStream) zalmerioCharStream).init(builder, (StoreDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues(), maxCsDataRef);
        }
    }

    /**
     * Switches to the file source at currentFileDSpos. The source is positioned before the stream
     * is built or re-initialised, so reading starts at ref and not at the file start.
     */
    private void updateCharStream(FileDataReference ref) throws Exception {
        currentFileDs = (FileDataSource) lmdsm.getDataSourceAt(currentFileDSpos);
        // Sets forward-only reading on the current file source before any positioning or reading.
        currentFileDs.setForwardReadingOnly(true);
        if (ref != null) {
            currentFileDs.goToByRef(ref);
        }
        updateCurrentDsWithCpuLimitation(currentFileDs);
        // The stream is created once and afterwards only re-initialised for each new file.
        if (charStream == null) {
            charStream = createZalmerioCharStream();
        } else {
            initZalmerioCharStream(charStream);
        }
    }

    /**
     * The condition is effectively: no stream yet, or the stream is neither at EOF nor in error.
     * Otherwise returns null, which ends the general pass.
     */
    public ZalmerioReader getGeneralNextReader() {
        if (charStream != null && charStream.isEof() == false && charStream.isError() == false ||
                charStream == null ||
                charStream.isEof() == false && charStream.isError() == false) {
            updateCurrentDsWithCpuLimitation(currentFileDs);
            try {
                if (charStream == null) {
                    // The source is positioned only when the stream is first created. An explicit
                    // minimum ref wins. Otherwise indexing resumes from the previously stored max
                    // ref key, and a blank key starts from the source's current position.
                    if (minCsDataRef != null) {
                        generalDS.goToByRef(minCsDataRef);
                    } else if (previousMaxRefKey != null && previousMaxRefKey.length() > 0) {
                        DataReference maxRef = DataReference.createInstanceFromKey(previousMaxRefKey);
                        if (maxRef != null) {
                            generalDS.goToByRef(maxRef);
                        }
                    }
                    charStream = createZalmerioCharStream();
                } else {
                    initZalmerioCharStream(charStream);
                }
                // A fresh reader wraps the same stream on every call. On failure reader is set to
                // null, which the caller treats as no more documents.
                reader = new ZalmerioReader(charStream);
            } catch (Exception e) {
                log.error("Failed to getGeneralNextReader for log " + getIndexNameAndId(), e);
                reader = null;
            }
            return reader;
        }
        return null;
    }

    /**
     * Moves to the next file source once the current stream is exhausted or missing. Otherwise it
     * returns the existing reader so the caller keeps reading the current file.
     */
    public Reader getNextReader() {
        if (charStream == null ||
                charStream.isEof() == true ||
                charStream.isError() == true) {
            if (currentFileDs != null) {
                currentFileDs.dispose();
            }
            // A stream error stops the multi-file walk instead of skipping to the next file.
            if (charStream != null && charStream.isError() == true) {
                return null;
            }
            FileDataReference ref = getNextDataSource();
            // Once the position passes the last file source, null marks the end of input.
            if (currentFileDSpos >= fileDsCount) {
                return null;
            }
            try {
                updateCharStream(ref);
                if (reader == null) {
                    reader = new ZalmerioReader(charStream);
                }
                // The position advances only after the stream was set up successfully. A failure
                // returns null without consuming the slot.
                currentFileDSpos++;
            } catch (Exception e) {
                return null;
            }
        }
        return reader;
    }

    /**
     * Maps a stored key back to a reference of the general source's type. Returns null for other
     * source types.
     */
    protected DataReference createGeneralReference(String refKey) {
        if (generalDS instanceof WinEventDataSource) {
            return WinEventDataReference.createWinEventDataReference(refKey, -1);
        }
        if (generalDS instanceof OnlineDBDataSource) {
            return OnlineDBDataReference.createOnlineDbDataReference(refKey);
        }
        if (generalDS instanceof StoreDataSource) {
            return StoreFileDataReference.createStoreFileDataReference(refKey);
        }

        return null;
    }

    public Document createGeneralNextDocument() {
        if (charStream != null) {
            charStream.resetEob();
        }
        ZalmerioReader r = getGeneralNextReader();

        if (r == null) {
            return null;
        }
        charStream.update();

        // General documents always use mapping version 0 and are marked non-dynamic.
        Document doc = ZalmerioDocument.Document(lbm, r, 0, cal, new ZalmerioDocument.ZalmerioDocumentInfo(false));
        ZalmerioCharStream cs = this.reader.getCs();
        String refKey = cs.getRefKey();
        File file = cs.getFile();
        String fileName = file.getName();
        String length = String.valueOf(cs.getDataSourceLength());
        long endTime = cs.getEndTime();
        Comparator comparator = generalDS.getDataRefComparator();
        DataReference ref = createGeneralReference(refKey);
        if (doPrintStoreLogs && ZalmerioFileHandler.printLog.isDebugEnabled()) {
            ZalmerioFileHandler.printLog.debug(getIndexNameAndId() + " - add document ref = " + cs.getStartRefKey() + " - " + cs.getRefKey() + " from time " + cs.getStartTime() + " - " + cs.getEndTime() +
                    " , length = " + cs.getDataSourceLength() + " , dataSize = " + cs.getIndexedBytes());
        }
        
        // When the stream reports an error, the document is dropped if a max ref was already
        // recorded in this run, or if the new ref differs from the previously stored one.
        // Otherwise, in the unchanged-log case, the document is still returned and only logged
        // when the debug property is on.
        if (STOP_ON_CHARSTREAM_FAILURE && charStream.isError()) {
            boolean doReturn = false;
            if (this.maxRefKey != null) {
                doReturn = true;
            } else if (previousMaxRefKey != null && previousMaxRefKey.equals(ref.getKey()) == false) {
               doReturn = true;
            } else if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeCharStream.printDebug", false)) {
                log.error("Unchanged log - Failed to getNext document with an error for stream  " + getIndexNameAndId());
            }
            if (doReturn) {
                log.error("Failed to getNext document with an error for stream " + getIndexNameAndId());
                return null;
            }
        }

        docCreated = true;
        // The max ref only moves forward by the source's comparator. Out-of-order documents never
        // lower the recorded max key or date in indexingInfo.
        if (maxGeneralRef == null ||
                comparator.compare(ref, maxGeneralRef) == 1) {
            maxGeneralRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
            indexingInfo.setMaxRefKey(refKey);
            indexingInfo.setMaxDate(endTime);
        }
        return doc;
    }

    public Document createNextDocument() {
        if (cancel) {
            return null;
        }
        if (generalDS != null) {
            return createGeneralNextDocument();
        } else {
            return createMultiFileNextDocument();
        }
    }

    /**
     * Produces the next document from the file-by-file walk. A null return means end of input, an
     * error, or a changed dynamic file.
     */
    public Document createMultiFileNextDocument() {
        if (charStream != null) {
            charStream.resetEob();
        }
        boolean isDynamic = false;
        try {
            if (mfds != null) {
                if (mfds != null && mfds.isDynamicFile()) {
                    isDynamic = true;
                    // A changed dynamic file returns null with flags set, so the caller
                    // re-resolves the data source and the last indexed position before continuing.
                    if (currentFileDs != null && currentFileDs.dsChanged()) {
                        if (writeDebug) {
                            debugLog.error(getIndexNameAndId() + " - createMultiFileNextDocument(): current file ds " + getFileDsDescription(currentFileDs) + " changed");
                        }
                        dsChanged = true;
                        findLastIndexDataSource = true;
                        updateDataSource = true;
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // Failures while checking for changes are only logged, and indexing continues with the
            // current reader.
            log.error("Failed to update data source for log " + getIndexNameAndId(), e);
        }
        
        
        ZalmerioReader r = (ZalmerioReader) getNextReader();

        if (r == null) {
            return null;
        }
        charStream.update();
        if (STOP_ON_CHARSTREAM_FAILURE && charStream.isError()) {
            log.error("Failed to getNext document with an error for stream " + getIndexNameAndId());
            return null;
        }
        ZalmerioDocument.ZalmerioDocumentInfo docInfo = new ZalmerioDocument.ZalmerioDocumentInfo(isDynamic);
        // The document records the current file-name mapping version, and whether the file is
        // dynamic, so it can be resolved later.
        Document doc = ZalmerioDocument.Document(lbm, r, fileNamesMapper.getCurrentFileNamesMappingVersion(), cal, docInfo);

        docCreated = true;
        ZalmerioCharStream cs = this.reader.getCs();
        String refKey = cs.getRefKey();

        long endTime = cs.getEndTime();
        File file = cs.getFile();
        String fileName = file.getName();
        String length = String.valueOf(cs.getDataSourceLength());
        Comparator comparator = mfds.getDataRefComparator();
        // The reference is built from the key and file name alone, only for comparison against
        // maxRef.
        MultiFilesDataReference ref = MultiFilesDataReference.createFileDataReference(refKey, fileName, -1);
        if (this.maxRef == null ||
                comparator.compare(ref, this.maxRef) == 1) {
            this.maxRef = ref;
            this.maxRefFile = fileName;
            this.maxRefKey = refKey;
            this.maxRefLength = length;
            indexingInfo.setMaxRefKey(refKey);
            indexingInfo.setMaxDate(endTime);
        }
        return doc;
    }
}
