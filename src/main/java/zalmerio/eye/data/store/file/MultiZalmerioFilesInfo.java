/*
 * Holds child ZalmerioFilesInfo objects by key and keeps a MultiStoreFilesInfos in the inherited
 * storeFilesInfo field, mirroring each child's store info under the same key. Lookups go through
 * dataInfos, while store-level work is delegated to the mirrored collection. If the field holds
 * something else, getStoreFilesInfo can build a combined view from the children on demand.
 * deleteExtraData passes the same request to every child.
 */
package zalmerio.eye.data.store.file;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.data.store.DataCommitExtraDataInfo;

/**
 * Keyed collection of ZalmerioFilesInfo whose store infos are mirrored into a MultiStoreFilesInfos
 * under the same keys.
 */
public class MultiZalmerioFilesInfo extends ZalmerioFilesInfo {

	private static final long serialVersionUID = -1800034288035268286L;

	HashMap<String, ZalmerioFilesInfo> dataInfos = new HashMap<String, ZalmerioFilesInfo>();

	@Override
	protected void init() {
		// Replaces the inherited store info so addZalmerioDataInfo can register each child's store
		// info under its key.
		storeFilesInfo = new MultiStoreFilesInfos();
	}

	/**
	 * A null child is ignored; the child's store info is mirrored only while the field is a
	 * MultiStoreFilesInfos, and a null store info is dropped by addStoreFilesInfo.
	 */
	public void addZalmerioDataInfo(String key, ZalmerioFilesInfo zalmerioFilesInfo) {
		if (zalmerioFilesInfo != null) {
			dataInfos.put(key, zalmerioFilesInfo);
			StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			MultiStoreFilesInfos multiStoreFilesInfo = getMultiStoreFilesInfos();
			if (multiStoreFilesInfo != null) {
				multiStoreFilesInfo.addStoreFilesInfo(key, storeFilesInfo);
			}
		}
	}

	/**
	 * Returns null when the field holds any other type, so callers must check before adding.
	 */
	protected MultiStoreFilesInfos getMultiStoreFilesInfos() {
		if (storeFilesInfo instanceof MultiStoreFilesInfos) {
			return (MultiStoreFilesInfos) storeFilesInfo;
		}

		return null;
	}

	public ZalmerioFilesInfo getZalmerioDataInfo(String key) {
		return dataInfos.get(key);
	}

	@Override
	public StoreFilesInfo getStoreFilesInfo() {
		StoreFilesInfo storeFilesInfo = super.getStoreFilesInfo();

		if (storeFilesInfo == null && dataInfos != null && dataInfos.size() > 0) {
			Iterator<Map.Entry<String, ZalmerioFilesInfo>> it = dataInfos.entrySet().iterator();
			MultiStoreFilesInfos multi = new MultiStoreFilesInfos();

			while (it.hasNext()) {
				Map.Entry<String, ZalmerioFilesInfo> entry = it.next();
				String key = entry.getKey();
				ZalmerioFilesInfo zalmerioFilesInfo = entry.getValue();

				storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
				if (storeFilesInfo != null) {
					multi.addStoreFilesInfo(key, storeFilesInfo);
				}
			}

			return multi;
		}

		return storeFilesInfo;
	}

	@Override
	public boolean deleteExtraData(DataCommitExtraDataInfo request) {
		boolean result = true;
		if (dataInfos != null && dataInfos.size() > 0) {
			Iterator<ZalmerioFilesInfo> it = dataInfos.values().iterator();
			while (it.hasNext()) {
				ZalmerioFilesInfo zalmerioFilesInfo = it.next();
				result = zalmerioFilesInfo.deleteExtraData(request);
				if (!result) {
					return false;
				}
			}
		}

		return result;
	}
}
