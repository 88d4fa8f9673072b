/*
 * Builds and caches a model of pattern wizard systems from the JSON string reported by the
 * PatternWizardManager singleton, and groups those systems for display. getPatternWizards parses
 * each array entry into a PatternWizardSystem with its subsystems and logs and fills missing
 * strings with defaults. It wraps each log's default pattern line by line with the wrapPattern
 * format, and where a log has no default pattern it asks the matching wizard script to translate
 * the raw one. The result stays cached in patternWizards until updatePatternManager clears it.
 * getPatternWizardsGroups folds the cached systems into groups by group name, appending versions,
 * logs and subsystem logs.
 */
package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.admin.patternWizard.PatternWizardScriptWrapper;
import zalmerio.eye.data.enrichment.EventEnrichmentExecutor;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardLog;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSubSystem;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystem;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroup;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroups;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardVersion;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizards;

public class PatternWizardBuilderHandler
{
    private static final Logger log = Logger.getLogger(EventEnrichmentExecutor.class);
    /**
     * Cache of the parsed systems. Null means not yet built or cleared by updatePatternManager,
     * and getPatternWizards fills it on its next call. It is per instance, so each handler keeps
     * its own copy.
     */
    protected PatternWizards patternWizards = null;

    /**
     * Reloads changed scripts and forces the manager to refresh before dropping the cache, so the
     * next getPatternWizards call rebuilds from the updated patterns info instead of returning the
     * stale model.
     */
    public void updatePatternManager()
    {
        PatternWizardManager mgr  = PatternWizardManager.getInstance();
        ZalmerioScriptEngine.getInstance().checkForChanged();
        mgr.forceUpdate();
        patternWizards = null;
    }

    /**
     * Asks the wizard script registered under the lower-cased wizardUid to turn a raw pattern for
     * a log type into a ZalmeRio pattern. It returns an object with wizardUid, requestPattern and
     * zalmerioPattern, where a null result becomes an empty string. Any exception, including the
     * missing-wrapper one thrown below or one from a null wizardUid, is caught and logged, so
     * callers get null instead.
     */
    public JSONObject getPatternJSON(String logTypeUid, String pattern,
            String wizardUid) throws Exception
    {
        JSONObject dataObj = null;
        try
        {
            PatternWizardManager mgr = PatternWizardManager.getInstance();
            PatternWizardScriptWrapper wrapper = mgr.getPatternWizardWrapper(wizardUid.toLowerCase());
            if (wrapper == null)
            {
                log.error("unable to find wrapper");
                //if no group of this id
                throw new MiddlewareMissingResourceException("System was not found for system id "+wizardUid);
            }
            String zalmerioPattern = wrapper.buildPattern(logTypeUid,
                    pattern);
            dataObj = new JSONObject();
            dataObj.put("wizardUid", wizardUid);
            dataObj.put("requestPattern", pattern);
            dataObj.put("zalmerioPattern", zalmerioPattern == null? "" : zalmerioPattern);


        }
        catch (Exception e)
        {
            log.error("unanble to get pattern ", e);
        }
        return dataObj;
    }


    public JSONArray getPatternsInfoObj()
    {
        PatternWizardManager mgr  = PatternWizardManager.getInstance();
        String patternsInfoStr = mgr.getPatternsInfoString();
        JSONParser parser = new JSONParser();
        JSONArray arr = null;
        try {

            // A null or empty info string yields an empty array. A parse failure leaves arr null,
            // which getPatternWizards treats as no systems.
            arr = patternsInfoStr != null && patternsInfoStr.length() > 0 ? (JSONArray)parser.parse(patternsInfoStr) : new JSONArray();
        } catch (ParseException e) {

            log.error("Failed to parse patternsInfo",e);
        }

        return arr;
    }


    /**
     * Rebuilt on every call from the cached systems. Systems sharing a group name form one group,
     * in first-seen order. The first system of a group supplies its name, created system and
     * plugin key, and its image is set to the group id. Every system, including that first one, is
     * then merged into its group.
     */
    public PatternWizardSystemGroups getPatternWizardsGroups()
    {
        PatternWizardSystemGroups result = new PatternWizardSystemGroups();
        List<PatternWizardSystemGroup> groups = new ArrayList<PatternWizardSystemGroup>();

        Map<String,PatternWizardSystemGroup> groupsMap = new HashMap<String,PatternWizardSystemGroup>();

        PatternWizards wizards = getPatternWizards();

        PatternWizardSystem[] systems = wizards.getSystems();

        if (systems != null)
        {
            // Lookup by system id, used to resolve subsystem references to their full systems.
            Map<String,PatternWizardSystem> wizardsMap = wizards.getPatternWizardsMap();

            for (PatternWizardSystem system : systems)
            {
                String groupName = system.getGroupName();

                PatternWizardSystemGroup group = groupsMap.get(groupName);
                if (group == null)
                {
                    group = new PatternWizardSystemGroup();
                    group.setId(groupName);
                    group.setName(system.getName());
                    // image = id
                    group.setImage(group.getId());
                    group.setCreatedSystem(system);
                    group.setPluginKey(system.getPluginKey());
                    groupsMap.put(groupName,group);
                    groups.add(group);
                }
                mergeGroupWithWizard(group,system, wizardsMap);
            }

        }

        result.setSystemGroups(groups.toArray(new PatternWizardSystemGroup[groups.size()]));

        return result;
    }

    /**
     * Order matters for the logs array: the system's own logs are appended before those of its
     * subsystems.
     */
    protected void mergeGroupWithWizard(PatternWizardSystemGroup group, PatternWizardSystem system, Map<String,PatternWizardSystem> wizardsMap)
    {
        mergeGroupWithWizardVersions(group,system);
        mergeGroupWithWizardLogs(group,system, null);
        mergeGroupWithWizardSubSystems(group, system, wizardsMap);
    }

    /**
     * Appends one version entry whose id and name are both the system version. A null or empty
     * version adds nothing, and duplicates are not filtered. Example: group versions [1.0] and
     * system version 2.0 give a new array [1.0, 2.0]. The group's versions array must be non-null,
     * since its length is read directly.
     */
    protected void mergeGroupWithWizardVersions(PatternWizardSystemGroup group, PatternWizardSystem system)
    {
        if (system.getVersion() != null && system.getVersion().length() > 0)
        {
            PatternWizardVersion[] tmp = new PatternWizardVersion[group.getVersions().length + 1];
            if (group.getVersions().length > 0) {
                System.arraycopy(group.getVersions(), 0, tmp, 0, group.getVersions().length);
            }
            PatternWizardVersion version = new PatternWizardVersion();
            version.setId(system.getVersion());
            version.setName(system.getVersion());
            tmp[tmp.length-1] = version;
            group.setVersions(tmp);
        }
    }

    /**
     * Appends all of the system's logs after the group's existing ones. Example: a group holding 2
     * logs and a system with 3 yields a 5-slot array whose slots 2 to 4 take the system's logs in
     * order. With a subsystem id each log is cloned before tagging, so the log objects inside the
     * cached systems keep no subsystem id. If cloning fails, the untagged original is stored.
     */
    protected  void mergeGroupWithWizardLogs(PatternWizardSystemGroup group, PatternWizardSystem system, String subSystemId)
    {
        if (system.getLogs() != null && system.getLogs().length > 0) {
            PatternWizardLog[] tmp = new PatternWizardLog[group.getLogs().length + system.getLogs().length];
            if (group.getLogs().length > 0) {
                System.arraycopy(group.getLogs(), 0, tmp, 0, group.getLogs().length);
            }
            if (system.getLogs().length > 0)
            {
                for (int i=0 ; i < system.getLogs().length ; i++)
                {
                    PatternWizardLog wizardLog = system.getLogs()[i];
                    if (subSystemId != null)
                    {
                        try {
                            wizardLog = (PatternWizardLog)wizardLog.clone();
                            wizardLog.setSubSystemId(subSystemId);
                        }
                        catch (CloneNotSupportedException e)
                        {
                            log.error("Failed to clone log " + wizardLog.getId() + " for sub system " + subSystemId,e);
                        }
                    }
                    tmp[group.getLogs().length + i] = wizardLog;
                }
            }
            group.setLogs(tmp);

        }
    }

    /**
     * Keeps the group's existing subsystems and adds each of this system's subsystems whose id
     * names a known system. It copies that system's name and version onto the subsystem and merges
     * its logs tagged with the subsystem id. Unknown ids are dropped. The subsystem objects belong
     * to the cached systems and are changed in place.
     */
    protected void mergeGroupWithWizardSubSystems(PatternWizardSystemGroup group, PatternWizardSystem system,  Map<String,PatternWizardSystem> wizardsMap)
    {
        if (system.getSubSystems() != null && system.getSubSystems().length > 0)
        {
            List<PatternWizardSubSystem> list = new ArrayList<PatternWizardSubSystem>();
            if (group.getSubSystems().length > 0) {
                list.addAll(Arrays.asList(group.getSubSystems()));
            }
            if (system.getSubSystems().length > 0)
            {
                for (PatternWizardSubSystem subSystem : system.getSubSystems())
                {
                    PatternWizardSystem sys = wizardsMap.get(subSystem.getId());
                    if (sys != null)
                    {
                        subSystem.setName(sys.getName());
                        subSystem.setVersion(sys.getVersion());
                        mergeGroupWithWizardLogs(group,sys,subSystem.getId());
                        list.add(subSystem);
                    }
                }
            }
            group.setSubSystems(list.toArray(new PatternWizardSubSystem[list.size()]));

        }
    }

    /**
     * Returns the cached model when present, otherwise parses the patterns info array entry by
     * entry. An entry that fails to convert, for example one without an xplg_system_def object or
     * with a non-string value, is logged and skipped, so one bad entry does not stop the others.
     * The result is cached even when empty.
     */
    public PatternWizards getPatternWizards()
    {
        if (patternWizards != null)
        {
            return patternWizards;
        }
        PatternWizards result = new PatternWizards();
        List<PatternWizardSystem> systems = new ArrayList<PatternWizardSystem>();
        //get infos
        JSONArray arr = getPatternsInfoObj();
        if (arr != null)
        {
            int len = arr.size();
            for (int i=0 ; i < len ; i++)
            {
                JSONObject obj = null;
                try
                {
                    obj = (JSONObject)arr.get(i);
                    PatternWizardSystem system = createPatternWizardSystem(obj);
                    if (system != null)
                    {
                        systems.add(system);
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to create pattern system for json " + obj, e);
                }

            }
        }

        result.setSystems(systems.toArray(new PatternWizardSystem[systems.size()]));
        patternWizards = result;
        return result;
    }

    /**
     * Reads key as a string and substitutes defaultValue when it is absent, or when it is empty
     * and checkForEmpty is set. A non-string value throws ClassCastException and a null obj throws
     * NullPointerException, and both reach the caller.
     */
    protected String getStringFronObject(JSONObject obj,String key, String defaultValue, boolean checkForEmpty) throws Exception
    {
        String result = (String)obj.get(key);
        if (result == null || (checkForEmpty && result.length()==0) )
        {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Builds a plugin key from the nested pluginKey object's pluginId and subpartId, or returns
     * null when that object is absent.
     */
    private PluginKey getPluginKeyFromJson(JSONObject obj)
    {
        JSONObject pluginKeyStr = (JSONObject)obj.get("pluginKey");
        return pluginKeyStr != null ? new PluginKey((String)pluginKeyStr.get("pluginId"), (String)pluginKeyStr.get("subpartId")) : null;
    }

    /**
     * Fields come from the nested xplg_system_def object. Name and group name fall back to the id
     * when missing or empty, so a system without a name forms its own group under its id.
     * Supported data sources stay null when missing, while the other optional strings default to
     * empty.
     */
    protected PatternWizardSystem createPatternWizardSystem(JSONObject obj) throws Exception
    {
        PatternWizardSystem result = new PatternWizardSystem();

        //get system obj
        obj = (JSONObject)obj.get("xplg_system_def");
        result.setId(getStringFronObject(obj,"uid", "", false)); //no default allowed
        result.setName(getStringFronObject(obj,"displayName",result.getId(), true)); //default uid
        result.setGroupName(getStringFronObject(obj,"name",result.getId(), true)); //default uid
        result.setDescription(getStringFronObject(obj,"description","", false)); //default none
        result.setWikiLink(getStringFronObject(obj,"xwikilink","", false)); //default none
        result.setVersion(getStringFronObject(obj,"version","", false)); //default none
        result.setLogTypes(getStringFronObject(obj,"typetag","", false)); //default none
        result.setAppTags(getStringFronObject(obj,"apptags","", false)); //default none
        result.setSupportedDataSources(getStringFronObject(obj,"supportedDataSources",null, false)); //default none
        result.setPluginKey(getPluginKeyFromJson(obj));

        //get subsystems
        List<PatternWizardSubSystem> subSystems = new ArrayList<PatternWizardSubSystem>();
        // Each subsystem entry contributes only its uid. Its name and version are filled in later
        // from the referenced system during grouping.
        JSONArray subArray = (JSONArray)obj.get("subsystems");
        if (subArray != null)
        {
            int len = subArray.size();
            for (int i=0 ; i <len ; i++)
            {
                JSONObject arrObj = (JSONObject)subArray.get(i);
                PatternWizardSubSystem subSystem = createPatternWizardSubSystem(arrObj);
                if (subSystem != null)
                {
                    subSystems.add(subSystem);
                }
            }
        }
        result.setSubSystems(subSystems.toArray(new PatternWizardSubSystem[subSystems.size()]));

        //get logs
        List<PatternWizardLog> logs = new ArrayList<PatternWizardLog>();
        JSONArray logsArr = (JSONArray)obj.get("logtypes");
        if (logsArr != null)
        {
            int len = logsArr.size();
            for (int i=0 ; i <len ; i++)
            {
                JSONObject arrObj = (JSONObject)logsArr.get(i);
                // Each entry wraps the log fields in a single log object. A null entry or a
                // missing log object passes null on; the log builder then throws, and
                // getPatternWizards skips the whole system.
                arrObj = arrObj == null ? null : (JSONObject)arrObj.get("log"); //each log contains 1 independant object
                // The local named log shadows the class logger inside this loop.
                PatternWizardLog log = createPatternWizardLog(arrObj, result.getId());
                if (log != null)
                {
                    log.setSystemId(result.getId());
                    // Logs inherit the system id and the system version, the version only when it
                    // is non-null.
                    if (result.getVersion() != null)
                    {
                        log.setVersion(result.getVersion());
                    }
                    logs.add(log);
                }
            }
        }
        result.setLogs(logs.toArray(new PatternWizardLog[logs.size()]));

        return result;
    }

    protected PatternWizardSubSystem createPatternWizardSubSystem(JSONObject obj) throws Exception
    {
        PatternWizardSubSystem result = new PatternWizardSubSystem();
        result.setId(getStringFronObject(obj,"uid","", false));  //no default
        return result;
    }

    /**
     * Builds one log. A stored default ZalmeRio pattern, unless it is NONE, is wrapped using this
     * handler's wrapPattern and duplicatePatternNoDate settings. Without one, the raw
     * defaultPattern is sent through the system's wizard for translation and kept as the log's
     * default pattern.
     */
    protected PatternWizardLog createPatternWizardLog(JSONObject obj, String systemId) throws Exception
    {
        PatternWizardLog result = new PatternWizardLog();
        result.setId(getStringFronObject(obj,"type_uid","", false));  //no default
        result.setName(getStringFronObject(obj,"name",result.getId(), true));  //default == id
        result.setDescription(getStringFronObject(obj,"description","", false)); //no default
        result.setWikiLink(getStringFronObject(obj,"xwikilink","", false)); //no default
        result.setHowto(getStringFronObject(obj,"howto","", false)); //no default
        result.setLogTypes(getStringFronObject(obj,"typetag","", false)); //no default
        result.setDefaultLogLocation(getStringFronObject(obj,"defaultLogLocation",null, false)); //no default
        String defaultZalmerioPattern = getStringFronObject(obj,"defaultZalmeRioPattern","", false); //no default
        if (defaultZalmerioPattern == null || defaultZalmerioPattern.equalsIgnoreCase("NONE"))
        {
            defaultZalmerioPattern="";
        }
        result.setDefaultZalmeRioPattern(wrapZalmeRioPattern(defaultZalmerioPattern,wrapPattern,duplicatePatternNoDate));
        // Translation is flagged only when no usable default ZalmeRio pattern exists, meaning it was
        // missing, empty or "NONE".
        result.setTranslation((defaultZalmerioPattern == null || defaultZalmerioPattern.length()==0));

        //need to translate pattern
        if (defaultZalmerioPattern == null || defaultZalmerioPattern.length() ==0 )
        {
            String defaultPattern = getStringFronObject(obj,"defaultPattern","", false); //no default
            // NONE becomes an empty default pattern, and no translation is attempted.
            if (defaultPattern != null && !defaultPattern.equalsIgnoreCase("NONE"))
            {
                try
                {
                    // A fresh handler is used, so the translation does not touch this instance's
                    // cache or settings; getPatternJSON needs neither.
                    PatternWizardBuilderHandler handler = new PatternWizardBuilderHandler();
                    JSONObject translation = handler.getPatternJSON(result.getId(), defaultPattern,systemId);
                    // getPatternJSON returns null when the wizard is missing or fails, so this
                    // line then throws. The catch below logs it, and the default ZalmeRio pattern
                    // stays empty.
                    defaultZalmerioPattern = (String)translation.get("zalmerioPattern");
                    // A translation that still begins with the raw pattern is not stored. Example:
                    // raw {text} translated to {text} keeps the empty default. A stored
                    // translation is not wrapped, and the translation flag set above stays true.
                    if (!defaultZalmerioPattern.startsWith(defaultPattern)) {
                        result.setDefaultZalmeRioPattern(defaultZalmerioPattern);
                    }
                }
                catch (Exception e)
                {
                    log.error("Couldn't translate default pattern " + defaultPattern + "for system " + systemId, e);
                }
            }
            else {
                defaultPattern = "";
            }
            result.setDefaultPattern(defaultPattern);


        }


        return result;
    }

    /**
     * Applies wrapPattern as a String.format template to each line, so the template needs one %s
     * slot for the line. An empty pattern, or a null or empty template, returns the text
     * unchanged, while a null pattern throws NullPointerException. Splitting on newlines drops
     * trailing empty lines.
     */
    public static String wrapZalmeRioPattern(String zalmerioPattern, String wrapPattern, boolean duplicatePatternNoDate)
    {
        String zalmerioPatternClone = new String(zalmerioPattern);
        if (zalmerioPatternClone.length() > 0 && wrapPattern != null && wrapPattern.length() > 0)
        {
            String [] split = zalmerioPatternClone.split("\n");
            StringBuilder builder = new StringBuilder();
            for (int i=0 ; i< split.length ; i++)
            {
                if (i > 0)
                {
                    builder.append("\n");
                }

                // With duplication on, a line holding a date token such as {date:yyyy} followed by
                // whitespace is first emitted without that token. Example: template <%s> and line
                // {date:yyyy} {text} give <{text}>, then <{date:yyyy} {text}> on the next line. A
                // bare {date} does not match, because at least one character must follow date
                // inside the braces.
                if (duplicatePatternNoDate && split[i].matches(".*\\{date[^}]+\\}\\s+.*"))
                {
                    // Add a copy of the line without its date part
                    builder.append(String.format(wrapPattern, split[i].replaceAll("\\{date[^}]+\\}\\s+","")));
                    builder.append("\n");
                }
                
                builder.append(String.format(wrapPattern, split[i]));
            }
            zalmerioPatternClone = builder.toString();

        }
        return zalmerioPatternClone;
    }

    /**
     * Looks the key up in the cached model, building the model first if needed.
     */
    public PatternWizardSystem getPatternWizardSystem(String key)
    {
        PatternWizards wizards = getPatternWizards();
        if (wizards != null)
        {
            return wizards.getPatternWizardSystem(key);
        }
        else
        {
            return null;
        }
    }

    /**
     * Rebuilds all groups on each call, then picks the one with this key.
     */
    public PatternWizardSystemGroup getPatternWizardSystemGroup(String key)
    {
        PatternWizardSystemGroups groups = getPatternWizardsGroups();
        if (groups != null)
        {
            return groups.getSystemGroup(key);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the app tags of the system with this key, read from its apptags field, or null when
     * no such system exists.
     */
    public String getLogTypes(String systemGroupType)
    {
        PatternWizardSystem system = getPatternWizardSystem(systemGroupType);
        if (system != null)
        {
            return system.getAppTags();
        }
        else
        {
            return null;
        }
    }

    /**
     * These wrapping settings are read only while logs are built, so they must be set before the
     * first getPatternWizards call. Later changes have no effect until updatePatternManager clears
     * the cache.
     */
    private String wrapPattern;
    private boolean duplicatePatternNoDate;

    public String getWrapPattern() {
        return wrapPattern;
    }

    public void setWrapPattern(String wrapPattern) {
        this.wrapPattern = wrapPattern;
    }

    public boolean isDuplicatePatternNoDate() {
        return duplicatePatternNoDate;
    }

    public void setDuplicatePatternNoDate(boolean isDuplicatePatternNoDate) {
        this.duplicatePatternNoDate = isDuplicatePatternNoDate;
    }
}
