/*
 * Moves saved searches between the middleware SavedSearch pojo and the core search module's
 * SavedSearch held by SearchHistoryManager. Listing converts each stored search and, when a user
 * context exists, records an edit-or-view role per id in the roles map that getRoles exposes
 * afterwards. Saving derives a private visibility from the request's user and runs severity,
 * duplicate-name and query checks that each append an error and return early. It then assigns an
 * id if needed, converts the pojo, adds or edits it and writes an audit entry. Severity is carried
 * as a risk weight inside a per-type computation unit.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.ILogsSelectedLogic;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch;

public class SavedSearchesHandler extends ModelHandler implements ILogsSelectedLogic {
	private HttpServletRequest request;
	public static final String SEARCH_STRING_DATE_PATTERN = "%d/%d/%d %d:%d";
	public static final String SEARCH_DATE_PATTERN = "MM/dd/yyyy HH:mm";
	/**
	 * Maps saved search id to its permission roles. It is filled only by the list-building
	 * convertModel and stays null when no user context is present.
	 */
	protected Map<String, PermissionRole[]> roles;
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public List<SavedSearch> getAllSavedSearches(UserData userData) throws Exception {
		// Reset on each listing so the roles of an earlier call are not carried over; null turns
		// off role collection in convertModel.
		roles = null;
		if (userData.getUserContext() != null) {
			roles = new HashMap<String, PermissionRole[]>();
		}
		List<SavedSearch> result = new ArrayList<SavedSearch>();
		SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
		List<zalmerio.eye.search.SavedSearch> list = searchHistoryManager
				.getSavedSearchesList(userData.getUserContext());
		for (zalmerio.eye.search.SavedSearch savedSearch : list) {
			result.add(convertModel(savedSearch, userData));
		}
		return result;
	}
	
    /**
     * Returns the id of the stored search, or on any validation failure the id that was passed in,
     * which is null or empty for a new search. Callers must check the appended errors to tell the
     * two cases apart.
     */
    public String saveSavedSearch(SavedSearch savedSearch, boolean isEdit) {
		SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
		UserContext userContext = UserEnvironment.getUserContext(request);
		String savedSearchId = savedSearch.getId();
		// Any non-empty full visibility from the form marks the search as private.
		boolean savedSearchVisibility = StringUtil.isNotEmpty(savedSearch.getFullVisibility());
		String visibility = null;	
		if(savedSearchVisibility && userContext != null && userContext.getUser() != null && userContext.getUser().getUser() != null && StringUtil.isNotEmpty(userContext.getUser().getUser().getName()) && StringUtil.isNotEmpty(userContext.getUser().getUser().getDisplayName())){
			// For a user named u1 with display name U One this builds
			// "User-u1VISIBILITY_SEPARATORU One". When any user detail is missing, visibility
			// stays null and the search is saved as public.
			visibility = "User-"+userContext.getUser().getUser().getName() + "VISIBILITY_SEPARATOR"+userContext.getUser().getUser().getDisplayName();
			// An admin editing an existing private search keeps its stored visibility, so the
			// search stays with its owner instead of moving to the admin.
			if(userContext.isAdmin() && savedSearchId != null && savedSearchId.length() > 0){
				zalmerio.eye.search.SavedSearch orig = SearchHistoryManager.getInstance().getSavedSearchById(userContext, savedSearchId);
				if(orig != null){
					String origVisibility = orig.getVisibility();
					if(origVisibility != null && origVisibility.length() > 0){
						visibility = origVisibility;
					}
				}
			}
		}		
		if(StringUtil.isNotEmpty(visibility) && !savedSearch.getSeverity().equalsIgnoreCase("None")){
			appendError("A private search cannot have a severity different than 'None'");
			return savedSearchId;
		}
		// validate same name
		boolean isSavedSearchExists = false;
		// Searches with the same name are scanned until the first conflict, which is decided by
		// isSavedSearchExists.
		List savedSearches = searchHistoryManager.getSavedSearchesByName(userContext, savedSearch.getName());
		String existingSavedSearchId = null;
		String existingSavedSearchVisibility = null;
		zalmerio.eye.search.SavedSearch savedSearchInst = null;
		if(savedSearches != null && savedSearches.size() > 0) {
			Iterator iterator = savedSearches.iterator();
			while(!isSavedSearchExists && iterator.hasNext()) {
				savedSearchInst = (zalmerio.eye.search.SavedSearch)iterator.next();
				existingSavedSearchId = savedSearchInst.getId();
				// This is the visibility from the stored match.
				existingSavedSearchVisibility = savedSearchInst.getVisibility();
				if(StringUtil.isNotEmpty(savedSearchId)) {
					// On an edit, the search's own stored copy is skipped so that saving it again
					// under its name is not reported as a duplicate.
					if(existingSavedSearchId.equals(savedSearchId)) {
						//we are editing the same instance, no need for validation
						continue;					
					}
					isSavedSearchExists = isSavedSearchExists(userContext, visibility, existingSavedSearchVisibility);
				} else {
					//new "Save Search" case
					isSavedSearchExists = isSavedSearchExists(userContext, visibility, existingSavedSearchVisibility);
				}
			}
		}
		if(isSavedSearchExists) {
			appendError("A saved search with the same name already exists");
			return savedSearchId;			
		}
		
		// validate query
		SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(userContext,
				savedSearch.getSearchTerm());
        if (StringUtil.isNotEmpty(parseResponse.getErrorMessage())){
            appendError(parseResponse.getErrorDescriptionString());
            return savedSearchId;
        }
		if(parseResponse.isComplexQuery() && !savedSearch.getSeverity().equalsIgnoreCase("None")){
			appendError("A complex search cannot have a severity different than 'None'");
			return savedSearchId;
		}
		
		// Complex queries are limited to the None severity and to a time range other than "live".
		if(parseResponse.isComplexQuery() && savedSearch.getTimeRange() != null && savedSearch.getTimeRange().equals("live")){
			appendError("A complex search cannot run in Live mode");
			return savedSearchId;
		}
		
		// A new id is generated only here, after every check has passed, so rejected saves never
		// use one up.
		if (StringUtil.isEmpty(savedSearchId)) {
			savedSearchId = SearchHistoryManager.generateSavedSearchId();
		}
		
		savedSearch.setId(savedSearchId);
		savedSearch.setVisibility(visibility);
		
		zalmerio.eye.search.SavedSearch coreSavedSearch = convertModel(savedSearch);
		String auditMsg = "";
		// Uses the caller's flag, not whether an id was present, to choose between edit and add.
		if (isEdit) {
			searchHistoryManager.editSavedSearch(userContext,coreSavedSearch);
			auditMsg = "edit";
		} else {
			searchHistoryManager.addSavedSearch(userContext, coreSavedSearch);
			auditMsg = "new";
		}
		// The audit entry is written only after the store call, so rejected saves leave no entry.
		AuditManager.getInstance().write(10, userContext, "CHANGE", auditMsg
				+ "save search", "WIDGETS", "save search, name: "
				+ savedSearch.getName() + ", search query: " + savedSearch.getSearchTerm());	
		return savedSearchId;	
	}
    
    /**
     * Two public searches with the same name conflict. Two private ones conflict for a non-admin,
     * but for an admin only when the visibility strings match exactly. A public and a private
     * search never conflict. For example, an admin saving "User-a..." beside an existing
     * "User-b..." is allowed.
     */
    protected boolean isSavedSearchExists(UserContext userContext, String visibility, String existingSavedSearchVisibility) {
    	boolean isSavedSearchExists = false;
		if(StringUtil.isEmpty(visibility) && StringUtil.isEmpty(existingSavedSearchVisibility)) {
			isSavedSearchExists = true;
		} else if(StringUtil.isNotEmpty(visibility) && StringUtil.isNotEmpty(existingSavedSearchVisibility)) {
			if(userContext.isAdmin()) {
				//validate same name with same visibility (private)
				if(visibility.equals(existingSavedSearchVisibility)) {
					isSavedSearchExists = true;
				}
			} else {
				isSavedSearchExists = true;
			}
		}
		return isSavedSearchExists;
    }
	
	/**
	 * The time range becomes the fixed interval. The severity display name becomes a weight from
	 * the risk model, stored in a unit keyed by the type of the first health config. The map stays
	 * empty when no health config exists or when the weight is negative.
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
		ComputationConfiguration computeConf = ComputationConfiguration
				.getInstance();
		HealthConfig[] healthConfigs = computeConf.getHealthConfigs();
		HashMap<String, FilterComputationDefUnit> defUnitsMap = new HashMap<String, FilterComputationDefUnit>();
		if (healthConfigs != null && healthConfigs.length > 0) {
			String type = healthConfigs[0].getType();
			HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
			double weight = riskModel.getRiskFromDisplayName(savedSearch.getSeverity());
			FilterComputationDefUnit defUnit = null;
			if(weight >= 0) {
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
	 * Reverse conversion. The severity is the risk name of the first unit's weight, or "none" when
	 * the search has no units. The time range label is looked up from the interval key.
	 */
	public SavedSearch convertModel(zalmerio.eye.search.SavedSearch savedSearch, UserData userData) {
		if (roles != null && userData != null && userData.getUserContext() != null) {
			// Roles are recorded only while getAllSavedSearches is running, because the roles map
			// is null on a fresh handler.
			if (userData.getUserContext().isSavedSearchEditable(savedSearch)) {
				this.roles.put(savedSearch.getId(), StaticRoles.EDIT_VIEW);
			} else {
				this.roles.put(savedSearch.getId(), StaticRoles.VIEW);
			}
		}
		SavedSearch res = new SavedSearch();
		res.setId(savedSearch.getId());
		res.setName(savedSearch.getName());
		res.setDescription(savedSearch.getDescription());
		res.setSearchTerm(savedSearch.getSearchTerm());
		res.setTimeRange(savedSearch.getFixedInterval());
		res.setTimeRangeLabel(AppsManager.getInstance().getTimeTextFromKey(savedSearch.getFixedInterval()));
		res.setVisibility(savedSearch.getVisibility());
		
		double savedSearchSeverity = -1f;
		String savedSearchSeverityStr = "none";
		String savedSearchSeverityType = "";
	    FilterComputationDefUnit[] defUnits = savedSearch.getDefUnits();
	    if (defUnits != null && defUnits.length > 0) {
	    	HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	        savedSearchSeverity = defUnits[0].getWeight();
	        savedSearchSeverityStr = riskModel.getRiskName(savedSearchSeverity);
	    } 
	    res.setSeverity(savedSearchSeverityStr);
		res.setDateFilter(savedSearch.getTimeFilter());
		return res;
	}
	
	public SavedSearch getSavedSearch(UserData userData, String searchId) throws MiddlewareIllegalArgumentException {
		zalmerio.eye.search.SavedSearch savedSearch = null;
		// A null id yields an empty search with a last24Hours interval for a new form. An id with
		// no match throws MiddlewareIllegalArgumentException.
		if(searchId != null) {
			savedSearch = SearchViewHelper.getSavedSearchByName(searchId, userData.getUserContext(), true);
		} else {
			savedSearch = new zalmerio.eye.search.SavedSearch();
			savedSearch.setFixedInterval("last24Hours");
		}
		if(savedSearch != null) {
			return convertModel(savedSearch, userData);
		} 
		throw new MiddlewareIllegalArgumentException("Save search: " + searchId + " Does not exist");
	}
	
	@Override
	public boolean isSelected(ModuleMember mod) {
		// True only for a non-null module that has indexing turned on.
		if (mod != null) {
			return mod.isUseIndexing();
		}
		return false;
	}

	@Override
	public void setContextObjectId(String contextId) {
		
	}
	
	/**
	 * Null until getAllSavedSearches has run with a user context.
	 */
	public Map<String, PermissionRole[]> getRoles(){
		return this.roles;
	}
}
