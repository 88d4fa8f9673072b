/*
 * Keeps the metadata of one store file: its byte positions, its block-id and uid ranges, the time
 * span of its data, its read times and the position of the last data item written. When enabled,
 * it also keeps a per-block index (FileBlocksInfo) saved beside the data as "<fileName>.fbi".
 * updateStoreFileInfo only widens the ranges and adds index entries. The index is transient, so it
 * is loaded lazily; every accessor first calls verifyExtraData and then loadExtraData, and
 * filesBlocksInfoLoaded stops a second disk read. merge reconciles two copies of the same file's
 * metadata, and the serialization hooks carry a single-block index across serialization.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.data.MultiPersistentDataInfo;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;

/**
 * Fields marked transient fall back to Java defaults after deserialization. fileBlocksInfo is then
 * null and filesBlocksInfoLoaded is false, so the first accessor that needs the index reads it
 * from disk, unless postReadSerializable restores it first.
 */
public class StoreFileInfo implements Serializable, Cloneable {

    /**
     * The percentage of deleted blocks above which needToOptimize reports true; the default is 3.
     * The field is not transient, so it is serialized, but needToOptimize reads the property again
     * on every call anyway.
     */
    protected double MIN_STALE_BLOCKS_PERCENTAGE_FOR_OPTIMIZATION = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsDouble("data.store.minStaleBlocksPercentageForOptimization", 3d);

    protected int seqId;
    protected byte version;
    protected byte fileBlocksInfoVersion = 1;
    protected String fileName;
    protected long startPosition;
    protected long endPosition;

    protected long minBlock = -1;
    /**
     * Blocks from minBlock up to minUsableBlock - 1 count as deleted (see
     * getNumberOfDeletedBlocks); needToDelete treats Long.MAX_VALUE here as "no usable block
     * left".
     */
    protected long minUsableBlock = -1;
    protected long maxBlock = -1;

    /**
     * The constructor sets this to 1; getSize subtracts it from maxUid, and getActualMinUid adds
     * numberOfDeletedUids to it.
     */
    protected long minUid = 0;
    protected long maxUid = 0;
    /**
     * Together with maxBlock, these two indexes form getLastFileDataPosition; they stay -1 unless
     * the data info is a MultiPersistentDataInfo with a non-empty list.
     */
    protected int lastInnerBlock = -1;
    protected int lastDataOfLastInnerBlock = -1;

    /**
     * relative uid range, not saved in the store file
     */
    protected transient long relativeMinUid = 0;
    protected transient long relativeMaxUid = 0;
    /**
     * Counts uids removed from the low end; it is added to minUid in getActualMinUid.
     */
    protected long numberOfDeletedUids = 0;

    /**
     * A start time of -1 is replaced by the first data start time in updateStoreFileInfo;
     * getFileBlockInfosByTime only trusts the span when both values are positive.
     */
    protected long startTime = -1;
    protected long endTime = -1;

    protected long firstReadTime = -1;
    /**
     * The copy with the strictly greater lastReadTime wins in merge.
     */
    protected long lastReadTime = -1;
    /**
     * Zone the stored times are expressed in; query bounds are converted into it when the caller's
     * zone id differs.
     */
    protected String timeZoneId;

    protected boolean ordered = false;

    /**
     * When false, no index entries are created or updated, and loadExtraData(File, boolean)
     * returns true without reading anything.
     */
    protected boolean keepFileBlocksInfo = false;

    protected transient FileBlocksInfo fileBlocksInfo;
    protected FileBlockInfo lastFileBlockInfo;
    /**
     * End position of the saved .fbi content, handed to every new FileBlocksInfo before it loads.
     * It is set after a successful save, or after the first successful load while it is still 0.
     */
    protected long fileBlocksInfoEndPosition = 0;
    /**
     * Directory used to build the .fbi path; while it is null, loadFileBlocksInfo(boolean) returns
     * false and the index stays unloaded.
     */
    protected transient File directory;
    protected transient boolean useDetailedFileBlocksInfo = false;
    /**
     * True once a load has been attempted or the index was built in memory; it blocks repeated
     * disk reads until reset clears it.
     */
    protected transient boolean filesBlocksInfoLoaded = false;

    /**
     * Set for temp or backup commits; the .fbi is then looked up in the parent of directory.
     */
    protected transient boolean isInnerCommit = false;

    protected static final Logger log = Logger.getLogger(StoreFileInfo.class);

    private static final long serialVersionUID = -4536842981329863174L;

    /**
     * dataInfo must be non-null, since it is read directly. minUsableBlock starts equal to
     * minBlock, and the index is marked loaded because a brand-new file has no saved .fbi to read.
     * Example: a multi info with 3 inner infos, the last holding 5 items, gives lastInnerBlock 2
     * and lastDataOfLastInnerBlock 4.
     */
    public StoreFileInfo(byte version, byte fileBlocksInfoVersion, int seqId, String fileName, long startPosition,
            long endPosition, long minBlock, long maxBlock, boolean keepFileBlocksInfo, byte state, long maxUid,
            PersistentDataInfo dataInfo) {
        this.version = version;
        this.fileBlocksInfoVersion = fileBlocksInfoVersion;
        this.seqId = seqId;
        this.fileName = fileName;
        this.startPosition = startPosition;
        this.endPosition = endPosition;

        this.minBlock = minBlock;
        this.minUsableBlock = minBlock;

        this.maxBlock = maxBlock;

        this.ordered = dataInfo.isOrdered();
        this.startTime = dataInfo.getDataStartTime();
        this.endTime = dataInfo.getDataEndTime();

        this.minUid = 1;
        this.maxUid = maxUid;

        this.filesBlocksInfoLoaded = true;

        if (dataInfo instanceof MultiPersistentDataInfo) {
            MultiPersistentDataInfo multi = (MultiPersistentDataInfo) dataInfo;
            List<PersistentDataInfo> dataInfos = multi.getInfos();
            int size = dataInfos != null ? dataInfos.size() : 0;
            // A null or empty list leaves both inner indexes at -1.
            if (dataInfos != null && size > 0) {
                setLastInnerBlock(size - 1);
                PersistentDataInfo lastDataInfo = dataInfos.get(size - 1);
                if (lastDataInfo != null) {
                    this.lastDataOfLastInnerBlock = lastDataInfo.getDataCount() - 1;
                }
            }
        }

        this.firstReadTime = dataInfo.getLastReadTime();
        this.lastReadTime = dataInfo.getLastReadTime();

        this.timeZoneId = dataInfo.getTimeZone();

        if (keepFileBlocksInfo) {
            this.keepFileBlocksInfo = keepFileBlocksInfo;
            this.fileBlocksInfo = new FileBlocksInfo(fileBlocksInfoVersion);
            // The first index entry covers minBlock at startPosition, with the times just copied
            // from dataInfo.
            addFileBlockInfo((int) minBlock, startPosition, startTime, endTime, state, dataInfo);
        }
    }

    /**
     * 1. ADD/UPDATE TO/FROM BLOCK ID MAP
     * 
     * 2. START POSITION CANNOT BE CHANGED ONCE ARRAY IS CREATED WITH
     * SPECIFIC SIZE
     * 
     * 3. END POSITION (MAX)
     * 
     * 4. MIN BLOCK
     * 
     * 5. MAX BLOCK
     * 
     * 6.7. START/END TIME
     * 
     * 9. UPDATE LAST READ TIME
     * 
     */
    public void updateStoreFileInfo(long blockId, long startPosition, long endPosition, byte state, long maxUid,
            PersistentDataInfo dataInfo) {

        // A block id of -1 leaves everything unchanged, read time included.
        if (blockId == -1) {
            return;
        }

        // Positions, block bounds and maxUid only widen here; they never shrink.
        if (endPosition > getEndPosition()) {
            setEndPosition(endPosition);
        }

        if (blockId < getMinBlock()) {
            setMinBlock(blockId);
        }

        if (blockId < getMinUsableBlock()) {
            setMinUsableBlock(blockId);
        }

        // This is captured before setMaxBlock so the branch below can tell a new maximum block
        // from a rewrite of the current one.
        long previousMaxBlockId = getMaxBlock();

        if (blockId > previousMaxBlockId) {
            setMaxBlock(blockId);
        }

        if (maxUid > getMaxUid()) {
            setMaxUid(maxUid);
        }

        if (dataInfo instanceof MultiPersistentDataInfo) {

            MultiPersistentDataInfo multi = (MultiPersistentDataInfo) dataInfo;

            List<PersistentDataInfo> dataInfos = multi.getInfos();
            int size = dataInfos != null ? dataInfos.size() : 0;

            // Writes to blocks below the previous maximum never move the last-data position.
            // Example: with max block 7 and lastInnerBlock 2, block 8 with 2 infos sets
            // lastInnerBlock to 1 because it is a new block. Block 7 with 3 infos, the last
            // holding 9 items, only raises lastDataOfLastInnerBlock to 8 if it was below 8.
            if (dataInfos != null && size > 0 && blockId >= previousMaxBlockId) {
                if (blockId > previousMaxBlockId || size - 1 > getLastInnerBlock()) {
                    setLastInnerBlock(size - 1);
                    PersistentDataInfo lastDataInfo = dataInfos.get(size - 1);
                    if (lastDataInfo != null) {
                        setLastDataOfLastInnerBlock(lastDataInfo.getDataCount() - 1);
                    }
                } else {
                    if (size - 1 == getLastInnerBlock()) {
                        PersistentDataInfo lastDataInfo = dataInfos.get(size - 1);
                        if (lastDataInfo != null
                                && (lastDataInfo.getDataCount() - 1) > getLastDataOfLastInnerBlock()) {
                            setLastDataOfLastInnerBlock(lastDataInfo.getDataCount() - 1);
                        }
                    }
                }
            }

        }

        // dataInfo is dereferenced here even for non-multi infos, so a null dataInfo fails at this
        // point.
        long dataReadTime = dataInfo.getLastReadTime();
        if (dataReadTime > getLastReadTime()) {
            setLastReadTime(dataReadTime);
        }

        long curStartTime = getStartTime();
        long dataStartTime = dataInfo.getDataStartTime();
        // -1 marks an unset start time, so any data start replaces it; otherwise only an earlier
        // start does.
        if (curStartTime == -1 || dataStartTime < curStartTime) {
            setStartTime(dataStartTime);
        }

        long curEndTime = getEndTime();
        long dataEndTime = dataInfo.getDataEndTime();

        if (dataEndTime > curEndTime) {
            setEndTime(dataEndTime);
        }

        if (keepFileBlocksInfo) {
            // The index entry gets this write's own data times, not the file-wide span.
            addFileBlockInfo((int) blockId, startPosition, dataStartTime, dataEndTime, state, dataInfo);
        }

    }

    /**
     * Loading first matters. If the saved index were not read, a fresh empty one would be created
     * here, verifyFileBlockInfo would then return false, and the entries already on disk would
     * never be read.
     */
    protected void addFileBlockInfo(long blockId, long startPosition, long dataStartTime, long dataEndTime, byte state,
            PersistentDataInfo dataInfo) {

        // The start position is narrowed to int for the block entry.
        DetailedFileBlockInfo fileBlockInfo = new DetailedFileBlockInfo(blockId, (int) startPosition, dataStartTime,
                dataEndTime, state, dataInfo);

        if (verifyExtraData()) {
            loadExtraData();
        }

        // The index is still null here when no directory is set, because the load returns before
        // creating one.
        if (fileBlocksInfo == null) {
            fileBlocksInfo = new FileBlocksInfo(fileBlocksInfoVersion);
            fileBlocksInfo.setEndPosition(fileBlocksInfoEndPosition);
            fileBlocksInfo.setStoreFileInfoEndPosition(endPosition);
        }

        fileBlocksInfo.addFileBlockInfo(blockId, fileBlockInfo);
    }

    /**
     * Always accepts the write here.
     */
    public boolean canWrite(FilePersistable data) {
        return true;
    }

    /**
     * No-op in this class.
     */
    public void updatePersistableReadRequest(PersistableReadRequest readRequest) {
    }

    /**
     * Changes the state of one known block; unknown blocks and files without an index are left
     * alone.
     */
    protected void updateFileBlockInfo(long blockId, byte state) {
        if (keepFileBlocksInfo) {

            if (verifyExtraData()) {
                loadExtraData();
            }

            FileBlockInfo fileBlockInfo = fileBlocksInfo != null ? fileBlocksInfo.getFileBlockInfo(blockId) : null;
            if (fileBlockInfo != null) {
                fileBlockInfo.setState(state);
            }

        }

    }

    /**
     * Writes the index to directory/fileName.fbi. On success it records the returned end position
     * so later loads of the file start from it. With no index in memory it returns an empty
     * response without writing.
     */
    public StoreFileInfoSaveResponse saveExtraData(File directory, String dataCommitId) {

        File file = new File(directory, this.fileName + ".fbi");

        if (fileBlocksInfo != null) {

            StoreFileInfoSaveResponse response = fileBlocksInfo.save(file);
            if (!response.isError()) {
                this.fileBlocksInfoEndPosition = response.getEndPosition();
            }
            return response;

        } else {
            return new StoreFileInfoSaveResponse();
        }

    }

    /**
     * Wraps the current in-memory index in a response without writing anything.
     */
    protected StoreFileInfoSaveResponse createSaveResponseFromStoreFileInfo(File directory, String dataCommitId) {

        StoreFileInfoSaveResponse saveResponse = new StoreFileInfoSaveResponse();
        saveResponse.setFileBlocksInfo(this.fileBlocksInfo);

        return saveResponse;

    }

    /**
     * An IOException is logged and reported as false rather than thrown.
     */
    public boolean deleteFileBlocksInfo(File directory, String dataCommitId) {
        File file = new File(directory, this.fileName + ".fbi");

        try {
            return FileUtil.deleteFile(file);
        } catch (IOException e) {
            log.error("Failed to delete file blocks info " + file, e);
            return false;
        }
    }

    /**
     * Reads from the given file only when the index is kept and has not been built or loaded yet;
     * otherwise it reports success.
     */
    public boolean loadExtraData(File file, boolean detailed) {
        if (keepFileBlocksInfo && verifyExtraData()) {
            return loadFileBlocksInfo(file, detailed);
        } else {
            return true;
        }
    }

    /**
     * Non-forced load: returns true at once once any load has been attempted.
     */
    protected synchronized boolean loadFileBlocksInfo(File file, boolean detailed) {
        return loadFileBlocksInfo(file, detailed, false);
    }

    /**
     * Synchronized so that concurrent lazy loads build the index once. Each real load replaces the
     * in-memory index with a new one read from file.
     */
    protected synchronized boolean loadFileBlocksInfo(File file, boolean detailed, boolean force) {
        if (!force && filesBlocksInfoLoaded) {
            return true;
        }

        this.fileBlocksInfo = new FileBlocksInfo(fileBlocksInfoVersion);
        this.fileBlocksInfo.setEndPosition(fileBlocksInfoEndPosition);
        this.fileBlocksInfo.setStoreFileInfoEndPosition(endPosition);
        boolean result = this.fileBlocksInfo.load(file, detailed);
        // Only the first successful load records the end position; later loads reuse it.
        if (result && fileBlocksInfoEndPosition == 0) {
            fileBlocksInfoEndPosition = this.fileBlocksInfo.getEndPosition();
        }
        // marked as loaded even if the load did not succeed
        filesBlocksInfoLoaded = true;
        return result;

    }

    /**
     * Uses the same path rules as loadFileBlocksInfo but ignores and never sets
     * filesBlocksInfoLoaded. It still replaces fileBlocksInfo, and returns null on failure or when
     * no directory is set.
     */
    protected FileBlocksInfo loadTempFileBlocksInfo() {
        if (directory != null) {

            File fbiDirectory = directory;
            // Inner (temp or backup) commits share the .fbi of the parent directory.
            if (isInnerCommit()) {
                fbiDirectory = fbiDirectory.getParentFile();
            }
            File file = new File(fbiDirectory, getFileName() + ".fbi");
            return loadTempFileBlocksInfo(file, useDetailedFileBlocksInfo);
        }

        return null;
    }

    protected FileBlocksInfo loadTempFileBlocksInfo(File file, boolean detailed) {
        this.fileBlocksInfo = new FileBlocksInfo(fileBlocksInfoVersion);
        this.fileBlocksInfo.setEndPosition(fileBlocksInfoEndPosition);
        this.fileBlocksInfo.setStoreFileInfoEndPosition(endPosition);
        boolean result = this.fileBlocksInfo.load(file, detailed);
        return result ? fileBlocksInfo : null;
    }

    public boolean verifyExtraData() {
        return verifyFileBlockInfo();
    }

    /**
     * True only while no index is in memory and no load has been attempted; this is the guard
     * every lazy load checks.
     */
    public boolean verifyFileBlockInfo() {
        return fileBlocksInfo == null && !filesBlocksInfoLoaded;
    }

    public boolean loadExtraData() {
        return loadFileBlocksInfo();
    }

    /**
     * Same non-forced lazy load as loadExtraData.
     */
    public boolean loadExtraDataForWriter() {
        return loadFileBlocksInfo();
    }

    public boolean loadExtraData(boolean force) {
        return loadExtraData();
    }

    protected boolean loadFileBlocksInfo() {
        return loadFileBlocksInfo(false);
    }

    /**
     * Without a directory it returns false and leaves the loaded flag untouched, so a later call
     * can still load once a directory is set.
     */
    protected boolean loadFileBlocksInfo(boolean force) {
        if (directory != null) {

            File fbiDirectory = directory;
            if (isInnerCommit()) {
                fbiDirectory = fbiDirectory.getParentFile();
            }
            File file = new File(fbiDirectory, getFileName() + ".fbi");
            return loadFileBlocksInfo(file, useDetailedFileBlocksInfo, force);
        } else {
            return false;
        }
    }

    /**
     * 1. FIND POSITION OF THE BLOCK ID BY FETCHING FILE BLOCK INFO
     */
    public FileBlockInfo getPosition(long blockId) {

        // Returns null when the block has no entry or no index could be loaded.
        if (verifyExtraData()) {
            loadExtraData();
        }

        return fileBlocksInfo != null ? fileBlocksInfo.getFileBlockInfo(blockId) : null;
    }

    public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime, String timeZone) {
        return getFileBlockInfosByTime(minTime, maxTime, true, timeZone);
    }

    /**
     * The reference check skips conversion when both ids are null or identical; otherwise both
     * bounds are shifted from the runtime zone into the stored zone.
     */
    public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime, boolean retrieveAll,
            String runtimeTimeZoneId) {

        if (runtimeTimeZoneId != timeZoneId && (runtimeTimeZoneId == null || timeZoneId == null
                || !runtimeTimeZoneId.equals(timeZoneId))) {

            TimeZone storedTimeZone = DateUtil.getTimeZone(timeZoneId);
            TimeZone runtimeTimeZone = DateUtil.getTimeZone(runtimeTimeZoneId);

            minTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, minTime);
            maxTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, maxTime);

        }

        // Rejects non-overlapping queries without touching disk. Example: with data from 1000 to
        // 2000, the query 2500 to 3000 returns null before the index is loaded.
        if (startTime > 0 && endTime > 0 && (maxTime < startTime || minTime > endTime)) {
            return null;
        }

        if (verifyExtraData()) {
            loadExtraData();
        }

        return fileBlocksInfo != null ? fileBlocksInfo.getFileBlockInfosByTime(minTime, maxTime, retrieveAll) : null;
    }

    /**
     * Example: minUid 1 and maxUid 10 give 9.
     */
    public long getSize() {
        return maxUid - minUid;
    }

    public long getNumberOfDeletedBlocks() {
        return getMinUsableBlock() - getMinBlock();
    }

    /**
     * Example: minBlock 0, minUsableBlock 5 and maxBlock 19 give 5 / 20 * 100 = 25.0.
     */
    public double getPercentageOfDeletedBlocks() {

        long minBlock = getMinBlock();
        long minUsableBlock = getMinUsableBlock();

        if (minBlock == minUsableBlock) {
            return 0;
        }

        long maxBlock = getMaxBlock();

        long numOfDeleted = minUsableBlock - minBlock;
        long totalNumberOfBlocks = (maxBlock - minBlock + 1);

        return (double) numOfDeleted / totalNumberOfBlocks * 100;
    }

    /**
     * A shallow copy, except that the last block info and the index are cloned. If cloning fails,
     * the error is logged and the method returns null when super.clone failed, or the partly
     * cloned copy when a later step failed.
     */
    public Object clone() {

        StoreFileInfo result = null;
        try {
            result = (StoreFileInfo) super.clone();
            if (lastFileBlockInfo != null) {
                result.lastFileBlockInfo = (FileBlockInfo) lastFileBlockInfo.clone();
            }

            if (fileBlocksInfo != null) {
                result.fileBlocksInfo = (FileBlocksInfo) fileBlocksInfo.clone();
            }

        } catch (Exception e) {
            log.error("Failed to clone StoreFileInfo", e);
        }

        return result;
    }

    /**
     * Example: minBlock 0, minUsableBlock 1 and maxBlock 19 give 1 / 20 = 5%, which exceeds the
     * default 3, so the result is true. With no deleted blocks it returns false without reading
     * the property.
     */
    protected boolean needToOptimize() {
        long deletedBlocks = getMinUsableBlock() - getMinBlock();
        if (deletedBlocks > 0) {
            long totalBlocks = getMaxBlock() - getMinBlock() + 1;
            double percentageOfDeleteBlocks = (((double) deletedBlocks / (double) totalBlocks) * 100D);

            MIN_STALE_BLOCKS_PERCENTAGE_FOR_OPTIMIZATION = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsDouble("data.store.minStaleBlocksPercentageForOptimization", 3d);

            return percentageOfDeleteBlocks > MIN_STALE_BLOCKS_PERCENTAGE_FOR_OPTIMIZATION;
        } else {
            return false;
        }
    }

    protected boolean needToDelete() {
        return getMinUsableBlock() == Long.MAX_VALUE;
    }

    /**
     * Example: minUid 1 with 10 deleted uids gives 11.
     */
    public long getActualMinUid() {
        return getMinUid() + getNumberOfDeletedUids();
    }

    /**
     * Keeps the last file block info when the file holds a single block.
     */
    public void preWriteSerializable() {

        // getFileBlocksInfo already performs the lazy load, so the check below finds the index
        // loaded.
        FileBlocksInfo fileBlocksInfo = getFileBlocksInfo();
        long blockId = getMaxBlock();

        if (verifyExtraData()) {
            loadExtraData();
        }

        // Only a single-block index is copied into the serialized lastFileBlockInfo; larger
        // indexes rely on the .fbi file.
        if (fileBlocksInfo != null && fileBlocksInfo.getNumberOfBlocks() == 1) {
            FileBlockInfo fileBlockInfo = fileBlocksInfo.getFileBlockInfo(blockId);
            setLastFileBlockInfo(fileBlockInfo);
        }
    }

    /**
     * Re-inserts the serialized single block and marks the index loaded, so no disk read follows.
     * Without a saved block, the index stays unloaded and loads lazily later.
     */
    public void postReadSerializable() {
        if (lastFileBlockInfo != null) {
            if (fileBlocksInfo == null) {
                fileBlocksInfo = new FileBlocksInfo(fileBlocksInfoVersion);
            }

            fileBlocksInfo.addFileBlockInfo(lastFileBlockInfo.getBlockId(), lastFileBlockInfo);
            filesBlocksInfoLoaded = true;
        }
    }

    /**
     * Merges only metadata of the same non-null file name. A strictly newer lastReadTime
     * overwrites the listed fields, and ties keep this copy's values. Fields not listed, such as
     * version, seqId, timeZoneId and ordered, are kept.
     */
    public void merge(StoreFileInfo storeFileInfo) {

        if (storeFileInfo.getFileName() == null || !storeFileInfo.getFileName().equals(getFileName())) {
            return;
        }

        boolean isNewer = storeFileInfo.getLastReadTime() > getLastReadTime();

        if (isNewer) {
            setStartPosition(storeFileInfo.getStartPosition());
            setEndPosition(storeFileInfo.getEndPosition());
            setMinBlock(storeFileInfo.getMinBlock());
            setMinUsableBlock(storeFileInfo.getMinUsableBlock());
            setMaxBlock(storeFileInfo.getMaxBlock());
            setMinUid(storeFileInfo.getMinUid());
            setMaxUid(storeFileInfo.getMaxUid());
            setLastInnerBlock(storeFileInfo.getLastInnerBlock());
            setLastDataOfLastInnerBlock(storeFileInfo.getLastDataOfLastInnerBlock());
            setRelativeMinUid(storeFileInfo.getRelativeMinUid());
            setRelativeMaxUid(storeFileInfo.getRelativeMaxUid());
            setNumberOfDeletedUids(storeFileInfo.getNumberOfDeletedUids());
            setStartTime(storeFileInfo.getStartTime());
            setEndTime(storeFileInfo.getEndTime());
            setFirstReadTime(storeFileInfo.getFirstReadTime());
            setLastReadTime(storeFileInfo.getLastReadTime());
            setLastFileBlockInfo(storeFileInfo.getLastFileBlockInfo());
        }

        // When neither side has loaded its index, only the directory is borrowed, so a later lazy
        // load can still find the .fbi.
        if (!storeFileInfo.isFilesBlocksInfoLoaded() && !isFilesBlocksInfoLoaded()) {
            if (directory == null) {
                setDirectory(storeFileInfo.getDirectory());
            }
        } else {

            // Reading the other copy's index may trigger its own lazy load from its directory.
            if (storeFileInfo.getFileBlocksInfo() != null) {

                if (verifyExtraData()) {
                    loadExtraData();
                }

                // Without an index of its own, this copy adopts the other one's index object and
                // counts it as loaded.
                if (fileBlocksInfo == null) {
                    setFileBlocksInfo(storeFileInfo.getFileBlocksInfo());
                    setFilesBlocksInfoLoaded(true);
                } else {
                    fileBlocksInfo.merge(storeFileInfo.getFileBlocksInfo());
                }
            }

            if (getDirectory() == null && storeFileInfo.getDirectory() != null) {
                setDirectory(storeFileInfo.getDirectory());
            }

        }

    }

    /**
     * Swaps detailed block entries for simple ones, both in lastFileBlockInfo and in the loaded
     * index.
     */
    public void replaceDetailedFileBlockInfos() {

        if (lastFileBlockInfo instanceof DetailedFileBlockInfo) {

            FileBlockInfo fileBlockInfo = ((DetailedFileBlockInfo) lastFileBlockInfo).createSimpleFileBlockInfo();
            lastFileBlockInfo = fileBlockInfo;

        }

        if (verifyExtraData()) {
            loadExtraData();
        }

        if (fileBlocksInfo != null) {
            fileBlocksInfo.replaceDetailedFileBlockInfos();
        }
    }

    /**
     * Compares only the block range and the uid range; a null argument yields false.
     */
    public boolean storeFileInfoEquals(StoreFileInfo storeFileInfo) {
        if (storeFileInfo != null) {

            boolean result = true;

            result = getMaxBlock() == storeFileInfo.getMaxBlock() && getMinBlock() == storeFileInfo.getMinBlock()
                    && getMinUsableBlock() == storeFileInfo.getMinUsableBlock();

            if (result) {
                result = getMinUid() == storeFileInfo.getMinUid() && getMaxUid() == storeFileInfo.getMaxUid();
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Sums the data sizes of detailed, non-deleted entries from minUsableBlock to maxBlock; simple
     * entries and missing blocks add 0. The index stays loaded afterwards. When minUsableBlock is
     * Long.MAX_VALUE, the loop does not run and the result is 0.
     */
    public long getDataSize() {
        long totalSize = 0;

        for (long l = minUsableBlock; l <= maxBlock; l++) {
            FileBlockInfo fileBlockInfo = getPosition(l);
            if (fileBlockInfo instanceof DetailedFileBlockInfo && fileBlockInfo.getState() != Block.BLOCK_STATE_DELETED) {
                totalSize += ((DetailedFileBlockInfo) fileBlockInfo).getDataSize();
            }
        }

        return totalSize;
    }

    /**
     * Same sum as getDataSize, but if this call loaded the index, reset drops it again so that it
     * is not kept in memory.
     */
    public long getLazyDataSize() {

        boolean needToReset = false;

        if (verifyFileBlockInfo()) {
            loadExtraData();
            needToReset = true;
        }

        long totalSize = 0;

        for (long l = minUsableBlock; l <= maxBlock; l++) {
            FileBlockInfo fileBlockInfo = getPosition(l);
            if (fileBlockInfo instanceof DetailedFileBlockInfo && fileBlockInfo.getState() != Block.BLOCK_STATE_DELETED) {
                totalSize += ((DetailedFileBlockInfo) fileBlockInfo).getDataSize();
            }
        }

        if (needToReset) {
            reset();
        }

        return totalSize;
    }

    /**
     * Returns to the not-loaded state, so verifyFileBlockInfo is true again and the next access
     * rereads the .fbi.
     */
    protected void reset() {
        this.filesBlocksInfoLoaded = false;
        this.fileBlocksInfo = null;
    }

    /**
     * No-op in this class.
     */
    public void updateGZipBytesArrayPersistency(GZipBytesArrayPersistency gZipBytesArrayPersistency) {
    }

    public void updateFromDataCommitExtraDataInfo(FileDataCommitExtraDataInfo info) {
        if (info != null) {
            setDirectory(info.getDirectory());
            setUseDetailedFileBlocksInfo(info.isDetailed());
            // Temp and backup commits are both treated as inner commits, which moves the .fbi
            // lookup to the parent directory.
            setInnerCommit(info.isTemp() || info.isBackup());
        }
    }

    /**
     * The first readable item is inner block 0, data 0, of the lowest usable block.
     */
    protected FileDataPosition getFirstFileDataPosition() {
        long blockId = getMinUsableBlock();
        return new FileDataPosition(blockId, 0, 0);
    }

    /**
     * Both inner indexes may still be -1 when no multi data info was seen.
     */
    protected FileDataPosition getLastFileDataPosition() {
        long blockId = getMaxBlock();

        int innerBlockId = getLastInnerBlock();
        int dataId = getLastDataOfLastInnerBlock();

        return new FileDataPosition(blockId, innerBlockId, dataId);
    }

    /**
     * Carries the outcome of saving the index; saveExtraData copies endPosition into
     * fileBlocksInfoEndPosition when there is no error.
     */
    public static class StoreFileInfoSaveResponse extends SaveResponse {

        private static final long serialVersionUID = -2918067364077037018L;

        protected FileBlocksInfo fileBlocksInfo;
        protected int numberOfBytesWritten = 0;
        protected long endPosition = 0;

        public StoreFileInfoSaveResponse() {
        }

        public StoreFileInfoSaveResponse(FileBlocksInfo fileBlocksInfo, int numberOfBytesWritten) {
            this.fileBlocksInfo = fileBlocksInfo;
            this.numberOfBytesWritten = numberOfBytesWritten;
        }

        public FileBlocksInfo getFileBlocksInfo() {
            return fileBlocksInfo;
        }

        public void setFileBlocksInfo(FileBlocksInfo fileBlocksInfo) {
            this.fileBlocksInfo = fileBlocksInfo;
        }

        public int getNumberOfBytesWritten() {
            return numberOfBytesWritten;
        }

        public void setNumberOfBytesWritten(int numberOfBytesWritten) {
            this.numberOfBytesWritten = numberOfBytesWritten;
        }

        public long getEndPosition() {
            return endPosition;
        }

        public void setEndPosition(long endPosition) {
            this.endPosition = endPosition;
        }

    }

    public byte getVersion() {
        return version;
    }

    /**
     * The file version is also pushed into the index, which is loaded first so the change reaches
     * the loaded entries.
     */
    public void setVersion(byte version) {
        this.version = version;
        if (verifyExtraData()) {
            loadExtraData();
        }

        if (fileBlocksInfo != null) {
            fileBlocksInfo.setVersion(version);
        }
    }

    public byte getFileBlocksInfoVersion() {
        return fileBlocksInfoVersion;
    }

    /**
     * Affects only indexes created after this call.
     */
    public void setFileBlocksInfoVersion(byte fileBlocksInfoVersion) {
        this.fileBlocksInfoVersion = fileBlocksInfoVersion;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    public long getMinBlock() {
        return minBlock;
    }

    public void setMinBlock(long minBlock) {
        this.minBlock = minBlock;
    }

    public long getMinUsableBlock() {
        return minUsableBlock;
    }

    public void setMinUsableBlock(long minUsableBlock) {
        this.minUsableBlock = minUsableBlock;
    }

    public long getMaxBlock() {
        return maxBlock;
    }

    public void setMaxBlock(long maxBlock) {
        this.maxBlock = maxBlock;
    }

    public long getMinUid() {
        return minUid;
    }

    public void setMinUid(long minUid) {
        this.minUid = minUid;
    }

    public long getMaxUid() {
        return maxUid;
    }

    public void setMaxUid(long maxUid) {
        this.maxUid = maxUid;
    }

    public int getLastInnerBlock() {
        return lastInnerBlock;
    }

    public void setLastInnerBlock(int lastInnerBlock) {
        this.lastInnerBlock = lastInnerBlock;
    }

    public int getLastDataOfLastInnerBlock() {
        return lastDataOfLastInnerBlock;
    }

    public void setLastDataOfLastInnerBlock(int lastDataOfLastInnerBlock) {
        this.lastDataOfLastInnerBlock = lastDataOfLastInnerBlock;
    }

    public long getRelativeMinUid() {
        return relativeMinUid;
    }

    public void setRelativeMinUid(long relativeMinUid) {
        this.relativeMinUid = relativeMinUid;
    }

    public long getRelativeMaxUid() {
        return relativeMaxUid;
    }

    public void setRelativeMaxUid(long relativeMaxUid) {
        this.relativeMaxUid = relativeMaxUid;
    }

    public long getNumberOfDeletedUids() {
        return numberOfDeletedUids;
    }

    public void setNumberOfDeletedUids(long numberOfDeletedUids) {
        this.numberOfDeletedUids = numberOfDeletedUids;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getFirstReadTime() {
        return firstReadTime;
    }

    public void setFirstReadTime(long firstReadTime) {
        this.firstReadTime = firstReadTime;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    /**
     * Lazily loads the index; the result is null when no directory is set.
     */
    public FileBlocksInfo getFileBlocksInfo() {

        if (verifyExtraData()) {
            loadExtraData();
        }

        return fileBlocksInfo;
    }

    /**
     * If this call performed the load, the field is cleared before returning, so the caller holds
     * the only reference and the next access rereads the file.
     */
    public FileBlocksInfo getLazyFileBlocksInfo() {
        boolean needToReset = false;

        if (verifyFileBlockInfo()) {
            needToReset = true;
            loadExtraData();
        }

        if (needToReset) {
            FileBlocksInfo result = fileBlocksInfo;
            reset();
            return result;
        } else {
            return fileBlocksInfo;
        }

    }

    /**
     * Returns the index after the same lazy load as getFileBlocksInfo.
     */
    public FileBlocksInfo getTempFileBlocksInfo() {
        FileBlocksInfo result = fileBlocksInfo;
        if (verifyExtraData()) {
            loadExtraData();
        }
        return fileBlocksInfo;
    }

    /**
     * Does not touch the loaded flag, but any non-null value already makes verifyFileBlockInfo
     * false.
     */
    public void setFileBlocksInfo(FileBlocksInfo fileBlocksInfo) {
        this.fileBlocksInfo = fileBlocksInfo;
    }

    public FileBlockInfo getLastFileBlockInfo() {
        return lastFileBlockInfo;
    }

    public void setLastFileBlockInfo(FileBlockInfo lastFileBlockInfo) {
        this.lastFileBlockInfo = lastFileBlockInfo;
    }

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public boolean isUseDetailedFileBlocksInfo() {
        return useDetailedFileBlocksInfo;
    }

    public void setUseDetailedFileBlocksInfo(boolean useDetailedFileBlocksInfo) {
        this.useDetailedFileBlocksInfo = useDetailedFileBlocksInfo;
    }

    public boolean isFilesBlocksInfoLoaded() {
        return filesBlocksInfoLoaded;
    }

    public void setFilesBlocksInfoLoaded(boolean filesBlocksInfoLoaded) {
        this.filesBlocksInfoLoaded = filesBlocksInfoLoaded;
    }

    public boolean isInnerCommit() {
        return isInnerCommit;
    }

    public void setInnerCommit(boolean isInnerCommit) {
        this.isInnerCommit = isInnerCommit;
    }

    /**
     * Unset times of -1 are printed as the instant one millisecond before the epoch.
     */
    public String toString() {

        return "file: " + fileName + ", start position: " + startPosition + ", end position: " + endPosition
                + ", min block: " + minBlock + ", max block: " + maxBlock + ", min usable block: " + minUsableBlock
                + ", last inner block: " + lastInnerBlock + ", last data in last inner block: "
                + lastDataOfLastInnerBlock + ", start time: " + new Date(startTime) + ", end time: "
                + new Date(endTime) + ", ordered = " + ordered + ", start read time: " + new Date(firstReadTime)
                + ", end read time: " + new Date(lastReadTime);

    }

    /**
     * A null file name counts as not temporary.
     */
    public boolean isTempStoreFile() {
        return fileName != null && fileName.endsWith(".xtf");
    }

}
