/*
 * Serializable settings for syncing one directory: how much data to read per step, the size of
 * meta blocks, root directory metadata, directory and checksum configuration, the remote account
 * used, and reader tuning. Because the class is Serializable, each non-transient field's type must
 * also be serializable, or writing the request fails.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

public class SynclogsDiretoryRequest implements Serializable {
	
	private static final long serialVersionUID = 9089369491411605025L;
	//1 MB of data
	public static final long DEFAULT_DATA_READ = 1024*1024;
	
	protected long dataRead = DEFAULT_DATA_READ;
	/**
	 * Starts at 250 unless a caller sets another size.
	 */
	protected int metaBlockSize = 250;

	protected SyncLogsRootDiretoryMeta rootMeta;
	
	protected SyncLogsDirectoryConfiguration config = null;
	
	//Checksum-based update functionality
	protected SyncLogsChecksumConfiguration checksumConfig = null;
	/**
	 * The remote account id and display name are kept as plain strings rather than an account
	 * object.
	 */
	protected String remoteAccountId = null;
	protected String remoteAccountName = null;
	
	/**
	 * Multi-reader mode is off by default, and the reader tuning values below stay at -1 until a
	 * caller sets them through the setters.
	 */
	protected boolean multiReaders = false;
	protected int numberOfReaders = -1;
	protected int dataBlocksSize = -1;
	protected long maxQueueSize = -1;
	protected long throughputTimeCheck = -1;
	
	
	public SyncLogsDirectoryConfiguration getConfig() {
		return config;
	}
	
	public void setConfig(SyncLogsDirectoryConfiguration config) {
		this.config = config;
	}
	
	public SyncLogsRootDiretoryMeta getRootMeta() {
		return rootMeta;
	}

	public void setRootMeta(SyncLogsRootDiretoryMeta rootMeta) {
		this.rootMeta = rootMeta;
	}
	
	public long getDataRead() {
		return dataRead;
	}
	
	public void setDataRead(long dataRead) {
		this.dataRead = dataRead;
	}

	public int getMetaBlockSize() {
		return metaBlockSize;
	}

	public void setMetaBlockSize(int metaBlockSize) {
		this.metaBlockSize = metaBlockSize;
	}

	public SyncLogsChecksumConfiguration getChecksumConfig() {
		return checksumConfig;
	}

	public void setChecksumConfig(SyncLogsChecksumConfiguration checksumConfig) {
		this.checksumConfig = checksumConfig;
	}

	public String getRemoteAccountId() {
		return remoteAccountId;
	}

	public void setRemoteAccountId(String remoteAccountId) {
		this.remoteAccountId = remoteAccountId;
	}

	public String getRemoteAccountName() {
		return remoteAccountName;
	}

	public void setRemoteAccountName(String remoteAccountName) {
		this.remoteAccountName = remoteAccountName;
	}
	
	public boolean isMultiReaders() {
		return multiReaders;
	}

	public void setMultiReaders(boolean multiReaders) {
		this.multiReaders = multiReaders;
	}

	public int getNumberOfReaders() {
		return numberOfReaders;
	}

	public void setNumberOfReaders(int numberOfReaders) {
		this.numberOfReaders = numberOfReaders;
	}

	public int getDataBlocksSize() {
		return dataBlocksSize;
	}

	public void setDataBlocksSize(int dataBlocksSize) {
		this.dataBlocksSize = dataBlocksSize;
	}

	public long getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(long maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	public long getThroughputTimeCheck() {
		return throughputTimeCheck;
	}

	public void setThroughputTimeCheck(long throughputTimeCheck) {
		this.throughputTimeCheck = throughputTimeCheck;
	}	
}
