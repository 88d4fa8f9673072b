package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.LogMergePolicy;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.KeepLastNCommitsDeletionPolicy;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioWinEventCharStream;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipDataSourceWrapper;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.AbstractWinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DefaultIndexer extends IndexAdapter {

    /**
     * The RAM buffer is read from configuration once per instance, with 16 MB as the default.
     */
    public double RAM_BUFFER_SIZE_MB = Configuration.getInstance()
            .getPropertiesManager()
            .getPropertyAsDouble("index.adapters.defaultadapter.ramBufferSizeMB", 16.0);

    /**
     * The default of -1 applies when the property is absent.
     */
    public int MERGE_FACTOR = Configuration.getInstance()
            .getPropertiesManager()
            .getPropertyAsInt("index.adapters.defaultadapter.mergeFactor", -1);

    protected static final Logger log = Logger.getLogger(DefaultIndexer.class);

    protected IndexWriter indexWriter;

    protected KeepLastNCommitsDeletionPolicy commitsDeletionPolicy;

    protected ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();

    protected HashMap dataSourcesToRemove = new HashMap();

    protected HashSet mappedDataSourcesWrappers = new HashSet();

    protected VersionFileNamesMapper fileNamesMapper;

    protected long sizeOfDeletedData = 0;

    protected boolean create = false;

    protected FileDataSource currentFileDs = null;

    protected MultiFilesDataSource mfds = null;

    protected LinearMultiDataSourceManager lmdsm;

    protected LinearDataSource generalDS;

    protected ZalmerioCharStream charStream = null;

    protected int fileDsCount;

    protected Properties maxRefProperties = null;

    protected String previousMaxRefKey;

    /**
     * Sets the cache flag on every unmapped file source among the first fileDsCount wrappers. The
     * return value is the previous flag of the last source changed, or false if none was changed.
     */
    private boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
        boolean previousIsCacheMetadata = false;
        for(int i = 0; i < fileDsCount; i++) {
            DataSourceWrapper dsw = lmdsm.getDataSourceWrapperAt(i);
            DataSource ds = dsw != null ? dsw.getDataSource() : null;
            if (!dataSourceWrapperMapped(dsw) && (ds instanceof FileDataSource)) {
                previousIsCacheMetadata = ((FileDataSource) ds).isCacheMetadata();
                ((FileDataSource) ds).setCacheMetadata(cacheMetadata);
            }
        }
        return previousIsCacheMetadata;
    }

    private void deleteMetaData() {
        try {
            // Removes every ".meta" file in the index directory. Errors are logged and not
            // rethrown.
            File currentDir = new File(directory);
            
            File[] files = currentDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name != null && name.endsWith(".meta");
                }
            });
            if (files != null) {
                for(int i = 0; i < files.length; i++) {
                    FileUtil.deleteFile(files[i]);
                }
            }
        } catch (Exception e) {
            log.error("Failed to remove meta data files during indexing of log " + getIndexNameAndId(), e);
        }
    }

    /**
     * Deletes live documents whose file name is scheduled for removal and records each such name
     * in removedFileNames. Deletions go through indexWriter, so it must already be open. The
     * reader keeps seeing the deleted documents until it is reopened. Any failure stops the scan,
     * and the count reached so far is returned.
     */
    private int removeStaleDocuments(HashSet removedFileNames, IndexReader indexReader) {
        // With nothing scheduled for removal, the index is not scanned at all.
        if (dataSourcesToRemove.isEmpty()) return 0;
        int removedDocs = 0;
        String versionStr = null;
        int fileNameVersion = -1;
        int maxDoc = indexReader.maxDoc();
        String uid;
        // A null liveDocs means the reader has no deletions, so every position below maxDoc is
        // live.
        Bits liveDocs = MultiFields.getLiveDocs(indexReader);
        try {
            HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"uid"});
            for(int i = 0; i < maxDoc; i++) {
                // if there is a deleted doc at position i we do nothing.
                if (liveDocs == null || liveDocs.get(i)) {
                    uid = indexReader.document(i, selector).get("uid");
                    if (uid == null) {
                        if (log.isDebugEnabled()) {
                            log.error("uid = null during data source mapping creation for log " + getIndexNameAndId());
                        }
                        continue;
                    }
                    fileNameVersion = -1;
                    // A uid has the form name@ref, optionally followed by @version. Given
                    // "app.log@123@2", the name is "app.log" and the version is 2. Without a
                    // version, the name is used as is.
                    int firstSepIndex = uid.indexOf("@");
                    int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
                    if (secondSepIndex == -1) {
                        secondSepIndex = uid.length();
                    }
                    String uidFileName = uid.substring(0, firstSepIndex);
                    if (secondSepIndex < uid.length()) {
                        versionStr = uid.substring(secondSepIndex + 1);
                        fileNameVersion = Integer.parseInt(versionStr);
                        // Versioned names are translated to their name in the last indexing
                        // version, so that they can be compared with the keys of
                        // dataSourcesToRemove.
                        uidFileName = fileNamesMapper.getFileNameInLastIndexingVersion(uidFileName, fileNameVersion);
                    }
                    if (dataSourcesToRemove.containsKey(uidFileName)) {
                        if (log.isDebugEnabled()) {
                            log.debug("removeStaleDocuments - removing " + uid + " from index");
                        }
                        indexWriter.deleteDocuments(new Term("uid", uid));
                        removedDocs++;
                        removedFileNames.add(uidFileName);
                    }
                }
            }        
        } catch (Throwable e) {
            log.error("error removing stale documents during indexing of log " + getIndexNameAndId(), e);
        }
        return removedDocs;
    }

    private int removeStaleGeneralDocuments(IndexReader indexReader) {
        if (generalDS instanceof WinEventDataSource) {
            return removeStaleWinEventDocuments(indexReader);
        } else if (generalDS instanceof OnlineDBDataSource) {
            return removeStaleOnlineDbDocuments(indexReader);
        } else if (generalDS instanceof StoreDataSource) {
            return removeStaleStoreDocuments(indexReader);
        } else {
            return 0;
        }
    }

    private int removeStaleWinEventDocuments(IndexReader indexReader) {
        String winEventMaxRefKey = null;
        int removedDocs = 0;
        try {
            DataReference ref = generalDS.getRef();
            // The current position is saved before goStart and restored afterwards, so reading the
            // start reference does not move the caller's cursor.
            generalDS.goStart();
            AbstractWinEventDataReference startRef = (AbstractWinEventDataReference) generalDS.getRef();
            generalDS.goToByRef(ref);
            // Documents whose shifted id is below the first event still present in the source are
            // deleted. If the source has no start reference, minId is -1 and nothing qualifies.
            int minId = startRef == null ? -1 : (int) startRef.getEventID();
            int maxDoc = indexReader.maxDoc();
            String refKey = null;
            int maxId = -1;
            HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"uid", "dataSize", "startRefKey", "lastRefKey"});
            Bits liveDocs = MultiFields.getLiveDocs(indexReader);
            for (int i = 0; i < maxDoc; i++) {
                // if there is a deleted doc at position i we do nothing.
                if (liveDocs == null || liveDocs.get(i)) {
                    String uid = indexReader.document(i, selector).get("uid");
                    refKey = null;
                    if (uid.indexOf("@") >= 0) {
                        int firstSepIndex = uid.indexOf("@");
                        int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
                        if (secondSepIndex == -1) {
                            secondSepIndex = uid.length();
                        }
                        refKey = uid.substring(firstSepIndex + 1, secondSepIndex);
                    }
                    int id = -1;
                    try {
                        int index = uid.lastIndexOf("@");
                        int index1 = uid.lastIndexOf("*;*");
                        // The event id is the number between the last "*;*" and the last "@", plus
                        // MAX_BLOCK_LENGTH. For "x*;*250@k" this is 250 + MAX_BLOCK_LENGTH. A uid
                        // that does not parse is skipped and never affects maxId or deletion.
                        id = Integer.parseInt(uid.substring(index1 + 3, index)) + ZalmerioWinEventCharStream.MAX_BLOCK_LENGTH;
                    } catch (Exception e) {
                        continue;
                    }
                    if (id > maxId) {
                        maxId = id;
                        winEventMaxRefKey = refKey;
                    }
                    if (id < minId) {
                        if (log.isDebugEnabled()) {
                            log.debug("removeStaleDocuments - removing " + uid + " from index");
                        }
                        indexWriter.deleteDocuments(new Term("uid", uid));
                        
                        String dataSizeStr = indexReader.document(i, selector).get("dataSize");
                        if (dataSizeStr != null) {
                            // An empty dataSize counts as zero, and only positive sizes are added
                            // to sizeOfDeletedData.
                            long dataSize = dataSizeStr.length() > 0 ? Long.parseLong(dataSizeStr) : 0;
                            if (dataSize > 0) {
                                sizeOfDeletedData += dataSize;
                            }
                        } else {
                            try {
                                String startRefKey = indexReader.document(i, selector).get("startRefKey");
                                int index = startRefKey.lastIndexOf("*;*");
                                int firstEventId = Integer.parseInt(startRefKey.substring(index + 3)) +
                                        ZalmerioWinEventCharStream.MAX_BLOCK_LENGTH;
                                String lastRefKey = indexReader.document(i, selector).get("lastRefKey");
                                index = lastRefKey.lastIndexOf("*;*");
                                int lastEventId = Integer.parseInt(lastRefKey.substring(index + 3)) +
                                        ZalmerioWinEventCharStream.MAX_BLOCK_LENGTH;
                                if (firstEventId != -1 && lastEventId != -1 && lastEventId > firstEventId) {
                                    long eventSize = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("winEvent.eventSize",
                                            -1);
                                    // A missing or non-positive winEvent.eventSize turns the
                                    // estimate off, and nothing is added.
                                    if (eventSize > 0) {
                                        // Without a stored dataSize, the deleted size is estimated
                                        // from the event span. MAX_BLOCK_LENGTH was added to both
                                        // ids, so it cancels out here. For example, ids 1000 and
                                        // 1500 with eventSize 200 give 500 * 200 = 100000.
                                        // eventSize is a long, so the product is computed as a
                                        // long.
                                        long docDataSize = (lastEventId - firstEventId) * eventSize;
                                        sizeOfDeletedData += docDataSize;
                                    }
                                }
                            } catch (Throwable e) {
                                log.error("Failed to get ref keys from win event index for log " + getIndexNameAndId(), e);
                            }
                        }
                        removedDocs++;
                    }
                }
            }
        } catch (Exception e) {
            log.error("error removing stale win event documents during indexing of log " + getIndexNameAndId(), e);
        }
        // previousMaxRefKey is overwritten only when a parsable uid was found, so an empty index
        // keeps the earlier value.
        if (winEventMaxRefKey != null) {
            previousMaxRefKey = winEventMaxRefKey;
        }
        return removedDocs;
    }

    private int removeStaleOnlineDbDocuments(IndexReader indexReader) {
        DataReference maxOnlineDbRef = null;
        int removedDocs = 0;
        try {
            generalDS.goStart();
            // The cursor steps forward and back from the start before the start reference is read;
            // the order of these calls is kept.
            generalDS.next();
            generalDS.prev();
            DataReference startRef = generalDS.getRef();
            Comparator comp = generalDS.getDataRefComparator();
            int maxDoc = indexReader.maxDoc();
            Term term = null;
            HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"uid", "dataSize"});
            Bits liveDocs = MultiFields.getLiveDocs(indexReader);
            for (int i = 0; i < maxDoc; i++) {
                // if there is a deleted doc at position i we do nothing.
                if (liveDocs == null || liveDocs.get(i)) {
                    String refKey = indexReader.document(i, selector).get("uid");
                    term = new Term("uid", refKey);
                    // Only the part between the first and second "@" is the reference key. A uid
                    // without "@" is used whole.
                    if (refKey.indexOf("@") >= 0) {
                        int firstSepIndex = refKey.indexOf("@");
                        int secondSepIndex = refKey.indexOf("@", firstSepIndex + 1);
                        if (secondSepIndex == -1) {
                            secondSepIndex = refKey.length();
                        }
                        refKey = refKey.substring(firstSepIndex + 1, secondSepIndex);
                    }
                    DataReference currRef = OnlineDBDataReference.createOnlineDbDataReference(refKey);
                    // Documents older than the source's start reference are deleted. The remaining
                    // ones feed the running maximum, which becomes previousMaxRefKey only if at
                    // least one document survived.
                    if (comp.compare(startRef, currRef) > 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("removeStaleDocuments - removing " + term + " from index");
                        }
                        indexWriter.deleteDocuments(term);
                        String dataSizeStr = indexReader.document(i, selector).get("dataSize");
                        long dataSize = dataSizeStr != null && dataSizeStr.length() > 0 ? Long.parseLong(dataSizeStr) : 0;
                        if (dataSize > 0) {
                            sizeOfDeletedData += dataSize;
                        }
                        removedDocs++;
                    } else if (maxOnlineDbRef == null) {
                        maxOnlineDbRef = currRef;
                    } else if (comp.compare(currRef, maxOnlineDbRef) > 0) {
                        maxOnlineDbRef = currRef;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error removing stale win event documents of log " + getIndexNameAndId(), e);
        }
        if (maxOnlineDbRef != null) {
            previousMaxRefKey = maxOnlineDbRef.getKey();
        }
        return removedDocs;
    }

    private int removeStaleStoreDocuments(IndexReader indexReader) {
        DataReference maxStoreRef = null;
        int removedDocs = 0;
        boolean closeIndexWriter = false;
        try {
            generalDS.goStart();
            DataReference startRef = generalDS.getRef();
            Comparator comp = generalDS.getDataRefComparator();
            //check if current index max ref is still current - if not all indexed 
            //data corresponds to not current log source and should be deleted
            if (maxRefProperties != null) {
                String indexMaxRefKey = maxRefProperties.getProperty("maxRefKey");
                if (indexMaxRefKey != null) {
                    DataReference indexMaxRef = StoreFileDataReference.createStoreFileDataReference(indexMaxRefKey);
                    //we should reindex everything because log source was changed
                    if (indexMaxRef  != null && comp.compare(startRef, indexMaxRef) > 0) {
                        // Integer.MAX_VALUE is not a real document count. It tells the caller that
                        // the newest indexed reference is older than the source's current start,
                        // so the whole index belongs to a replaced log source and must be rebuilt.
                        // This return skips the scan and leaves previousMaxRefKey unchanged.
                        return Integer.MAX_VALUE;
                    }
                }
            }
            int maxDoc = indexReader.maxDoc();
            Term term = null;
            HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"startRefKey", "dataSize"});
            Bits liveDocs = MultiFields.getLiveDocs(indexReader);
            // A writer opened here exists only for these deletions. The finally block closes it
            // and resets the field to null, so the writer state the caller had is kept.
            if (indexWriter == null) {
                initIndexWriter();
                closeIndexWriter = true;
            }
            for (int i = 0; i < maxDoc; i++) {
                // if there is a deleted doc at position i we do nothing.
                if (liveDocs == null || liveDocs.get(i)) {
                    String refKey = indexReader.document(i, selector).get("startRefKey");
                    // Deletion is by startRefKey, so every document that shares that start key is
                    // removed together.
                    term = new Term("startRefKey", refKey);
                    DataReference currRef = StoreFileDataReference.createStoreFileDataReference(refKey);
                    if (comp.compare(startRef, currRef) > 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("removeStaleDocuments - removing " + term + " from index");
                        }
                        indexWriter.deleteDocuments(term);
                        String dataSizeStr = indexReader.document(i, selector).get("dataSize");
                        long dataSize = dataSizeStr != null && dataSizeStr.length() > 0 ? Long.parseLong(dataSizeStr) : 0;
                        if (dataSize > 0) {
                            sizeOfDeletedData += dataSize;
                        }
                        removedDocs++;
                    } else if (maxStoreRef == null) {
                        maxStoreRef = currRef;
                    } else if (comp.compare(currRef, maxStoreRef) > 0) {
                        maxStoreRef = currRef;
                    }
                }
            }
        } catch (Exception e) {
            log.error("error removing stale store documents of log " + getIndexNameAndId(), e);
        } finally {
            if (closeIndexWriter && indexWriter != null) {
                try {
                    indexWriter.close();
                    indexWriter = null;
                } catch (IOException e) {
                    log.error("Failed to close deleting index writer for " + getIndexNameAndId(), e);
                }
            }
        }
        if (maxStoreRef != null) {
            previousMaxRefKey = maxStoreRef.getKey();
        }
        return removedDocs;
    }

    private FileDataSourceMetaData getMetaData(File file) {
        return (FileDataSourceMetaData) MetaDataReader.readMetaData(file);
    }

    private DataSourceWrapper getDataSourceWrapper(DataSourceMetaData meta) {
        return getDataSourceWrapper(meta, new HashSet());
    }

    /**
     * Matching is delegated to the multi-file source. The given set holds wrappers that are
     * already claimed.
     */
    private DataSourceWrapper getDataSourceWrapper(DataSourceMetaData meta, HashSet mappedDataSourcesWrappers) {
        return mfds.getDataSourceByMetaData(meta, mappedDataSourcesWrappers, false);
    }

    /**
     * The wrapper registered under the metadata's source name is tried first, then every other
     * file wrapper. A match is added to mappedDataSourcesWrappers, so each wrapper can be claimed
     * by only one metadata entry.
     */
    private DataSourceWrapper getDataSourceWrapper0(DataSourceMetaData meta) {
        int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
        DataSourceWrapper dsw = null;
        if (index >= 0) {
            dsw = lmdsm.getDataSourceWrapperAt(index);
            if (!dataSourceWrapperMapped(dsw) && 
                    ((dsw instanceof ZipDataSourceWrapper) ||
                    (dsw.getDataSource() instanceof FileDataSource)) && 
                    dsw.metaDataMatches(meta)) {
                mappedDataSourcesWrappers.add(dsw);
                return dsw;
            }
        }
        for(int i = 0; i < fileDsCount; i++) {
            // Skips the index already tested above. When no wrapper matched the name (index < 0),
            // all wrappers are scanned.
            if (index < 0 || i != index) {
                dsw = lmdsm.getDataSourceWrapperAt(i);
                if (!dataSourceWrapperMapped(dsw) && 
                        ((dsw instanceof ZipDataSourceWrapper) ||
                        (dsw.getDataSource() instanceof FileDataSource)) && 
                        dsw.metaDataMatches(meta)) {
                    mappedDataSourcesWrappers.add(dsw);
                    return dsw;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getDataSourceWrapper0, this does not check or update the mapped set.
     */
    private boolean dataSourceMatches(int i, DataSourceMetaData meta) {
        DataSourceWrapper dsw = lmdsm.getDataSourceWrapperAt(i);
        if (((dsw instanceof ZipDataSourceWrapper) ||
                (dsw.getDataSource() instanceof FileDataSource)) && 
                dsw.metaDataMatches(meta)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean dataSourceWrapperMapped(DataSourceWrapper dsw) {
        return mappedDataSourcesWrappers.contains(dsw);
    }

    public String getCurrentReaderAsString() {
        // Requires charStream to be set. The result is the file path, then ";", then the stream's
        // start reference key.
        return charStream.getFile().getPath() + ";" + charStream.getStartRefKey();
    }

    public boolean hasNext() {
        return false;
    }

    /**
     * Assumes a writer is open. Calling this after the writer has been cleared fails.
     */
    public synchronized void close() throws IOException {
        indexWriter.close();
    }

    @Override
    public synchronized void optimize() throws IOException {
        optimize(false);
    }

    public synchronized void optimize(boolean keepLastCommitOnly) throws IOException {
    }

    public synchronized void openAndCloseWriter() throws IOException {
        openAndCloseWriter(true);
    }

    // Opens a writer on the index directory and closes it right away, applying the deletion policy.
    public synchronized void openAndCloseWriter(boolean keepLastCommitOnly) throws IOException {
        // Does nothing while a writer is already open, so a live writer is never replaced. The
        // finally block always closes and clears the writer, even when construction fails.
        if (indexWriter == null) {
            try {
                Directory fsDirectory = DefaultIndexingHelper.open(new File(directory),
                        DefaultIndexingHelper.getLockFactory());
                commitsDeletionPolicy = new KeepLastNCommitsDeletionPolicy();
                // Keeping a single commit lets closing the writer prune older commit points from
                // the directory.
                if (keepLastCommitOnly) {
                    commitsDeletionPolicy.setNumberOfCommitsToKeep(1);
                }
                IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_40, analyzer);
                iwc.setIndexDeletionPolicy(commitsDeletionPolicy);
                iwc.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
                // In CREATE mode, the existing index contents are discarded when the writer opens.
                if (create) {
                    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                } else {
                    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
                }
                LogMergePolicy logMergePolicy = new LogMergePolicy() {
                    protected long size(SegmentInfoPerCommit info) throws IOException {
                        return DefaultIndexer.this.MERGE_FACTOR;
                    }
                };
                logMergePolicy.setUseCompoundFile(true);
                logMergePolicy.setNoCFSRatio(1.0);
                // The document-count merge policy is the one installed. It always writes compound
                // files, because a NoCFSRatio of 1.0 allows them for segments of any size.
                LogDocMergePolicy logDocMergePolicy = new LogDocMergePolicy();
                logDocMergePolicy.setUseCompoundFile(true);
                logDocMergePolicy.setNoCFSRatio(1.0);
                iwc.setMergePolicy(logDocMergePolicy);
                indexWriter = new IndexWriter(fsDirectory, iwc);
            } finally {
                if (indexWriter != null) {
                    indexWriter.close();
                }
                indexWriter = null;
            }
        }
    }

    public void addDocument(Document doc) throws IOException {
        indexWriter.addDocument(doc);
    }

    public void removeDocument(Document doc) throws IOException {
    }

    protected IndexedObject createIndexedObject(LinearBrowsingManager lbm) {
        return new IndexedObject(lbm);
    }

    protected IndexedObject createIndexedObject(String lbmId) {
        return new IndexedObject(lbmId);
    }

    @Override
    public boolean isIndexed(IndexedObject o) {
        String lbmId = o.getId();
        LogIndexingInfo logIndexingInfo = getLogIndexingInfo(lbmId);
        // A cached indexing record short-circuits the check. Otherwise the helper inspects the
        // index itself.
        if (logIndexingInfo != null && logIndexingInfo.isIndexed()) {
            return true;
        }
        return DefaultIndexingHelper.isIndexed(o);
    }

    @Override
    public boolean isIndexed(IndexedObject o, boolean forceSearchEngineValidation) {
        return DefaultIndexingHelper.isIndexed(o, forceSearchEngineValidation);
    }

    @Override
    public IndexInformation getIndexInformation(IndexedObject o) {
        return DefaultIndexingHelper.getIndexInformation(o);
    }

    public FileDataSource getCurrentFile() {
        return currentFileDs;
    }

    public void setCurrentFile(FileDataSource currentFileDs) {
        this.currentFileDs = currentFileDs;
    }

    protected double cpuLimit = -1;

    protected long minCalls = 1;

    protected long minTime = 1;

    public double getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(double cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public long getMinCalls() {
        return minCalls;
    }

    public void setMinCalls(long minCalls) {
        this.minCalls = minCalls;
    }

    public long getMinTime() {
        return minTime;
    }

}
