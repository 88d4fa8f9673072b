/*
 * Keeps sync bookkeeping for a root directory: file metadata keyed by file path, folder metadata
 * keyed by path, and a per-path count of checksum errors, plus a version, timestamps and failure
 * info. Each map starts null and is created only on its first write, so every lookup checks for
 * null and falls back to null or zero.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.HashMap;

public class SyncLogsRootDiretoryMeta implements Serializable {
	private static final long serialVersionUID = 918704000784916709L;
	protected long syncVersion = 0;
	protected long timestamp = -1;
	protected long checksumTimestamp = -1;
	protected long filesCreatedTimestamp = -1;
	protected HashMap<String, SyncLogsFileMeta> filesMap = null;
	protected HashMap<String, SyncLogsDirectoryMeta> foldersMap = null;
	protected HashMap<String, Integer> checksumErrors = null;
	protected SyncLogsMetaFailureInfo failureInfo = null;
	
	/**
	 * Returns null both when the map was never created and when the path is absent.
	 */
	public SyncLogsFileMeta getFileMeta(String path) {
		return filesMap == null?null:filesMap.get(path);
	}
	
	public SyncLogsDirectoryMeta getFolderMeta(String path) {
		return foldersMap == null?null:foldersMap.get(path);
	}
	
	/**
	 * The key is the meta's own file path, so adding a second meta with the same path replaces the
	 * first.
	 */
	public void addFileMeta(SyncLogsFileMeta meta) {
		if(filesMap == null) filesMap = new HashMap<String, SyncLogsFileMeta>();
		String path = meta.getFilePath();
		filesMap.put(path, meta);
	}
	
	public void removeFileMeta(String path) {
		if(filesMap != null) filesMap.remove(path);
	}
	
	/**
	 * The count starts at 1 and grows by one per call, so the third call for a path stores 3;
	 * removeChecksumError drops the path entirely rather than decrementing it.
	 */
	public void addChecksumError(String path) {
		if(checksumErrors == null) checksumErrors = new HashMap<String, Integer>();
		Integer prevVal = checksumErrors.get(path);
		Integer newVal = (prevVal == null)?1:prevVal + 1;
		checksumErrors.put(path, newVal);
	}
	
	public void removeChecksumError(String path) {
		if(checksumErrors != null) checksumErrors.remove(path);
	}
	
	/**
	 * Returns 0 for an unknown path or a never-created map, the same starting point
	 * addChecksumError counts from.
	 */
	public int getChecksumErrors(String path) {
		if(checksumErrors != null) {
			Integer result = checksumErrors.get(path);
			return (result == null)?0:result;
		}
		return 0;
	}
	
	public long getSyncVersion() {
		return syncVersion;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getChecksumTimestamp() {
		return checksumTimestamp;
	}

	public long getFilesCreatedTimestamp() {
		return filesCreatedTimestamp;
	}

	/**
	 * Returns the field itself, possibly null, so changes made through it change this object.
	 */
	public HashMap<String, SyncLogsFileMeta> getFilesMap() {
		return filesMap;
	}
	
	public HashMap<String, SyncLogsDirectoryMeta> getFoldersMap() {
		return foldersMap;
	}

	public HashMap<String, Integer> getChecksumErrors() {
		return checksumErrors;
	}

	public SyncLogsMetaFailureInfo getFailureInfo() {
		return failureInfo;
	}

	public void setSyncVersion(long syncVersion) {
		this.syncVersion = syncVersion;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setChecksumTimestamp(long checksumTimestamp) {
		this.checksumTimestamp = checksumTimestamp;
	}

	public void setFilesCreatedTimestamp(long filesCreatedTimestamp) {
		this.filesCreatedTimestamp = filesCreatedTimestamp;
	}

	public void setFilesMap(HashMap<String, SyncLogsFileMeta> filesMap) {
		this.filesMap = filesMap;
	}

	public void setFoldersMap(HashMap<String, SyncLogsDirectoryMeta> foldersMap) {
		this.foldersMap = foldersMap;
	}
	
	public void setChecksumErrors(HashMap<String, Integer> checksumErrors) {
		this.checksumErrors = checksumErrors;
	}

	public void setFailureInfo(SyncLogsMetaFailureInfo failureInfo) {
		this.failureInfo = failureInfo;
	}
	
}
