/*
 * Keeps per-file log indexes in an ordered list for time lookups and in a map keyed by file path
 * for direct lookups. addFileIndex keeps both in step. The time lookup walks the list in order, so
 * its answers assume the entries are stored by ascending start time.
 */
package zalmerio.eye.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SnapshotLogIndex implements Serializable {

    static final long serialVersionUID = -3878673735135246738L;

    protected ArrayList filesIndexes = new ArrayList();

    protected HashMap filesIndexesMap = new HashMap();

    public void addFileIndex(SnapshotLogFileIndex fileIndex) {
        // An entry the list considers equal, by SnapshotLogFileIndex.equals, is replaced in place
        // so its position is kept, while the map entry is always overwritten under the new index's
        // path.
        int index = filesIndexes.indexOf(fileIndex);
        if (index >= 0) {
            filesIndexes.set(index, fileIndex);
            filesIndexesMap.put(fileIndex.getFilePath(), fileIndex);
        } else {
            filesIndexes.add(fileIndex);
            filesIndexesMap.put(fileIndex.getFilePath(), fileIndex);
        }
    }

    /**
     * Returns the first index whose range contains the time, else the last one that started before
     * it, else the first later one. With [100-200] and [300-400], the time 250 gives the first, 50
     * gives the first, and 500 gives the second.
     */
    public SnapshotLogFileIndex getFileIndexByTime(long time) {
        if (filesIndexes.size() == 0) {
            return null;
        }

        SnapshotLogFileIndex result = null;

        for (int i = 0; i < filesIndexes.size(); ++i) {
            SnapshotLogFileIndex fileIndex = (SnapshotLogFileIndex) filesIndexes.get(i);
            if (time >= fileIndex.getStartTime()) {
                if (time <= fileIndex.getEndTime()) {
                    return fileIndex;
                }
                result = fileIndex;
            } else {
                if (result != null) {
                    return result;
                }
                return fileIndex;
            }
        }

        return result;
    }

    public SnapshotLogFileIndex getFileIndexByPath(String path) {
        return (SnapshotLogFileIndex) filesIndexesMap.get(path);
    }
}
