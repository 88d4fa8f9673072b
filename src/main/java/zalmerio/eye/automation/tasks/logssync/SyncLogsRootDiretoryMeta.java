/*
 * Records the sync state of one root directory: the version and timestamps, file and folder
 * metadata keyed by path, per-path checksum error counts, and failure information. The maps start
 * as null and are created on first insert. Lookups treat a null map as empty, so callers never
 * need to create the maps themselves.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.HashMap;

public class SyncLogsRootDiretoryMeta implements Serializable {

	private static final long serialVersionUID = 918704000784916709L;
	
	protected long syncVersion = 0;
	protected long timestamp = -1;
	protected long checksumTimestamp = -1;
	protected long filesCreatedtimestamp = -1;
	
	protected  HashMap<String,SyncLogsFileMeta> filesMap = null; // relative path
	protected  HashMap<String,SyncLogsDirectoryMeta> foldersMap = null; // relative path
	protected HashMap<String,Integer> checksumErrors = null;
	protected SyncLogsMetaFailureInfo failureInfo = null;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public HashMap<String, SyncLogsFileMeta> getFilesMap() {
		return filesMap;
	}

	public void setFilesMap(HashMap<String, SyncLogsFileMeta> filesMap) {
		this.filesMap = filesMap;
	}

	public HashMap<String, SyncLogsDirectoryMeta> getFoldersMap() {
		return foldersMap;
	}

	public void setFoldersMap(HashMap<String, SyncLogsDirectoryMeta> foldersMap) {
		this.foldersMap = foldersMap;
	}		
	
	/**
	 * Returns null both when no map exists yet and when the path has no entry.
	 */
	public SyncLogsFileMeta getFileMeta(String path)
	{
		return filesMap == null ? null : filesMap.get(path);
	}
	
	public SyncLogsDirectoryMeta getFolderMeta(String path)
	{
		return foldersMap == null ? null : foldersMap.get(path);
	}
	
	/**
	 * Keys the entry by the meta's own file path, so a second meta with the same path replaces the
	 * first.
	 */
	public void addFileMeta(SyncLogsFileMeta meta)
	{
		if(filesMap == null)
		{
			filesMap = new HashMap<String,SyncLogsFileMeta>();
		}
		String path = meta.getFilePath();
		filesMap.put(path, meta);
	}
	
	public void removeFileMeta(String path)
	{
		if(filesMap != null)
		{
			filesMap.remove(path);
		}
	}

	public long getSyncVersion() {
		return syncVersion;
	}

	public void setSyncVersion(long syncVersion) {
		this.syncVersion = syncVersion;
	}

	public long getChecksumTimestamp() {
		return checksumTimestamp;
	}

	public void setChecksumTimestamp(long checksumTimestamp) {
		this.checksumTimestamp = checksumTimestamp;
	}
	
	public HashMap<String, Integer> getChecksumErrors() {
		return checksumErrors;
	}

	public void setChecksumErrors(HashMap<String, Integer> checksumErrors) {
		this.checksumErrors = checksumErrors;
	}
	
	/**
	 * Increments the count for path, starting at 1. Calling it twice for one path stores 2, until
	 * removeChecksumError drops the entry.
	 */
	public void addChecksumError(String path)
	{
		if(checksumErrors == null)
		{
			checksumErrors = new HashMap<String, Integer>();
		}
		
		Integer prevVal = checksumErrors.get(path);
		Integer  newVal = prevVal == null ? new Integer(1) : new Integer(prevVal.intValue() + 1);
		checksumErrors.put(path, newVal);		
	}

	public void removeChecksumError(String path)
	{
		if(checksumErrors != null)
		{
			checksumErrors.remove(path);	
		}
	}
	
	/**
	 * Reports 0 for a path with no recorded errors, the same as after removeChecksumError.
	 */
	public int getChecksumErrors(String path)
	{
		if(checksumErrors != null)
		{
			Integer result =  checksumErrors.get(path);
			return result  == null ? 0 : result.intValue();
		}
		return 0;
	}

	public long getFilesCreatedtimestamp() {
		return filesCreatedtimestamp;
	}

	public void setFilesCreatedtimestamp(long filesCreatedtimestamp) {
		this.filesCreatedtimestamp = filesCreatedtimestamp;
	}

	public SyncLogsMetaFailureInfo getFailureInfo() {
		return failureInfo;
	}

	public void setFailureInfo(SyncLogsMetaFailureInfo failureInfo) {
		this.failureInfo = failureInfo;
	}
	
	
	
}
