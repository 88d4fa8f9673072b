/*
 * Serializable Lombok bean carrying the settings for one log-directory sync request: read and
 * block sizes, reader and queue limits, root metadata, directory, checksum and repository
 * configurations, and remote account identity. Lombok generates its getters, setters, equals,
 * hashCode and toString.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Data;

@Data
public class SynclogsDiretoryRequest implements Serializable {
    private static final long serialVersionUID = 9089369491411605025L;

    /**
     * 1024 * 1024 evaluates to 1,048,576, which is the starting value of dataRead.
     */
    public static final long DEFAULT_DATA_READ = 1024 * 1024;

    protected long dataRead = DEFAULT_DATA_READ;
    protected int metaBlockSize = 250;
    protected SyncLogsRootDiretoryMeta rootMeta;
    protected SyncLogsDirectoryConfiguration config = null;
    protected SyncLogsChecksumConfiguration checksumConfig = null;
    protected String remoteAccountId = null;
    protected String remoteAccountName = null;
    protected boolean multiReaders = false;
    protected int numberOfReaders = -1;
    protected int dataBlocksSize = -1;
    protected long maxQueueSize = -1;
    protected long throughputTimeCheck = -1;
    protected boolean fullSync = false;
    protected boolean upstream = false;
    protected SyncLogsRepositoryConfiguration targetRepositoryConfig = null;
}
