/*
 * Tracks where a user is in a group's drill-down: the current group, the parent being viewed, a
 * breadcrumb list of path keys with a name for each, and the collection data loaded for it.
 * setGroupKey starts a new path and addPathKey extends it. setSelectedPathKey cuts the path back
 * to a chosen key and recomputes the parent fields from that key. The path methods are
 * synchronized on this object, while getPathKeyName reads the name map without locking.
 */
package zalmerio.eye.system.health.ui.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionData;

public class SystemHealthCollectionGroupDataWrapper {
	
	protected String	groupKey;
	protected String	groupType;
	protected String	groupName;
	
	protected String	parentKey;
	protected String	parentType;
	protected String	parentId;
	protected String	parentName;

	protected List<String>             pathKeys        = null;
	protected HashMap<String, String>  pathKeysToNames = new HashMap<String, String>();
	
	protected SystemHealthRepositoryCollectionData					collectionData;

	public String getGroupKey() {
		return groupKey;
	}

	/**
	 * Resets the path to just this key. The name goes into the path-name map, while the groupName
	 * field is left as it was.
	 */
	public void setGroupKey(String groupKey, String groupName) {
		this.groupKey = groupKey;
		
		addPathKey(groupKey, groupName, true);
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public String getParentType() {
		return parentType;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
	
	public synchronized List<String> getPathKeys() {
		return pathKeys;
	}

	public synchronized void setPathKeys(List<String> pathKeys) {
		this.pathKeys = pathKeys;
	}
	
	public synchronized void addPathKey(String key, String keyName) {
		addPathKey(key, keyName, false);
	}
	
	/**
	 * A duplicate key is appended again, and its map entry keeps the latest name.
	 */
	public synchronized void addPathKey(String key, String keyName, boolean clear) {
		if (pathKeys == null) {
			pathKeys = new ArrayList<String>();
		} else if (clear) {
			pathKeys.clear();
			pathKeysToNames.clear();
		}
		pathKeys.add(key);
		pathKeysToNames.put(key, keyName);
	}
	
	public synchronized boolean containsPathKey(String key) {
		return (getPathKeyIndex(key) != -1);
	}

	private synchronized int getPathKeyIndex(String key) {
		if (pathKeys == null) {
			return -1;
		}

		for (int i = 0; i < pathKeys.size(); i++) {
			if (pathKeys.get(i).equals(key)) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * For example, with the path [g, module-42, log-7], selecting "module-42" drops log-7 and
	 * leaves two keys, so the parent becomes type "module", id "42" and the stored name. Selecting
	 * g clears the parent fields. An unknown key changes nothing, and a key with no "-" after its
	 * first character leaves the parent fields unchanged.
	 */
	public synchronized void setSelectedPathKey(String key) {
		int keyIndex = getPathKeyIndex(key);
		
		if (keyIndex != -1) {
			String tmp;
			for (int i = pathKeys.size() - 1; i > keyIndex; i--) {
				tmp = pathKeys.get(i);
				pathKeys.remove(i);
				pathKeysToNames.remove(tmp);
			}
			
			if (pathKeys.size() == 1) {
				parentKey = "";
				parentType = null;
				parentId = null;
				parentName = null;
			} else {
				int index = key.indexOf("-");
				
				if (index > 0) {
					parentKey = key;
					parentType = key.substring(0, index);
					parentId = key.substring(index + 1);
					parentName = pathKeysToNames.get(key);
				}
			}
		}
	}
	
	public String getPathKeyName(String key) {
		return pathKeysToNames.get(key);
	}
	
	public SystemHealthRepositoryCollectionData getCollectionData() {
		return collectionData;
	}

	public void setCollectionData(SystemHealthRepositoryCollectionData collectionData) {
		this.collectionData = collectionData;
	}
}
