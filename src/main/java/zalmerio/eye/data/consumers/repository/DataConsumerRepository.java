/*
 * Manages a consumer's on-disk state: a root directory holding a global dataConsumerRef.json and,
 * when segments are used, seg_<n> subdirectories that each have their own reference file. load
 * reads the root reference, picks the current segment (at least 1), creates its directory and
 * makes it the current path that writers build on. store writes the merged reference to the
 * segment file and to the root. getAllSegments lists segment references, filtered through
 * isAcceptSegment against a DataConsumerReaderQuery and cached for later calls. init runs before
 * load, and load before store, since store merges with the references load sets.
 */
package zalmerio.eye.data.consumers.repository;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.data.consumers.DataConsumerRefId;
import zalmerio.eye.data.consumers.SegmentsDataConsumerRef;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class DataConsumerRepository {
    /**
     * Starts with a slash so it can be appended directly to a directory path, as
     * getConsumerFileRefPath and getAllSegments do.
     */
    public static final String DATA_CONSUMER_REF_FILE_NAME = "/dataConsumerRef.json";

    public static final String SEGMENT_DIRECTORY_PREFIX_NAME = "seg_";

    protected Logger log = Logger.getLogger(getClass());

    protected File consumerPath = null;
    protected File consumerCurrentPath = null;

    /**
     * Reference of the current segment; after load it is the segment's own file if that exists,
     * otherwise the same object as globalDataConsumerRef.
     */
    protected DataConsumerRef lastDataConsumerRef;
    protected DataConsumerRef globalDataConsumerRef;

    protected boolean useSegments = true;

    protected boolean readOnly = false;
    /**
     * Filled by the first getAllSegments call and never cleared in this class.
     */
    protected SegmentsDataConsumerRef segmentsRef = null;

    public DataConsumerRepository() {
    }

    public DataConsumerRepository(File consumerPath) {
        this(consumerPath, false);
    }

    public DataConsumerRepository(File consumerPath, boolean readOnly) {
        setConsumerPath(consumerPath);
        setReadOnly(readOnly);
    }

    public File getConsumerPath() {
        return consumerPath;
    }

    public void setConsumerPath(File consumerPath) {
        // null stays null; any other path is rewrapped through ZalmeRioFileSystemFactory's
        // createZalmeRioFile.
        this.consumerPath = consumerPath == null ? null : ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(consumerPath);
    }

    public File getConsumerCurrentPath() {
        return consumerCurrentPath;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setConsumerCurrentPath(File consumerCurrentPath) {
        this.consumerCurrentPath = consumerCurrentPath == null ? null : ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(consumerCurrentPath);
    }

    public DataConsumerRef getLastDataConsumerRef() {
        return lastDataConsumerRef;
    }

    public void setLastDataConsumerRef(DataConsumerRef lastDataConsumerRef) {
        this.lastDataConsumerRef = lastDataConsumerRef;
    }

    public DataConsumerRef getGlobalDataConsumerRef() {
        return globalDataConsumerRef;
    }

    public void setGlobalDataConsumerRef(DataConsumerRef globalDataConsumerRef) {
        this.globalDataConsumerRef = globalDataConsumerRef;
    }

    public void init() throws DataConsumerException {
        // A missing directory is created when writable; in read-only mode the path is cleared
        // instead, so load, store and deleteAll do nothing afterwards.
        if (consumerPath != null && !consumerPath.exists()) {
            if (!isReadOnly())
                consumerPath.mkdirs();
            else
                consumerPath = null;

        }

    }

    public String getSegmentDirectoryName(int segmentId) {
        return SEGMENT_DIRECTORY_PREFIX_NAME + segmentId;
    }


    public String getConsumerFileRefPath(int segmentId) {
        // Segment 0 is the root, /c/dataConsumerRef.json; segment 3 gives
        // /c/seg_3/dataConsumerRef.json.
        return consumerPath.getAbsolutePath() + (segmentId == 0 ? "" : "/" + getSegmentDirectoryName(segmentId)) + DATA_CONSUMER_REF_FILE_NAME;
    }

    public File getSegmentDirectory(int segmentId)
    {
        return  (segmentId == 0 ? consumerPath : new File(consumerPath, SEGMENT_DIRECTORY_PREFIX_NAME + segmentId));
    }


    public void load() throws Exception {
        if (consumerPath != null) {
            Object obj = null;

            // A missing root file yields a fresh reference, but an existing file that cannot be
            // read throws, so a later store cannot overwrite it with empty state.
            DataConsumerRef dataConsumerRef = readDataRef(0);
            if (dataConsumerRef == null) {
                if (new File(getConsumerFileRefPath(0)).exists())
                    throw new IOException("Failed to read data consumer reference " + getConsumerFileRefPath(0));
                dataConsumerRef = new DataConsumerRef(null);
            }

            // Both fields hold the same object here, so setting the segment id below also changes
            // the global reference.
            lastDataConsumerRef = dataConsumerRef;
            globalDataConsumerRef = lastDataConsumerRef;

            if (useSegments) {
                // Segment 0 means the root itself, so segmented storage starts at seg_1.
                if (lastDataConsumerRef.getSegmentId() == 0)
                    lastDataConsumerRef.setSegmentId(1);

                File f = new File(consumerPath, getSegmentDirectoryName(lastDataConsumerRef.getSegmentId()));

                boolean exists = f.exists();
                if (!exists)
                    f.mkdirs();

                setConsumerCurrentPath(f);

                // Only a pre-existing directory can hold a reference file; after a newly created
                // one, the root reference stays the last one.
                if (exists) {
                    DataConsumerRef ref = readDataRef(lastDataConsumerRef.getSegmentId());
                    if (ref != null) {
                        lastDataConsumerRef = ref;
                    } else if (new File(getConsumerFileRefPath(lastDataConsumerRef.getSegmentId())).exists()) {
                        throw new IOException("Failed to read data consumer reference " + getConsumerFileRefPath(lastDataConsumerRef.getSegmentId()));
                    }
                }


            } else {
                // Without segments the root directory is the current path.
                setConsumerCurrentPath(getConsumerPath());
            }

        }
    }

    protected DataConsumerRef readDataRef(int segmentId) {
        File f = new File(getConsumerFileRefPath(segmentId));

        return readDataRef(f);
    }

    /**
     * Returns null when the file is missing, unreadable or holds no reference; errors are
     * logged.
     */
    protected DataConsumerRef readDataRef(File f) {
        DataConsumerRef result = null;

        if (f.exists()) {
            try {
                Object obj = JSONUtil.parseJSONWithMapper(DataConsumerRef.class, f.getAbsolutePath());
                if (obj instanceof DataConsumerRef) {
                    result = (DataConsumerRef) obj;
                } else {
                    if (obj == null) {
                        // the file may still be being written; retry a few times before giving up
                        int numberOfAttempts = Configuration.getInstance().getPropertiesManager()
                                .getPropertyAsInt("dataConsumer.repository.load.noResult.numberOfAttempts", 2);

                        long sleepTime = Configuration.getInstance().getPropertiesManager()
                                .getPropertyAsLong("dataConsumer.repository.load.noResult.sleep", 50);

                        for (int i = 0; i < numberOfAttempts; i++) {
                            Thread.sleep(sleepTime);
                            obj = JSONUtil.parseJSONWithMapper(DataConsumerRef.class, f.getAbsolutePath());

                            if (obj != null)
                                break;
                        }

                        if (obj instanceof DataConsumerRef) {
                            result = (DataConsumerRef) obj;
                        } else {
                            log.error("DataConsumerRef object is empty for file " + f);
                        }
                    } else {
                        log.error("DataConsumerRef object is not present or is not of type DataConsumerRef, type = " + (obj == null ? null : obj.getClass()) + " , file " + f);
                    }
                }
            } catch (Throwable e) {
                log.error("Failed to read DataConsumerRef from file " + f, e);
            }

        }

        return result;
    }

    public void deleteAll() throws DataConsumerException {
        if (consumerPath != null) {
            try {
                FileUtil.deleteFile(consumerPath, false);
            } catch (IOException e) {
                throw new DataConsumerException("Failed to delete all data from " + consumerPath, e);
            }
        }
    }

    /**
     * Returns false only when there is no consumer path; a null ref writes nothing yet returns
     * true. For segment 2 it writes seg_2/dataConsumerRef.json merged with lastDataConsumerRef,
     * then the root file merged with globalDataConsumerRef; for segment 0 only the root file is
     * written.
     */
    public boolean store(DataConsumerRef ref) throws Exception {
        if (consumerPath != null) {
            if (ref != null) {
                store(ref, lastDataConsumerRef, ref.getSegmentId());

                if (ref.getSegmentId() > 0)
                    store(ref, globalDataConsumerRef, 0);
            }

            return true;
        }

        return false;
    }

    /**
     * dataConsumerRef must be non-null, which load ensures for both fields it sets. The start key
     * always comes from the stored reference, so the first start is kept across stores.
     */
    protected void store(DataConsumerRef ref, DataConsumerRef dataConsumerRef, int segmentId) throws Exception {
        ref = ref.clone();

        ref.setStartDataRefKey(dataConsumerRef.getStartDataRefKey());

        // Keeps the earliest positive min time: new 800 vs stored 500 gives 500, new 0 vs stored
        // 500 gives 500, new 800 vs stored 0 keeps 800.
        if (ref.getMinTime() <= 0 || (dataConsumerRef.getMinTime() > 0 && dataConsumerRef.getMinTime() < ref.getMinTime())) {
            ref.setMinTime(dataConsumerRef.getMinTime());
        }

        // Keeps the larger max time of the two.
        if (dataConsumerRef.getMaxTime() > ref.getMaxTime()) {
            ref.setMaxTime(dataConsumerRef.getMaxTime());
        }

        JSONUtil.writeObjectToJsonFile(ref, getConsumerFileRefPath(segmentId));
    }

    public SegmentsDataConsumerRef getAllSegments() {
        return getAllSegments(null);
    }

    public SegmentsDataConsumerRef getAllSegments(DataConsumerReaderQuery query) {
        // The first result is returned on every later call, whatever query is passed.
        if (segmentsRef != null)
            return segmentsRef;

        SegmentsDataConsumerRef result = new SegmentsDataConsumerRef();

        // With segment id 1 or below only the current reference is checked, without scanning the
        // directory.
        if (lastDataConsumerRef != null && lastDataConsumerRef.getSegmentId() <= 1) {
            if (isAcceptSegment(query, lastDataConsumerRef))
                result.addSegmentRef(lastDataConsumerRef);
        } else {
            if (consumerPath != null) {
                File[] files = consumerPath.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(SEGMENT_DIRECTORY_PREFIX_NAME);
                    }
                });

                // listFiles returns null when the path is not a readable directory; segment
                // directories whose reference cannot be read are skipped.
                if (files != null) {
                    for (File segmentDir : files) {
                        DataConsumerRef dataConsumerRef = readDataRef(new File(segmentDir + DATA_CONSUMER_REF_FILE_NAME));
                        if (dataConsumerRef != null && isAcceptSegment(query, dataConsumerRef)) {
                            result.addSegmentRef(dataConsumerRef);
                        }
                    }
                }
            }
        }

        segmentsRef = result;

        return result;
    }

    public boolean isAcceptSegment(DataConsumerReaderQuery query, DataConsumerRef ref) {
        // Without a query every segment is accepted, while with a query a null reference is
        // rejected.
        if (query == null)
            return true;

        if (ref == null)
            return false;

        DataConsumerRefId minId = query.getMinId();

        if (minId != null && ref.getSegmentId() < minId.getSegmentId())
            return false;

        DataConsumerRefId maxId = query.getMaxId();

        if (maxId != null && ref.getSegmentId() > maxId.getSegmentId())
            return false;

        // A segment that ended before the query's min time is rejected; a zero time on either side
        // disables this check.
        if (query.getMinTime() > 0 && ref.getMaxTime() > 0) {
            if (ref.getMaxTime() < query.getMinTime())
                return false;
        }

        // segments starting up to one day after the query's max time are still accepted
        if (query.getMaxTime() > 0 && ref.getMinTime() > 0) {
            // With query max time T, a segment starting at T + 86,400,000 ms is still kept; one
            // millisecond later it is rejected.
            if (ref.getMinTime() > query.getMaxTime() + 1000 * 60 * 60 * 24)
                return false;
        }

        StoreDataSourceComparator comp = null;


        // Rejects a segment whose last reference is before the query's min reference; an equal key
        // is accepted only when the segment's start and last keys are the same. A segment with no
        // last key passes.
        if (query.getMinRef() != null) {
            comp = new StoreDataSourceComparator();
            String lastDataRefKey = ref.getLastDataRefKey();

            if (StringUtil.isNotEmpty(lastDataRefKey)) {

                DataReference df1 = DataReference.createInstanceFromKey(query.getMinRef());
                DataReference df2 = DataReference.createInstanceFromKey(lastDataRefKey);


                boolean allowEquals = lastDataRefKey.equals(ref.getStartDataRefKey());

                int compare = comp.compare(df1, df2);

                if ((compare > 0) || (compare == 0 && !allowEquals)) {

                    return false;
                }
            }

        }

        // Mirror of the min check: rejects a segment starting after the query's max reference,
        // accepting equality only when the segment's start and last keys are the same.
        if (query.getMaxRef() != null) {
            if (comp == null) {
                comp = new StoreDataSourceComparator();
            }

            String startDataRefKey = ref.getStartDataRefKey();

            if (StringUtil.isNotEmpty(startDataRefKey)) {
                DataReference df1 = DataReference.createInstanceFromKey(query.getMaxRef());
                DataReference df2 = DataReference.createInstanceFromKey(startDataRefKey);

                boolean allowEquals = startDataRefKey.equals(ref.getLastDataRefKey());
                int compare = comp.compare(df1, df2);

                if ((compare < 0) || (compare == 0 && !allowEquals)) {

                    return false;
                }
            }
        }

        return true;
    }
}
