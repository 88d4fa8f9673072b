/*
 * Extends the collection-data request for a group's children view. It adds optional sets of module
 * and log ids to include, and a wrapper describing the current group and its path. Copying from
 * another request first runs the parent copy, then takes over these three fields only when the
 * source is of this same type.
 */
package zalmerio.eye.system.health.ui.collection;

import java.util.HashSet;

import zalmerio.eye.system.health.ui.SystemHealthUIRequest;

public class SystemHealthCollectionGroupChildrenDataUIRequest extends SystemHealthCollectionDataUIRequest {

	/**
	 * Both sets stay null until a value is added or set; the add methods create them on first use.
	 */
	protected HashSet<String> includeModules = null;
	protected HashSet<String> includeLogs = null;
	
	protected SystemHealthCollectionGroupDataWrapper	collectionGroupDataWrapper;

	public SystemHealthCollectionGroupChildrenDataUIRequest() {
		this(null);
	}
	
	public SystemHealthCollectionGroupChildrenDataUIRequest(SystemHealthUIRequest uiRequest) {
		super(uiRequest);

		if (uiRequest instanceof SystemHealthCollectionGroupChildrenDataUIRequest) {
			SystemHealthCollectionGroupChildrenDataUIRequest collectionGroupChildrenDataUIRequest = (SystemHealthCollectionGroupChildrenDataUIRequest) uiRequest;

			setIncludeModules(collectionGroupChildrenDataUIRequest.getIncludeModules());
			setIncludeLogs(collectionGroupChildrenDataUIRequest.getIncludeLogs());
			// The sets and wrapper are shared with the source request, not duplicated, so adding
			// an id through one request shows in the other.
			setCollectionGroupDataWrapper(collectionGroupChildrenDataUIRequest.getCollectionGroupDataWrapper());
		}
	}

	public HashSet<String> getIncludeModules() {
		return includeModules;
	}

	public void setIncludeModules(HashSet<String> includeModules) {
		this.includeModules = includeModules;
	}

	public void addIncludeModule(String moduleId) {
		if (includeModules == null) {
			includeModules = new HashSet<String>();
		}
		includeModules.add(moduleId);
	}
	
	public HashSet<String> getIncludeLogs() {
		return includeLogs;
	}

	public void setIncludeLogs(HashSet<String> includeLogs) {
		this.includeLogs = includeLogs;
	}

	public void addIncludeLog(String logId) {
		if (includeLogs == null) {
			includeLogs = new HashSet<String>();
		}
		includeLogs.add(logId);
	}
	
	public SystemHealthCollectionGroupDataWrapper getCollectionGroupDataWrapper() {
		return collectionGroupDataWrapper;
	}

	public void setCollectionGroupDataWrapper(SystemHealthCollectionGroupDataWrapper collectionGroupDataWrapper) {
		this.collectionGroupDataWrapper = collectionGroupDataWrapper;
	}
}
