/*
 * A node in a tree of queries: the node's own ShredderQueryInfo plus an ordered list of child
 * nodes. Merging matches a child by query info equality, which compares keys. Matched children are
 * merged, and unmatched ones are appended by reference. clone copies a single node with a cloned
 * current info and shares its children. fullclone copies the whole subtree. fullclone(true) then
 * walks the copy and points each delegate at the node inside the copy that has the same data
 * repository key.
 */
package zalmerio.eye.shredder.conf.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.util.StringUtil;

public class ShredderQueryFlowInfo implements Cloneable, Serializable {

	private static final long serialVersionUID = 2629210236243536625L;

	protected ShredderQueryInfo currentQueryInfo = null;
	/**
	 * Children in insertion order. The list is created lazily by addNextQueryFlowInfo.
	 */
	protected List<ShredderQueryFlowInfo> nextQueryFlowInfoList = null;
	protected HashMap<String, ShredderQueryFlowInfo> nextQueryFlowInfoMap = null;

	public ShredderQueryInfo getCurrentQueryInfo() {
		return currentQueryInfo;
	}

	public void setCurrentQueryInfo(ShredderQueryInfo currentQueryInfo) {
		this.currentQueryInfo = currentQueryInfo;
	}

	public List<ShredderQueryFlowInfo> getNextQueryFlowInfoList() {
		return nextQueryFlowInfoList;
	}

	public void setNextQueryFlowInfoList(List<ShredderQueryFlowInfo> nextQueryFlowInfoList) {
		this.nextQueryFlowInfoList = nextQueryFlowInfoList;
	}

	public void addNextQueryFlowInfo(ShredderQueryFlowInfo nextQueryFlowInfo){
		if(nextQueryFlowInfoList == null){
			nextQueryFlowInfoList = new ArrayList<ShredderQueryFlowInfo>();
		}
		nextQueryFlowInfoList.add(nextQueryFlowInfo);
	}

	public ShredderQueryFlowInfo getNextInfo(ShredderQueryInfo info){
		// When the map holds entries, lookup uses only info.getKey(), and the list is not searched
		// even if the map has no match.
		if(nextQueryFlowInfoMap != null && !nextQueryFlowInfoMap.isEmpty()){
			return nextQueryFlowInfoMap.get(info.getKey());
		}

		if(nextQueryFlowInfoList != null){
			// Linear search. ShredderQueryInfo.equals compares keys, so the first child whose key
			// matches is returned.
			for(ShredderQueryFlowInfo shredderQueryFlowInfo: nextQueryFlowInfoList){
				if(shredderQueryFlowInfo.getCurrentQueryInfo() != null
						&& shredderQueryFlowInfo.getCurrentQueryInfo().equals(info)){
					return shredderQueryFlowInfo;
				}
			}
		}

		return null;
	}

	public void mergeCurrentInfo(ShredderQueryInfo currentQueryInfo){
		if(currentQueryInfo != null){
			// The first info is adopted by reference, not copied. Later infos go through merge,
			// which does nothing in the base ShredderQueryInfo.
			if(getCurrentQueryInfo() == null){
				setCurrentQueryInfo(currentQueryInfo);
			}else{
				getCurrentQueryInfo().merge(currentQueryInfo);
			}
		}
	}

	public void mergeCurrent(ShredderQueryFlowInfo flowInfo){
		ShredderQueryInfo currentQueryInfo = flowInfo.getCurrentQueryInfo();
		mergeCurrentInfo(currentQueryInfo);
	}

	public void mergeNextInfo(ShredderQueryFlowInfo flowInfo, boolean isFull){
		ShredderQueryInfo currentQueryInfo = flowInfo.getCurrentQueryInfo();
		// A flowInfo without a current info is ignored. An unmatched flowInfo is added as the same
		// object, so its subtree becomes shared with the caller.
		if(currentQueryInfo != null){
			ShredderQueryFlowInfo nextInfo = getNextInfo(currentQueryInfo);
			if(nextInfo == null){
				addNextQueryFlowInfo(flowInfo);
			}else{
				// isFull merges the whole matching subtree. Otherwise only the matching child's
				// own query info is merged.
				if(isFull){
					nextInfo.mergeFull(flowInfo);
				}else{
					nextInfo.mergeCurrent(flowInfo);
				}
			}
		}
	}

	/**
	 * Example: this node has child A, and flowInfo has children A2 (same key as A) and B. A is
	 * merged recursively with A2, and B is appended.
	 */
	public void mergeFull(ShredderQueryFlowInfo flowInfo){

		mergeCurrent(flowInfo);

		if(flowInfo.getNextQueryFlowInfoList() != null){
			flowInfo.getNextQueryFlowInfoList().stream().forEach(info -> {
				mergeNextInfo(info, true);
			});
		}

	}

	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the result shares nextQueryFlowInfoList and
		// nextQueryFlowInfoMap with this node. Only currentQueryInfo gets its own copy.
		ShredderQueryFlowInfo result = (ShredderQueryFlowInfo) super.clone();
		if(result != null){
			result.currentQueryInfo = (ShredderQueryInfo) currentQueryInfo.clone();
		}
		return result;
	}

	public ShredderQueryFlowInfo fullclone() throws CloneNotSupportedException {
		ShredderQueryFlowInfo result = (ShredderQueryFlowInfo) clone();
		if(result != null){
			if(nextQueryFlowInfoList != null){
				// The shared list is replaced with a new list of recursive copies.
				// nextQueryFlowInfoMap stays shared with the source.
				result.nextQueryFlowInfoList = new ArrayList<ShredderQueryFlowInfo>(nextQueryFlowInfoList.size());
				for(ShredderQueryFlowInfo shredderQueryFlowInfo: nextQueryFlowInfoList){
					shredderQueryFlowInfo = shredderQueryFlowInfo.fullclone();
					if(shredderQueryFlowInfo != null)
						result.nextQueryFlowInfoList.add(shredderQueryFlowInfo);
				}
			}
		}
		return result;
	}

	public ShredderQueryFlowInfo fullclone(boolean updateDelegate) throws CloneNotSupportedException {
		ShredderQueryFlowInfo fullClone = fullclone();

		if(updateDelegate && fullClone != null){
			Map<String, ShredderQueryInfo> map = new HashMap<>();
			// A new map for each call keeps delegate lookups inside this copy.
			fullClone.updateCloneDelegate(map);
		}

		return fullClone;
	}

	protected void updateCloneDelegate(Map<String, ShredderQueryInfo> map){
		// Pre-order traversal: a node registers its repository key before its children are
		// visited.
		updateCurrentCloneDelegate(map);
		updateNextCloneDelegate(map);
	}

	protected void updateCurrentCloneDelegate(Map<String, ShredderQueryInfo> map){
		if(currentQueryInfo != null){
			String repKey = currentQueryInfo.getDataRepositoryKey();
			if(StringUtil.isNotEmpty(repKey)){
				// putIfAbsent means the first node in pre-order with a given repository key stays
				// registered.
				map.putIfAbsent(repKey, currentQueryInfo);
			}
			ShredderQueryInfo delegateInfo = currentQueryInfo.getDelegateInfo();
			if(delegateInfo != null){
				String dataRepositoryKey = delegateInfo.getDataRepositoryKey();
				if(StringUtil.isNotEmpty( dataRepositoryKey )){
					ShredderQueryInfo shredderQueryInfo = map.get(dataRepositoryKey);
					// Example: the root has repository key R, and a child's delegate also has key
					// R. The child's delegate becomes the copied root. A delegate whose key is
					// registered only later in the traversal, or never, keeps its old reference,
					// and a node is never made its own delegate.
					if(shredderQueryInfo != null && shredderQueryInfo != currentQueryInfo){
						currentQueryInfo.setDelegateInfo(shredderQueryInfo);
					}
				}
			}
		}
	}

	protected void updateNextCloneDelegate(Map<String, ShredderQueryInfo> map){

	    if(nextQueryFlowInfoList != null){
	        for (ShredderQueryFlowInfo shredderQueryFlowInfo : nextQueryFlowInfoList) {
                shredderQueryFlowInfo.updateCloneDelegate(map);
            }
        }
    }


}
