/*
 * Tracks the data files of a store, keyed by file name, each with a StoreFileInfo carrying a
 * sequence id, block range and uid limits. Most queries sort the map's values by sequence id, so
 * that id, not insertion order, defines first, last, previous and block lookups. File names ending
 * in .xsf count as main files and .xtf as temp files. Removals queue names in a transient list
 * that drives later deletion and saving, and sequence ids come from one counter that remove
 * rewinds to the highest remaining id.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.data.PersistentDataInfo;

public class StoreFilesInfo implements Serializable, Cloneable {
	/**
	 * Source of truth for the file-name lookup.
	 */
	protected HashMap<String, StoreFileInfo> fileNamesStoreInfos = new HashMap<String, StoreFileInfo>();

	/**
	 * Separate list fed by add; its entries are created with sequence id 0 and are not in the name
	 * map.
	 */
	protected List<StoreFileInfo> storeInfosForSorting = new ArrayList<StoreFileInfo>();

	/**
	 * Transient, so default deserialization leaves it null; every writer here re-creates it
	 * lazily, and getStoreFileInfosToRemove may return null.
	 */
	protected transient List<String> storeFileInfosToRemove = new ArrayList<String>();

	/**
	 * Starts at -1 so the first pre-incremented id is 0.
	 */
	protected int lastStoreFileInfoSeqId = -1;

	protected long size = 0;

	protected boolean print = false;

	public static final StoreFileInfosComparator STORE_FILE_INFOS_COMP = new StoreFileInfosComparator();

	protected static final Logger log = Logger.getLogger(StoreFilesInfo.class);
	private static final long serialVersionUID = 7042198702372228446L;

	protected void add(byte storeFileInfoVersion, String fileName, long blockId, long startPosition, long endPosition,
			long maxUid, PersistentDataInfo dataInfo) {

		// The first add for a name creates an info with the next sequence id that keeps its block
		// info; later adds extend the existing one.
		StoreFileInfo storeFileInfo = fileNamesStoreInfos.get(fileName);
		if (storeFileInfo == null) {
			storeFileInfo = createStoreFileInfo(storeFileInfoVersion, ++lastStoreFileInfoSeqId, fileName,
					startPosition, endPosition, blockId, blockId, true, (byte) 2, maxUid,
					dataInfo);
			storeFileInfo.setVersion(storeFileInfoVersion);
			fileNamesStoreInfos.put(fileName, storeFileInfo);
		} else {
			storeFileInfo.updateStoreFileInfo(blockId, startPosition, endPosition,
					(byte) 2, maxUid, dataInfo);
		}

		// With ordered data the newest sorting entry is extended; otherwise, or when the list is
		// empty, a new entry is appended. dataInfo is read only when that list is non-empty.
		storeFileInfo = getLastSortedStoreFileInfo();
		if (storeFileInfo != null && dataInfo.isOrdered()) {
			storeFileInfo.updateStoreFileInfo(blockId, startPosition, endPosition,
					(byte) 2, maxUid, dataInfo);
		} else {
			storeFileInfo = createStoreFileInfo(storeFileInfoVersion, 0, fileName, startPosition, endPosition, blockId,
					blockId, false, (byte) 2, maxUid, dataInfo);
			storeFileInfo.setVersion(storeFileInfoVersion);
			storeInfosForSorting.add(storeFileInfo);
		}
	}

	protected StoreFileInfo createStoreFileInfo(byte storeFileInfoVersion, int seqId, String fileName,
			long startPosition, long endPosition, long minBlock, long maxBlock, boolean keepFileBlocksInfo, byte state,
			long maxUid, PersistentDataInfo dataInfo) {
		return new StoreFileInfo(storeFileInfoVersion, (byte) 2, seqId, fileName, startPosition,
				endPosition, minBlock, maxBlock, keepFileBlocksInfo, state, maxUid, dataInfo);
	}

	public void update(String fileName, long blockId, byte state) {
		StoreFileInfo storeFileInfo = fileNamesStoreInfos.get(fileName);
		if (storeFileInfo != null) {
			// State 3 on a block at or above the lowest usable block advances that bound past it;
			// with min 0 and max 5, block 2 makes min 3, while block 5 drops the file from the
			// map.
			if (state == 3
					&& blockId >= storeFileInfo.getMinUsableBlock()) {
				if (blockId < storeFileInfo.getMaxBlock()) {
					storeFileInfo.setMinUsableBlock(blockId + 1);
				} else {
					fileNamesStoreInfos.remove(fileName);
				}
			}

			// Runs even when the entry was just removed from the map.
			storeFileInfo.updateFileBlockInfo(blockId, state);
		}
	}

	protected StoreFileInfo getLastSortedStoreFileInfo() {
		if (storeInfosForSorting.size() > 0) {
			return storeInfosForSorting.get(storeInfosForSorting.size() - 1);
		}

		return null;
	}

	public FileDataPosition getFirstFileDataPosition() {
		StoreFileInfo[] allStoreFileInfos = getAllStoreFileInfos();
		if (allStoreFileInfos != null && allStoreFileInfos.length > 0) {
			StoreFileInfo firstStoreFileInfo = allStoreFileInfos[0];
			return firstStoreFileInfo.getFirstFileDataPosition();
		}

		return null;
	}

	public FileDataPosition getLastFileDataPosition() {
		StoreFileInfo[] allStoreFileInfos = getAllStoreFileInfos();
		if (allStoreFileInfos != null && allStoreFileInfos.length > 0) {
			StoreFileInfo lastStoreFileInfo = allStoreFileInfos[allStoreFileInfos.length - 1];
			return lastStoreFileInfo.getLastFileDataPosition();
		}

		return null;
	}

	public StoreFileInfo remove(String fileName) {
		return remove(fileName, true);
	}

	/**
	 * With deleteFile false the entry leaves the map but is not queued for deletion.
	 */
	public StoreFileInfo remove(String fileName, boolean deleteFile) {
		if (storeFileInfosToRemove == null) {
			storeFileInfosToRemove = new ArrayList<String>();
		}

		if (deleteFile) {
			storeFileInfosToRemove.add(fileName);
		}

		StoreFileInfo removedStoreFileInfo = fileNamesStoreInfos.remove(fileName);
		// Resets the counter to the highest remaining id: with ids 0, 1, 2, removing the id-2 file
		// sets it to 1, so id 2 is reused; an empty map leaves it unchanged.
		updateLastStoreFileInfoSeqId();

		return removedStoreFileInfo;
	}

	public StoreFileInfo getStoreFileInfo(String fileName) {
		return fileNamesStoreInfos.get(fileName);
	}

	protected void updateLastStoreFileInfoSeqId() {
		StoreFileInfo[] allInfos = getAllStoreFileInfos();
		if (allInfos != null && allInfos.length > 0) {
			lastStoreFileInfoSeqId = allInfos[allInfos.length - 1].getSeqId();
		}
	}

	public StoreFileInfo[] getAllStoreFileInfos() {
		ArrayList<StoreFileInfo> list = new ArrayList<StoreFileInfo>(fileNamesStoreInfos.values());
		Collections.sort(list, STORE_FILE_INFOS_COMP);

		return list.toArray(new StoreFileInfo[list.size()]);
	}

	/**
	 * Returns the seq-ordered slice from fromInfo to toInfo, both inclusive, found with equals; a
	 * null or absent bound widens to that end. With five infos, bounds at index 1 and 3 give
	 * subList(1, 4), three infos. If fromInfo sorts after toInfo, subList throws
	 * IllegalArgumentException.
	 */
	public StoreFileInfo[] getStoreFileInfos(StoreFileInfo fromInfo, StoreFileInfo toInfo) {
		List<StoreFileInfo> list = new ArrayList<StoreFileInfo>(fileNamesStoreInfos.values());
		Collections.sort(list, STORE_FILE_INFOS_COMP);

		int from = fromInfo != null ? (list.indexOf(fromInfo)) : 0;

		if (from == -1) {
			from = 0;
		}

		int maxIndex = list.size();
		int to = toInfo != null ? (list.indexOf(toInfo)) : maxIndex;

		if (to == -1) {
			to = maxIndex;
		} else {
			to++;
		}
		if (from > 0 || to < maxIndex) {
			list = list.subList(from, to);
		}

		return list.toArray(new StoreFileInfo[list.size()]);
	}

	/**
	 * Matches by identity, not equals; returns null for the first info or one not held here.
	 */
	public StoreFileInfo getPreviousStoreFileInfo(StoreFileInfo storeFileInfo) {
		StoreFileInfo allStoreFileInfos[] = getAllStoreFileInfos();
		if (allStoreFileInfos != null) {
			for (int i = allStoreFileInfos.length - 1; i >= 0; i--) {
				if (allStoreFileInfos[i] == storeFileInfo) {
					if (i > 0) {
						return allStoreFileInfos[i - 1];
					} else {
						return null;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Uses .xsf files; only when there are none does it fall back to every info whose name does
	 * not end in .xtf, which also takes names with other suffixes or no name.
	 */
	public StoreFileInfo[] getAllMainFileInfos() {
		List<StoreFileInfo> list = getStoreFileInfos(true);
		if (list == null || list.size() == 0) {
			list = new ArrayList<StoreFileInfo>();
			StoreFileInfo[] storeFileInfos = getAllStoreFileInfos();

			if (storeFileInfos != null && storeFileInfos.length > 0) {
				for (int i = 0; i < storeFileInfos.length; i++) {
					if (!isTempStoreFileInfo(storeFileInfos[i])) {
						list.add(storeFileInfos[i]);
					}
				}
			}
		}

		Collections.sort(list, STORE_FILE_INFOS_COMP);

		return list.toArray(new StoreFileInfo[list.size()]);
	}

	/**
	 * Only .xtf names count, with no fallback, so the result may be empty.
	 */
	public StoreFileInfo[] getAllTempFileInfos() {
		List<StoreFileInfo> list = getStoreFileInfos(false);
		Collections.sort(list, STORE_FILE_INFOS_COMP);

		return list.toArray(new StoreFileInfo[list.size()]);
	}

	public List<StoreFileInfo> getStoreFileInfos(boolean mainFiles) {
		ArrayList<StoreFileInfo> list = new ArrayList<StoreFileInfo>();

		// Null names, null values and names with neither suffix are never returned.
		Iterator<Map.Entry<String, StoreFileInfo>> it = fileNamesStoreInfos.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, StoreFileInfo> entry = it.next();
			String fileName = entry.getKey();

			if (fileName != null) {
				// main files end with .xsf, temp files with .xtf
				if ((mainFiles && fileName.endsWith(".xsf"))
						|| (!mainFiles && fileName.endsWith(".xtf"))) {
					StoreFileInfo storeFileInfo = entry.getValue();
					if (storeFileInfo != null) {
						list.add(storeFileInfo);
					}
				}
			}
		}

		return list;
	}

	protected boolean isTempStoreFileInfo(StoreFileInfo storeFileInfo) {
		if (storeFileInfo != null && storeFileInfo.getFileName() != null) {
			String fileName = storeFileInfo.getFileName();
			return fileName.endsWith(".xtf");
		}

		return false;
	}

	public List<String> getStoreFileInfosToRemove() {
		return storeFileInfosToRemove;
	}

	public void addStoreFileInfoToRemove(String fileName) {
		if (storeFileInfosToRemove == null) {
			storeFileInfosToRemove = new ArrayList<String>();
		}

		storeFileInfosToRemove.add(fileName);
	}

	/**
	 * First info in sequence order whose range from lowest usable block to max block, both ends
	 * included, contains blockId; null if none.
	 */
	public StoreFileInfo getStoreFileInfoByBlockId(long blockId) {
		StoreFileInfo[] allStoreFileInfos = getAllStoreFileInfos();
		if (allStoreFileInfos != null && allStoreFileInfos.length > 0) {
			for (int i = 0; i < allStoreFileInfos.length; i++) {
				if (blockId >= allStoreFileInfos[i].getMinUsableBlock()
						&& blockId <= allStoreFileInfos[i].getMaxBlock()) {
					return allStoreFileInfos[i];
				}
			}
		}

		return null;
	}

	/**
	 * Same search as above, giving the position in the sorted array, or -1.
	 */
	public int getStoreFileInfoIndexByBlockId(long blockId) {
		StoreFileInfo[] allStoreFileInfos = getAllStoreFileInfos();
		if (allStoreFileInfos != null && allStoreFileInfos.length > 0) {
			for (int i = 0; i < allStoreFileInfos.length; i++) {
				if (blockId >= allStoreFileInfos[i].getMinUsableBlock()
						&& blockId <= allStoreFileInfos[i].getMaxBlock()) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Processes infos in sequence order and stops at the first error; responses already added stay
	 * in the returned object.
	 */
	public ExtraDataSaveResponse saveExtraData(File directory, String dataCommitId) {
		ExtraDataSaveResponse response = new ExtraDataSaveResponse();
		StoreFileInfo[] storeFileInfos = getAllStoreFileInfos();

		if (storeFileInfos != null && storeFileInfos.length > 0) {
			StoreFileInfo.StoreFileInfoSaveResponse storeFileInfoSaveResponse = null;
			for (int i = 0; i < storeFileInfos.length; i++) {
				String fileName = storeFileInfos[i].getFileName();
				File f = new File(directory, fileName);

				// A missing file is an error unless its name is queued for removal; the check runs
				// only while the removal list exists.
				if (!f.exists() && storeFileInfosToRemove != null && !storeFileInfosToRemove.contains(fileName)) {
					response.addErrorMessage("Data file " + f + " does not exist");
					return response;
				}

				// Temp files build their response from the held info, main files save their extra
				// data.
				if (fileName.endsWith(".xtf")) {
					storeFileInfoSaveResponse = storeFileInfos[i].createSaveResponseFromStoreFileInfo(directory,
							dataCommitId);
				} else {
					storeFileInfoSaveResponse = storeFileInfos[i].saveExtraData(directory, dataCommitId);
				}

				if (storeFileInfoSaveResponse.isError()) {
					response.addErrorMessages(storeFileInfoSaveResponse.getErrorMessages());
					return response;
				} else {
					response.addStoreFileInfoSaveResponse(fileName, storeFileInfoSaveResponse);
				}
			}
		}

		return response;
	}

	/**
	 * Returns the first info's relative minimum uid and the last info's relative maximum uid, or
	 * {0, 0} when no file is held.
	 */
	public long[] getLimitUids() {
		StoreFileInfo[] storeFileInfos = getAllStoreFileInfos();

		if (storeFileInfos != null && storeFileInfos.length > 0) {
			return new long[] { storeFileInfos[0].getRelativeMinUid(),
					storeFileInfos[storeFileInfos.length - 1].getRelativeMaxUid() };
		}

		return new long[] { 0, 0 };
	}

	/**
	 * Clears block info for every temp file, then for queued names still in the map; names already
	 * taken out by remove are skipped. The result is true in every path shown.
	 */
	public boolean deleteStoreFileInfos(File directory, String dataCommitId) {
		boolean result = true;

		StoreFileInfo[] tempFilesInfo = getAllTempFileInfos();
		if (tempFilesInfo != null) {
			for (int i = 0; i < tempFilesInfo.length; i++) {
				tempFilesInfo[i].deleteFileBlocksInfo(directory, dataCommitId);
			}
		}

		List<String> storeFileInfosToRemove = getStoreFileInfosToRemove();
		if (storeFileInfosToRemove != null && storeFileInfosToRemove.size() > 0) {
			for (int i = 0; i < storeFileInfosToRemove.size(); i++) {
				String fileName = storeFileInfosToRemove.get(i);

				StoreFileInfo storeFileInfo = getStoreFileInfo(fileName);
				if (storeFileInfo != null) {
					storeFileInfo.deleteFileBlocksInfo(directory, dataCommitId);
				}
			}
		}

		return result;
	}

	/**
	 * The renamed file gets a fresh sequence id and so sorts last; an absent old name changes
	 * nothing but still returns true.
	 */
	public boolean renameStoreFileInfo(String oldFileName, String newFileName) {
		StoreFileInfo storeFileInfo = fileNamesStoreInfos.remove(oldFileName);
		if (storeFileInfo != null) {
			storeFileInfo.setFileName(newFileName);
			storeFileInfo.setSeqId(getNextStoreFileInfoSeqId());
			fileNamesStoreInfos.put(newFileName, storeFileInfo);
		}
		return true;
	}

	/**
	 * Moves the file to the end of the sequence order.
	 */
	public boolean updateSequenceId(String fileName) {
		StoreFileInfo storeFileInfo = fileNamesStoreInfos.get(fileName);
		if (storeFileInfo != null) {
			storeFileInfo.setSeqId(getNextStoreFileInfoSeqId());
		}

		return true;
	}

	@Override
	public Object clone() {
		StoreFilesInfo result = null;

		try {
			result = (StoreFilesInfo) super.clone();

			if (fileNamesStoreInfos != null) {
				HashMap<String, StoreFileInfo> fileNamesStoreInfos = new HashMap<String, StoreFileInfo>();

				Iterator<Map.Entry<String, StoreFileInfo>> it = this.fileNamesStoreInfos.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, StoreFileInfo> entry = it.next();
					String fileName = entry.getKey();
					StoreFileInfo storeFileInfo = entry.getValue();

					if (fileName != null && storeFileInfo != null) {
						storeFileInfo = (StoreFileInfo) storeFileInfo.clone();

						if (storeFileInfo != null) {
							fileNamesStoreInfos.put(fileName, storeFileInfo);
						}
					}
				}

				result.fileNamesStoreInfos = fileNamesStoreInfos;
			}
		} catch (Exception e) {
			log.error("Failed to clone BlocksMapping", e);
		}

		return result;
	}

	/**
	 * Only temp infos are prepared for serialization.
	 */
	public void preWriteSerializable() {
		StoreFileInfo[] tempStoreFileInfos = getAllTempFileInfos();

		if (tempStoreFileInfos != null && tempStoreFileInfos.length > 0) {
			for (int i = 0; i < tempStoreFileInfos.length; i++) {
				tempStoreFileInfos[i].preWriteSerializable();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void postReadSerializable(HashMap infoMap) {
		StoreFileInfo[] tempStoreFileInfos = getAllTempFileInfos();

		if (tempStoreFileInfos != null && tempStoreFileInfos.length > 0) {
			for (int i = 0; i < tempStoreFileInfos.length; i++) {
				tempStoreFileInfos[i].postReadSerializable();
			}
		}
	}

	/**
	 * True as soon as any named file exists in the directory; an empty map gives false.
	 */
	public boolean hasData(String directory) {
		Iterator<StoreFileInfo> it = fileNamesStoreInfos.values().iterator();
		StoreFileInfo storeFileInfo = null;
		boolean result = false;
		while (it.hasNext()) {
			storeFileInfo = it.next();
			String fileName = storeFileInfo.getFileName();
			if (fileName != null) {
				File file = new File(directory, fileName);

				if (file.exists()) {
					return true;
				}
			}
		}

		return result;
	}

	/**
	 * Pre-increments, so ids rise from the current counter; a fresh instance returns 0.
	 */
	public int getNextStoreFileInfoSeqId() {
		return ++lastStoreFileInfoSeqId;
	}

	/**
	 * Orders by ascending sequence id with nulls first; equal ids compare as 0.
	 */
	protected static class StoreFileInfosComparator implements Comparator<StoreFileInfo> {

		@Override
		public int compare(StoreFileInfo o1, StoreFileInfo o2) {
			if (o1 == o2) {
				return 0;
			}

			if (o1 == null) {
				return -1;
			}

			if (o2 == null) {
				return 1;
			}

			int seqId1 = o1.getSeqId();
			long seqId2 = o2.getSeqId();

			if (seqId1 < seqId2) {
				return -1;
			} else if (seqId1 > seqId2) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Only stored and returned here; nothing in this class updates it.
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
