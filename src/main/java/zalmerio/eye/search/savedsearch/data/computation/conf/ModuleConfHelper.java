/*
 * Loads module conf templates from JSON files and expands them into concrete module confs for a
 * saved search. init reads the system directory and then the user directory, storing each file's
 * raw text and a builder under the conf's type, so a user file replaces a system file of the same
 * type. getModuleConfKeysForSavedSearch asks each type's builder to expand its template with the
 * common placeholders (timestamp, escaped name, directory name) and indexes the results by key and
 * by alternative keys. Static helpers handle placeholder replacement, JSON parsing, log
 * persistence data and result files. init must run before getModuleConfKeysForSavedSearch, since
 * the maps stay null until then.
 */
package zalmerio.eye.search.savedsearch.data.computation.conf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.SavedSearchWrapper;
import zalmerio.eye.search.savedsearch.data.computation.SavedSearchExecuter;
import zalmerio.eye.search.savedsearch.data.computation.builder.SavedSearchExecuterBuilder;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistenceInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class ModuleConfHelper {

     public static final String ANOMALY_MODULE_TYPE = "anomaly";
     public static final String RESULT_MODULE_TYPE = "result";
     public static final String AGGREGATION_MODULE_TYPE = "aggregation";

     public static final String DEFAULT_AGGREGATION_MODULE_KEY = "defaultAggregation";
     /**
      * Read once when the class loads and defaulting to "Saved Searches"; a later configuration
      * change does not update it.
      */
     public static final String SAVED_SEARCH_FNL_DIR_NAME = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.fnlBaseDirName", "Saved Searches");

     /**
      * Starting priority per type. Each builder counts up from here, which keeps aggregation,
      * result and anomaly confs in separate ranges of 1000.
      */
     public static Map<String,Integer> moduleConfTypeToDefaultPriorityIndecies = new HashMap<>();
     static {
         moduleConfTypeToDefaultPriorityIndecies.put(AGGREGATION_MODULE_TYPE, 1000);
         moduleConfTypeToDefaultPriorityIndecies.put(RESULT_MODULE_TYPE, 2000);
         moduleConfTypeToDefaultPriorityIndecies.put(ANOMALY_MODULE_TYPE, 3000);
     }
    protected static final Logger log = Logger.getLogger(ModuleConfHelper.class);


    /**
     * Both maps are keyed by the conf's type and filled together in loadModuleConfs. The template
     * is kept as raw text because each saved search substitutes its own placeholders into it.
     */
    private Map<String,String> moduleConfTypeToTemplate;
    private Map<String,SavedSearchExecuterBuilder> moduleConfTypeToBuilderClass;

    public void init(){
        moduleConfTypeToTemplate = new HashMap<>();
        moduleConfTypeToBuilderClass = new HashMap<>();

        // System is loaded before user, so for a type present in both, the user template and
        // builder overwrite the system ones.
        loadModuleConfs(SavedSearchManager.SAVED_SEARCH_MODULE_CONF_PATH + "system/");
        loadModuleConfs(SavedSearchManager.SAVED_SEARCH_MODULE_CONF_PATH + "user/");
    }

    private void loadModuleConfs(String savedSearchModuleConfPath) {
        File saveSearchModuleDir = new File(savedSearchModuleConfPath);
        // A missing path, or a path that is not a directory, is skipped silently. Only files
        // passing JSONUtil.JSON_FILE_FILTER are read.
        if(!saveSearchModuleDir.exists() || !saveSearchModuleDir.isDirectory())
            return ;

        File[] moduleDirConfigs = saveSearchModuleDir.listFiles(JSONUtil.JSON_FILE_FILTER);
        if(ArrayUtils.isEmpty(moduleDirConfigs))
            return;

        for (File configFile : moduleDirConfigs) {
            try {
                String contentOfFileAsString = Files.readString(configFile.toPath());
                SavedSearchModuleConf savedSearchModuleConf = JSONUtil.parseJSONFromString(SavedSearchModuleConf.class, contentOfFileAsString);

                // Parsing the file once here yields the type and the builder. The builder is
                // created with null as its second argument and the same instance is returned for
                // every saved search of that type.
                SavedSearchExecuterBuilder builder = SavedSearchExecuter.createBuilder(savedSearchModuleConf, null);
                moduleConfTypeToTemplate.put(savedSearchModuleConf.getType(), contentOfFileAsString);
                moduleConfTypeToBuilderClass.put(savedSearchModuleConf.getType(), builder);
            } catch (Exception e) {
                log.error("Could not parse save-search to json: " + configFile);
            }
        }

    }

    /**
     * builds a map from module key (and each alternative key) to module conf, for all loaded conf types
     */
    public Map<String, SavedSearchModuleConf> getModuleConfKeysForSavedSearch(SavedSearchWrapper savedSearchWrapper) {

        // Keys are unique in the result, so a later conf with the same key or alternative key
        // replaces an earlier one. Types are visited in HashMap order, which is unspecified.
        Map<String, SavedSearchModuleConf> ret = new HashMap<>();
        for (String moduleConfType : moduleConfTypeToTemplate.keySet()) {
            try {
                List<SavedSearchModuleConf> confsForType = getSavedSearchModuleConfs(savedSearchWrapper, moduleConfType);

                if(CollectionUtils.isEmpty(confsForType))
                    continue;

                for (SavedSearchModuleConf savedSearchModuleConf : confsForType) {
                    ret.put(savedSearchModuleConf.getKey(), savedSearchModuleConf);
                    if (StringUtil.isNotEmpty(savedSearchModuleConf.getAlternativeKeys())) {
                        // Alternative keys are split on commas without trimming, so "a, b"
                        // registers "a" and " b".
                        String[] alternativeKeys = savedSearchModuleConf.getAlternativeKeys().split(",");
                        for (String alternativeKey : alternativeKeys) {
                            ret.put(alternativeKey, savedSearchModuleConf);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("failed to create Module conf for key" + moduleConfType + " for saved search id : " + savedSearchWrapper.getSavedSearch().getId(),e);
            }
        }

        return ret;
    }

    private List<SavedSearchModuleConf> getSavedSearchModuleConfs(SavedSearchWrapper savedSearchWrapper, String moduleConfType)  {
        // A fresh replacement map is built for each type, so each type's [TIMESTAMP] is taken at
        // its own call.
        Map<String, String> replaceMap = fillCommonReplacementsMap(savedSearchWrapper);
        SavedSearchExecuterBuilder savedSearchExecuterBuilder = moduleConfTypeToBuilderClass.get(moduleConfType);

        BuildModuleConfsRequest buildModuleConfsRequest = new BuildModuleConfsRequest();
        buildModuleConfsRequest.setSavedSearch(savedSearchWrapper.getSavedSearch());
        buildModuleConfsRequest.setModuleTemplateAsString(moduleConfTypeToTemplate.get(moduleConfType));
        buildModuleConfsRequest.setReplacement(replaceMap);
        // Unboxing throws if the type has no default priority. The caller catches this, logs it
        // and skips the type.
        buildModuleConfsRequest.setPriorityIndex(moduleConfTypeToDefaultPriorityIndecies.get(moduleConfType));
        buildModuleConfsRequest.setComplexQueryForSavedSearch(SearchUtil.getComplexQueryForSavedSearch(savedSearchWrapper.getSavedSearch(), null));
        return savedSearchExecuterBuilder.createModuleConfsForSavedSearch(buildModuleConfsRequest);
    }

    public static Map<String, String> fillCommonReplacementsMap(SavedSearchWrapper savedSearchWrapper) {
        Map<String, String> ret = new HashMap<>();
        SavedSearch savedSearch = savedSearchWrapper.getSavedSearch();
        // The name is JSON-escaped because it is substituted into JSON template text, where a
        // quote in the name would otherwise break parsing.
        ret.put("[TIMESTAMP]", String.valueOf(System.currentTimeMillis()));
        ret.put("[SAVED_SEARCH_NAME]", StringEscapeUtils.escapeJson(savedSearch.getName()));
        ret.put("[SAVED_SEARCH_DIR_NAME]", SAVED_SEARCH_FNL_DIR_NAME);
        return ret;
    }

    public static SavedSearchModuleConf buildModuleConf(String template, Map<String, String> extParams, Map<String, String> customExtParams) {


        //first update custom ext Params
        template = updateTemplateWithAllReplaces(template, customExtParams);
        //update saved search ext param
        template = updateTemplateWithAllReplaces(template, extParams);

        try {
            return JSONUtil.parseJSONFromString(SavedSearchModuleConf.class, template);
        } catch (Exception e) {
            log.error("failed to parse json after replaces for template: " + template);
            return null;
        }

    }

    /**
     * String.replace is literal and replaces every occurrence. Entries are applied in map
     * iteration order, so whether a value containing another key gets expanded depends on that
     * order. A null or empty map leaves the template unchanged.
     */
    public static String updateTemplateWithAllReplaces(String template, Map<String, String> extParams) {
        if(MapUtils.isNotEmpty(extParams))
        {
            for (Map.Entry<String,String> stringStringEntry : extParams.entrySet()) {
               template =  template.replace(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        return template;
    }

    public static LogDataInFnl getLogDataFromModuleConf(SavedSearchModuleConf moduleConf) {
        // A null conf gives null; otherwise its persistence decides the result.
        if(moduleConf != null) {
            return getLogDataFromModuleConf(moduleConf.getPersistence());
        }
        return null;
    }

    public static LogDataInFnl getLogDataFromModuleConf(SavedSearchModulePersistence persistence) {
        LogDataInFnl ret = null;
        // Only a log persistence whose log info is non-null yields data. Other persistence types,
        // null persistence and missing log info all give null.
        if(persistence instanceof  SavedSearchModuleLogPersistence) {
            SavedSearchModuleLogPersistence logPersistence  = (SavedSearchModuleLogPersistence)persistence;
            SavedSearchModuleLogPersistenceInfo logInfo = logPersistence.getLogInfo();
            if (logInfo != null)
            {
                ret = new LogDataInFnl();
                ret.setLogName(logInfo.getLogName());
                ret.setFnlLogPath(logInfo.getFnlLogPath());
            }
        }
        return ret;
    }

    public static String getPathForSingleModuleConf(File repoBaseDir, SavedSearchModuleConf moduleConf)
    {
        // Returns null for a missing base directory, a null conf, no persistence or a non-log
        // persistence. For example, "/data/repo" with repository path "ss/day" gives
        // "/data/repo/ss/day".
        if(!repoBaseDir.exists() || !repoBaseDir.isDirectory() || moduleConf == null ||
                moduleConf.getPersistence() == null  )
            return null;

        SavedSearchModulePersistence persistence = moduleConf.getPersistence();
        if(persistence instanceof  SavedSearchModuleLogPersistence) {
            SavedSearchModuleLogPersistence moduleLogPersistence = (SavedSearchModuleLogPersistence)persistence;
            return repoBaseDir + "/" + moduleLogPersistence.getRepositoryPath();
        }
        return null;
    }

    public static SavedSearchModuleExecuterResultInfo readAndParseResultFromFolder(String pathToResultFile) {

        try {
            File repoDir = new File(pathToResultFile);
            // A missing path and a parse failure both return null, and the failure is logged.
            if (!repoDir.exists())
                return null;
            return JSONUtil.parseJSON(SavedSearchModuleExecuterResultInfo.class, repoDir.toString());
        }catch (Exception e){
            log.error("Could not parse executers result info from : " + pathToResultFile);
        }
        return null;
    }
}
