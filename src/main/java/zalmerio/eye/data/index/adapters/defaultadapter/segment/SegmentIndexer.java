/*
 * Indexes one segment of a log's search index, as a child of a parent indexer that owns the full
 * index. It changes the base indexer's directory, properties, reader, checks and indexed-object
 * identity so they point at one segment. While indexing, doIndexing periodically compares the
 * segment's disk and buffer size and document count against its limits, and checks that its
 * recorded time zone and token settings still match. When a limit is reached or a setting differs,
 * it closes the segment and marks the data as not fully consumed. updateSegmentIndex drives an
 * update pass, handles failures according to the corrupted-index action, and afterwards saves
 * segment metadata and the stored document count.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.segment;

import java.io.File;
import java.io.StreamCorruptedException;
import java.util.Properties;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexingInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.KeepLastNCommitsDeletionPolicy;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;

public class SegmentIndexer extends DefaultIndexer {    
    /**
     * Gets its index-complete file rewritten on each commit of this segment, before the base
     * commit handling.
     */
    protected DefaultIndexer parentIndexer;
    
    protected IndexSegmentInfo segmentInfo;
    
    /**
     * Share of the maximum segment size to index between two size checks; zero or less turns off
     * interval tuning and leaves the fixed default of 100.
     */
    protected int checkSegmentSizePercentage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.checkSegmentSizePercentage", 10);
    protected int numberOfIterationsBetweenChecks = 100;
    protected int maxNumberOfIterationsBetweenChecks = 500;        
    /**
     * Starts at -1 so the first doIndexing call always checks the segment size.
     */
    protected int numberOfIterations = -1;
    /**
     * Cached values from the last size check, compared against the limits before anything else in
     * doIndexing and cleared by resetCounters.
     */
    protected long currentSegmentSize = 0L;
    protected long currentSegmentDocs = 0L;
 
    /**
     * Checked against the segment's own recorded flags, so a segment only keeps growing while
     * these settings match the ones it was created with.
     */
    protected boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
    protected boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeNullSearch", false);
    
    /**
     * Turns off lbm disposal and the main-indexer role for this child, then sizes the check
     * interval from the maximum block length because no average document size is known yet.
     */
    public SegmentIndexer(DefaultIndexer parentIndexer, IndexSegmentInfo segmentInfo) {
        this.parentIndexer = parentIndexer;
        this.segmentInfo=segmentInfo;
        setDisposeLbm(false);
        setMainIndexer(false);        
        updateNumberOfIterationsBetweenChecks(-1);                
    }
    
    /**
     * Sets how many doIndexing calls pass between size checks to the number of documents that fill
     * the configured share of the segment, capped at maxNumberOfIterationsBetweenChecks. For
     * example, a 100,000,000-byte limit at 10 percent with 50,000-byte documents gives 10,000,000
     * / 50,000 = 200 calls. If the result rounds down to 0, or the inputs are not positive, the
     * previous interval is kept.
     */
    protected void updateNumberOfIterationsBetweenChecks(long docSize) {
        if (segmentInfo == null || checkSegmentSizePercentage <= 0) {
            return;
        }
        
        if (docSize == -1) {
            docSize = ZalmerioSimpleCharStream.MAX_BLOCK_LENGTH;
        }
        
        long maxSegmentSize= segmentInfo.getMaxSegmentSize();
        if (docSize <= 0 || maxSegmentSize <= 0) {
            return;
        }
        
        final double percentage = (double)checkSegmentSizePercentage / 100.0;
        final long n = (long)(((double)maxSegmentSize * percentage) / (double)docSize);
        if (n > 0) {
            numberOfIterationsBetweenChecks = (int)n;
            if (numberOfIterationsBetweenChecks > maxNumberOfIterationsBetweenChecks) {
                numberOfIterationsBetweenChecks = maxNumberOfIterationsBetweenChecks;
            }            
        }               
    }

    @Override
    protected void resetCounters() {
        super.resetCounters();
        currentSegmentSize = 0L;
        currentSegmentDocs = 0L;
    }
    
    @Override
    protected String getIndexDirectory() {
        if (getSegmentInfo().isTemporary()) {
            // Temporary segments get an underscore before the segment id, so their directory is
            // kept apart from the finished segment with the same id.
            return DefaultIndexingHelper.getObjectIndexDirectory(create, lbm.getId(), "_"+segmentInfo.getSegmentIdAsString());
        }
        else {
            return DefaultIndexingHelper.getObjectIndexDirectory(create, lbm.getId(), segmentInfo.getSegmentIdAsString());
        }
    }
    
    protected String getDirectory() {
        return directory;
    }
    
    @Override
    protected Properties getIndexProperties() {
        return DefaultIndexingHelper.getIndexProperties(lbm.getId(), segmentInfo.getSegmentIdAsString());
    }
    
    @Override
    protected boolean doIndexing() {
        // Segment limits are applied only to non-temporary segments with no max CS data ref;
        // otherwise indexing goes on without checks.
        if (indexWriter == null) {
            return false;
        }
        
        if (getMaxCsDataRef() == null && !segmentInfo.isTemporary()) {

            // Uses the counters cached at the last check, so a segment already marked closed or
            // over its limits stops before any new check runs.
            if (isClosed() || currentSegmentSize > segmentInfo.getMaxSegmentSize() || (segmentInfo.getMaxSegmentDocs() > 0 && currentSegmentDocs > segmentInfo.getMaxSegmentDocs())) {
                getSegmentInfo().close();
                // Flags that old commits are kept, either more than one or by age, so a later
                // updateSegmentIndex can reopen the writer once the age limit has passed.
                if (commitsDeletionPolicy.getNumberOfCommitsToKeep() > 1 || commitsDeletionPolicy.getMaxCommitAgeToKeep() != -1) {
                    getSegmentInfo().setHasPendingCommitsDeletions(true);
                }
                // Marks the data as not fully consumed so the remaining input can go to a
                // following segment.
                getIndexingInfo().setAllDataConsumed(false);
                return false;                  
            }
            // the first iteration always checks the segment size
            boolean checkSegmentSize = numberOfIterations == -1;
            
            ++numberOfIterations;                                                
            // After the first call, a check runs once per interval, which is then recomputed from
            // the stream's average document size. For example, with an interval of 200, calls 1 to
            // 199 skip the check and call 200 runs it and resets the count to 0.
            if (!checkSegmentSize && numberOfIterations >= numberOfIterationsBetweenChecks) {
                checkSegmentSize = true;
                numberOfIterations = 0;
                updateNumberOfIterationsBetweenChecks(charStream.getAvgDocSize()); 
            }                

            boolean segmentSizeReached = false;
            boolean segmentMaxDocsReached = false;    
            if (checkSegmentSize) {
                segmentSizeReached = segmentSizeReached();
                segmentMaxDocsReached = segmentMaxDocsReached();
            }
            
            boolean doIndexing = !(segmentSizeReached || segmentMaxDocsReached);   
            if (doIndexing) {
                // A segment whose time zone or token settings differ from the current ones is
                // closed as well, so all documents in one segment share these settings.
                doIndexing = timeZonesMatch() && splitIpTokensMatch() && optimizeNullSearchMatch();
            }
            if (!doIndexing) {
                getSegmentInfo().close();
                if (commitsDeletionPolicy.getNumberOfCommitsToKeep()>1 || commitsDeletionPolicy.getMaxCommitAgeToKeep()!=-1) {
                    getSegmentInfo().setHasPendingCommitsDeletions(true);
                }
                getIndexingInfo().setAllDataConsumed(false);
                return false;
            }
            // Reached only when the segment may take more data.
            getSegmentInfo().setActive();
        }
        
        return true;
    }
    
    protected boolean timeZonesMatch() {
        String currTimeZoneId = getSegmentInfo().getTimeZoneId();
        String lbmTimeZoneId = lbm.getTimeZone().getID();
        return DateUtil.timeZoneMatches(currTimeZoneId, lbmTimeZoneId);
    }
    
    protected boolean splitIpTokensMatch() {        
        return getSegmentInfo().isSplitIpTokens()==splitIpTokens;
    }
    
    protected boolean optimizeNullSearchMatch() {
        return getSegmentInfo().isOptimizeNullSearch()==optimizeNullSearch;
    }
    
    protected boolean isLatestVersion() {
        return getSegmentInfo().getVersion()==1;
    }
    
    @Override
    protected boolean isClosed() {
        return getSegmentInfo().isClosed();
    }    
    
    /**
     * Clears the stream's Eob marker before fetching the next reader. For dynamic files whose data
     * source changed, it sets flags so the last indexed data source is searched again.
     */
    protected void updateCharStream() {
        if (charStream != null) {
            charStream.resetEob();
        }

        try {
            if (mfds != null && mfds.isDynamicFile()) {
                if (currentFileDs != null && currentFileDs.dsChanged()) {
                    dsChanged = true;
                    findLastIndexDataSource = true;
                }
            }
        }
        catch (Exception e) {
            log.error("Failed to update data source for " + (lbm != null ? lbm.getId() : "NA"), e);
        }

        getNextReader();
        if (charStream != null) {
            charStream.update();
        }            
    }        
    
    public int updateSegmentIndex() {
        IndexSegmentInfo segInfo = getSegmentInfo();
        // A segment marked for deletion is reported as updated without doing any work.
        if (segInfo.isMarkedForDeletion()) {
            return UPDATE_INDEX_RESULT_OK;
        }
        
        if (indexingInfo == null) {
            indexingInfo = new IndexingInfo();
        }
        else {
            // Reuses the file name mapping from an earlier pass so file names stay consistent
            // across passes.
            fileNamesMapper = indexingInfo.getFileNamesMapper();
        }
        
        int updateResult = super.updateIndex();
        
        if (updateResult != UPDATE_INDEX_RESULT_OK) {            
            AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", getIndexNameAndId()+" and segement " + segInfo.getSegmentIdAsString() + " is unable to update index , currently fix is " + actionByCorruptedIndex, lbm));
            
            // On failure, "fix" runs an index check and records that a fix ran, "delete" releases
            // the default searcher and removes this segment's index; either way the failure code
            // is returned.
            if (actionByCorruptedIndex.equals("fix")) {
                try {
                    checkIndex();
                }
                catch (StreamCorruptedException se) {
                    log.error("Failed to run check index on log " + getIndexNameAndId(), se);
                }                        
                catch (Exception e) {
                    log.error("Failed to run check index on log " + getIndexNameAndId(), e);
                }
                indexFixRan = true;                
            } 
            else if (actionByCorruptedIndex.equals("delete")) {
                if (lbm.getId() != null) {
                    SearchEngineManager.getInstance().releaseDefaultSearcher(lbm.getId());
                }
                removeIndex(createIndexedObject(lbm));
            }
            return updateResult;
        }
        
        indexingInfo.setNumberOfDeletedDocuments(numDeletedDocs);
        indexingInfo.setNumberOfDocumentsAfterIndexing(numDocs);

        Properties prop = updatePreviousMaxRef();
        // The document count stored on a previous pass; stays -1 if missing or unparsable, which
        // then always counts as a change.
        String numDocsProp = (prop != null) ? prop.getProperty("numDocs", null) : null;
        int numDocsOrg = -1;
        if (numDocsProp != null && numDocsProp.length() > 0) {
            try {
                numDocsOrg = Integer.parseInt(numDocsProp);
            }
            catch (Throwable t) {
                log.error("Failed to parse number of documents " + numDocsProp, t);
            }
        }

        if (segInfo.isClosed()) {
            // For closed segments only, the stored count is rewritten when it differs from
            // numDocs, when documents were deleted, or when old commits were cleaned up. For
            // example, a stored "1000" with numDocs 1000 and no deletions leaves the file as it
            // is.
            boolean doSaveMaxRef = (numDocsOrg!=numDocs);
            if (numDeletedDocs > 0) {
                segInfo.setHasPendingCommitsDeletions(true);
                try {
                    IndexSegmentInfo.saveIndexSegmentInfo(segInfo, directory);
                    doSaveMaxRef = true;
                }
                catch (Exception e) {
                    log.error("Failed to save segment info " + lbm.getName(), e);
                }
            } 
            else if (segInfo.isHasPendingCommitsDeletions()) {
                if (commitsDeletionPolicy == null) {
                    commitsDeletionPolicy = new KeepLastNCommitsDeletionPolicy();
                }
                // Cleanup runs only with an age limit set and once at least that many milliseconds
                // have passed since the segment's last update date.
                if (commitsDeletionPolicy.getMaxCommitAgeToKeep() != -1 && (System.currentTimeMillis() - segInfo.getSegmentUpdateDate())>=commitsDeletionPolicy.getMaxCommitAgeToKeep()) {
                    boolean doSaveSegmentOnError = true;
                    try {                        
                        // The flag is cleared before the writer is reopened. If the reopen throws,
                        // the segment info is still saved, and any failure of that save is
                        // ignored.
                        segInfo.setHasPendingCommitsDeletions(false);             
                        openAndCloseWriter();
                        doSaveSegmentOnError = false;
                        IndexSegmentInfo.saveIndexSegmentInfo(segInfo, directory);
                        doSaveMaxRef = true;
                    }
                    catch (Throwable t) {
                        if (doSaveSegmentOnError) {
                            try {
                                IndexSegmentInfo.saveIndexSegmentInfo(segInfo, directory);
                            }
                            catch (Exception e2) {
                            }
                        }

                        log.error("Failed to refresh index " + lbm.getName(), t);
                        indexingInfo.addErrorMessage("Failed to refresh index " + getIndexNameAndId());
                    } 
                }      
            }

            if (doSaveMaxRef && prop != null) {
                prop.put("numDocs", String.valueOf(numDocs));
                try {
                    saveMaxRef(prop);
                }
                catch (Exception e) {
                    log.error("Failed to save max ref properties file", e);
                }
            }
        }   
        return UPDATE_INDEX_RESULT_OK;
    }
    
    /**
     * Returns false when a max CS data ref is set. Otherwise the size is the directory's size on
     * disk plus the writer's RAM buffer: 90,000,000 bytes on disk plus 12,000,000 buffered reaches
     * a 100,000,000 limit. The sum is cached in currentSegmentSize for the next doIndexing call.
     */
    protected boolean segmentSizeReached() {
        if (getMaxCsDataRef() != null) {
            return false;
        }
        
        long maxSegmentSize = segmentInfo.getMaxSegmentSize();
        long ramSize = indexWriter.ramSizeInBytes();
        long segmentSize = FileUtil.getFileSize(new File(directory));
        
        currentSegmentSize = segmentSize + ramSize;
        return currentSegmentSize >= maxSegmentSize;
    }
    
    /**
     * Returns false when a max CS data ref is set or no document limit exists (zero or less).
     * Otherwise it subtracts the deleted count from the writer's count: 5,000 minus 200 gives
     * 4,800, below a limit of 5,000.
     */
    protected boolean segmentMaxDocsReached() { 
        if (getMaxCsDataRef() != null) {
            return false;
        }
     
        long maxSegmentDocs = segmentInfo.getMaxSegmentDocs();
        if (maxSegmentDocs <= 0) {
            return false;
        }
        
        long numDocs = indexWriter.numDocs();
        long numDeletedDocs = indexingInfo.getNumberOfDeletedDocuments();
        long segmentDocs = numDocs - numDeletedDocs;

        return segmentDocs >= maxSegmentDocs;        
    }        
    
    @Override
    protected IndexedObject createIndexedObject(LinearBrowsingManager lbm) {
        // The segment id becomes the secondary id, so the indexed object, and a removal through
        // it, refers to this segment.
        IndexedObject indexedObject = super.createIndexedObject(lbm);
        String segmentId = segmentInfo.getSegmentIdAsString();
        
        indexedObject.setSecondaryId(segmentId);
        return indexedObject;
    }

    @Override
    protected IndexedObject createIndexedObject(String lbmId) {
        IndexedObject indexedObject = super.createIndexedObject(lbmId);
        String segmentId = segmentInfo.getSegmentIdAsString();
        
        indexedObject.setSecondaryId(segmentId);
        return indexedObject;
    }    
    
    protected IndexReader getIndexReader(String lbmId, Directory fsDirectory, boolean readOnly) throws Exception {
        String segmentId = segmentInfo.getSegmentIdAsString();        
        // Opens the reader through the helper using the log id together with this segment's id.
        return DefaultIndexingHelper.openIndexReader(lbmId, segmentId, fsDirectory, false);
    }
        
    @Override
    protected void updateSaveMaxRef() throws Exception {
        // The base max-ref update runs only when a document was created. The segment info is
        // always refreshed with a new update date and written to the segment directory.
        if (docCreated) {
            super.updateSaveMaxRef();
        }                
        updateSegmentInfo(true);
        IndexSegmentInfo.saveIndexSegmentInfo(getSegmentInfo(), directory);
    }

    @Override
    public Document createNextDocument() {
        Document doc = super.createNextDocument();

        // With STOP_ON_CHARSTREAM_FAILURE set, only a document that was actually created updates
        // the segment's dates and ref keys.
        if (STOP_ON_CHARSTREAM_FAILURE) {
            if (doc != null) {
                updateSegmentInfo(false);
            }
        }
        else {
            updateSegmentInfo(false);
        }

        return doc;
    }    
       
    /**
     * Widens the segment's date range to cover the current start and end times and records ref
     * keys. The first date only moves earlier, the last date only later, and the minimum ref key
     * is set once.
     */
    protected void updateSegmentInfo(boolean updateSegmentUpdateDate) {
        IndexSegmentInfo info = getSegmentInfo();
        
        long startTime = getStartTime();
        long endTime = getEndTime();
        String startRefKey = getStartRefKey();
        long segmentFirstDate = info.getSegmentFirstDate();
        long segmentLastDate = info.getSegmentLastDate();

        if (startTime > 0 && (segmentFirstDate==0 || startTime<segmentFirstDate)) {
            info.setSegmentFirstDate(startTime);
        }
        else if (segmentFirstDate==0 && endTime > 0) {
            // If there is no start time but an end time exists and no first date has been set, 1
            // is stored so the first date becomes non-zero, and the case is logged.
            info.setSegmentFirstDate(1);
            log.error("Critical updateSegmentInfo error: start time is 0 during update of segment info of " + lbmId + ", current info: " + info);
        }
        
        if (endTime > segmentLastDate) {
            info.setSegmentLastDate(endTime);
        }
                
        if (startRefKey != null && info.getSegmentMinRefKey() == null) {
            info.setSegmentMinRefKey(startRefKey);
        }
        
        // Overwritten on each call, so it holds the most recent max ref key.
        if (maxRefKey != null) {
            info.setSegmentMaxRefKey(maxRefKey);
        }
                
        if (updateSegmentUpdateDate) {
            info.setSegmentUpdateDate(System.currentTimeMillis());
        }
    } 
    
    @Override
    protected void checkIndex() throws Exception {                 
        String segmentId = segmentInfo.getSegmentIdAsString();
        // Runs the helper's check on this segment's index only, passing the current status.
        DefaultIndexingHelper.checkIndex(lbm.getId(), segmentId, true, false, this.status);        
    }
    
    @Override
    protected String getIndexNameAndId() {
        String segmentId = segmentInfo.getSegmentIdAsString();
        // Gives text such as "Name (id) segment 3 (total number of segments: 5)", leaving out the
        // total when it is zero or less, and "N/A" when no lbm is set.
        int totalNumberOfSegments = segmentInfo.getTotalNumberOfSegments();
        if (totalNumberOfSegments > 0) {
            segmentId += " (total number of segments: " + totalNumberOfSegments + ")";
        }
        return lbm != null ? lbm.getName() + " (" + lbm.getId() + ") segment " + segmentId : "N/A";
    }

    @Override
    protected void updateUponCommit() {       
        if (parentIndexer != null) {
            // The parent's index-complete file is written before the base commit handling runs.
            parentIndexer.writeIndexCompleteFile();        
        }
        super.updateUponCommit();
    }        

    public IndexSegmentInfo getSegmentInfo() {
        return segmentInfo;
    }

    public void setSegmentInfo(IndexSegmentInfo segmentInfo) {
        this.segmentInfo = segmentInfo;
    }            
}
