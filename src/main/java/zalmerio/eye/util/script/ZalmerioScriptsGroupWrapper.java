/*
 * Collects the script files of one group directory into wrappers keyed by name, and merges in
 * scripts from other groups at lookup time. After init sets the directory and the lowercased key,
 * loadGroup reads the files under common into one shared text. It then wraps each entry under
 * system and then user with that text, and starts a file watcher over the whole directory. Each
 * lookup builds a fresh merged map, and checkForChanged polls this watcher and those of the
 * external groups.
 */
package zalmerio.eye.util.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.util.FileWatcher;

public class ZalmerioScriptsGroupWrapper {

    protected static Logger  log          = Logger.getLogger(ZalmerioScriptsGroupWrapper.class);

    /**
     * Holds the lowercased name of the group directory once init has run, and is copied into each
     * wrapper that addScript builds.
     */
    protected String                     groupKey               = null;
    protected File                       groupDir               = null;
    protected String                     commonScript           = null;
    /**
     * Holds only this group's own scripts, keyed by getName; a later put with the same name
     * replaces the earlier wrapper.
     */
    protected Map<String, ZalmerioScriptWrapper> scriptsInfoMap         = new HashMap<String, ZalmerioScriptWrapper>();
    /**
     * Stays null until loadGroup runs, so checkForChanged needs loadGroup first, on this group and
     * on each external group.
     */
    protected FileWatcher                watcher                = null;
    protected List<ZalmerioScriptsGroupWrapper>  externalGroups         = new ArrayList<ZalmerioScriptsGroupWrapper>();
    /**
     * Set once in init to the current time; nothing in this class changes it afterward.
     */
    protected long                       lastUpdate             = -1;
    protected PluginKey pluginKey;

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    // Get scripts from this or any external group
    public Map<String, ZalmerioScriptWrapper> getScriptsInfoMap() {
        return getScriptsInfoMergedMap();
    }

    public void addScriptInfo(ZalmerioScriptWrapper scriptInfo) {
        scriptsInfoMap.put(scriptInfo.getName(), scriptInfo);
    }

    // Get scripts from this or any external group
    public ZalmerioScriptWrapper getScriptInfo(String key) {
        return getScriptsInfoMergedMap().get(key);
    }

    // Get scripts from this or any external group
    public Map<String, ZalmerioScriptWrapper> getScriptsInfoMergedMap() {
        // Own scripts go in first and each external group's merged map after them, so on a shared
        // name the last external group added wins; nested external groups come in through
        // getScriptsInfoMap.
        Map<String, ZalmerioScriptWrapper> ret = new HashMap<String, ZalmerioScriptWrapper>();
        ret.putAll(scriptsInfoMap);
        for (ZalmerioScriptsGroupWrapper externalGroup: externalGroups) {
            ret.putAll(externalGroup.getScriptsInfoMap());
        }
        return ret;
    }

    // Get scripts from this or any external group
    public List<ZalmerioScriptWrapper> getScriptsInfoList() {
        Collection<ZalmerioScriptWrapper> col = getScriptsInfoMergedMap().values();
        // The values are copied into a new list, so callers can change it without touching the
        // map; the order follows HashMap iteration and is not fixed.
        return new ArrayList<ZalmerioScriptWrapper>(col);
    }

    //---------- Load scripts from directory
    public void addScript(File f)
    {
        ZalmerioScriptWrapper scriptInfo = new ZalmerioScriptWrapper();
        scriptInfo.setGroup(getGroupKey());
        scriptInfo.setFile(f);
        scriptInfo.setLastModified(f.lastModified());
        // Reads the field, so the wrapper gets the shared text only when loadGroup has already set
        // it.
        scriptInfo.setCommonScript(commonScript);
        scriptInfo.setPluginKey(pluginKey);
        addScriptInfo(scriptInfo);
    }

    public void init(File groupDir)
    {
        this.lastUpdate = lastUpdate = System.currentTimeMillis();

        this.groupDir = groupDir;
        setGroupKey(groupDir.getName().toLowerCase());
    }

    //---------- Load scripts from directory
    public void loadGroup(String commonScript)
    {
        // The common text must be built before the system and user folders are read, because
        // addScript copies the field into each wrapper; user is read after system, so a user
        // script with the same name replaces the system one.
        this.commonScript = loadCommonScript(new File(groupDir,"common"), commonScript);
        loadScriptsGroup(new File(groupDir,"system"));
        loadScriptsGroup(new File(groupDir,"user"));

        watcher = new FileWatcher(groupDir);
        watcher.setIncludeSubDirs(true);
        watcher.updateLastChanged();
    }

    /**
     * The parameter groupDir is the common folder, not the field. The passed text comes first,
     * then every file in the folder; a missing folder yields just the passed text, or an empty
     * string when that is null.
     */
    protected String loadCommonScript(File groupDir, String commonScript) {
        StringBuffer buffer = new StringBuffer();

        if (commonScript!=null) {
            buffer.append(commonScript);
        }

        if (groupDir.exists())
        {
            File[] files = groupDir.listFiles();
            if (files !=null)
            {
                for (int i=0; i<files.length; i++)
                {
                    File file=files[i];
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(file));
                        String line = null;
                        // Each line is appended followed by a line break, and files are
                        // concatenated in listFiles order, which is unspecified.
                        while ((line=reader.readLine())!=null) {
                            buffer.append(line).append('\n');
                        }
                    }
                    catch (Exception e) {
                        // A failed file is logged and skipped; lines read before the failure stay
                        // in the buffer and the next file is still read.
                        log.error("Failedt o load script "+file);
                    }
                    finally {
                        if (reader!=null) {
                            try { reader.close(); } catch (IOException e) { }
                        }
                    }
                }
            }
        }
        return buffer.toString();
    }


    protected void loadScriptsGroup(File groupDir)
    {
        if (groupDir.exists())
        {
            File[] files = groupDir.listFiles();
            if (files !=null)
            {
                // Every listed entry, including any subfolder, is passed to addScript with no
                // filter on kind or extension.
                for (int i=0; i<files.length; i++)
                {
                    File file=files[i];
                    addScript(file);
                }
            }
        }
    }

    public boolean checkForChanged()
    {
        // The || short-circuits: when this group's watcher reports a change, the external watchers
        // are not polled in this call.
        return watcher.isFileChanged(true) || (externalGroups.stream().anyMatch(eg->eg.watcher.isFileChanged(true)));
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String getCommonScript() {
        return commonScript;
    }


    public void addExternalGroup(ZalmerioScriptsGroupWrapper externalGroup) {
        this.externalGroups.add(externalGroup);
    }

    public PluginKey getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(PluginKey pluginKey) {
        this.pluginKey = pluginKey;
    }
}
