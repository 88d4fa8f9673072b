/*
 * A snapshot node whose saved log data lives under a base directory, with one entry per log in
 * data/logs and its own configuration written to conf/snapshot.xml. Most work goes to a
 * SnapshotData that getSnapshotData creates lazily from the base directory, user context and
 * override flag held here, so those should be set before the first call. getLogView clears the
 * view error message, fetches the data, and returns a browsing manager only if no message was
 * recorded. The permission recount run from getSnapshotData is what appends a message for each log
 * the user cannot see.
 */
package zalmerio.eye.snapshot;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/**
 * Not thread safe, but most functions are implemented in SnapshotData which should be thread safe
 */
public class Snapshot extends ZalmerioNode {
    public final static String SNAPSHOT_TAG = "Snapshot";
    protected static HashMap usedMap = new HashMap();
    protected File accessFile = null;
    protected long createdTime = -1;
    protected long lastModifiedTime = -1;
    protected UserContext userContext = null;
    /**
     * Empty means the view may be shown. getLogView resets it and returns null whenever it is
     * non-empty after the recount, which appends one HTML fragment per hidden log.
     */
    protected String viewErrorMsg = "";
    /**
     * Recomputed from zero only by updateSnapshotDataPermissions(UserContext, File); otherwise it
     * keeps its last value.
     */
    protected int permittedLogsNumber = 0;
    protected boolean overridePermissions = false;
    /**
     * Read once when the class loads, defaulting to false. Permission checks here and in
     * SnapshotData.init are bypassed only when both this and the per-snapshot overridePermissions
     * flag are true.
     */
    public static final boolean allowOverridePermissions =
            Configuration.
                    getInstance().
                    getPropertiesManager().
                    getPropertyAsBoolean("allowOverridePermissions", false);
    protected Logger log = Logger.getLogger(getClass());
    protected File baseDir = null;
    /**
     * Transient, so it is null after deserialization and getSnapshotData rebuilds it from the
     * current fields.
     */
    protected transient SnapshotData snapshotData = null;
    private static final long serialVersionUID = 8001329964294117287L;

    public Snapshot() {
        setType(SNAPSHOT_TAG);
        setViewErrorMsg("");
    }

    public ModuleMemberPermissions getParentPermissions() {
        throw new UnsupportedOperationException();
    }

    /**
     * Synchronized so concurrent callers share one SnapshotData. createSnapshotData copies the
     * fields once, so changing baseDir, userContext or overridePermissions later does not reach an
     * existing data object.
     */
    public synchronized SnapshotData getSnapshotData() {
        if (snapshotData == null) {
            snapshotData = createSnapshotData();
        }
        //To handle mixing and matching of snapshots
        //Keep the users context,
        //but check if the snapshot has removed/added logs.
        //Then update the snapshot with correct number of permitted logs
        updateSnapshotDataPermissions();
        return snapshotData;
    }


    /**
     * Copies this snapshot's settings into a new SnapshotData before init, because init reads them
     * to choose which log directories to load. An init failure is only logged; the object, with
     * some or no logs loaded, is still returned and cached.
     */
    protected SnapshotData createSnapshotData() {
        SnapshotData snapshotData = new SnapshotData();
        snapshotData.setBaseDir(baseDir);
        snapshotData.setSnap(this);
        snapshotData.setOverridePermissions(overridePermissions);
        if (userContext != null)
            snapshotData.setUserContext(userContext);
        try {
            snapshotData.init();
        } catch (Exception e) {
            log.error("Failed to init snapshot data " + baseDir, e);
        }
        return snapshotData;
    }

    public String getTagName() {
        return SNAPSHOT_TAG;
    }

    /** Add log view snapshot data to the Snapshot */
    public void addToSnapshot(LogBrowsingManager lbm, Object obj) throws Exception {
        addToSnapshot(lbm, obj, true);
    }

    /**
     * Passing doFlush false lets a caller queue several additions and write them with one
     * flushData call.
     */
    public void addToSnapshot(LogBrowsingManager lbm, Object obj, boolean doFlush) throws Exception {
        SnapshotData snapData = getSnapshotData();
        if (snapData != null)
            snapData.addSnapshotLog(lbm, obj, doFlush);
    }

    public void removeFromSnapshot(DataReference[] refs) throws Exception {
        removeFromSnapshot(refs, true);
    }

    public void removeFromSnapshot(DataReference[] refs, boolean doFlush) throws Exception {
        SnapshotData snapData = getSnapshotData();
        if (snapData != null)
            snapData.removeFromSnapshot(refs, doFlush);
    }

    public void flushData() throws Exception {
        SnapshotData snapData = getSnapshotData();
        if (snapData != null)
            snapData.flush();
    }


    public File getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }


    /**
     * Requires an existing base directory. The inherited getConfiguration builds the root element,
     * which is written to conf/snapshot.xml after conf is created if needed. If the document or
     * the element comes back null, nothing is written and no error is raised.
     */
    public void save() throws Exception {
        if ((baseDir == null) || (!baseDir.exists())) {
            throw new Exception("Snapshot no base directory " + baseDir);
        }

        Document doc = XMLUtil.buildXml();

        if (doc != null) {
            Element elem = getConfiguration(doc);
            if (elem != null) {
                doc.appendChild(elem);
                File confDir = new File(getBaseDir(), "conf").getAbsoluteFile();
                if (!confDir.exists()) {
                    if (!confDir.mkdirs())
                        throw new Exception("Snapshot cannot create conf directory " + confDir);
                }
                XMLUtil.saveXml(doc, new File(confDir, "snapshot.xml"));
            }
        }

    }

    /**
     * Clearing first keeps messages from an earlier call from hiding the view. getSnapshotData may
     * then add new ones, and any message at all yields null instead of a manager.
     */
    public LogBrowsingManager getLogView() {
        clearViewErrorMsg();
        SnapshotData data = getSnapshotData();
        LogBrowsingManager manager = null;
        if (
                (
                        getViewErrorMsg().length() == 0)) {
            manager = data.getLogView();
        }
        return manager;
    }

    /**
     * Disposes the data only if it was ever created, and the field keeps its reference afterwards;
     * finalize also calls this.
     */
    public void dispose() {
        if (snapshotData != null) {
            snapshotData.dispose();
        }
    }

    protected void updateAccessTime() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.dispose();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public String getViewErrorMsg() {
        return viewErrorMsg;
    }

    public void setViewErrorMsg(String viewErrorMsg) {
        this.viewErrorMsg = viewErrorMsg;
    }

    /**
     * Runs the recount only when a user context and data exist and the data holds no logs, for
     * example when SnapshotData.init skipped every directory as not visible. This lets getLogView
     * report each hidden log.
     */
    protected void updateSnapshotDataPermissions() {
        if (
                userContext == null || snapshotData == null || snapshotData.getNumberOfLogs() > 0) {
            return;
        }
        updateSnapshotDataPermissions(userContext, baseDir);
    }

    /**
     * Treats the name of each entry in data/logs as a module member id. Entries whose id cannot be
     * extracted or resolved are skipped, and a lookup IOException is logged. Visible or overridden
     * members raise the count; others append a "No View Permission" line naming the member. A null
     * context or base directory, or a missing logs directory, returns before the count is reset.
     */
    protected void updateSnapshotDataPermissions(UserContext context, File baseDir) {
        if (context == null || baseDir == null) {
            return;
        }

        File logsDir = new File(baseDir, "data/logs").getAbsoluteFile();
        if (logsDir.exists() == false) {
            return;
        }
        permittedLogsNumber = 0;

        File[] files = logsDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                ModuleMember mm = null;
                if (context != null) {
                    String lbmId = extractLogIdFromFileName(file.getPath());
                    if (lbmId == null) {
                        continue;
                    }
                    try {
                        mm = SiteManagment.getInstance().getModuleMember(lbmId);
                    } catch (IOException e) {
                        log.error("Couldn't get module member for " + lbmId + ".", e);
                    }
                    if (mm == null) {
                        continue;
                    }

                    if ((overridePermissions && allowOverridePermissions) ||
                            (context.isModuleMemberVisible(mm.getId()))) {
                        permittedLogsNumber++;
                    } else {
                        viewErrorMsg = viewErrorMsg + "No View Permission For <b>" + mm.getName() +
                                "</b><br>";
                    }
                }
            }
        }

    }

    /**
     * Returns the text after the last backslash, or after the last slash if there is none:
     * "/snap/data/logs/web1" gives "web1". Null comes back for null or empty input, for no
     * separator, or for a separator only at index 0, as in "/web1".
     */
    protected String extractLogIdFromFileName(String name) {
        String result = null;
        if (
                name != null && name.length() > 0) {
            int index = name.lastIndexOf("\\");
            if (index < 0) {
                index = name.lastIndexOf("/");
            }
            if (index > 0) {
                result = name.substring(index + 1, name.length());
            }
        }
        return result;
    }

    protected void clearViewErrorMsg() {
        setViewErrorMsg("");
    }

    public int getPermittedLogsNumber() {
        return permittedLogsNumber;
    }

    public boolean isOverridePermissions() {
        return overridePermissions;
    }

    public void setOverridePermissions(boolean overridePermissions) {
        this.overridePermissions = overridePermissions;
    }

}
