/*
 * Builds a ShredderUpdateReaderInfo snapshot for a repository from the last-modified times of its
 * computation and index object files and the repository's last completed time. Each missing file
 * leaves its time at -1.
 */
package zalmerio.eye.search.shredder;

import java.io.File;

import zalmerio.eye.search.common.SearchDataRepository;

/**
 * Helper operations for ShredderSearchReader.
 */
public class ShredderSearchReaderHelper {

    /**
     * Loads updating state management info for repository.
     */
    public static ShredderUpdateReaderInfo getRepositoryReaderInfo(SearchDataRepository repository) {
        File repPath = repository.getPath();

        ShredderUpdateReaderInfo updateReaderInfo = new ShredderUpdateReaderInfo();

        // -1 marks an absent file, matching the default in ShredderUpdateReaderInfo, whose
        // toString prints -1 as empty text.
        long computationModified = -1;
        long indexModified = -1;

        // Resolved under the repository directory, so a repository at rep gives
        // rep/computation/obj.
        File f = new File(repPath, "computation/obj");
        // File.lastModified returns 0 for a missing file, so checking existence first keeps the -1
        // marker instead of a 0 time.
        if(f.exists()) {
            computationModified = f.lastModified();
        }

        f = new File(repPath, "index/obj");
        if(f.exists()) {
            indexModified = f.lastModified();
        }

        long lastCompletedTime = repository.getLastCompletedTime();

        updateReaderInfo.setComputationModified(computationModified);
        updateReaderInfo.setIndexModified(indexModified);
        updateReaderInfo.setCompletedModified(lastCompletedTime);

        return updateReaderInfo;
    }

}
