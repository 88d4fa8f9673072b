package zalmerio.flux.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A directory on the source accounts that a data sync copies, with the include/exclude patterns,
 * the depth of sub directories to scan and the time window of files to take (see
 * SyncLogsDirectoryConfiguration, which DataSyncTranslator fills from it).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SourceDirectory {

    private String rootDirectory;

    private String includeDirectories;

    private String excludeDirectories;

    private String includeFiles;

    private String excludeFiles;

    /**
     * Levels of sub directories to scan; -1 scans all.
     */
    @Builder.Default
    private int depth = -1;

    private int timeInterval;

    private String timeIntervalUnit;

    private boolean fullSync;

    private long markCompletedTime;
}
