package zalmerio.eye.snapshot;

import java.io.Serializable;

/**
 * Time range of the records held by one file of a snapshot log. Two indexes are equal when they
 * are for the same file path, so a newer index of a file replaces the older one.
 */
public class SnapshotLogFileIndex implements Serializable {

    static final long serialVersionUID = 6204398719735207245L;

    protected String filePath;

    protected long startTime = -1;

    protected long endTime = -1;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SnapshotLogFileIndex)) {
            return false;
        }
        String otherPath = ((SnapshotLogFileIndex) obj).filePath;
        return filePath == null ? otherPath == null : filePath.equals(otherPath);
    }

    public int hashCode() {
        return filePath == null ? 0 : filePath.hashCode();
    }

    public String toString() {
        return filePath + " [" + startTime + " - " + endTime + "]";
    }
}
