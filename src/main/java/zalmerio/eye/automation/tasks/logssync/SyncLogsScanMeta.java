/*
 * Serializable holder that maps a string key per directory to that directory's scan metadata. The
 * getter hands out the live map, so callers change it in place, and the setter replaces it
 * outright.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.HashMap;

//scan meta data kept per directory
public class SyncLogsScanMeta implements Serializable{

	private static final long serialVersionUID = 734704708273554647L;
	
	protected HashMap<String, SyncLogsDirectoryScanMeta> directoriesMetaMap = new HashMap<String, SyncLogsDirectoryScanMeta>();

	public HashMap<String, SyncLogsDirectoryScanMeta> getDirectoriesMetaMap() {
		return directoriesMetaMap;
	}

	public void setDirectoriesMetaMap(HashMap<String, SyncLogsDirectoryScanMeta> directoriesMetaMap) {
		this.directoriesMetaMap = directoriesMetaMap;
	}
}
