/*
 * Builds a cached list of app tag models from system metadata and applies add, edit and delete
 * requests both to the metadata manager and to that list. buildModel reads every system metadata
 * entry allowed by the user context. For each entry, initializeModel collects the aggregated
 * object ids per type and getUserIdsFromAppTag turns the permission members into edit and view
 * entries. editAppTag compares the submitted ids with the cached entry for each type, detaching
 * removed ids before attaching added ones, while addAppTag attaches every submitted id. The
 * inherited model list is the shared state that each successful change also updates.
 */
package zalmerio.middleware.bl.manager.administration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.middleware.bl.commons.ModelAction;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;
import zalmerio.middleware.bl.manager.administration.pojo.AppTagMetaData;
import zalmerio.middleware.bl.manager.administration.validators.ObjectIdAppTagValidator;
import zalmerio.middleware.common.ZalmeRioResponse;

/**
 * This repository is responsible to maintain logic on AppTags data in the system. It 
 * has functionality of both middleware mechanism (Service) and data transport layer (Repository),
 * so it actually includes both functionalities
 *
 */
public class AppTagsRepository extends ModelRepository<List<AppTagMetaData>> {
	
	/**
	 * Class.toString yields "class " followed by the fully qualified class name, so the key is
	 * that whole string.
	 */
	public static final String CACHE_KEY = AppTagsRepository.class.toString();
		
	private static Logger log = Logger.getLogger(AppTagsRepository.class);
	
	/**
	 * Fetched once per repository instance; deleteAppTag and addAppTag look the manager up again
	 * instead of using this field.
	 */
	private MetaDataManager manager = SiteManagment.getInstance().getMetaDataMgr();
	
	/**
	 * The same seven type names that initializeModel queries; add and edit walk this array to
	 * attach or detach object ids per type.
	 */
	private static final String[] AGGREGATION_OBJECTS_TYPES = new String[] 
			{ "Account", "LogCollectionPolicy", 
					"Task", "Module", 
					"environmentVariablesTable", "SavedSearches", 
					"Verifier"};
	
	public AppTagsRepository(UserData userData) {
		super(userData,  CACHE_KEY);
	}

	//Build the API model and all its containments from the system metadata
	@Override
	public List<AppTagMetaData> buildModel() {
		// The user context may be null here; the loop below treats a null context as seeing every
		// entry.
		MetaData[] apps = manager.getAllSystemMetaDatas(userData.getUserContext());
		List<AppTagMetaData> appTagsMd = new ArrayList<AppTagMetaData>();
		for (MetaData md : apps) {
			
			// && binds tighter than ||, so an entry is kept when a context exists and reports it
			// visible, or when there is no context at all.
			if (userData.getUserContext() != null && userData.getUserContext().isMetaDataVisible(md.getName()) ||
					userData.getUserContext() == null) {
				AppTagMetaData appTag = new AppTagMetaData(md.getId(), md.getName(), md.getDescription());
				// Aggregations are filled before permissions, and only then is the tag added to
				// the result.
				initializeModel(appTag);
				appTag.setUserPermIds(getUserIdsFromAppTag(appTag, md));
				appTagsMd.add(appTag);
			}
		}
		return appTagsMd;
	}
	
	private void initializeModel(AppTagMetaData appTag) {
		          // Each validator is built from the tag id and one object type, and its
		          // getRequestedIds result becomes that type's id list.
		          ObjectIdAppTagValidator verifiers = new ObjectIdAppTagValidator(appTag.getId(), "Verifier");
                  ObjectIdAppTagValidator modules = new ObjectIdAppTagValidator(appTag.getId(), "Module");
                  ObjectIdAppTagValidator accounts = new ObjectIdAppTagValidator(appTag.getId(), "Account");
                  ObjectIdAppTagValidator tasks = new ObjectIdAppTagValidator(appTag.getId(), "Task");
                  ObjectIdAppTagValidator savedSearches = new ObjectIdAppTagValidator(appTag.getId(), "SavedSearches");
                  ObjectIdAppTagValidator envTables = new ObjectIdAppTagValidator(appTag.getId(), "environmentVariablesTable");
                  ObjectIdAppTagValidator collIds = new ObjectIdAppTagValidator(appTag.getId(), "LogCollectionPolicy");
                  // The argument order (verifiers, modules, collection policies, environment
                  // tables, tasks, accounts, saved searches) differs from the declaration order
                  // above and must match the setAggregations parameters.
                  appTag.setAggregations(verifiers.getRequestedIds(), modules.getRequestedIds(), collIds.getRequestedIds(), 
                		  envTables.getRequestedIds(), tasks.getRequestedIds(), accounts.getRequestedIds(), savedSearches.getRequestedIds());
	}
	
	private List<UserPermission> getUserIdsFromAppTag(AppTagMetaData appTag, MetaData md) {
		List<UserPermission> result = new ArrayList<UserPermission>();
		ModuleMemberPermissions permissions = md.getPermissions();
		// Metadata without permissions gives an empty list rather than null.
		if (permissions == null) {
			return result;
		}
		
		// Only String members are kept and others are skipped; a user listed in both sets yields
		// two entries, EDIT first and then VIEW.
		for (Object id : permissions.getEditMembers()) {
			if (id instanceof String) {
				UserPermission permissionObj = new UserPermission((String)id, PermissionRole.EDIT);
				result.add(permissionObj);
			}
		}
		for (Object id : permissions.getViewMembers()) {
			if (id instanceof String) {
				UserPermission permissionObj = new UserPermission((String)id, PermissionRole.VIEW);
				result.add(permissionObj);
			}
		}
		return result;
	}

    /*                                 API SECTION (CRUD)                                          */
	
	/**
	 * Delete the app tag according to id
	 * @param response
	 * @param id
	 */
	public void deleteAppTag(ZalmeRioResponse response, String id) {	
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// When the id is not visible nothing is removed and the response is left unchanged, so
		// success is never set.
		if (userData.getUserContext().isMetaDataVisible(id)) {
			metaDataMgr.removeMetaData(id, true, true);
			
			// remove from model
			for (int i = 0; i < model.size(); i++) {
				// Cached entries are matched on id so that the list stops showing the removed tag.
				if (model.get(i).getId().equals(id)) { 
					model.remove(i);
				}
			}
			
			response.setSuccess(true);
		}
	}
	
	/**
	 * Edit the existing AppTag
	 * @param response
	 * @param appTag 
	 */
	public void editAppTag(ZalmeRioResponse response, AppTagMetaData appTag) { 
		// A missing body is rejected with status 400 before any lookup.
		if (appTag == null) {
			response.setHttpStatusCode(400);
			return;
		}
		String id = appTag.getId();
		String name = appTag.getName();
		String description = appTag.getDescription();
		AppTagMetaData cachedModel = null;
		// Finds the cached entry with the same id; if several match, the last one wins, and the
		// result stays null when none matches.
		for (AppTagMetaData cachedApptag : model) {
			if (cachedApptag.getId().equals(id)) {
				cachedModel = cachedApptag;
			}
		}
		if (userData.getUserContext().isMetaDataVisible(id)) {
			MetaData md = manager.getMetaData(id);
			if (md != null) {
				// Update name and description
				md.setName(name);
				md.setId(id);
				md.setDescription(description);
				// Permissions are changed only when a list is supplied, and addUserPermissions
				// only adds members, so existing members stay.
				if (appTag.getUserPermIds() != null) {
					// Update user permissions
					addUserPermissions(appTag, md);
				}		
				// Update aggregated object ids
				for (String type : AGGREGATION_OBJECTS_TYPES) {
					if (cachedModel != null ) {
						// Submitted ids are passed before cached ids, and the returned map holds
						// the ids to detach under REMOVE and the ids to attach under ADD.
						Map<ModelAction, List<String>> strategyMap = getModelActionStrategyByType(appTag, cachedModel, type);
						    if (strategyMap != null) {
						    	if (strategyMap.get(ModelAction.REMOVE) != null) {
									for (String objId : strategyMap.get(ModelAction.REMOVE)) {
										detachObjectId(type, objId, id);
									}
								}
								if (strategyMap.get(ModelAction.ADD) != null) {
									for (String objId : strategyMap.get(ModelAction.ADD)) {
										attachObjectId(type, objId, id);
									}
								}
						    }
					} else {
						 // With no cached entry to compare against, every submitted id is attached
						 // and nothing is detached.
						 for (String objId : appTag.getAggregatedIdsByType(type)) {
						   attachObjectId(type, objId, id);
							}
					}
				}

				for (int i = 0; i < model.size(); i++) {
					// The cached entry is replaced by the submitted object, which is appended at
					// the end of the list, so list order changes after an edit.
					if (model.get(i).getId().equals(appTag.getId())) {
						model.remove(i);
						model.add(appTag);
						response.setSuccess(true);
						return;
					}
				}
				// Reached when no cached entry matched; success is reported, but the submitted tag
				// is not added to the list.
				response.setSuccess(true);
			}
			else {
				// Missing metadata gives 404; the message shows the name even though the lookup
				// used the id.
				log.error("AppTag not found for [id: "+ name +"]");
				response.setErrorMessage("AppTag not found for [id: "+ name +"]");
				response.setSuccess(false);
				response.setHttpStatusCode(404);
				
			}
		}
		else {
			// The user context hides this id, so the request is refused with 403.
			log.error("User not allowed to a AppTag [id: "+ name +"]");
			response.setErrorMessage("User not allowed to a AppTag [id: "+ name +"]");
			response.setSuccess(false);
			response.setHttpStatusCode(403);	
		}
	}
		
	public void addAppTag(ZalmeRioResponse response, AppTagMetaData appTag) {
		if (appTag == null) {
			response.setHttpStatusCode(403);
			response.setErrorMessage("AppTag object parameter was not supplied");
			response.setSuccess(false);
			return;
		}
		String name = appTag.getName();
		String description = appTag.getDescription();
		MetaData userMetaData = new MetaData();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		
		if ((name != null) && (userData.getUserContext().isMetaDataVisible(name))) { 
			// The id is the name, an underscore and the current milliseconds, with all whitespace
			// removed; for example "My App" at 12345 ms becomes "MyApp_12345".
			String appTagId = new String(name + "_" + new Long(System.currentTimeMillis())).replaceAll("\\s+", "");
			userMetaData.setId(appTagId);
			userMetaData.setName(name);
			userMetaData.setDescription(description);
			userMetaData.setSystemMetaData(true);
			// Generate unique internal id
			long intId = System.currentTimeMillis();
			// This is a separate clock read, so it can differ from the millisecond value inside
			// the id.
			userMetaData.setInternalId(String.valueOf(intId));
			if ((appTag.getUserPermIds() != null) && (appTag.getUserPermIds().size() > 0)) { 
				addUserPermissions(appTag, userMetaData);
			}	
			// The metadata is saved before its id is set on the submitted tag and before any
			// object ids are attached to it.
			metaDataMgr.saveMetaData(userMetaData);
			// Copying the generated id onto the submitted object lets both the response and the
			// cached list carry it.
			appTag.setId(appTagId);
			// Update aggregated object ids
			for (String type : AGGREGATION_OBJECTS_TYPES) {
				String[] ids = appTag.getAggregatedIdsByType(type);
				// Types with null or empty id arrays are skipped.
				if ((ids != null) && (ids.length > 0)) {
					for (String id : ids) {
						     attachObjectId(type, id, appTagId);
					}
				}
			}
			// The tag is added to the cached list only after the save and the attachments, so a
			// later edit can compare against it.
			model.add(appTag);
			response.setResponse(appTag);
			response.setSuccess(true);
		}
		else { 
			   log.error("User not allowed to add AppTag");
			   response.setHttpStatusCode(403);
			   response.setErrorMessage("User not allowed to add AppTag");
			   response.setSuccess(false);	
		}
	}
	
    /*                                 SERVICE SECTION (UTILS)                                     */

	private Map<ModelAction, List<String>> getModelActionStrategyByType(AppTagMetaData model, AppTagMetaData cachedModel, String type) {
	   return getModelActionStrategy(model.getAggregatedIdsByType(type), cachedModel.getAggregatedIdsByType(type));
	}
	
	private void attachObjectId(String objectType, String objectId, String apptagId) {
		manager.addXplgObjMetaData(objectType, objectId, apptagId, true);
	}
	
	private void detachObjectId(String objectType, String objectId, String apptagId) {
		manager.removeXplgObjectMetaData(objectType, objectId, apptagId, true);
	}
	
	private void addUserPermissions(AppTagMetaData appTag, MetaData userMetaData) {  
		List<UserPermission> userIds = appTag.getUserPermIds(); 
		// The permissions object is fetched before the null check, changed in place, and set back
		// onto the metadata at the end.
		ModuleMemberPermissions permissions = userMetaData.getPermissions();
		if (userIds == null) {
			return;
		}
		Iterator it = userIds.iterator(); 
		while (it.hasNext()) {
			UserPermission obj = (UserPermission)it.next();
			PermissionRole role = obj.getRole();
			// Roles other than EDIT and VIEW are ignored.
			if (role.equals(PermissionRole.EDIT)) {
				permissions.addEditMember(obj.getId());
			} else if (role.equals(PermissionRole.VIEW)) {
				permissions.addViewMember(obj.getId());
			}
		}
		userMetaData.setPermissions(permissions);
	}
}
