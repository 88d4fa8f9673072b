/*
 * Converts saved searches between the core search model and the middleware model, and lists,
 * loads, validates and stores them for the administration screens. Listing and loading go through
 * the user-aware convertModel, which fills display-only fields and, while the roles map is active,
 * records a view or edit role per search id. saveSavedSearch reads the user from the request given
 * to setRequest, so that setter must run first. It reports only the first failed check through
 * appendError, then converts back, stores, audits and refreshes results. The request and roles
 * fields are per-instance state, while the type display map is built once per class.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.savedsearch.ResultInfoUpdateThread;
import zalmerio.eye.search.savedsearch.SavedSearchBuilder;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.ILogsSelectedLogic;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearchTypePojo;

/**
 * Handles saved-search administration, and as a logs-selection logic counts only modules that use
 * indexing as selected.
 */
public class SavedSearchesHandler extends ModelHandler implements ILogsSelectedLogic {

    /**
     * Prefix passed with each UI mapping key when icon keys and labels are looked up in
     * ModelConfigurationManager.
     */
    public static final String MAPPINGS_PREFIX = "saved_search_";

    public static final String PROP_DATA_GENERATION_INTERVAL_ICON_ENABLED = "data_generation_interval_icon_enabled";
    public static final String PROP_DATA_GENERATION_INTERVAL_ICON_DISABLED = "data_generation_interval_icon_disabled";
    public static final String PROP_DATA_GENERATION_INTERVAL_NAME_PREFIX = "data_generation_interval_name_";

    public static final String PROP_LAST_UPDATE_FGCOLOR_DISABLED = "last_update_fgcolor_disabled";
    public static final String PROP_LAST_UPDATE_FGCOLOR_ENABLED = "last_update_fgcolor_enabled";
    public static final String SIMPLE_SEARCH = "simpleSearch";
    public static final String TRIX = "trix";
    public static final String TRANSACTIONS = "transactions";
    public static final String COMPARE = "compare";
    public static final String ANALYTICS = "analytics";
    public static final String CLUSTER = "cluster";
    public static final String ANOMALIES = "anomalies";
    public static final String COMPLEX_QUERY = "complexQuery";

    public static final String DATA_GENERATION_INTERVAL_NONE = "none";

    public static final String ICON_LABEL_DISABLED = "Disabled";
    public static final String ICON_KEY_EMPTY = "";

    public static final String EMPTY_SAVED_SEARCH_APP_CONTEXT = "XPLG_NO_APP_CONTEXT";

    public static Logger log = Logger.getLogger(SavedSearchesHandler.class);

    /**
     * Comma-separated list of substrings a saved search name may not contain, read from
     * configuration once per instance. Because the list is split on commas, a comma itself can
     * never be one of the forbidden entries.
     */
    public final String forbiddenLetters = Configuration.getInstance().getPropertiesManager().getProperty("xpoloog.eye.search.ui.saveSearchesForbiddenLetters","%,^,&,*,(,),[,],{,},>,<");
    /**
     * Built during class initialization; it is declared after log, so log is already set if the
     * builder has to report an error.
     */
    public static final Map<String, SavedSearchTypePojo> SAVED_SEARCH_TYPES_DISPLAY_MAP = getSavedSearchTypesDisplayMap();
    private HttpServletRequest request;
    /**
     * Maps saved search id to the permission roles of the current user. It is null unless the last
     * listing had a user context, and it is rebuilt by every call to getAllSavedSearches.
     */
    protected Map<String, PermissionRole[]> roles;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public List<SavedSearch> getAllSavedSearches(UserData userData) {
        return getAllSavedSearches(userData, null);
    }

    /**
     * Resets roles before converting, so the map afterwards holds only the searches of this
     * listing. With no user context it stays null and the conversion records no roles. Each
     * converted search also gets a readable last-update text.
     */
    public List<SavedSearch> getAllSavedSearches(UserData userData, String appContext) {
        roles = null;
        if (userData.getUserContext() != null) {
            roles = new  HashMap<>();
        }
        List<SavedSearch> result = new ArrayList<SavedSearch>();
        List<zalmerio.eye.search.SavedSearch> list = SavedSearchManager.getInstance().getSavedSearchesList(userData.getUserContext(),null, appContext);

        for (zalmerio.eye.search.SavedSearch savedSearch : list) {
            SavedSearch savedSearchMiddleware = convertModel(savedSearch, userData);
            setSavedSearchLastUpdate(savedSearchMiddleware);
            result.add(savedSearchMiddleware);
        }
        return result;
    }

    //when last generation is empty
    protected void setSavedSearchLastUpdate(SavedSearch savedSearch) {
        String lastUpdate = savedSearch.getLastUpdate();
        if (StringUtil.isEmpty(lastUpdate))
        {
            if (savedSearch.isEnabled())
            {
                if (savedSearch.isGenerateData()) {
                    savedSearch.setLastUpdate("Pending Saved Search Initialization");
                }
                else
                {
                    savedSearch.setLastUpdate("Data Generation Is Disabled");
                }
            }
            else
            {
                savedSearch.setLastUpdate("Saved Search Is Disabled");
            }
        }
    }

    /**
     * Validates the search, then adds or updates it and returns its id. Each failure returns the
     * incoming id unchanged, which may be empty for a new search, and leaves the message in the
     * handler's errors.
     */
    public String saveSavedSearch(SavedSearch savedSearch, boolean isEdit) {
        UserContext userContext = UserEnvironment.getUserContext(request);
        String savedSearchId = savedSearch.getId();
        // A non-empty full visibility marks the search as private; otherwise visibility stays
        // null, which means public.
        boolean savedSearchVisibility = StringUtil.isNotEmpty(savedSearch.getFullVisibility());
        //means private search
        String visibility = null;
        if (savedSearchVisibility)
        {
            // Private visibility is built only when the user has both a name and a display name.
            // If either is missing, the search is saved as public even though it was requested as
            // private.
            if (userContext != null && userContext.getUser() != null && userContext.getUser().getUser() != null &&
                    StringUtil.isNotEmpty(userContext.getUser().getUser().getName()) &&
                    StringUtil.isNotEmpty(userContext.getUser().getUser().getDisplayName()))
            {
                //a user with Admin privilege is able to update visibility
                visibility = "User-" + userContext.getUser().getUser().getName() + "VISIBILITY_SEPARATOR" + userContext.getUser().getUser().getDisplayName();
                // When an admin edits an existing private search, the stored visibility is kept
                // rather than replaced by the admin's own. This keeps another user's private
                // search owned by that user.
                if (userContext.isAdmin())
                {
                    //get the original savedsearch
                    if (savedSearchId != null && savedSearchId.length() > 0) {
                        zalmerio.eye.search.SavedSearch orig = SavedSearchManager.getInstance().getSavedSearchById(userContext, savedSearchId);
                        if (orig != null) {
                            String origVisibility = orig.getVisibility();
                            if (origVisibility != null && origVisibility.length() > 0) {
                                //the visibility is unchanged
                                visibility = origVisibility;
                            }
                        }
                    }
                }
            }
        }

        //check that if the save search is private the severity is none
        if (StringUtil.isNotEmpty(visibility) && savedSearch.getSeverity() != null && !savedSearch.getSeverity().equalsIgnoreCase("None"))
        {
            appendError("A private search cannot have a severity different than 'None'");
            return savedSearchId;
        }

        boolean isSavedSearchExists = false;
        // Loads every search with this name. The loop stops at the first one that conflicts.
        List savedSearches = SavedSearchManager.getInstance().getSavedSearchesByName(userContext, savedSearch.getName());

        String existingSavedSearchId = null;
        String existingSavedSearchVisibility = null;
        zalmerio.eye.search.SavedSearch savedSearchInst = null;

        if (savedSearches != null && savedSearches.size() > 0) {
            Iterator iterator = savedSearches.iterator();
            while (!isSavedSearchExists && iterator.hasNext()) {
                savedSearchInst = (zalmerio.eye.search.SavedSearch) iterator.next();
                existingSavedSearchId = savedSearchInst.getId();
                existingSavedSearchVisibility = savedSearchInst.getVisibility();
                //in case of update condition is if is not the same savedsearch and has the same name and the same visibility
                if (StringUtil.isNotEmpty(savedSearchId)) {
                    // On edit, the search's own stored record is skipped, so saving it unchanged
                    // is not reported as a duplicate. For example, when editing id s1 named
                    // Errors, only another record such as s2 named Errors can conflict.
                    if (!existingSavedSearchId.equals(savedSearchId)) {
                        isSavedSearchExists = isSavedSearchExists(userContext, visibility, existingSavedSearchVisibility);
                    }
                }
                //in case of save new save search condition is if has the same name and the same visibility
                else isSavedSearchExists = isSavedSearchExists(userContext, visibility, existingSavedSearchVisibility);
            }
        }

        if (isSavedSearchExists) {
            appendError("A saved search with the same name already exists");
            return savedSearchId;
        }

        boolean isSavedSearchContainForbiddenLetters = checkForForbiddenLetters(savedSearch);
        if (isSavedSearchContainForbiddenLetters) {
            appendError("Field 'Name' must not contain one of the following: " + forbiddenLetters);
            return savedSearchId;
        }

        // The query is parsed before the complexity checks because those checks need the parse
        // result.
        SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(userContext,savedSearch.getSearchTerm());
        if (StringUtil.isNotEmpty(parseResponse.getErrorMessage()))
        {
            appendError(parseResponse.getErrorDescriptionString());
            return savedSearchId;
        }

        //check that if the save search is complex the severity is none
        if (parseResponse.isComplexQuery() && savedSearch.getSeverity() != null && !savedSearch.getSeverity().equalsIgnoreCase("None"))
        {
            appendError("A complex search cannot have a severity different than 'None'");
            return savedSearchId;
        }

        //check that if the save search is complex disallow live
        if (parseResponse.isComplexQuery() && savedSearch.getTimeRange() != null && savedSearch.getTimeRange().equals("live"))
        {
            appendError("A complex search cannot run in Live mode");
            return savedSearchId;
        }

        // A new search gets an id derived from its name only after every check has passed, so
        // failed saves never use up an id.
        if (StringUtil.isEmpty(savedSearchId))
        {
            savedSearchId = SavedSearchManager.getInstance().generateSavedSearchId(savedSearch.getName());
        }
        savedSearch.setId(savedSearchId);
        savedSearch.setVisibility(visibility);

        // The core object takes its visibility from the full visibility field, not from the value
        // set just above.
        zalmerio.eye.search.SavedSearch coreSavedSearch = convertModel(savedSearch);
        String auditMsg = "";
        if (isEdit) {
            SavedSearchManager.getInstance().updateSavedSearch(userContext,coreSavedSearch);
            auditMsg = "edit";
        }
        else {
            SavedSearchManager.getInstance().addSavedSearch(userContext, coreSavedSearch);
            auditMsg = "new";
        }

        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
                userContext,
                "CHANGE",
                auditMsg + "save search",
                "WIDGETS",
                "save search, name: " + savedSearch.getName() + ", search query: " + savedSearch.getSearchTerm());

        //update results of single saved search
        ResultInfoUpdateThread.updateResultsForSingleSavedSearch(coreSavedSearch);

        return savedSearchId;
    }

    /**
     * Decides whether two searches with the same name clash. Two public searches always clash. Two
     * private searches clash for a non-admin regardless of owner, but for an admin only when the
     * visibility strings are equal. A public search and a private search never clash.
     */
    protected boolean isSavedSearchExists(UserContext userContext, String visibility, String existingSavedSearchVisibility) {
        boolean isSavedSearchExists = false;
            if (StringUtil.isEmpty(visibility) && StringUtil.isEmpty(existingSavedSearchVisibility)) {
                isSavedSearchExists = true;
        }
            else if (StringUtil.isNotEmpty(visibility) && StringUtil.isNotEmpty(existingSavedSearchVisibility)) {
                if (userContext.isAdmin())
                {
                    if (visibility.equals(existingSavedSearchVisibility))
                    {
                        isSavedSearchExists = true;
                    }
                }
                else {
                    isSavedSearchExists = true;
                }
            }
        return isSavedSearchExists;
    }

    /**
     * Matches each configured entry as a substring of the name. For example, with the default
     * list, the name a(b is rejected because it contains the entry (.
     */
    protected boolean checkForForbiddenLetters(SavedSearch savedSearch) {
        if (forbiddenLetters != null && forbiddenLetters.length() > 0) {
            String letters[] = forbiddenLetters.split(",");
            for (int i = 0; i < letters.length; i++) {
                if (savedSearch.getName().contains(letters[i])) return true;
            }
        }
        return false;
    }

    /**
     * Builds the core object from the middleware fields and adds a health computation unit derived
     * from the severity.
     */
    public zalmerio.eye.search.SavedSearch convertModel(SavedSearch savedSearch) {
        zalmerio.eye.search.SavedSearch res = new zalmerio.eye.search.SavedSearch();
        res.setId(savedSearch.getId());
        res.setName(savedSearch.getName());
        res.setDescription(savedSearch.getDescription());
        res.setSearchTerm(savedSearch.getSearchTerm());
        res.setFixedInterval(savedSearch.getTimeRange());
        res.setVisibility(savedSearch.getFullVisibility());
        res.setSeverity(savedSearch.getSeverity());
        res.setCollectionPolicy(savedSearch.getCollectionPolicy());
        res.setGenerateData(savedSearch.isGenerateData());
        res.setGenerateResults(savedSearch.isGenerateResults());
        res.setGenerateAggregations(savedSearch.isGenerateAggregations());
        res.setDataGenerationInterval(savedSearch.getDataGenerationInterval());
        res.setSelectedTimeIntervals(savedSearch.getSelectedTimeIntervals());
        res.setType(savedSearch.getSaveSearchType());
        res.setEnabled(savedSearch.isEnabled());
        res.setAppContext(savedSearch.getAppContext());

        ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
        HealthConfig []healthConfigs = computeConf.getHealthConfigs();
        HashMap<String, FilterComputationDefUnit> defUnitsMap = new HashMap<String, FilterComputationDefUnit>();
        if (healthConfigs != null && healthConfigs.length > 0)
        {
            // Only the type of the first health configuration is used. One unit is keyed by that
            // type and weighted by the severity's risk value.
            String type = healthConfigs[0].getType();
            HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
            double weight = riskModel.getRiskFromDisplayName(savedSearch.getSeverity());
            FilterComputationDefUnit defUnit = null;
            // A negative risk weight adds no unit, so the search is stored with an empty unit map.
            // The same happens when no health configurations exist.
            if (weight >= 0)
            {
                defUnit = new FilterComputationDefUnit();
                defUnitsMap.put(type, defUnit);
                defUnit.setType(type);
                defUnit.setWeight(weight);
            }
        }
        res.setDefUnits(defUnitsMap);
        res.setTimeFilter(savedSearch.getDateFilter());

        return res;
    }

    /**
     * Returns the configured short display name for a type. If the type is unknown or has no
     * display name, it returns the type string itself.
     */
    public static String getSavedSearchTypeDisplayName(String type) {
        SavedSearchTypePojo savedSearchTypePojo = SAVED_SEARCH_TYPES_DISPLAY_MAP.get(type);
        if (savedSearchTypePojo != null) {
            String saveSearchTypeDisplayName = savedSearchTypePojo.getSaveSearchTypeDisplayName();
            if (saveSearchTypeDisplayName != null) {
                return saveSearchTypeDisplayName;
            }
        }
        return type;
    }

    /**
     * Copies the display name, tooltip and type from the static map, and falls back to the raw
     * type string for a missing name or tooltip. For a type that is not in the map it returns
     * early, so none of the three fields is set.
     */
    public void updateTypeInfo(SavedSearch res, zalmerio.eye.search.SavedSearch savedSearch) {
        SavedSearchTypePojo type = SAVED_SEARCH_TYPES_DISPLAY_MAP.get(savedSearch.getType());
        if (type == null) return;
        if (type.getSaveSearchTypeDisplayName() != null)
        {
            res.setSaveSearchTypeDisplayName(type.getSaveSearchTypeDisplayName());
        }
        else res.setSaveSearchTypeDisplayName(savedSearch.getType());

        if (type.getSaveSearchTypeToolTip() != null)
        {
            res.setSaveSearchTypeToolTip(type.getSaveSearchTypeToolTip());
        }
        else res.setSaveSearchTypeToolTip(savedSearch.getType());

        res.setSaveSearchType(savedSearch.getType());
    }

    /**
     * Parses entries separated by semicolons, each with the form type,display name,tooltip. For
     * example, trix,TRIX,Trix maps trix to display name TRIX with tooltip Trix. Entries that do
     * not split into exactly three parts are skipped. Any error while building is logged and
     * yields an empty map, so lookups then fall back to raw type strings.
     */
    private static Map<String, SavedSearchTypePojo> getSavedSearchTypesDisplayMap() {
        try {
            String typesMenuItemsStr = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.typesMenuItems",
                    "trix,TRIX,Trix;simpleSearch,SIMP,Simple Search;complexQuery,CMLX,Complex Search;transactions,TRAN,Transaction;compare,COMP,Compare;analytics,ANLX,Analytics;cluster,CLUS,Cluster;forecast,FUTR,Forecast;anomalies,ANOM,Anomaly");
            Map<String, SavedSearchTypePojo> savedSearchTypeToInfo = new HashMap<String, SavedSearchTypePojo>();
            String[] typesMenuArr = typesMenuItemsStr.trim().split(";");
            for (int i = 0; i < typesMenuArr.length; i++) {
                String[] accountTypeAndName = typesMenuArr[i].trim().split(",");
                if (accountTypeAndName.length == 3){
                    SavedSearchTypePojo savedSearchTypePojo = new SavedSearchTypePojo();
                    savedSearchTypePojo.setSaveSearchTypeDisplayName(accountTypeAndName[1]);
                    savedSearchTypePojo.setSaveSearchTypeToolTip(accountTypeAndName[2]);
                    savedSearchTypeToInfo.put(accountTypeAndName[0],savedSearchTypePojo);
                }
            }
            return savedSearchTypeToInfo;
        } catch (Throwable t) {
            log.error("Could not load saved search types map",t);
            return new HashMap<String, SavedSearchTypePojo>();
        }
    }


    //convert zalmerio.eye.search.SavedSearch to SavedSearch
    public SavedSearch convertModel(zalmerio.eye.search.SavedSearch savedSearch, UserData userData) {

        // A role is recorded only while the roles map is active, which means during a listing with
        // a user context. A call from getSavedSearch after such a listing adds to that same map.
        if (roles != null && userData != null && userData.getUserContext() != null) {
            if (userData.getUserContext().isSavedSearchEditable(savedSearch)) {
                roles.put(savedSearch.getId(), StaticRoles.EDIT_VIEW);
            } else {
                roles.put(savedSearch.getId(), StaticRoles.VIEW);
            }
        }

        SavedSearch res = new SavedSearch();
        res.setId(savedSearch.getId());
        res.setName(savedSearch.getName());
        res.setDescription(savedSearch.getDescription());
        res.setSearchTerm(savedSearch.getSearchTerm());
        res.setTimeRange(savedSearch.getFixedInterval());
        res.setSeverity(savedSearch.getSeverity());
        res.setVisibility(savedSearch.getVisibility());
        // The type fields are set early, and the display helpers below run last because they read
        // only from the core source object.
        updateTypeInfo(res,savedSearch);

        // The last-update time comes from the manager by id, not from the converted object, and
        // may be empty. The listing fills empty values with status text, but getSavedSearch does
        // not.
        String lastUpdateTime = SavedSearchManager.getInstance().getSavedSearchLastUpdateTime(savedSearch.getId());
        res.setLastUpdate(lastUpdateTime);
        res.setDateFilter(savedSearch.getTimeFilter());
        res.setCollectionPolicy(savedSearch.getCollectionPolicy());
        res.setGenerateData(savedSearch.isGenerateData());
        res.setGenerateResults(savedSearch.isGenerateResults());
        res.setGenerateAggregations(savedSearch.isGenerateAggregations());
        res.setDataGenerationInterval(savedSearch.getDataGenerationInterval());
        res.setSelectedTimeIntervals(savedSearch.getSelectedTimeIntervals());
        res.setEnabled(savedSearch.isEnabled());
        res.setAppContext(savedSearch.getAppContext());

        setDataGenerationIntervalIconKey(res, savedSearch);
        setDataGenerationIntervalIconLabel(res, savedSearch);
        setSearchResultTerm(res, savedSearch);
        setSearchNameTerm(res, savedSearch);

        return res;
    }

    /**
     * Loads a search by id, optionally as a copy, or builds a new search when the id is null. A
     * copy has its id cleared so that saving it creates a new search, and its name gets a suffix;
     * for example, Errors becomes Errors - duplicated. A new search starts with the configured
     * default time range, whose fallback is last#last60Minutes, and then receives the manager's
     * defaults. A missing search throws instead of returning null.
     */
    public SavedSearch getSavedSearch(UserData userData, String searchId, boolean duplicate) throws MiddlewareIllegalArgumentException {

        zalmerio.eye.search.SavedSearch savedSearch = null;
        if (searchId != null) {
            savedSearch = SearchViewHelper.getSavedSearchByName(searchId, userData.getUserContext(), true);
               if (duplicate && savedSearch!=null) {
                savedSearch = SavedSearchBuilder.cloneSavedSearch(savedSearch);
                savedSearch.setId(null);
                savedSearch.setName(savedSearch.getName()+" - duplicated");
            }
        }
        else {
            savedSearch = new zalmerio.eye.search.SavedSearch();
            savedSearch.setFixedInterval(Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.default.defaultTime", "last#last60Minutes"));
            SavedSearchManager.updateSavedSearchDefaultValues(savedSearch);
        }


        if (savedSearch != null) {
            return convertModel(savedSearch, userData);
        }
        else {
            throw new MiddlewareIllegalArgumentException("Save search: " + searchId + " Does not exist");
        }
    }

    @Override
    public boolean isSelected(ModuleMember mod) {
        if (mod != null) return mod.isUseIndexing();
        return false;
    }

    @Override
    public void setContextObjectId(String contextId) {
        // Context ids have no effect on this handler.
        return;
    }

    public Map<String, PermissionRole[]> getRoles() {
        return roles;
    }

    /**
     * The icon key stays empty unless an interval is set, it is not none (compared
     * case-insensitively), and data generation is on. The enabled flag then picks the enabled or
     * disabled icon mapping.
     */
    public void setDataGenerationIntervalIconKey(SavedSearch target, zalmerio.eye.search.SavedSearch source) {
        String iconKey = "";
        String dataGenerationInterval = source.getDataGenerationInterval();
        if (dataGenerationInterval != null && !DATA_GENERATION_INTERVAL_NONE.equalsIgnoreCase(dataGenerationInterval)){
            if (source.isGenerateData())
            {
                if (source.isEnabled()) {
                    iconKey = ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_DATA_GENERATION_INTERVAL_ICON_ENABLED);
                }
                else {
                    iconKey = ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_DATA_GENERATION_INTERVAL_ICON_DISABLED);
                }
            }
        }
        target.setDataGenerationIntervalIconKey(iconKey);
    }

    /**
     * Unlike the icon key, the label does not look at whether the interval is none. No data
     * generation gives a null label, and a disabled search gets the fixed Disabled label. An
     * enabled search looks up the interval's name mapping; for example, interval hourly reads
     * data_generation_interval_name_hourly under the saved_search_ prefix.
     */
    public void setDataGenerationIntervalIconLabel(SavedSearch target, zalmerio.eye.search.SavedSearch source) {
        String iconLabel;
        if (!source.isGenerateData()) {
            iconLabel = null;
        } else if (source.isEnabled()) {
            String dataGenerationInterval = source.getDataGenerationInterval();
            iconLabel = ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_DATA_GENERATION_INTERVAL_NAME_PREFIX + dataGenerationInterval);
        } else {
            iconLabel = ICON_LABEL_DISABLED;
        }
        target.setDataGenerationIntervalIconLabel(iconLabel);
    }

    /**
     * Builds a query that matches this search's results; for example, the name Errors gives * in
     * search.Errors. With an empty name, the field is left unset.
     */
    public void setSearchResultTerm(SavedSearch target, zalmerio.eye.search.SavedSearch source) {
        String name = source.getName();
        if (StringUtil.isNotEmpty(name)){
            target.setSearchResultTerm("* in search." + name);
        }
    }

    /**
     * Builds the reference term for this search; for example, the name Errors gives search.Errors.
     * With an empty name, the field is left unset.
     */
    public void setSearchNameTerm(SavedSearch target, zalmerio.eye.search.SavedSearch source) {
        String name = source.getName();
        if (StringUtil.isNotEmpty(name)){
            target.setSearchNameTerm("search." + name);
        }
    }
}
