/*
 * Holds every snapshot found under SNAPSHOTS_PATH, one subdirectory per snapshot id, in a map by
 * id and a list sharing the same objects. Both are loaded from disk when the singleton is built
 * and changed under a lock on snapshotsMap. Snapshots are cloned on the way in and out, so callers
 * never hold the stored objects. A second pair of maps, guarded by IdToUser, records which user
 * context has a snapshot locked and since when, for an edit lock that expires after
 * ACTIVE_TIME_LIMIT seconds.
 */
package zalmerio.eye.snapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class SnapshotManager {
    
    /**
     * Built eagerly when the class loads, so the disk scan in init runs then, not on the first
     * getInstance call.
     */
    private static SnapshotManager curent = new SnapshotManager();
    
    /**
     * Lock lifetime in seconds, read once per instance, with a default of 600 when the property is
     * absent.
     */
    final int ACTIVE_TIME_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("snapshot.defaultLockTimeInSec", 600);

    public final String SNAPSHOTS_PATH = Configuration.ZALMERIO_ROOT_PATH+"platform/snapshots";

    public static SnapshotCreatedABCComparator abcComp = new SnapshotCreatedABCComparator();

    public static SnapshotCreatedTimeComparator timeComp = new SnapshotCreatedTimeComparator();

    protected static Logger log = Logger.getLogger(SnapshotManager.class);

    /**
     * Maps id to Snapshot and also serves as the monitor guarding both this map and the snapshots
     * list.
     */
    protected HashMap snapshotsMap = new HashMap(); //HashMap<String, Snapshot>

    /**
     * The same Snapshot objects as in snapshotsMap, in load and add order, so changing an entry
     * here also changes the map's view.
     */
    protected LinkedList snapshots = new LinkedList();
    
    /**
     * Maps a snapshot id to the Long time in milliseconds at which its lock was taken; guarded by
     * IdToUser.
     */
    protected HashMap IdToActivateStartTime = new HashMap();
    
    /**
     * Maps a snapshot id to the UserContext currently holding its lock.
     */
    protected HashMap IdToUser = new HashMap();

    private SnapshotManager() {
        init();
    }

    public static synchronized SnapshotManager getInstance() {
        if (curent == null) {
            curent = new SnapshotManager();
        }
        return curent;
    }

    /**
     * Returns a clone, so callers cannot change the stored snapshot. If cloning fails, a
     * placeholder with id and name "N/A" is returned instead of null.
     */
    public Snapshot getSnapshot(String snapId) {
        if (snapshotsMap != null && !snapshotsMap.isEmpty() && snapshotsMap.containsKey(snapId)) {
            Snapshot result = (Snapshot) snapshotsMap.get(snapId);
            if (result != null) {
                try {
                    result = (Snapshot) result.clone();
                } catch (Exception e) {
                    log.error("Failed to clone snapshot ", e);
                    result = new Snapshot();
                    result.setId("N/A");
                    result.setName("N/A");
                    result.setType("Snapshot");
                }
            }
            return result;
        }
        return null;
    }

    /**
     * @return the snapshotsMap
     */
    public HashMap getSnapshotsMap() {
        return snapshotsMap;
    }
    
    /**
     * @param snapshotsMap the snapshotsMap to set
     */
    public void setSnapshotsMap(HashMap snapshotsMap) {
        this.snapshotsMap = snapshotsMap;
    }

    public Snapshot[] getSnapshots(UserContext userContext) {
        return getSnapshots(userContext, false);
    }

    /**
     * A null userContext skips the viewSnapshots check and counts as admin in
     * getOnlyPermittedSnapshots. The permitted clones are sorted, then cut to
     * snapshot.maxSnapshotsInTree (default 500). With 620 snapshots sorted by time, only the
     * newest 500 are returned.
     */
    public Snapshot[] getSnapshots(UserContext userContext, boolean sortByABC) {
        if (snapshots == null || snapshots.isEmpty()) {
            return new Snapshot[0];
        }

        if (userContext != null && !WebSecurityManager.getInstance().isHavePermission(userContext, "viewSnapshots")) {
            return new Snapshot[0];
        }
        
        Snapshot[] result = null;
        synchronized (snapshotsMap) {
            LinkedList list = getOnlyPermittedSnapshots(userContext);
            if (sortByABC) {
                Collections.sort(list, abcComp);
            } else {
                Collections.sort(list, timeComp);
            }
            
            if(list == null) {
                return new Snapshot[0];
            }
            
            // Read on each call, so a changed property takes effect without rebuilding the
            // manager.
            int MAX_SNAPSHOTS_IN_TREE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("snapshot.maxSnapshotsInTree", 500);
            if(list.size() > MAX_SNAPSHOTS_IN_TREE) {
                List _list = list.subList(0, MAX_SNAPSHOTS_IN_TREE);
                result = (Snapshot[]) _list.toArray(new Snapshot[_list.size()]);
            } else {
                result = (Snapshot[]) list.toArray(new Snapshot[list.size()]);
            }
        }
        if (result != null) {
            return result;
        }
        return new Snapshot[0];
    }

    /**
     * If the directory cannot be created, the collections stay empty. Snapshots are collected into
     * temporary collections and swapped in under the lock, so readers never see a half-filled
     * list.
     */
    protected void init() {
        File f = new File(SNAPSHOTS_PATH).getAbsoluteFile();
        if (!f.exists() && !f.mkdirs()) {
            return;
        }

        File[] files = f.listFiles();
        if (files != null && files.length > 0) {
            HashMap map = new HashMap();
            ArrayList list = new ArrayList();
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                // Plain files and directories without conf/snapshot.xml give null and are skipped.
                Snapshot snap = initSnapshot(file);
                if (snap != null) {
                    map.put(snap.getId(), snap);
                    list.add(snap);
                }
            }
            synchronized (snapshotsMap) {
                snapshotsMap.clear();
                snapshots.clear();
                snapshotsMap.putAll(map);
                snapshots.addAll(list);
            }
        }
    }

    /**
     * The created time comes from the directory's last-modified time, so touching the directory
     * changes the time sort order. A parse failure is logged and the directory is skipped.
     */
    protected Snapshot initSnapshot(File snapshotDir) {
        File snapConfFile = new File(snapshotDir, "conf/snapshot.xml");
        if (snapConfFile.exists()) {
            try {
                Document doc = XMLUtil.parseXML(snapConfFile.getAbsolutePath());
                Element elem = doc.getDocumentElement();
                if (elem == null) {
                    return null;
                }
                Snapshot snap = new Snapshot();
                snap.setBaseDir(snapshotDir);
                snap.setConfiguration(elem);
                snap.setCreatedTime(snapshotDir.lastModified());
                return snap;
            } catch (Exception e) {
                log.error("Failed to load snapshot configuration " + snapConfFile, e);
                return null;
            }
        }
        return null;
    }

    public Snapshot addSnapshot(Snapshot snapshot) {
        return addSnapshot(snapshot, null);
    }

    /**
     * Cloned twice. The stored copy is neither the caller's object nor the returned one, so
     * neither can change it. The returned clone carries any id generated by saveSnapshot.
     */
    public Snapshot addSnapshot(Snapshot snapshot, UserContext userContext) {
        if (snapshot == null) {
            return null;
        }

        Snapshot _snapshot = null;
        try {
            _snapshot = (Snapshot) snapshot.clone();
        } catch (Exception e) {
            log.error("Failed to clone snapshot ", e);
            _snapshot = new Snapshot();
            _snapshot.setId(snapshot.getId());
            _snapshot.setName(snapshot.getName());
            _snapshot.setType("Snapshot");
        }

        synchronized (snapshotsMap) {
            saveSnapshot(_snapshot, userContext);
            snapshots.add(_snapshot);
            snapshotsMap.put(_snapshot.getId(), _snapshot);
        }
        
        try {
            _snapshot = (Snapshot) _snapshot.clone();
        } catch (Exception e) {
            log.error("Failed to clone snapshot ", e);
            _snapshot = new Snapshot();
            _snapshot.setId(snapshot.getId());
            _snapshot.setName(snapshot.getName());
            _snapshot.setType("Snapshot");
        }
        
        return _snapshot;
    }

    /**
     * A non-empty name is required. Without an id, one is made from the current milliseconds,
     * prefixed by the name when no character is above 128. Whitespace, '|', '-', '/' and '\' runs
     * become '_', so "Daily run-1" gives "Daily_run_1_<millis>", while a name with accented
     * letters gives just "<millis>".
     */
    protected boolean saveSnapshot(Snapshot snapshot, UserContext userContext) {
    	if(snapshot == null || snapshot.getName() == null || snapshot.getName().length() == 0) {
    		return false;
    	}
    	
        if (snapshot.getId() == null || snapshot.getId().length() == 0) {
            String name = snapshot.getName();
            try {
                // Sleeping one millisecond keeps two ids made back to back on the same thread from
                // getting the same timestamp.
                Thread.sleep(1);
            } catch (Exception e) {
            }
            String id = String.valueOf(System.currentTimeMillis());
            if (name != null && name.trim().length() > 0) {
                boolean appendName = true;
                for(int i=0; i<name.length(); ++i) {
                    if(name.charAt(i) > 128) {
                        appendName = false; 
                        break;
                    }
                }
                if(appendName) { 
                    name = name.replaceAll("[\\s|\\-/\\\\]+", "_");
                    id = name + "_" + id;
                }
            }
            snapshot.setCreatedTime(System.currentTimeMillis());
            snapshot.setId(id);
        }
        
        try {
            File snapDir = new File(SNAPSHOTS_PATH + "/" + snapshot.getId()).getAbsoluteFile();
            // Rejects ids such as "../x" or absolute paths that would place the directory outside
            // SNAPSHOTS_PATH.
            if (!isInsideSnapshotsDir(snapDir)) {
                log.error("Snapshot id " + snapshot.getId() + " does not resolve to a directory under " + SNAPSHOTS_PATH);
                return false;
            }
            if (!snapDir.exists() && !snapDir.mkdirs()) {
                return false;
            }
            snapshot.setBaseDir(snapDir);
            snapshot.save();
            return true;
        } catch(Exception e) {
            log.error("Failed to save snapshot " + snapshot.getId() + " with name " + snapshot.getName(), e);
        }
        
        return false;
    } 

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * makes the base directory itself, or a sibling such as "snapshots2", fail the check. An
     * IOException here is caught in saveSnapshot.
     */
    private boolean isInsideSnapshotsDir(File dir) throws IOException {
        String base = new File(SNAPSHOTS_PATH).getAbsoluteFile().getCanonicalPath();
        String path = dir.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * A failed directory delete is only logged; the map, list and lock entries are still removed.
     * The list match ignores case and removes only the first match.
     */
    public void removeSnapshot(String id) {
        synchronized (snapshotsMap) {
        	
        	Snapshot snapshot = (Snapshot)snapshotsMap.get(id);
            if(snapshot == null) {
                return;
            }
            File snapDir = snapshot.getBaseDir();
            if(snapDir != null && snapDir.exists()) {
            	snapDir = snapDir.getAbsoluteFile();
            	try {
					FileUtil.deleteFile(snapDir);
				} catch (Exception e) {
					log.error("Failed to delete snapshot " + id + " from dir " + snapDir, e);
				}
            }
        	
            snapshotsMap.remove(id);

            for (int i = 0; snapshots != null && i < snapshots.size(); ++i) {
                Snapshot snap = (Snapshot) snapshots.get(i);
                if (snap != null && snap.getId().equalsIgnoreCase(id)) {
                    snapshots.remove(i);
                    break;
                }
            }
            
            // A null context releases the lock whoever holds it.
            removeSnapshotFromMap(id, null);
        }
    }

    public boolean hasSnapshots() {
        return snapshots != null && !snapshots.isEmpty();
    }

    /**
     * Matches names ignoring case and stops at the first match; a stored snapshot with a null name
     * would throw here.
     */
    public boolean isSnapshotNameExist(String name) {
        if (hasSnapshots()) {
            boolean isExists = false;
            for (Iterator it = snapshots.iterator(); !isExists && it.hasNext();) {
                Snapshot snapshot = (Snapshot) it.next();
                if (snapshot != null && snapshot.getName().equalsIgnoreCase(name)) {
                    isExists = true;
                }
            }
            return isExists;
        }
        return false;
    }

    /**
     * Takes or renews the lock unconditionally, replacing any other holder and restarting its
     * timer.
     */
    public void updateActiveSnapshotInfo(String id,UserContext userContext)
    {
        long now=System.currentTimeMillis();
        synchronized(IdToUser){
            IdToActivateStartTime.put(id, new Long(now));
            IdToUser.put(id,userContext);
        }
    }
    
    public boolean isLockedByMe(String id, UserContext context) {
        UserContext _UserContext = (UserContext)IdToUser.get(id);
        return _UserContext != null && _UserContext.equals(context);
    }
    
    /**
     * True only when a different context took the lock less than ACTIVE_TIME_LIMIT seconds ago.
     * Seconds are truncated: with a limit of 600, a lock taken 600.9 s ago gives diff 600 and
     * still counts, while at 601 s it has expired. The holder itself and a null context always see
     * false.
     */
    public boolean isSnapshotLocked(String id,UserContext userContext)
    {
        if(id==null)
            return false;
        if(IdToActivateStartTime == null || IdToActivateStartTime.isEmpty() || !IdToActivateStartTime.containsKey(id)) {
            return false;
        } 
        long now=System.currentTimeMillis();
        long activateTime=(Long)IdToActivateStartTime.get(id);
        long diff=(now-activateTime)/1000;
        if(diff>ACTIVE_TIME_LIMIT)
            return false;
        if(userContext==null){
           return false;
        }
        UserContext _UserContext = (UserContext)IdToUser.get(id);
        return _UserContext != null && !userContext.equals(_UserContext);
    } 
    
   /**
    * With a non-null context, only the holder can release; others return without change.
    */
   public void removeSnapshotFromMap(String id,UserContext context) {
	   synchronized(IdToUser){
           if(context!=null) {
	   			UserContext _UserContext = (UserContext)IdToUser.get(id);
	   			if(_UserContext == null || !context.equals(_UserContext)) {
	   				return;
	   			}
           }
           if(IdToActivateStartTime.containsKey(id))
               IdToActivateStartTime.remove(id);
           if(IdToUser.containsKey(id))
               IdToUser.remove(id);
       }
   }

    /**
     * Permission checking runs only when security is enabled and the user is not an admin; a null
     * context counts as admin. updateSnapshotDataPermissions updates the stored snapshot before it
     * is cloned, so the clone carries the permitted-log count. Snapshots with no permitted logs
     * are left out.
     */
    protected LinkedList getOnlyPermittedSnapshots(UserContext userContext) {
        LinkedList result = new LinkedList();

        if (snapshots == null || snapshots.isEmpty()) {
            return result;
        }

        for (Iterator iter = snapshots.iterator(); iter.hasNext();) {
            Snapshot snapshot = (Snapshot) iter.next();
            if (snapshot != null) {
                try {
                    boolean isAdmin = userContext == null ? true : (userContext.getUser() != null && userContext.getUser().isAdmin());
                    boolean isSecurityEnabled = WebSecurityManager.getInstance().isSecurityEnabled();

                    boolean checkPermissions = isSecurityEnabled && !isAdmin;
                    if (checkPermissions) {
                        snapshot.updateSnapshotDataPermissions(userContext, snapshot.baseDir);
                    }

                    if (!checkPermissions || snapshot.getPermittedLogsNumber() > 0) {
                        result.add(snapshot.clone());
                    }
                } catch (CloneNotSupportedException e) {
                    log.error("Failed to clone snapshot ", e);
                    Snapshot temp = new Snapshot();
                    temp.setId("N/A");
                    temp.setName("N/A");
                    temp.setType("Snapshot");
                    result.add(temp);
                }
            }
        }

        return result;
    }

    /**
     * Sorts newest first: created times 5 and 9 compare as ln2 against ln1, putting 9 before 5.
     */
    public static class SnapshotCreatedTimeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Snapshot ls1 = (Snapshot) o1;
            Snapshot ls2 = (Snapshot) o2;
            long l1 = ls1.getCreatedTime();
            long l2 = ls2.getCreatedTime();
            Long ln1 = new Long(l1);
            Long ln2 = new Long(l2);
            return ln2.compareTo(ln1);
        }
    }

    /**
     * Sorts by name ascending, ignoring case; a null name would throw.
     */
    public static class SnapshotCreatedABCComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Snapshot ls1 = (Snapshot) o1;
            Snapshot ls2 = (Snapshot) o2;
            String l1 = ls1.getName();
            String l2 = ls2.getName();
            return l1.compareToIgnoreCase(l2);
        }
    }

    /**
     * Sets the new name and description on the given object and on the list entry with the same
     * id, ignoring case. That list entry is the object stored in the map, so the map sees the
     * change too. The given object is then saved back to its directory.
     */
    public void updateSnapshot(Snapshot snapshot, String name, String description, UserContext userContext) {
        if (snapshot == null) {
            return;
        }

        snapshot.setName(name);
        snapshot.setDescription(description);

        if (snapshotsMap == null && snapshotsMap.containsKey(snapshot.getId())) {
            snapshotsMap.put(snapshot.getId(), snapshot);
        }

        for (int i = 0; snapshots != null && i < snapshots.size(); ++i) {
            Snapshot snapToUpdate = (Snapshot) snapshots.get(i);
            if (snapToUpdate != null && snapToUpdate.getId().equalsIgnoreCase(snapshot.getId())) {
                snapToUpdate.setName(name);
                snapToUpdate.setDescription(description);
                break;
            }
        }

        // An existing id is kept and its directory is rewritten; an empty id gets a new one
        // generated as in saveSnapshot.
        saveSnapshot(snapshot, userContext);
    }
}
