/*
 * Keeps the list of store files for a file-backed data store, hands out sequential block ids, and
 * derives a store-wide uid range from the per-file ranges. Files are added and updated through the
 * held StoreFilesInfo. loadExtraData and update walk the files in order and give each a relative
 * uid range offset by the uids kept by the files before it, then record the overall min and max.
 * Saving, loading and deleting extra data act only on FileDataCommitExtraDataInfo requests, and
 * getDescriptor lists three names for each file.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.data.store.DataCommitExtraDataInfo;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.ZalmerioDataInfoDescriptor;
import zalmerio.eye.data.store.data.PersistentDataInfo;

public class ZalmerioFilesInfo extends ZalmerioDataInfo {
	private static final long serialVersionUID = -2430587026712731030L;

	/**
	 * -1 means no id has been handed out yet, and getNextId restarts from 0 in that case.
	 */
	protected long currentBlockId = -1;
	protected long minUid;
	protected long maxUid;
	protected StoreFilesInfo storeFilesInfo = null;
	
	public ZalmerioFilesInfo() {
		init();
	}
	
	protected void init() {
		initStoreFilesInfo();
	}
	
	protected void initStoreFilesInfo() {
		this.storeFilesInfo = new StoreFilesInfo();
	}
	
	public StoreFileInfo[] getFilesList() {
		return storeFilesInfo.getAllStoreFileInfos();
	}
	
	/**
	 * Returns the current id and then advances it, restarting at 0 when the counter is -1 or has
	 * reached Long.MAX_VALUE. For example, a fresh instance returns 0 and leaves 1. After
	 * returning Long.MAX_VALUE - 1 the field holds Long.MAX_VALUE, so the next call returns 0 and
	 * the counter never wraps negative.
	 */
	public long getNextId() {
		if(currentBlockId == -1 || currentBlockId == Long.MAX_VALUE) {
			currentBlockId = 0;
		}
		return currentBlockId++;
	}
	
	protected void verify(String path) throws Exception {
		// do nothing by default
	}
	
	protected void add(byte storeFileInfoVersion, long blockId, String fileName, long startPosition, long endPosition, long maxUid, PersistentDataInfo dataInfo) {
		storeFilesInfo.add(storeFileInfoVersion, fileName, blockId, startPosition, endPosition, maxUid, dataInfo);
	}
	
	public void update(String fileName, long blockId, byte state) {
		storeFilesInfo.update(fileName, blockId, state);
	}
	
	public ExtraDataSaveResponse saveExtraData(DataCommitExtraDataInfo request) {
		if(request instanceof FileDataCommitExtraDataInfo) {
			FileDataCommitExtraDataInfo fileSaveRequest = (FileDataCommitExtraDataInfo)request;
			// A backup commit gets an empty response and nothing is written.
			if(fileSaveRequest.isBackup()) {
				return new ExtraDataSaveResponse();
			}
			File directory = fileSaveRequest.getDirectory();
			String dataCommitId = fileSaveRequest.getDataCommitId();
			return storeFilesInfo.saveExtraData(directory, dataCommitId);
		} else {
			ExtraDataSaveResponse response = new ExtraDataSaveResponse();
			response.addErrorMessage("Unknown request class: " + request.getClass().getName());
			return response;
		}
	}
	
	/**
	 * Returns false for a request of another class, or when one file's .fbi data fails to load.
	 * That early return leaves minUid and maxUid untouched, although earlier files already got new
	 * relative ranges. An absent or empty file list returns true without any change.
	 */
	public boolean loadExtraData(DataCommitExtraDataInfo request) {
		if(request instanceof FileDataCommitExtraDataInfo) {
			FileDataCommitExtraDataInfo fileSaveRequest = (FileDataCommitExtraDataInfo)request;
			File directory = fileSaveRequest.getDirectory();
			if(storeFilesInfo != null) {
				StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
				if(storeFileInfos != null && storeFileInfos.length > 0) {
					long minUid = storeFileInfos[0].getActualMinUid();
					long maxUid = 0;
					StoreFileInfo storeFileInfo = null;
					String fileName = null;
					long lazyTime = -1;
					boolean allowLazyLoading = request.isAllowLazyLoading();
					if(allowLazyLoading) {
						if(request.getDataLazyTime() > 0) {
							// Files whose end time falls after this cutoff (now minus the lazy
							// time) are loaded in full.
							lazyTime = System.currentTimeMillis() - request.getDataLazyTime();
						}
					}
					for(int i = 0; i < storeFileInfos.length; i++) {
						storeFileInfo = storeFileInfos[i];
						// maxUid is a running offset that shifts each file's range by the uids
						// kept by earlier files. For example, file A spanning 1..100 with 10
						// deletions stays 1..100 and sets the offset to 90. File B spanning 1..50
						// then becomes 91..140.
						storeFileInfo.setRelativeMinUid(storeFileInfo.getMinUid() + maxUid);
						storeFileInfo.setRelativeMaxUid(storeFileInfo.getMaxUid() + maxUid);
						maxUid = storeFileInfo.getRelativeMaxUid() - storeFileInfo.getNumberOfDeletedUids();
						fileName = storeFileInfo.getFileName();
						File file = new File(directory, fileName + ".fbi");
						if(lazyTime > 0) {
							if(storeFileInfo.getEndTime() > lazyTime) {
								// The flag is never set back, so once one file is too recent,
								// every later file is fully loaded as well.
								allowLazyLoading = false;
							}
						}
						if(allowLazyLoading) {
							storeFileInfo.updateFromDataCommitExtraDataInfo(fileSaveRequest);
						} else {
							if(!storeFileInfo.loadExtraData(file, request.isDetailed())) {
								return false;
							}
						}
					}
					this.minUid = minUid;
					this.maxUid = maxUid;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Recomputes the relative uid ranges and the store min and max the same way loadExtraData
	 * does, but without reading any files. It then stamps the last update time, even when there
	 * are no files.
	 */
	public void update() {
		if(storeFilesInfo != null) {
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if(storeFileInfos != null && storeFileInfos.length > 0) {
				long minUid = storeFileInfos[0].getActualMinUid();
				long maxUid = 0;
				StoreFileInfo storeFileInfo = null;
				for(int i = 0; i < storeFileInfos.length; i++) {
					storeFileInfo = storeFileInfos[i];
					storeFileInfo.setRelativeMinUid(storeFileInfo.getMinUid() + maxUid);
					storeFileInfo.setRelativeMaxUid(storeFileInfo.getMaxUid() + maxUid);
					maxUid = storeFileInfos[i].getRelativeMaxUid() - storeFileInfos[i].getNumberOfDeletedUids();
				}
				this.minUid = minUid;
				this.maxUid = maxUid;
			}
		}
		this.setLastUpdated(System.currentTimeMillis());
	}
	
	public boolean deleteExtraData(DataCommitExtraDataInfo request) {
		if(request instanceof FileDataCommitExtraDataInfo) {
			FileDataCommitExtraDataInfo fileSaveRequest = (FileDataCommitExtraDataInfo)request;
			File directory = fileSaveRequest.getDirectory();
			String dataCommitId = fileSaveRequest.getDataCommitId();
			return storeFilesInfo.deleteStoreFileInfos(directory, dataCommitId);
		} else {
			return false;
		}
	}
	
	public ZalmerioDataInfoDescriptor getDescriptor() {
		ZalmerioFilesInfoDescriptor descriptor = new ZalmerioFilesInfoDescriptor();
		StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
		if(storeFileInfos != null && storeFileInfos.length > 0) {
			// Being a set, it keeps each file name once even when names repeat. With no files, the
			// descriptor keeps its initial empty set.
			HashSet<String> files = new HashSet<String>();
			for(int i = 0; i < storeFileInfos.length; i++) {
				String fileName = storeFileInfos[i].getFileName();
				String fileBlockInfoName = fileName + ".fbi";
				String deletedFileName = fileName + ".del";
				files.add(fileName);
				files.add(fileBlockInfoName);
				files.add(deletedFileName);
			}
			descriptor.setFiles(files);
		}
		return descriptor;
	}

	/**
	 * Copies storeFilesInfo so the clone does not share the file list. If that copy throws, the
	 * error is logged and the clone is still returned, holding the original's storeFilesInfo. If
	 * super.clone throws, null is returned.
	 */
	public Object clone() {
		ZalmerioFilesInfo result = null;
		try {
			result = (ZalmerioFilesInfo)super.clone();
			if(storeFilesInfo != null) {
			    result.storeFilesInfo = (StoreFilesInfo)storeFilesInfo.clone();
			}
		} catch(Exception e) {
			log.error("Failed to clone ZalmerioFileWriterInfo", e);
		}
		return result;
	}
	
	public void preWriteSerializable() {
		this.storeFilesInfo.preWriteSerializable();
	}
	
	public void postReadSerializable(HashMap infoMap) {
		this.storeFilesInfo.postReadSerializable(infoMap);
	}

	public long getCurrentBlockId() {
		return currentBlockId;
	}
	public void setCurrentBlockId(long currentBlockId) {
		this.currentBlockId = currentBlockId;
	}
	public long getMinUid() {
		return minUid;
	}
	public void setMinUid(long minUid) {
		this.minUid = minUid;
	}
	public long getMaxUid() {
		return maxUid;
	}
	public void setMaxUid(long maxUid) {
		this.maxUid = maxUid;
	}

	public StoreFilesInfo getStoreFilesInfo() {
		return storeFilesInfo;
	}

	public void setStoreFilesInfo(StoreFilesInfo storeFilesInfo) {
		this.storeFilesInfo = storeFilesInfo;
	}
}
