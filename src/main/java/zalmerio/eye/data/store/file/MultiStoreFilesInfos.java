/*
 * Groups several StoreFilesInfo objects under string keys and merges their removal lists and temp
 * file infos into one view. Children are registered through addStoreFilesInfo and read back by
 * key. The two overrides only walk the children, so this object's own inherited per-file map plays
 * no part in their results.
 */
package zalmerio.eye.data.store.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiStoreFilesInfos extends StoreFilesInfo {

	private static final long serialVersionUID = -6571060554059258546L;

	/**
	 * Only non-null values are stored, so the loops below never see a null child; a repeated key
	 * replaces the earlier child.
	 */
	HashMap<String, StoreFilesInfo> storeFilesInfos = new HashMap<String, StoreFilesInfo>();

	public void addStoreFilesInfo(String key, StoreFilesInfo storeFilesInfo) {
		if (storeFilesInfo != null) {
			storeFilesInfos.put(key, storeFilesInfo);
		}
	}

	public StoreFilesInfo getStoreFilesInfo(String key) {
		return storeFilesInfos.get(key);
	}

	@Override
	public List<String> getStoreFileInfosToRemove() {
		List<String> storeFileInfosToRemove = new ArrayList<String>();

		Iterator<StoreFilesInfo> it = storeFilesInfos.values().iterator();
		while (it.hasNext()) {
			StoreFilesInfo storeFilesInfo = it.next();
			List<String> fileInfosToRemove = storeFilesInfo.getStoreFileInfosToRemove();
			if (fileInfosToRemove != null && fileInfosToRemove.size() > 0) {
				storeFileInfosToRemove.addAll(fileInfosToRemove);
			}
		}

		return storeFileInfosToRemove;
	}

	@Override
	public StoreFileInfo[] getAllTempFileInfos() {
		List<StoreFileInfo> list = new ArrayList<StoreFileInfo>();

		Iterator<StoreFilesInfo> it = storeFilesInfos.values().iterator();
		while (it.hasNext()) {
			StoreFilesInfo storeFilesInfo = it.next();
			StoreFileInfo[] tempFileInfos = storeFilesInfo.getAllTempFileInfos();
			if (tempFileInfos != null && tempFileInfos.length > 0) {
				for (int i = 0; i < tempFileInfos.length; i++) {
					list.add(tempFileInfos[i]);
				}
			}
		}

		Collections.sort(list, STORE_FILE_INFOS_COMP);
		return list.toArray(new StoreFileInfo[list.size()]);
	}

}
