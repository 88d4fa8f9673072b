/*
 * Stores computed search results as gzip-compressed Java-serialized records appended to
 * timestamped ".data" files, and reads them back through metadata objects that hold a file name,
 * start offset and length. addData serializes the source name and the data, optionally buffers the
 * bytes in memory until BYTES_TO_FLUSH is passed, writes them at the current append position and
 * returns a meta; getData uses that meta, via readBytes and an optional block cache, to rebuild
 * the object. Metas can be grouped per source in sourcesToMeta, combined by mergeMetaData and
 * rewritten into single records by optimize. maintenance and globalMaintenance delete stale data
 * files by comparing modification times against the run timestamp and the "obj" and "revert"
 * marker files, while files touched in this run are kept fresh. init must run before writing,
 * since it creates the working file names; commit must run before maintenance, or maintenance
 * deletes this run's working files.
 */
package zalmerio.eye.search.computation.store.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.cache.CacheManager;
import zalmerio.eye.cache.CacheManager.CACHE_TTL;
import zalmerio.eye.data.util.functions.ZalmeRioFunctionManager;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.SearchComputationSharedMetaInfo;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.search.computation.store.SharedRepoisotryMergeMetaDataRequest;
import zalmerio.eye.search.computation.store.SharedRepoisotryOptimizeRequest;
import zalmerio.eye.search.computation.store.SharedRepoisotryOptimizeResponse;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

/**
 * Write paths and the kept-open file handle lock on the repository instance; the block cache map
 * has its own lock so unsynchronized reads can share it.
 */
public class SearcComputationSharedFileRepository extends SearcComputationSharedRepository{
    
    
    protected static Logger log = Logger.getLogger(SearcComputationSharedFileRepository.class);

    final public static String REVERT_FILE_NAME = "revert";
    
    /**
     * Orders files newest first: o2 is compared to o1, so a larger lastModified sorts earlier.
     */
    final public static Comparator<File> DATA_FILES_COMPARTOR = new Comparator<File>() {
        public int compare(File o1, File o2) {
            return Long.compare(o2.lastModified(), (o1.lastModified()));
        }
    };
    
    
    /**
     * Age in milliseconds after which unused data files may be deleted. init and globalMaintenance
     * can replace it with the global-cache value; maintenance deletes nothing unless it is
     * positive, and globalMaintenance returns at once when it is negative.
     */
    protected long MAINTENANCE_TIME = 
                                       Configuration.getInstance().getPropertiesManager().
                                       getPropertyAsLong("complexQuery.computation.search.share.file.timeToBackup", 500000l);

    protected long MAINTENANCE_GLOBAL_CACHE_TIME = 
            Configuration.getInstance().getPropertiesManager().
            getPropertyAsLong("complexQuery.computation.search.share.file.globalCache.timeToBackup", 500000l);
    
    protected long MAINTENANCE_MIN_TIME = Configuration.getInstance().getPropertiesManager().
                               getPropertyAsLong("complexQuery.computation.search.share.file.minTimeToBackup", 60000l);
    
    
    
    //by default do not use a write buffer
    protected long BYTES_TO_FLUSH = Configuration.getInstance().getPropertiesManager().
                               getPropertyAsLong("complexQuery.computation.search.share.file.bytesToFlush", -1);
    
    /**
     * Size in bytes of one read-cache block; a value of zero or less leaves the block cache off,
     * because maxBlocksToCache then stays 0.
     */
    protected int BYTES_TO_READ_CACHE = Configuration.getInstance().getPropertiesManager().
            getPropertyAsInt("complexQuery.computation.search.share.file.bytesToReadCache", -1);
    
   
    /**
     * When true, file writes, flushes, reverts and deletions are written to the audit log through
     * logPerfomance.
     */
    protected boolean PRINT_SHARED_FILES = Configuration.getInstance().getPropertiesManager().
            getPropertyAsBoolean("complexQuery.computation.search.share.file.printDebugFiles", false);
    
    /**
     * Chooses whether getData holds the repository lock for the whole read.
     */
    protected boolean SYNC_GET_DATA = Configuration.getInstance().getPropertiesManager().
            getPropertyAsBoolean("complexQuery.computation.search.share.file.getData.sync", true);

    /**
     * Resolved lazily on the first in-memory cached read, from a configured name upper-cased into
     * a CACHE_TTL constant; NONE turns off the memory cache.
     */
    protected CACHE_TTL GLOBAL_CACHE_MEMORY_USE_TYPE = null;
    
    /**
     * Per source, the latest meta registered by updateMetaWithSource, or a multi-meta that gathers
     * several of them.
     */
    protected HashMap<String, SearcComputationSharedFileMeta> sourcesToMeta = new HashMap<String, SearcComputationSharedFileMeta>();
    
    protected HashMap<String, List<SearcComputationSharedFileBlockMeta>> filesBlocks = new HashMap<String, List<SearcComputationSharedFileBlockMeta>>();
    
    /**
     * Names of data files this run wrote or reused; maintenance treats them as live and raises
     * their modification time instead of deleting them.
     */
    protected HashSet<String> fileNamesUsed = new  HashSet<String> ();
    
    /**
     * Block cache keyed by "fileName_blockStart"; every access goes through synchronized(cacheMap)
     * because reads may run without the repository lock.
     */
    protected HashMap<String, FileBlockCache> cacheMap = new HashMap<String, FileBlockCache> ();
    
    /**
     * Run start time in milliseconds, used in the working file name and as the reference time in
     * maintenance; it stays -1 for global-cache readers, which makes maintenance skip its deletion
     * pass.
     */
    protected long timestamp = -1l;
    
    protected File workingFile = null;
    
    /**
     * Logical append offset in the working file; it counts bytes still held in the write buffer,
     * so it can be ahead of the file's real length.
     */
    protected long workingPos = 0l;
    
    /**
     * File offset where the bytes now in flushBytesOut must be written; it is captured when the
     * buffer goes from empty to non-empty.
     */
    protected long flushWorkingPos = 0l;
    
    /**
     * Full-data file used only for global caches; it stays null otherwise, and full records then
     * go to workingFile.
     */
    protected File workingFullDataFile = null;
    
    protected long workingFullDataPos = 0l;
    
    protected long flushWorkingFullDataPos = 0l;

    /**
     * Once set, addData returns null and flush writes nothing for the rest of the run.
     */
    protected boolean failedWrite = false;
    
    protected ByteArrayOutputStream flushBytesOut = null;
    
    protected ByteArrayOutputStream flushFullDataBytesOut = null;
    
    /**
     * Without a commit, maintenance treats the run as failed and removes its working files.
     */
    protected boolean isComitted = false;
    
    /**
     * Set by revertData; it makes maintenance return at once and stops commit from deleting the
     * revert marker file.
     */
    protected boolean isReverted = false;
    
    protected boolean keepDataInMemory = false;
    
    /**
     * Number of blocks kept after an eviction; eviction starts only when the map holds more than
     * maxBlocksToCacheLimit blocks.
     */
    protected int maxBlocksToCache = 0;
    
    protected int maxBlocksToCacheLimit = 0;
    
    /**
     * Cleared when init appends to an existing non-empty full-data file, so an uncommitted run
     * does not delete data that file already held.
     */
    protected boolean delFullDataOnFailed = true;
    
    protected boolean keepFileOpen = false;
    
    protected String lastOpenedFileName = null;
    
    /**
     * With keepFileOpen set, this read handle stays open between direct reads and is reused while
     * lastOpenedFileName matches the requested file.
     */
    protected RandomAccessFile lastRac = null;


    public SearcComputationSharedFileRepository( ) {
        
    }
    
    public SearcComputationSharedFileRepository(String cacheBaseDirectory) {
        super(cacheBaseDirectory);
    }
    
    /**
     * Runs the base initialization, then prepares write targets and read-cache sizing; everything
     * after the base call is skipped when it returns false.
     */
    public boolean init(){
        
        boolean result =  super.init();
        if(result) {
            
            if(prefixName != null && prefixName.length() > 0) {
                //a prefixed repository is only read
                setReadOnly(true);
            }
            
            // Global caches keep unused files for the longer global maintenance period.
            if(isGlobalCache()) {
                MAINTENANCE_TIME = MAINTENANCE_GLOBAL_CACHE_TIME;
            }
            
            // Only writers get a working file; global-cache readers keep timestamp at -1 and never
            // create files.
            if(! isReadingGlobalCache()) {
                timestamp = System.currentTimeMillis();
                File baseDir = new File(cacheBaseDirectory).getAbsoluteFile();
                if(!baseDir.exists()) {
                    baseDir.mkdirs();
                }
                workingFile = new File(cacheBaseDirectory, timestamp + ".data");
                workingPos = 0l;
                
                if(isGlobalCache 
                        &&
                        Configuration.getInstance().getPropertiesManager().
                                      getPropertyAsBoolean("complexQuery.computation.search.share.file.global.fullData.enable", true)) {
                    // A positive reuse period makes runs that start inside the same period share
                    // one full-data file.
                    long reuseFileByTime = Configuration.getInstance().getPropertiesManager().
                            getPropertyAsLong("complexQuery.computation.search.share.file.global.fullData.reuseFileByTime", -1l);
                    if(reuseFileByTime > 0l) {
                        // Rounds the timestamp down to the start of its period: with timestamp
                        // 7250000 and period 3600000, 7250000 % 3600000 = 50000, so the file is
                        // "7200000_fd.data".
                        long time = timestamp - (timestamp % reuseFileByTime);
                        workingFullDataFile = new File(cacheBaseDirectory, time + "_fd.data");
                        workingFullDataPos = 0l;
                        // An existing file is appended to from its current end, and because
                        // delFullDataOnFailed is cleared it is kept even if this run never
                        // commits.
                        if(workingFullDataFile.exists()) {
                            long len = workingFullDataFile.length();
                            if(len > 0) {                            
                                workingFullDataPos = len;
                                delFullDataOnFailed = false;
                            }
                            
                            if(PRINT_SHARED_FILES) {
                                logPerfomance("Shared Repository: using existing full date file "+ workingFullDataFile);
                            }
                        }
                    } else {
                        workingFullDataFile = new File(cacheBaseDirectory, timestamp + "_fd.data");
                        workingFullDataPos = 0l;
                    }
                }
                                        
            }
            
            // Global-cache readers may use their own block size; a negative setting keeps the
            // general one.
            if(isReadingGlobalCache()) {
                int BYTES_TO_READ_GLOBAL_CACHE = Configuration.getInstance().getPropertiesManager().
                        getPropertyAsInt("complexQuery.computation.search.share.file.bytesToReadGlobalCache", -1);
                if(BYTES_TO_READ_GLOBAL_CACHE >= 0) {
                    BYTES_TO_READ_CACHE = BYTES_TO_READ_GLOBAL_CACHE;
                }
               
            }
            
            
                                    
            //using blocks
            if(BYTES_TO_READ_CACHE > 0) {
                
                long maxBytesToReadCache = 
                        Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.share.file.maxBytesToReadCache", -1l);
                        
                maxBytesToReadCache = BYTES_TO_READ_CACHE * 5; //cache five blocks
                double percent =  
                          Configuration.getInstance().getPropertiesManager().
                                          getPropertyAsDouble("complexQuery.computation.search.share.file.maxBytesToReadCachePercent", -1); 
                          
                        
                
                
                // The configured memory percentage can only lower the byte budget. For example, a
                // 1000000-byte block gives a 5000000-byte budget, and with a percent of 0.001 on a
                // 2000000000-byte heap the budget drops to 2000000, so two blocks are kept.
                if(maxBytesToReadCache > 0) {
                    if(percent > 0) {
                        double tmp = Runtime.getRuntime().maxMemory() * percent;
                        if(tmp < maxBytesToReadCache) {
                            maxBytesToReadCache = (long) tmp;
                        }
                    }
                    
                    
                    // A budget smaller than one block still caches a single block, so reads always
                    // go through the cache once it is enabled.
                    if(maxBytesToReadCache < BYTES_TO_READ_CACHE) {
                        maxBlocksToCache = 1;
                    } else {
                        maxBlocksToCache = (int)(maxBytesToReadCache / ((long)BYTES_TO_READ_CACHE));
                    }
                    
                    // The limit sits at least two blocks above the keep count, or twenty percent
                    // above it when that is larger; with 5 blocks kept the limit is 7, and each
                    // eviction removes 2 blocks.
                    maxBlocksToCacheLimit = maxBlocksToCache + 2;
                    
                    //if the differnt is to large adjust it
                    if((maxBlocksToCache +(maxBlocksToCache * 0.2)) > maxBlocksToCacheLimit) {
                        maxBlocksToCacheLimit =  ((int) (maxBlocksToCache +(maxBlocksToCache * 0.2)));
                    }
                    
                }
            }                            
        }
        return result;
    }

    /**
     * Records that this run fell back to earlier results: it creates the revert marker that
     * maintenance uses as a reference time and refreshes every data file the given meta points to.
     * A multi-meta is walked recursively, so each nested file meta is handled the same way.
     */
    public synchronized void revertData(String source, Serializable externalSer) {
        
        isReverted = true;
        
        // The marker only matters for its modification time, so a failure to create it is ignored.
        File file = new File(cacheBaseDirectory, REVERT_FILE_NAME);
        if(! file.exists()) {
            try {
                file.createNewFile();
            } catch(Exception e ) {
                
            }
        }
        if(PRINT_SHARED_FILES) {
            logPerfomance("Shared Repository: revert data file " + file);
        }
        
        if(externalSer instanceof SearcComputationSharedFileMeta) {
            
            if(externalSer instanceof SearcComputationSharedMultiMeta) {
                SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta) externalSer;
                int size = multiSer.getSize();
                Iterator iterator = multiSer.getMultiMetaIterator();
                while(iterator.hasNext()) {
                    Serializable iterSer = (Serializable) iterator.next();
                    revertData(source, iterSer);
                }
            } else {
                //this is not merge
                SearcComputationSharedFileMeta meta = (SearcComputationSharedFileMeta) externalSer;
                revertMetaData(meta);
            }
        }
        
    }

    /**
     * Touching the file makes it look fresh to the age checks, and adding it to fileNamesUsed
     * makes this run's maintenance keep raising its time instead of deleting it; a name already in
     * the set is not touched again.
     */
    protected void revertMetaData(SearcComputationSharedFileMeta meta) {
        String name = meta.getFileName();
        if(!fileNamesUsed.contains(name)) {
            
            File prevFile = new File(cacheBaseDirectory, name);
            if(prevFile.exists()) {
                prevFile.setLastModified(System.currentTimeMillis());
                fileNamesUsed.add(name);
                
            } else {
                //problem
                log.error("Missing previous resourse " + meta);
            }                    
        }
    }


    public void setFailure() {
        failedWrite = true;
        
    }

    /**
     * Prepends the repository prefix on read paths; with prefix "p_", "123.data" becomes
     * "p_123.data". Names written by addData are stored without the prefix.
     */
    protected String getFileName(String fileName) {
        if(fileName == null) {
            return null;
        }
        if(prefixName  == null) {
            return fileName;
        }
        
        return prefixName + fileName;
        
    }
    
    /**
     * Appends one record and returns its meta, registered under the source when the request asks
     * for it. A null return means nothing was stored, because of a past failure, missing data, a
     * missing earlier file or an I/O error.
     */
    public synchronized Serializable addData(SharedRepoisotryAddDataRequest request){
        if(failedWrite) {
            return null;
        }
        // Read-only repositories hand the data straight back; getData returns any non-meta value
        // unchanged, so callers still get their data.
        if(isReadOnly()) {
            //does not put data
            return request.getDataSer();
        }
        
        // Unchanged data reuses the earlier record: its files are only touched and marked used,
        // and the earlier meta is returned in place of a new write. If an earlier file no longer
        // exists, the method returns null.
        if((!request.isDataChanged()) && request.getPreviousMeta() != null) {
            SearcComputationSharedFileMeta  prev = (SearcComputationSharedFileMeta ) request.getPreviousMeta();
            String name = prev.getFileName();
            if(name != null && !fileNamesUsed.contains(name)) {
                
                File prevFile = new File(cacheBaseDirectory, name);
                if(prevFile.exists()) {
                    prevFile.setLastModified(System.currentTimeMillis());    
                    fileNamesUsed.add(name);
                } else {
                    //problem
                    log.error("Missing previous resourse " + prev);
                    return null;
                }
            }

            if(prev instanceof SearcComputationSharedFileMergeMeta) {
                SearcComputationSharedFileMergeMeta  mergeMeta = (SearcComputationSharedFileMergeMeta) prev;
                // A merge meta lists the other files it depends on, separated by commas; each is
                // refreshed the same way, and empty entries such as the middle one in
                // "a.data,,b.data" are skipped.
                String metaFileNames = mergeMeta.getMetaFileNames();
                if(StringUtil.isNotEmpty(metaFileNames) && metaFileNames != name) {
                    String[] arr = metaFileNames.split(",");
                    if(arr != null && arr.length > 0) {
                        for (int i = 0; i < arr.length; i++) {
                            name = arr[i];
                            if(name.length() > 0 && !fileNamesUsed.contains(name)) {
                                File prevFile = new File(cacheBaseDirectory, name);
                                if(prevFile.exists()) {
                                    prevFile.setLastModified(System.currentTimeMillis());    
                                    fileNamesUsed.add(name);
                                } else {
                                    //problem
                                    log.error("Missing previous resourse " + prev);
                                    return null;
                                }
                            }
                        }
                    }
                }
            }
            
            SearcComputationSharedFileMeta result = request.isAddMeta() ?  updateMetaWithSource(request.getSource(), prev) : prev;
            
            return result;
        }
        
        
        if(request.getDataSer() == null) {
            return null;
        }
        RandomAccessFile rac = null;
        File wFile = workingFile;
        ByteArrayOutputStream fBytes = flushBytesOut;
        boolean isFull = false;
        // Full records go to the full-data file only when init created one; otherwise they are
        // appended to the normal working file.
        if(workingFullDataFile != null && request.isFull()) {
            isFull = true;
            wFile = workingFullDataFile;
            fBytes = flushFullDataBytesOut;
        }
        
        
        try { 
            // Record layout: one gzip stream holding the source string and then the data object;
            // getData0 reads them back in that order.
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
            out.writeObject(request.getSource());
            out.writeObject(request.getDataSer());
            out.close();
            
            byte[]   bytes = bytesOut.toByteArray();
            
            
            
            boolean doWrite = true;
            boolean doFlush = false;
            
            // Buffering example with BYTES_TO_FLUSH 1000: records of 300 and 400 bytes stay in
            // memory (700 bytes); a 500-byte record makes 1200 > 1000, so the whole buffer is
            // written at the saved flush offset. A 1500-byte record is never buffered: any pending
            // buffer is written first, then the record is written directly.
            if(BYTES_TO_FLUSH > 0) {
                if(bytes.length > BYTES_TO_FLUSH) {
                    if(fBytes != null && fBytes.size() > 0) {
                        doFlush = true;
                    }
                } else {
                    // The buffer is created lazily, and its start offset is the append position at
                    // the moment it first gets bytes.
                    if(fBytes == null) {
                        fBytes = new ByteArrayOutputStream(bytes.length);
                        if(isFull) {
                            flushFullDataBytesOut = fBytes;
                            flushWorkingFullDataPos = workingFullDataPos;
                        } else {
                            flushBytesOut = fBytes;
                            flushWorkingPos = workingPos;
                        }
                        
                    } else if(fBytes.size() == 0) {
                        if(isFull) {
                            flushWorkingFullDataPos = workingFullDataPos;
                        } else {
                            flushWorkingPos = workingPos;
                        }
                    }
                    fBytes.write(bytes);
                    doWrite = false;
                    if(fBytes.size() > BYTES_TO_FLUSH) {
                        doFlush = true;
                    }
                }
            } 
            
            // Writes the buffer at its saved start offset and resets that offset, because the next
            // record that reaches an empty buffer sets it again.
            if(doFlush) {
                rac  = new RandomAccessFile(wFile, "rw");
                long seekPos = isFull ? flushWorkingFullDataPos : flushWorkingPos;
                rac.seek(seekPos);
                rac.write(fBytes.toByteArray());
                if(PRINT_SHARED_FILES && seekPos == 0 ) {
                    logPerfomance("Shared Repository: write data file " + wFile);
                }
                fBytes.reset();
                if(isFull) {
                    flushWorkingFullDataPos = 0;
                } else {
                    flushWorkingPos = 0;
                }            
            }
            
            
            if(doWrite) {
                // After a flush the file pointer already sits at the end of the buffered bytes,
                // which equals the append position, so the direct write needs no second seek.
                if(rac == null) {
                    rac  = new RandomAccessFile(wFile, "rw");
                    long seekPos = isFull ? workingFullDataPos : workingPos;
                    rac.seek(seekPos);
                    if(PRINT_SHARED_FILES && seekPos == 0 ) {
                        logPerfomance("Shared Repository: write data file " + wFile);
                    }
                }
                rac.write(bytes);
            }
            
            
            SearcComputationSharedFileMeta meta = null;
            
            // A meta with time range and step is made only when both times are positive.
            if(request.getStartTime() > 0 && request.getEndTime() > 0){
                SearcComputationSharedExtendFileMeta extendMeta = new SearcComputationSharedExtendFileMeta();                
                extendMeta.setStartTime(request.getStartTime());
                extendMeta.setEndTime(request.getEndTime());
                extendMeta.setStep(request.getStep());
                meta = extendMeta; 
                
            } else{
                
                meta = new SearcComputationSharedFileMeta();
            }
            meta.setSource(request.getSource());
            meta.setFileName(wFile.getName());
            // The start offset is assigned even when the bytes are still buffered, so they can be
            // read from the file only after flush or a later overflow flush writes them.
            meta.setStartPos(isFull ? workingFullDataPos : workingPos);
            meta.setLength(bytes.length);

            if(isFull) {
                workingFullDataPos += bytes.length;
            } else {
                workingPos += bytes.length;
            }
            
            
            
            meta = request.isAddMeta() ?  updateMetaWithSource(request.getSource(), meta) : meta;
            // Marks the file as live so this run's maintenance does not delete it.
            fileNamesUsed.add(wFile.getName());
            return meta;
            
        } catch(Exception e) {
            // Any serialization or I/O error disables all further writes for this repository.
            log.error( "Failed to add data to working file " + wFile, e);
            failedWrite = true;
            return null;
        } finally {
            if(rac != null) {
                try {rac.close();} catch(Exception e) {}
            }
        }
    }
    
    /**
     * When getData.sync is false, reads run without holding the repository lock. cacheMap is then
     * accessed under its own lock, and a direct file read takes the repository lock for the shared
     * kept-open handle.
     */
    public Serializable getData(String source, Serializable externalSer){
        // With sync on, deserialization and any block-cache work are serialized on the repository
        // lock as well.
        if(SYNC_GET_DATA) {
            synchronized (this) {
                return getData0(source, externalSer);
            }
        } else {
            return getData0(source, externalSer);            
        }
    }
    /**
     * Rebuilds the stored object from a file meta: data held in memory on the meta comes first,
     * then the shared memory cache, then the bytes on disk. Non-meta input is returned unchanged,
     * and when no bytes can be read the meta itself is returned.
     */
    public Serializable getData0(String source, Serializable externalSer){
        if(externalSer instanceof SearcComputationSharedFileMeta) {
            SearcComputationSharedFileMeta meta = (SearcComputationSharedFileMeta) externalSer;
            Serializable memoryData = meta.getMemoryData();
            if(memoryData != null) {
                return memoryData;
            }
            String ops = Configuration.getInstance().getPropertiesManager().
                                                         getProperty("complexQuery.parser.customOperations", "");
            boolean hasCustomOperations = ops != null && ops.length() > 0;
            String fileName = getFileName(meta.getFileName());
            File f = new File(cacheBaseDirectory, fileName);
            
            String key = null;
            // The shared memory cache is used only by global-cache readers that keep data in
            // memory; the key joins the absolute path and start offset, e.g.
            // "sharedFileRep_/cache/123.data_4096".
            if(isReadingGlobalCache() && isKeepDataInMemory()) {
                if(GLOBAL_CACHE_MEMORY_USE_TYPE == null) {
                    GLOBAL_CACHE_MEMORY_USE_TYPE = CACHE_TTL.valueOf(Configuration.getInstance().getPropertiesManager().
                            getProperty("complexQuery.computation.search.share.file.globalCache.memoryUseType", "short").toUpperCase());
                }
                if(GLOBAL_CACHE_MEMORY_USE_TYPE != CACHE_TTL.NONE) {
                    key = "sharedFileRep_" + f.getAbsolutePath() + "_" + meta.getStartPos();
                }
            }
            if(key != null) {
                Serializable result = CacheManager.getInstance().get(key);
                if(result != null) {
                    return result;
                }
            }
            try {
                byte[] bytes = readBytes(meta);
                if(bytes == null) {
                    return externalSer;
                }
                ByteArrayInputStream inBytes = new ByteArrayInputStream(bytes);
                ObjectInputStream in = null;
                // When custom operations are configured and a class loader exists, classes are
                // resolved through that loader so objects made from those classes can be
                // deserialized.
                if(hasCustomOperations && ZalmeRioFunctionManager.getInstance().getCload() != null){ 
                    in = new ClassLoaderObjectInputStream(ZalmeRioFunctionManager.getInstance().getCload(), new GZIPInputStream(inBytes) );
                } else {
                    in = new ObjectInputStream(new GZIPInputStream(inBytes));
                }
                // The stored source name is read only to move past it to the data object.
                String src = (String)in.readObject();
                Serializable result = (Serializable)in.readObject();
                in.close();
                
                
                if(key != null) {
                    CacheManager.getInstance().add(key, result, GLOBAL_CACHE_MEMORY_USE_TYPE, true, true);
                }                
                
                return result;
            } catch(Exception e) {
                log.error( "Failed to read object from file " +f + " , " + meta, e);
                return null;
            }
        } 
        
        return externalSer;
    }
    
    
    
    /**
     * Builds one merge meta for a source from the metas in the request plus, when a read source is
     * given, whatever is registered under the request's source, which is then unregistered.
     * Returns null when nothing was collected or an error occurs.
     */
    public synchronized Serializable mergeMetaData(SharedRepoisotryMergeMetaDataRequest mergeRequest){
        
        if(mergeRequest == null){
            return null;
        }
        

        String source  = mergeRequest.getSource();
        List<SearcComputationSharedFileMeta> list = new ArrayList<SearcComputationSharedFileMeta>();
        
        try {
             
            Collection<Serializable> metaDataSers = mergeRequest.getMetaDataSers();
            if(metaDataSers != null) {
                Iterator it = metaDataSers.iterator();
                addMetaToList(list, it);
            }
                        
            String readSource = mergeRequest.getMetaDatasReadSource();            
            
            if(readSource != null) {
                SearcComputationSharedFileMeta obj = sourcesToMeta.get(source);
                if(obj != null) {
                    // A registered multi-meta is flattened into its parts, so the merge lists file
                    // metas instead of nesting the multi-meta.
                    if(obj instanceof SearcComputationSharedFileMultiMeta) {
                        SearcComputationSharedFileMultiMeta multiMeta = (SearcComputationSharedFileMultiMeta) obj;
                        Iterator multiMetaIterator = multiMeta.getMultiMetaIterator();  
                        addMetaToList(list, multiMetaIterator);
                    } else {
                        list.add(obj);
                    }
                    sourcesToMeta.remove(source);
                    

                }
            }
            
            if(list.isEmpty()){
                return null;
            }
            SearcComputationSharedFileMergeMeta meta = new SearcComputationSharedFileMergeMeta();
            SearcComputationSharedFileMultiMeta multiMeta = new SearcComputationSharedFileMultiMeta();
            multiMeta.setMetas(list);
            meta.setMeta(multiMeta);
            meta.setSource(source);
            // updateInfo lets the merge meta compute its summary fields from the metas it now
            // holds.
            meta.updateInfo();
            SearcComputationSharedFileMeta result = mergeRequest.isAddToMeta() ? updateMetaWithSource(source, meta) : meta;
            
            return result;    
        } catch(Exception e) {
            log.error( "Failed to merge results of source " + source, e);
        }
        return null;
        
    }
    
    
    /**
     * Registers meta under source and returns what is now registered. An existing multi-meta
     * marked for appended results gets the new meta added in place; any other existing meta is
     * wrapped with the new one in a fresh multi-meta; with nothing registered the meta is stored
     * as is. A null source or meta returns the meta untouched.
     */
    protected SearcComputationSharedFileMeta updateMetaWithSource(String source, SearcComputationSharedFileMeta meta) {
        if(source != null && meta != null) {
            SearcComputationSharedFileMeta obj = sourcesToMeta.get(source);
            if(obj instanceof SearcComputationSharedFileMultiMeta   && obj.isAppendedResults()) {
                SearcComputationSharedFileMultiMeta multiMeta = (SearcComputationSharedFileMultiMeta) obj;
                multiMeta.addMeta(meta);
                meta = multiMeta;
            } else if(obj instanceof SearcComputationSharedFileMeta) {
                SearcComputationSharedFileMultiMeta multiMeta = new SearcComputationSharedFileMultiMeta(source);
                multiMeta.addMeta(obj);
                multiMeta.addMeta(meta);
                sourcesToMeta.put(source, multiMeta);
                meta = multiMeta;
            } else {
                sourcesToMeta.put(source, meta);
            }
        }
        return meta;
        
    }


    /**
     * Compacts a meta tree, taken from the request or from the source's registered meta, by
     * rewriting old merge metas as single records; the same meta object, possibly changed in
     * place, is returned.
     */
    public SharedRepoisotryOptimizeResponse optimize(SharedRepoisotryOptimizeRequest request) {
        SharedRepoisotryOptimizeResponse response = new SharedRepoisotryOptimizeResponse();
        Serializable metaSer = request.getMetaSer();
        if(metaSer == null && request.getSource() != null) {
            metaSer = sourcesToMeta.get(request.getSource());
        }
        if(metaSer != null && metaSer instanceof SearcComputationSharedFileMeta ) {
            SearcComputationSharedFileMeta fileMeta = (SearcComputationSharedFileMeta) metaSer;

            int minUnits = request.getMinUnits();
            // A value of -1 means no setting in the request, so the configured default is used.
            if(minUnits == -1) {
                minUnits = Configuration.getInstance().getPropertiesManager().
                                               getPropertyAsInt("complexQuery.computation.search.share.file.optimize.minUnits", 1000);                              
            }
            long time = request.getMinTime();
            if(time == -1) {
                time = Configuration.getInstance().getPropertiesManager().
                                               getPropertyAsLong("complexQuery.computation.search.share.file.optimize.minTime", -1);                
            }
            // The minimum age becomes a cutoff time: with an age of 3600000, only merges that
            // ended more than an hour ago qualify; a non-positive age sets the cutoff to
            // Long.MAX_VALUE, so every end time qualifies.
            if(time > 0) {            
                time = System.currentTimeMillis() - time;
            } else {
                time = Long.MAX_VALUE;
            }
            
            optimizeAddMetaToLists(fileMeta, time, minUnits, 0);
          
        }
         
        response.setMetaSer(metaSer);
        return response;
    }
    
    
    /**
     * Walks the meta tree and returns the running unit count: a plain meta counts 1, a merge meta
     * counts its own count, and a multi-meta adds up its children from last to first. A merge meta
     * is rewritten only when more than minUnits units were counted before reaching it and it ended
     * before minTime; for example, with minUnits 1000, a merge reached after 1200 units is
     * rewritten.
     */
    protected int optimizeAddMetaToLists(SearcComputationSharedFileMeta fileMeta, long minTime, int minUnits, int count) {
            
        if(fileMeta instanceof SearcComputationSharedFileMultiMeta) { 
            SearcComputationSharedFileMultiMeta multiFileMeta = (SearcComputationSharedFileMultiMeta) fileMeta;
            List<SearcComputationSharedFileMeta> metas = multiFileMeta.getMetas();
            if(metas != null) {   
                int i = metas.size();
                while (--i >= 0){
                    SearcComputationSharedFileMeta meta = metas.get(i);
                    count = optimizeAddMetaToLists(meta, minTime, minUnits, count);
                }
            }
            
        } else if(fileMeta instanceof SearcComputationSharedFileMergeMeta) { 
            
            SearcComputationSharedFileMergeMeta mergeMeta = (SearcComputationSharedFileMergeMeta)fileMeta;
            int newCount = count + mergeMeta.getCount();
            
            if(mergeMeta.getMeta() != null &&
               minUnits >= 0 &&
               count > minUnits &&
               mergeMeta.getEndTime() < minTime ) {
                
                //write the data again in one instace
                //like using full 
                SearcComputationSharedFileMeta innerMeta = mergeMeta.getMeta();
                // Writes the inner meta tree as one full record without registering it, then
                // points the merge meta at that record and drops the inner tree to free memory.
                SharedRepoisotryAddDataRequest request = new SharedRepoisotryAddDataRequest();
                request.setAddMeta(false);
                request.setFull(true);
                request.setDataSer(innerMeta);
                Serializable serializable = addData(request);
                if(serializable instanceof SearcComputationSharedFileMeta) {
                    SearcComputationSharedFileMeta newMeta = (SearcComputationSharedFileMeta) serializable;
                    
                    mergeMeta.setFileName(newMeta.getFileName());
                    mergeMeta.setStartPos(newMeta.getStartPos());
                    mergeMeta.setLength(newMeta.getLength());
                    mergeMeta.setMeta(null); //free the inner meta
                }
            }
            count = newCount;
        } else {
            count ++;
        }
        
        return count;            
    }

    /**
     * Copies file metas from the iterator into the list, skipping other types and stopping at the
     * first null element.
     */
    private void addMetaToList(List<SearcComputationSharedFileMeta> list, Iterator iter) {
        Object obj;
        while(iter.hasNext()){
          
            obj = iter.next();
            
            if(obj == null) {
                break;
            }
            if(obj instanceof SearcComputationSharedFileMeta) {
                list.add((SearcComputationSharedFileMeta) obj);
            }
        }
    }


    /**
     * Returns the record's bytes, or null on a read error. With the block cache on, each
     * block-aligned range the record touches is loaded or reused. For example, with 1000-byte
     * blocks, start 2500 and length 1800, the range ends at 4300: 500 bytes come from block 2000,
     * 1000 from block 3000 and 300 from block 4000.
     */
    protected byte[] readBytes(SearcComputationSharedFileMeta meta) {
        String fileName = getFileName(meta.getFileName());
        
       
        byte[] bytes = new byte[meta.getLength()];
        
        if(maxBlocksToCache > 0) {
            long start =  meta.getStartPos() - (meta.getStartPos() % BYTES_TO_READ_CACHE);
            long end = meta.getStartPos() + meta.getLength();
            for(; start < end; start += BYTES_TO_READ_CACHE ) {
                String key = fileName + "_" + start;
                FileBlockCache fileBlockCache;
                synchronized (cacheMap) {
                    fileBlockCache = cacheMap.get(key);
                }
                if(fileBlockCache == null) {
                    File f = new File(cacheBaseDirectory, fileName);
                    RandomAccessFile rac = null;
                    try {                    
                        // A block is read whole from its aligned start; len keeps the count
                        // actually read, which is shorter near the end of the file.
                        byte[] tmpBytes = new byte[BYTES_TO_READ_CACHE];
                        rac = new RandomAccessFile(f, "r");
                        rac.seek(start);
                        int len = rac.read(tmpBytes);
                        fileBlockCache = new FileBlockCache(key, fileName, start, start + BYTES_TO_READ_CACHE , tmpBytes, len);
                        synchronized (cacheMap) {
                            // When the map is over its limit, blocks are sorted by last access,
                            // oldest first, and the surplus above maxBlocksToCache is removed
                            // before the new block goes in.
                            if(cacheMap.size() > maxBlocksToCacheLimit) {                        
                                Collection<FileBlockCache> col = cacheMap.values();
                                FileBlockCache[] arr = col.toArray(new FileBlockCache[col.size()]);
                                
                                Arrays.sort(arr);
                                int limit = maxBlocksToCacheLimit - maxBlocksToCache;
                                for(int i = 0; i < limit; i++) {    
                                    cacheMap.remove(arr[i].key);
                                }
                            }
                            cacheMap.put(key, fileBlockCache);
                        }
                    } catch(Exception e) {
                        log.error( "Failed to read data from file " +f + " , " + meta, e);
                        // Leaving the loop early sends the read to the direct file path below,
                        // which reads the whole record again.
                        break;
                    } finally {
                        if(rac != null) {
                            try {rac.close();} catch(Exception e) {}
                        }
                    }
                    
                }
                if(fileBlockCache == null) {
                    return null;
                }
                // Only the first block starts before the record; later blocks are copied from
                // their own start.
                long dsStart = start < meta.getStartPos() ? meta.getStartPos() : start; 
                int len = 0;
                boolean completed  = false;
                // The block covers the rest of the record, so this copy finishes it.
                if( (fileBlockCache.startLen <= dsStart) &&
                    ( fileBlockCache.endLen >= end) ) {
                    len = (int) (end - dsStart); 
                    
                    System.arraycopy(fileBlockCache.bytes, (int)(dsStart - fileBlockCache.startLen), bytes, (int)(dsStart - meta.getStartPos()), len);
                    fileBlockCache.lastAccess = System.currentTimeMillis();
                    fileBlockCache.read+=len;
                    if(fileBlockCache.read >= fileBlockCache.len) {
                        synchronized (cacheMap) {
                            cacheMap.remove(key);
                        }
                    }                    
                    completed = true;
                } else  {
                    //copy the data that is correct
                    if( (fileBlockCache.startLen <= dsStart) && 
                        (fileBlockCache.endLen > dsStart) ) {
                            
                        len =  (int)(fileBlockCache.endLen - dsStart); 
                        System.arraycopy(fileBlockCache.bytes, (int)(dsStart - fileBlockCache.startLen), bytes, (int)(dsStart - meta.getStartPos()), len);
                    } else if(fileBlockCache.startLen < end && fileBlockCache.endLen > end) {
                        len = (int)(end - dsStart);
                        System.arraycopy(fileBlockCache.bytes, (int)(dsStart - fileBlockCache.startLen), bytes, (int)(dsStart - meta.getStartPos()), len);
                    }
                    fileBlockCache.lastAccess = System.currentTimeMillis();
                }
                
                // read counts bytes handed out from the block; once it reaches the number of bytes
                // loaded, the block is dropped, since each byte of an appended record is expected
                // to be read once.
                if(len > 0) {
                    fileBlockCache.read += len;
                    if(fileBlockCache.read >= fileBlockCache.len) {
                        synchronized (cacheMap) {
                            cacheMap.remove(key);
                        }
                    }
                }
                
                
                if(completed) {
                    return bytes;
                }
            }
            // The loop ran past the record's end, so every block was copied.
            if(start >= end) {
                return bytes;
            }            
        }
        
        File f = new File(cacheBaseDirectory, fileName);
        // Direct reads lock the repository because the kept-open handle and its file name are
        // shared.
        synchronized (this) {
        RandomAccessFile rac = null;
        try {
            if(isKeepFileOpen() && lastRac != null) {
                // The handle is reused only for the same file name, compared ignoring case;
                // otherwise the old handle is closed before another file is opened.
                if(lastOpenedFileName != null && lastOpenedFileName.equalsIgnoreCase(fileName)) {
                    rac = lastRac;
                } else {
                    lastRac.close();
                    rac = new RandomAccessFile(f, "r");
                }
            } else {
                rac = new RandomAccessFile(f, "r");
            }
            
            rac.seek(meta.getStartPos());
            rac.read(bytes); //just use read as the meta contain the len of the object
            return bytes;
        } catch(Exception e) {
            log.error( "Failed to read data from file " +f + " , " + meta, e);
            return null;
        } finally {
            // In keep-open mode the handle just used becomes the shared one, and a null handle
            // after a failed open also clears the remembered name.
            if(isKeepFileOpen()) {
                lastRac = rac;
                lastOpenedFileName = rac == null ? null : fileName;
            } else if(rac != null) {
                try {rac.close();} catch(Exception e) {}
            }
        }
        }
    }

    /**
     * Reports the data file's modification time, or null when the input is not a file meta or the
     * file is gone.
     */
    public SearchComputationSharedMetaInfo getMetaInfo(Serializable externalSer){
        if(externalSer instanceof SearcComputationSharedFileMeta) {
            SearcComputationSharedFileMeta meta = (SearcComputationSharedFileMeta) externalSer;
            String fileName = getFileName(meta.getFileName());
            File f = new File(cacheBaseDirectory, fileName);
            if(f.exists()) {
                SearchComputationSharedMetaInfo info = new SearchComputationSharedMetaInfo();
                info.setLastModified(f.lastModified());                
                return info;
            }
        }
        return null;
    }
    

    /**
     * Cleans this repository's directory after a run. An uncommitted run first deletes its own
     * working files. Files in fileNamesUsed are kept and moved forward to the latest reference
     * time; other ".data" files older than the reference time minus MAINTENANCE_TIME are deleted,
     * with one extra day for full-data files. Global caches keep the newest stale non-full-data
     * file as a backup.
     */
    public void maintenance(){
        if(isReadingGlobalCache()){
            return;
        }
        
        if(isReverted) {
            return;
        }
        
        if(!isComitted) {
            if(workingFile != null && workingFile.exists()) {
                workingFile.delete();
            }
            if(workingFullDataFile != null && workingFullDataFile.exists() && delFullDataOnFailed) {
                workingFullDataFile.delete();
            }
            
        }
        // time becomes the earliest of the run start and the "obj" and "revert" marker times, so
        // the age check is measured from the oldest reference; maxTime takes the later of the run
        // start and the last marker time read.
        long time = this.timestamp;
        long maxTime = this.timestamp;
        if(time > 0){
            File f =  new File(cacheBaseDirectory, "obj" );
            boolean foundLastFile = false;
            if(f.exists()){
                long fileTime = f.lastModified();
                if(fileTime > 0 && fileTime < time){
                    time = fileTime;
                }
                
                f =  new File(cacheBaseDirectory, REVERT_FILE_NAME);
                if(f.exists()) {
                    fileTime = f.lastModified();
                    if(fileTime > 0 && fileTime < time){
                        time = fileTime;
                       
                    }
                }

                if(fileTime > maxTime) {
                    maxTime = fileTime;
                }
                
                // The flag is set only when the "obj" marker exists; with it set, global caches
                // delete from the first stale file, with no backup kept.
                if(isFDOnly()) {
                    foundLastFile = true;
                }
                
            }
            
            File baseDir = new File(cacheBaseDirectory).getAbsoluteFile();
            
            
            File[] files = baseDir.listFiles(new FilenameFilter() {
                
                public boolean accept(File dir, String name) {
                    return name.endsWith(".data");
                }
            });
            
            if(files != null) {
                
                Arrays.sort(files, DATA_FILES_COMPARTOR);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    
                    String name = file.getName();

                    // Raising a used file's time to maxTime keeps it out of later age checks.
                    if(fileNamesUsed.contains(name)) {
                        long ftime = file.lastModified();
                        if(ftime < maxTime) {
                            file.setLastModified(maxTime);
                        }
                    } else {                    
                        if(MAINTENANCE_TIME > 0) {
                            long mod = file.lastModified();

                            if(mod > 0 && mod < (time - MAINTENANCE_TIME)) {
                                boolean isFD = file.getName().endsWith("_fd.data");
                                // In a global cache the first stale non-full-data file, in
                                // newest-first order, only sets foundLastFile and survives as a
                                // backup. A full-data file must be older by one more day: with
                                // MAINTENANCE_TIME 500000 it is deleted only when older than time
                                // minus 86900000.
                                if((!isGlobalCache() || foundLastFile)
                                     && (!isFD || mod < (time - MAINTENANCE_TIME - (1000l * 60l * 60l * 24l)))) {//one day for full date
                                    if(PRINT_SHARED_FILES) {
                                        logPerfomance("Shared Repository: maintenance delete file " + file + " , time=" + new Date(time) + " , fileTime=" + new Date( mod) );
                                    }
                                    file.delete();
                                }
                                if(!isFD) {
                                    foundLastFile = true;
                                }
                            }
                        }
                    }
                }
            }
        }    
    }
    
    /**
     * Returns false here; a subclass can return true so maintenance and globalMaintenance delete
     * without keeping backup files.
     */
    protected boolean isFDOnly() {
        return false;
    }


    

    /**
     * Deletes old ".data" files in a directory that holds an "obj" marker when even the earliest
     * of the "obj" and "revert" times is older than MAINTENANCE_TIME. Files newer than that time
     * are skipped, and among the rest the newest one (two for a global cache) that is not a
     * full-data file is kept as a backup. For a global cache with files A (newer), B, C, D in
     * newest-first order, B and C are kept and D may be deleted.
     */
    public void globalMaintenance() {
        if(MAINTENANCE_TIME < 0 ) {
            //never delete 
            return;
        }
        
        
        boolean doMaintenance = Configuration.getInstance().getPropertiesManager().
                getPropertyAsBoolean("complexQuery.computation.search.share.file.globalMaintenanceEnable", true);
        if(!doMaintenance) {            
            return;
        }
        File f = new File(cacheBaseDirectory, "obj");
        if(f.exists()) {
            
            //assume in cache
            File baseDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(cacheBaseDirectory));
            // A directory whose parent is named "cache" is treated as a global cache and uses the
            // global maintenance period.
            if(baseDir.getParentFile() != null && baseDir.getParentFile().getName().equalsIgnoreCase("cache")) {
                MAINTENANCE_TIME = MAINTENANCE_GLOBAL_CACHE_TIME;
            }
            long time = f.lastModified();
            File f1 = new File(cacheBaseDirectory, REVERT_FILE_NAME);
            if(f1.exists()) {
                long fileTime = f1.lastModified();
                if(fileTime > 0 && fileTime < time){
                    time = fileTime;
                    
                }
            }
            
            if(time > 0 &&  time < (System.currentTimeMillis() - MAINTENANCE_TIME)) {
                File[] files = baseDir.listFiles(new FilenameFilter() {
                    
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".data");
                    }
                });
                if(files != null && files.length > 1) {
                    
                    Arrays.sort(files, DATA_FILES_COMPARTOR);
                    boolean foundLastFile = isFDOnly();
                    int backupFiles = isGlobalCache() ? 2 : 1;
                    int count  = 0;
                    // A local current time that hides the run timestamp field; deletion needs the
                    // file to be old relative to both now and the marker time.
                    long timestamp = System.currentTimeMillis();
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        boolean  isFD = file.getName().endsWith("_fd.data");
                        if(foundLastFile || file.lastModified() > time) {
                            if(foundLastFile && MAINTENANCE_TIME >= 0 ) {
                                long mod = file.lastModified();

                                if(mod > 0 && mod < (timestamp - MAINTENANCE_TIME) && 
                                               mod < (time - MAINTENANCE_TIME) && 
                                               (!isFD || 
                                                       (mod < (time - MAINTENANCE_TIME - (1000l * 60l * 60l * 24l)) 
                                                                &&
                                                        mod < (timestamp - MAINTENANCE_TIME - (1000l * 60l * 60l * 24l)))) ) {
                                    //can delete
                                    if(PRINT_SHARED_FILES) {
                                        logPerfomance("Shared Repository: global maintenance delete file "+ file + " , time=" + new Date(time) + " , fileTime=" + new Date( mod) );
                                    }
                                    file.delete();
                                }
                            }
                        } else {
                            if(!isFD) {
                                count++;
                                if(count >= backupFiles) {
                                    foundLastFile = true;
                                }
                            }
                        }
                        
                    }
                }
            }
        }
    }


    /**
     * Releases in-memory state and the kept-open handle; buffered bytes are not flushed here.
     */
    public void dispose() {
        super.dispose();
        sourcesToMeta.clear();
        filesBlocks.clear();
        fileNamesUsed.clear();
        if(!cacheMap.isEmpty()) {
            cacheMap.clear();
        }
        close();
    }
    
    /**
     * Writes any buffered bytes at their saved offsets and moves each buffer's start offset to the
     * current append position, where the next buffered bytes will go. An I/O error sets
     * failedWrite, and an error on the full-data file returns at once.
     */
    public synchronized void flush() {
        if(isReadOnly() || failedWrite) { //if in failure stop writing
            return;
        }
        if(flushBytesOut != null && flushBytesOut.size() > 0){
            RandomAccessFile rac = null;
            try { 
                rac  = new RandomAccessFile(workingFile, "rw");
                rac.seek(flushWorkingPos);
                if(PRINT_SHARED_FILES && flushWorkingPos == 0 ) {
                    logPerfomance("Shared Repository: flush data file " + workingFile);
                }
                
                byte[] bytes  = flushBytesOut.toByteArray();
                rac.write(bytes);

                flushBytesOut.reset();
                flushWorkingPos = workingPos;
                
            } catch(Exception e) {
                log.error( "Failed to add data to working file " + workingFile, e);
                failedWrite = true;
            } finally {
                if(rac != null) {
                     try {rac.close();} catch(Exception e) {}
                }
            }
        }
        
        if(flushFullDataBytesOut != null && flushFullDataBytesOut.size() > 0){
            RandomAccessFile rac = null;
            try { 
                rac  = new RandomAccessFile(workingFullDataFile, "rw");
                rac.seek(flushWorkingFullDataPos);
                if(PRINT_SHARED_FILES && flushWorkingFullDataPos == 0 ) {
                    logPerfomance("Shared Repository: flush data file " + workingFullDataFile);
                }                
                byte[] bytes  = flushFullDataBytesOut.toByteArray();
                rac.write(bytes);

                flushFullDataBytesOut.reset();
                flushWorkingFullDataPos = workingFullDataPos;
                
            } catch(Exception e) {
                log.error( "Failed to add data to working full data file " + workingFullDataFile, e);
                failedWrite = true;
                return;
            } finally {
                if(rac != null) {
                     try {rac.close();} catch(Exception e) {}
                }
            }
        }                
        
    }
    
    public boolean isFailed() {
        return failedWrite ;
    }

    /**
     * Marks the run as complete so maintenance keeps its working files. The revert marker is
     * deleted only if this run did not revert, and the block cache is dropped.
     */
    public void commit() {
        isComitted = true;
        if(! isReverted) {
            File file = new File(cacheBaseDirectory, REVERT_FILE_NAME);
            if(file.exists()) {
                file.delete();
            }
        }
        if(!cacheMap.isEmpty()) {
            synchronized (cacheMap) {
                try {cacheMap.clear();} catch(Exception e) {}
            }
        }
        
    }

    public boolean isKeepDataInMemory() {
        return keepDataInMemory;
    }

    public void setKeepDataInMemory(boolean keepDataInMemory) {
        this.keepDataInMemory = keepDataInMemory;
    }

    /**
     * One cached block covering [startLen, endLen) of a file; len is the number of bytes actually
     * read into bytes, and read counts bytes already handed to callers.
     */
    public  static class FileBlockCache implements Comparable<FileBlockCache> {
        
        String key;
        String fileName;
        long startLen;
        long endLen;
        byte[] bytes;
        long lastAccess;
        int len = -1;
        int read = 0;
        public FileBlockCache(String key, String fileName, long startLen, long endLen, byte[] bytes, int len) {
            super();
            this.key = key;
            this.fileName = fileName;
            this.startLen = startLen;
            this.endLen = endLen;
            this.bytes = bytes;
            this.lastAccess = System.currentTimeMillis();
            this.len = len;
        }
        
        @Override
        public int compareTo(FileBlockCache o) {
            // Compares through the sign of the long difference in place of casting it to int,
            // which could overflow; ascending order puts the least recently used block first.
            long diff = this.lastAccess - o.lastAccess;
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
        
    }

    /**
     * Adds the repository's directory, timestamp and state flags to the message and writes it as a
     * basic-level audit event under the system user.
     */
    protected void logPerfomance(String message) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("cacheBaseDirectory=").append(cacheBaseDirectory);
        buffer.append(", globalcache=").append(isGlobalCache());
        buffer.append(", timestamp=").append(timestamp == -1 ? "" : new Date(timestamp));
        buffer.append(", failedWrite=").append(failedWrite);
        buffer.append(", isComitted=").append(isComitted);
        buffer.append(", isReverted=").append(isReverted);
        buffer.append(", isReadOnly=").append(isReadOnly());
        buffer.append(", isReadingGlobalCache=").append(isReadingGlobalCache());
        final String info = buffer.toString();
        if(info != null) {
            AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL,
                    SystemUserConext.getSystemUserContext(),
                    "VIEW",
                    "Complex Search shared repository",
                    "SEARCH_ENGINE",
                    message + " with info " + info));
        }
        
    }

    public boolean isKeepFileOpen() {
        return keepFileOpen;
    }

    /**
     * Turning keep-open off closes any handle still held.
     */
    public void setKeepFileOpen(boolean keepFileOpen) {
        this.keepFileOpen = keepFileOpen;
        if(!keepFileOpen) {
            closeKeepOpenFile();
        }
    }
    
    /**
     * Closes the base repository and then the kept-open read handle.
     */
    public void close() {
        super.close();
        closeKeepOpenFile();
    }

    /**
     * Close errors are ignored; clearing the handle and name makes the next direct read open the
     * file again.
     */
    public void closeKeepOpenFile() {
        if(lastRac != null) {
            try {
                lastRac.close();
            } catch(Throwable e) {}
            lastRac = null;
            lastOpenedFileName = null;
        }
    }
    
}
