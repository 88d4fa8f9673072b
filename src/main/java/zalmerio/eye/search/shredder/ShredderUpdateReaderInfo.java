/*
 * Snapshot of a repository's state as three timestamps, for the computation file, the index file
 * and the last completed run, plus optional reading info. ShredderSearchReaderHelper fills the
 * three times. toString shows each set time as a Date and leaves unset ones blank.
 */
package zalmerio.eye.search.shredder;

import java.util.Date;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModelReadingInfo;

/**
 * Info data for verification if repository can be updated.
 */
public class ShredderUpdateReaderInfo {

    /**
     * Epoch milliseconds as File.lastModified and Date use them; -1 means not set.
     */
    protected long computationModified = -1;
    protected long indexModified = -1;
    protected long completedModified = -1;

    protected ShredderDataModelReadingInfo readingInfo = null;

    public ShredderUpdateReaderInfo() {}

    /**
     * Leaves completedModified at -1, so it has to be set separately.
     */
    public ShredderUpdateReaderInfo(long computationModified, long indexModified) {
        this.computationModified = computationModified;
        this.indexModified = indexModified;
    }

    public long getComputationModified() {
        return computationModified;
    }

    public void setComputationModified(long computationModified) {
        this.computationModified = computationModified;
    }

    public long getIndexModified() {
        return indexModified;
    }

    public void setIndexModified(long indexModified) {
        this.indexModified = indexModified;
    }

    public long getCompletedModified() {
        return completedModified;
    }

    public void setCompletedModified(long completedModified) {
        this.completedModified = completedModified;
    }

    public ShredderDataModelReadingInfo getReadingInfo() {
        return readingInfo;
    }

    public void setReadingInfo(ShredderDataModelReadingInfo readingInfo) {
        this.readingInfo = readingInfo;
    }

    @Override
    public String toString() {
        // A value of -1 prints as empty text, so computationModified -1 gives
        // "computationModified=" with nothing after it; other values go through new Date(millis).
        // A null readingInfo also prints empty.
        return "ShredderUpdateReaderInfo{" +
                "computationModified=" + (computationModified == -1 ? "" : new Date(computationModified)) +
                ", indexModified=" + (indexModified == -1 ? "" : new Date(indexModified)) +
                ", completedModified=" + (completedModified == -1 ? "" : new Date(completedModified)) +
                ", readingInfo=" + (readingInfo == null ? "" : readingInfo) +
                '}';
    }
}
