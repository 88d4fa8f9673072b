/*
 * Manages app tags, which are system MetaData entries kept by the site's MetaDataManager, together
 * with the objects mapped to them. Reads filter tags by the user context's visibility and wrap
 * them in AppTagMetaData. Writes save the MetaData, rewrite its edit and view member lists, remap
 * the aggregated objects through attachAggObjects, and then save the repository. As an
 * ILogsSelectedLogic, it reports whether a folder or log is mapped to the tag given by
 * setContextObjectId, and it caches that set on first use.
 */
package zalmerio.middleware.bl.manager.administration.apptags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.ILogsSelectedLogic;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;
import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagMetaData;
import zalmerio.middleware.bl.manager.administration.validators.ObjectIdAppTagValidator;

public class AppTagsHandler implements ILogsSelectedLogic {

	/**
	 * Taken from the SiteManagment singleton at construction and used by every method that reads
	 * this field.
	 */
	private MetaDataManager manager = null;

	/**
	 * Object types whose ids attachAggObjects maps to a tag. Module and Log ids are pooled and
	 * reconciled with the added and removed log lists instead of being attached one by one.
	 */
	private static final String[] AGGREGATION_OBJECTS_TYPES = new String[] { "Account", "LogCollectionPolicy", "Task", "Log", "Module", "environmentVariablesTable",
			"SavedSearches", "Verifier", "Template", "MetaData"};

	private String contextObjectId;
	/**
	 * Filled lazily by isSelected from contextObjectId and kept for the life of this handler, so
	 * contextObjectId has to be set before the first isSelected call.
	 */
	private Set<String> selectedFoldersAndLogsIds;

	public AppTagsHandler() {
		manager = SiteManagment.getInstance().getMetaDataMgr();
	}

	/**
	 * A null array from the manager gives an empty set. The result is a new mutable HashSet, which
	 * isSelected relies on when it adds the Log ids to the Module ids.
	 */
	public Set<String> getSelectedIds(String appTagId, String objectType) {
		String selectedIds[] = manager.getXplgObjectIdsByMetaDataAndType(appTagId, objectType, false);
		HashSet<String> result = new HashSet<String>();
		if (selectedIds != null)
			Collections.addAll(result, selectedIds);

		return result;
	}

	/**
	 * Lists the system tags the user may see, minus the tag named by filterId and minus the tags
	 * the manager returns for filterId as a MetaData object. With no user context every tag is
	 * listed and no roles are set; otherwise each listed tag gets EDIT_VIEW if editable, else
	 * VIEW.
	 */
	public ListDataModel buildModel(UserData userData, String filterId) throws Exception {
		ListDataModel result = new ListDataModel();
		MetaData apps[] = manager.getAllSystemMetaDatas(userData.getUserContext());
		HashSet<MetaData> pointingTags = manager.getMetaDatasByXplgObject("MetaData", filterId, true, true);
		List<Object> appTagsMd = new ArrayList<Object>();
		for (MetaData md : apps) {
			if (filterId != null && filterId.equals(md.getId()))
				continue;

			// tags pointing at the filtered tag are only excluded when a filter is given
			if (filterId != null && pointingTags != null && pointingTags.size() > 0 && pointingTags.stream().filter(o -> o.getId().equals(md.getId())).findFirst().isPresent())
				continue;

			boolean accessAllowed = false;
			if (userData.getUserContext() != null)
				accessAllowed = userData.getUserContext().isMetaDataVisible(md.getId());
			else
				accessAllowed = true;

			if (accessAllowed) {
				AppTagMetaData appTag = new AppTagMetaData(md.getId(), md.getName(), md.getDescription());
				appTag.setLogsSourcesQuery(md.getLogsSourcesQuery());
				
				appTagsMd.add(appTag);
				if (userData != null && userData.getUserContext() != null) {
					UserContext userContext = userData.getUserContext();
					result.setRoleById(md.getId(), userContext.isMetaDataEditable(md.getId()) ? StaticRoles.EDIT_VIEW : StaticRoles.VIEW);
				}
			}

		}

		result.setList(appTagsMd);
		return result;
	}

	/**
	 * Returns an empty AppTagMetaData, never null, when userData or the id is missing, when no tag
	 * has that id, or when the tag is hidden from the user. A null user context skips the
	 * visibility check. A match is filled with its aggregated object ids and its edit and view
	 * members.
	 */
	public AppTagMetaData getAppTag(UserData userData, String appTagId) throws Exception {
		if (userData == null || appTagId == null || appTagId.isEmpty())
			return new AppTagMetaData();
		MetaData apps[] = manager.getAllSystemMetaDatas(userData.getUserContext());
		for (MetaData md : apps) {
			if (userData.getUserContext() != null && !userData.getUserContext().isMetaDataVisible(md.getId()))
				continue;

			if (appTagId.equals(md.getId())) {
				AppTagMetaData appTag = new AppTagMetaData(md.getId(), md.getName(), md.getDescription());
				appTag.setLogsSourcesQuery(md.getLogsSourcesQuery());
				initializeModel(appTag);
				appTag.setUserPermIds(getUserIdsFromAppTag(appTag, md));
				return appTag;
			}
		}

		return new AppTagMetaData();
	}

	public String[] getApptagsNamesByMonitor(String monitorId) {
		List<String> result = new ArrayList<String>();
		MetaDataManager mngr = SiteManagment.getInstance().getMetaDataMgr();
		// A monitor's tags are those mapped under object type "Verifier". Ids whose MetaData no
		// longer resolves are skipped, and no match yields an empty array.
		String appIds[] = mngr.getMetaDataIdsByXplgObjectAndType("Verifier", monitorId);
		if (appIds != null) {
			for (String id : appIds) {
				MetaData md = mngr.getMetaData(id);
				if (md != null) {
					result.add(md.getName());
				}
			}
		}

		return result.toArray(new String[result.size()]); 
	}

	/**
	 * Names of the app tags that the data forwarder, stored under the given object type, is
	 * mapped to.
	 */
	public List<String> getApptagsNamesByDataForwarder(String dataForwarderId, String type) {
		List<String> result = new ArrayList<String>();
		MetaDataManager mngr = SiteManagment.getInstance().getMetaDataMgr();
		// Same lookup as getApptagsNamesByMonitor, but with the caller's object type; returns an
		// empty list, not null, when nothing is mapped.
		String appIds[] = mngr.getMetaDataIdsByXplgObjectAndType(type, dataForwarderId);
		if (appIds != null) {
			for (String id : appIds) {
				MetaData md = mngr.getMetaData(id);
				if (md != null) {
					result.add(md.getName());
				}
			}
		}

		return result;
	}

	/**
	 * Fills appTag's aggregations from the stored mappings for each object type. Module and Log
	 * ids are merged into one list in the module slot, each prefixed with its type: module m1 and
	 * log l7 become [Module-m1, Log-l7]. The Log validator is not passed on separately.
	 */
	private void initializeModel(AppTagMetaData appTag) {
		ObjectIdAppTagValidator verifiers = new ObjectIdAppTagValidator(appTag.getId(), "Verifier");
		ObjectIdAppTagValidator modules = new ObjectIdAppTagValidator(appTag.getId(), "Module");
		ObjectIdAppTagValidator logs = new ObjectIdAppTagValidator(appTag.getId(), "Log");

		String requestedIds[] = modules.getRequestedIds();
		List<String> idsList = new ArrayList<String>();
		if (requestedIds != null) {
			for (String str : requestedIds) {
				idsList.add("Module-" + str);
			}
		}

		requestedIds = logs.getRequestedIds();
		if (requestedIds != null) {
			for (String str : requestedIds) {
				idsList.add("Log-" + str);
			}
		}

		requestedIds = idsList.toArray(new String[idsList.size()]);
		modules.setRequestedIds(requestedIds);

		ObjectIdAppTagValidator accounts = new ObjectIdAppTagValidator(appTag.getId(), "Account");
		ObjectIdAppTagValidator tasks = new ObjectIdAppTagValidator(appTag.getId(), "Task");
		ObjectIdAppTagValidator savedSearches = new ObjectIdAppTagValidator(appTag.getId(), "SavedSearches");
		ObjectIdAppTagValidator envTables = new ObjectIdAppTagValidator(appTag.getId(), "environmentVariablesTable");
		ObjectIdAppTagValidator collIds = new ObjectIdAppTagValidator(appTag.getId(), "LogCollectionPolicy");
		ObjectIdAppTagValidator templateIds = new ObjectIdAppTagValidator(appTag.getId(), "Template");
		ObjectIdAppTagValidator apptagIds = new ObjectIdAppTagValidator(appTag.getId(), "MetaData");

		appTag.setAggregations(verifiers.getRequestedIds(), modules.getRequestedIds(), collIds.getRequestedIds(), envTables.getRequestedIds(), tasks.getRequestedIds(),
				accounts.getRequestedIds(), savedSearches.getRequestedIds(), templateIds.getRequestedIds(), apptagIds.getRequestedIds());
	}

	/**
	 * Edit members are listed first, then view members, and entries that are not Strings are
	 * skipped. No self permissions gives an empty list.
	 */
	private List<UserPermission> getUserIdsFromAppTag(AppTagMetaData appTag, MetaData md) {

		List<UserPermission> result = new ArrayList<UserPermission>();

		ModuleMemberPermissions permissions = md.getSelfPermissions();
		if (permissions != null) {
			for (Object idObj : permissions.getEditMembers()) {
				if (idObj instanceof String) {
					String id = (String) idObj;
					UserPermission permissionObj = new UserPermission(id, PermissionRole.EDIT);
					result.add(permissionObj);
				}
			}

			for (Object idObj : permissions.getViewMembers()) {
				if (idObj instanceof String) {
					String id = (String) idObj;
					UserPermission permissionObj = new UserPermission(id, PermissionRole.VIEW);
					result.add(permissionObj);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null for a null tag or a null name. The id comes from ZalmerioUtil.generateID on the
	 * trimmed name, and the internal id from the current time in milliseconds. Permissions go onto
	 * the new MetaData before saveMetaData so they are saved with it. The id is set on appTag
	 * before attachAggObjects, and the repository is saved last because each attach passes
	 * save=false.
	 */
	public AppTagMetaData addAppTag(AppTagMetaData appTag, UserContext userContext) {

		if (appTag == null)
			return null;

		String name = appTag.getName();
		String description = appTag.getDescription();
		String logsSourcesQuery = appTag.getLogsSourcesQuery();

		MetaData userMetaData = new MetaData();

		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		if (name != null) {
			name = name.trim();
			appTag.setName(name);
		}
		else {
			return null;
		}

		String appTagId = ZalmerioUtil.generateID(name);
		userMetaData.setId(appTagId);
		userMetaData.setName(name);
		userMetaData.setDescription(description);
		if (StringUtil.isNotEmpty(logsSourcesQuery))
			userMetaData.setLogsSourcesQuery(logsSourcesQuery);
		userMetaData.setSystemMetaData(true);

		long intId = System.currentTimeMillis();
		userMetaData.setInternalId(String.valueOf(intId));

		editUserPermissions(appTag, userMetaData);

		metaDataMgr.saveMetaData(userMetaData, userContext);

		appTag.setId(appTagId);
		attachAggObjects(appTag, appTagId, userContext);

		manager.saveMetaDataRepository();

		return appTag;
	}

	/**
	 * clearMetaDataMapping runs before any attach, so it cannot undo them. Non-log types are
	 * attached id by id. Module and Log ids are pooled; the removed ids, expanded by
	 * getAllLogsFromList, are taken out of the pool and detached, and then the pool plus appTag's
	 * added ids is attached. Pooled ids are split back into type and core id through
	 * FoldersAndLogsHelper, and ids of any type other than Log or Module are skipped.
	 */
	private void attachAggObjects(AppTagMetaData appTag, String appTagId, UserContext userContext) {
		List<String> logsIds = new ArrayList<String>();
		manager.clearMetaDataMapping(appTagId, true);
		for (String type : AGGREGATION_OBJECTS_TYPES) {
			String[] ids = appTag.getAggregatedIdsByType(type);

			if (ids != null && ids.length > 0) {
				if (type.equals("Module") || type.equals("Log")) {
					logsIds.addAll(Arrays.asList(ids));
				}
				else {
					for (String id : ids) {
						attachObjectId(type, id, appTagId, false);
					}
				}
			}
		}

		// attach logs and folders

		FoldersAndLogsHelper fnlHelper = new FoldersAndLogsHelper();
		Set<String> removed = fnlHelper.getAllLogsFromList(appTag.getRemovedLogsIds(), true);
		logsIds.removeAll(removed);

		// A set, so an id that is both added and already pooled is attached once.
		Set<String> added = new HashSet<String>(appTag.getAddedLogsIds());
		added.addAll(logsIds);
		// clear old mappings if exists

		if (removed != null && removed.size() > 0) {
			for (String logId : removed) {
				if (FoldersAndLogsHelper.getTypeByMiddlewareId(logId).equals("Log")) {
					removerObjectId("Log", FoldersAndLogsHelper.getCoreId(logId), appTagId, userContext);
				}
				else if (FoldersAndLogsHelper.getTypeByMiddlewareId(logId).equals("Module")) {
					removerObjectId("Module", FoldersAndLogsHelper.getCoreId(logId), appTagId, userContext);
				}
			}
		}

		if (added != null && added.size() > 0) {
			for (String logId : added) {
				if (FoldersAndLogsHelper.getTypeByMiddlewareId(logId).equals("Log")) {
					attachObjectId("Log", FoldersAndLogsHelper.getCoreId(logId), appTagId, false);
				}
				else if (FoldersAndLogsHelper.getTypeByMiddlewareId(logId).equals("Module")) {
					attachObjectId("Module", FoldersAndLogsHelper.getCoreId(logId), appTagId, false);
				}
			}

		}
	}

	/**
	 * Makes the tag's member lists match appTag's list. ids starts as every current edit and view
	 * member; each listed user is taken out of it and given exactly one role, and whatever remains
	 * in ids is dropped from both roles. Example: edit {a}, view {b} with list [b as EDIT] gives
	 * edit {b}, view {}. A role other than EDIT or VIEW keeps that user's current roles. A null
	 * list returns before setPermissions and leaves the MetaData unchanged.
	 */
	private void editUserPermissions(AppTagMetaData appTag, MetaData userMetaData) {

		List<UserPermission> userIds = appTag.getUserPermIds();

		ModuleMemberPermissions permissions = userMetaData.getPermissions();
		if (permissions == null)
			permissions = new ModuleMemberPermissions();

		if (userIds == null)
			return;

		Set<String> ids = new HashSet<String>();
		ids.addAll(permissions.getEditMembers());
		ids.addAll(permissions.getViewMembers());

		for (Iterator it = userIds.iterator(); it.hasNext();) {
			UserPermission obj = (UserPermission) it.next();
			ids.remove(obj.getId());
			PermissionRole role = obj.getRole();
			if (role.equals(PermissionRole.EDIT)) {
				permissions.addEditMember(obj.getId());
				permissions.removeViewMember(obj.getId());
			}
			else if (role.equals(PermissionRole.VIEW)) {
				permissions.addViewMember(obj.getId());
				permissions.removeEditMember(obj.getId());
			}
		}

		if (!ids.isEmpty()) {
			for (String id : ids) {
				permissions.removeEditMember(id);
				permissions.removeViewMember(id);
			}
		}

		userMetaData.setPermissions(permissions);
	}

	/**
	 * save is passed through to the manager; callers here pass false and save the repository once
	 * afterwards.
	 */
	private void attachObjectId(String objectType, String objectId, String apptagId, boolean save) {
		manager.addXplgObjMetaData(objectType, objectId, apptagId, true, save);
	}

	private void removerObjectId(String objectType, String objectId, String metaId, UserContext userContext) {
		manager.removeXplgObjectMetaData(objectType, objectId, metaId, true);
	}

	/**
	 * Requires the tag to be both visible and editable for the user, and the user context must not
	 * be null. removeChilds goes to the manager unchanged. Returns whether removal was attempted.
	 */
	public boolean deleteAppTag(UserData userData, String id, boolean removeChilds) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		if (userData.getUserContext().isMetaDataVisible(id) && userData.getUserContext().isMetaDataEditable(id)) {
			metaDataMgr.removeMetaData(id, true, removeChilds);
			return true;
		}
		return false;

	}

	/**
	 * Returns true whenever the user may see and edit the tag, even if no MetaData has that id and
	 * nothing changes. An empty query is stored as "". Permissions are rewritten only when appTag
	 * carries a member list, and the mappings are rebuilt and saved as in addAppTag.
	 */
	public boolean editAppTag(UserContext userContext, AppTagMetaData appTag) {

		if (appTag == null)
			return false;

		String id = appTag.getId();
		String name = appTag.getName();
		if (name != null) {
			name = name.trim();
			appTag.setName(name);
		}

		String description = appTag.getDescription();
		String logsSourcesQuery = appTag.getLogsSourcesQuery();

		if (userContext.isMetaDataVisible(id) && userContext.isMetaDataEditable(id)) {
			MetaData md = manager.getMetaData(id);
			if (md != null) {
				md.setName(name);
				md.setId(id);
				md.setDescription(description);
				md.setLogsSourcesQuery(StringUtil.isEmpty(logsSourcesQuery)? "": logsSourcesQuery);
				
				if (appTag.getUserPermIds() != null)
					editUserPermissions(appTag, md);

				manager.saveMetaData(md, userContext);
				attachAggObjects(appTag, id, userContext);
				manager.saveMetaDataRepository();

			}

			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void removeOldListData(ObjectIdAppTagValidator oldList, String id, String type, UserContext userContext) {
		if (oldList != null && oldList.getRequestedIds() != null) {
			for (String str : oldList.getRequestedIds()) {
				manager.removeXplgObjectMetaData(type, str, id, true);
			}

		}
	}

	@Override
	public boolean isSelected(ModuleMember mod) {
		if (selectedFoldersAndLogsIds == null) {
			selectedFoldersAndLogsIds = getSelectedIds(contextObjectId, "Module");
			selectedFoldersAndLogsIds.addAll(getSelectedIds(contextObjectId, "Log"));
		}
		return selectedFoldersAndLogsIds.contains(mod.getId());
	}

	public String getContextObjectId() {
		return contextObjectId;
	}

	@Override
	public void setContextObjectId(String contextId) {
		contextObjectId = contextId;
	}
}
