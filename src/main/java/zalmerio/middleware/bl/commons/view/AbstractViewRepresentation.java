/*
 * Shared base for view builders: it resolves a ModelConfiguration from a resource key plus the
 * subclass's view type, and turns configured headers and cell preferences into ObjectFieldInfo
 * entries bound to getters through BEUtil. It also caches item, table and double-click actions
 * after security and visibility filtering. updateActions pushes those cached actions into a view,
 * and getSupportedTypes uses them to decide per data item which action types apply. userData and
 * modelConfKey must be set before the action getters run, as they read the user context and
 * configuration from them.
 */
package zalmerio.middleware.bl.commons.view;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.CellPrefs;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.ModelConfiguration;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.commons.view.common.ActionSupport;
import zalmerio.middleware.bl.commons.view.common.ObjectFieldInfo;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypeHandler;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypesRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

public abstract class AbstractViewRepresentation implements ViewRepresentation {

	/**
	 * Logger named after the concrete subclass, since getClass() is resolved at runtime.
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	protected UserData userData = null;
	
	/**
	 * Cached result of getModelConfiguration; while nothing is found it stays null and the lookup
	 * is repeated.
	 */
	protected ModelConfiguration modelConfig = null;

	/**
	 * Action caches filled on first request by the getters that take a configuration, or directly
	 * through the setters, which then bypass the configuration.
	 */
	protected List<Action> itemActions;
	protected Action[] doubleClickActions;
	
	
	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	protected Action[] tableActions;
	
	/**
	 * Base resource key; the view type name is appended to it for the first configuration lookup.
	 */
	protected String modelConfKey = null;
	
	public ZalmerioView buildViewFromModel(Object model) {
		return buildViewFromModel(model, null);
	}
	
	public String getModelConfKey() {
		return modelConfKey;
	}

	public void setModelConfKey(String modelConfKey) {
		this.modelConfKey = modelConfKey;
	}

	/**
	 * When set, it resolves the supported action types of each item instead of the model
	 * configuration.
	 */
	protected SupportedActionTypeHandler actionTypeHandler = null;

	public void setActionTypeHandler(SupportedActionTypeHandler actionTypeHandler) {
		this.actionTypeHandler = actionTypeHandler;
	}

	/**
	 * Looks up a bean getter by property name: "status" becomes "getStatus", then "isStatus";
	 * returns null for a null or empty name or when neither is in the map.
	 */
	protected Method getMethodFromMap(Map<String, Method> map, String name){
		if (name!=null && name.length()>0){
			name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method method = map.get("get"+name);
			if (method == null)
				method = map.get("is"+name);
			if (method != null)
				return method;
		}
		return null;
	}
	
	/**
	 * Exceptions from the reflective call are printed and turned into null, so callers cannot tell
	 * a failed call from a null property value.
	 */
	protected Object getObjectForMethod(Object obj, Method method){
		try {
			return BEUtil.getObjectForMethod(obj, method);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected Object getObjectForMethod(Object obj, ObjectFieldInfo info){
		if (info != null && info.getMethod() != null && obj != null){
			return getObjectForMethod(obj, info.getMethod());
		}
		return null;
	}
	
	/**
	 * Resolves once and caches: with key "orders" and a view type whose toString is "Table", it
	 * asks for "ordersTable" and falls back to "orders". When getViewType returns null, confKey
	 * stays the same reference as modelConfKey, so the fallback lookup is skipped.
	 */
	protected ModelConfiguration getModelConfiguration() throws Exception{
		if (modelConfig == null && modelConfKey != null && modelConfKey.length()>0){
			ModelConfigurationManager mgr = ModelConfigurationManager.getInstance();
			ViewType viewType = getViewType();
			String confKey = modelConfKey; 
			if (viewType != null && confKey != null && confKey.length()>0)
				confKey+=viewType.toString();
			ModelConfiguration modelConf = mgr.getModelConfigurationByResource(confKey); 
			if (modelConf==null && confKey != modelConfKey)
				modelConf = mgr.getModelConfigurationByResource(modelConfKey); 
			modelConfig = modelConf; 
		}
		return modelConfig;
	}
	
	/**
	 * Renames the info to the configured field name when the configuration maps one, leaving it
	 * unchanged otherwise.
	 */
	protected void updateFieldName(ObjectFieldInfo info, ModelConfiguration config){
		if (info != null && config!=null){
			String name = config.getFieldName(info.getFieldName());
			if (name != null && name.length()>0)
				info.setFieldName(name);
		}
	}

	protected void updateFieldsNames(ObjectFieldInfo[] arr, ModelConfiguration config){
		if (arr != null && config!=null){
			for (ObjectFieldInfo info : arr) {
				updateFieldName(info, config);
			}
		}
	}

	/**
	 * Each entry becomes an info whose key is the map key and whose field name is the map value;
	 * order follows the map's iteration order.
	 */
	protected ObjectFieldInfo[] getFieldsValues(Map<String, String> fieldsNames){
		ArrayList<ObjectFieldInfo> list = new ArrayList<ObjectFieldInfo>();
		if (fieldsNames != null){
			for (Map.Entry<String, String> entry : fieldsNames.entrySet()) {
			    ObjectFieldInfo info = new ObjectFieldInfo(entry.getValue());
			    info.setKey(entry.getKey());
			    list.add(info);
			}
		}
		return list.toArray(new ObjectFieldInfo[list.size()]);
	}
	
	/**
	 * Null headers are skipped, so the array can be shorter than the input.
	 */
	protected ObjectFieldInfo[] getFieldsInfos(Header[] headers){
		ArrayList<ObjectFieldInfo> list = new ArrayList<ObjectFieldInfo>();
		if (headers != null){
			for (Header header : headers) {
				if (header != null)
					list.add(getFiledInfo(header));
			}
		}
		return list.toArray(new ObjectFieldInfo[list.size()]);
	}
	
	/**
	 * The header's cell preferences become child infos carrying field name, key and default value,
	 * which getUiPrefsData reads later.
	 */
	protected ObjectFieldInfo getFiledInfo(Header header){
		ObjectFieldInfo info = new ObjectFieldInfo(header.getFieldName());
		List<CellPrefs> prefs = header.getCellPrefs();
		if (prefs != null){
			List<ObjectFieldInfo> childs = convertCellPrefs(prefs);
			if (childs != null){
				info.setUiprefs(childs);
			}
		}
		return info; 
	}
	
	protected ActionGroup mergeActionGroups(ActionGroup setOne, ActionGroup setTwo){
		ActionGroup merged = new ActionGroup();
		if (setOne == null || (setOne.getActions()!=null && setOne.getActions().length >0))
			return setTwo;
		if (setTwo == null || (setTwo.getActions()!=null && setTwo.getActions().length >0))
			return setOne;
		List<Action> result = new ArrayList<Action>(Arrays.asList(new ActionGroup[]{setOne}));
		for (Action actionOne : setOne.getActions()) {
			Action found = null;
			for(Action actionTwo : setTwo.getActions()){
				if (actionOne.getActionType().equals(actionTwo.getActionType())){
					found = actionTwo;
					break;
				}
			}
			if (found != null)
				result.add(found);
		}
		merged.setActions(result.toArray(new Action[result.size()]));
		setOne.copyDetailsInto(merged);
		return merged;
	}
	
	private List<ObjectFieldInfo> convertCellPrefs(List<CellPrefs> prefs){
		List<ObjectFieldInfo> result = new ArrayList<ObjectFieldInfo>();
		for (CellPrefs cellPref : prefs) {
			ObjectFieldInfo ofi = new ObjectFieldInfo();
			ofi.setFieldName(cellPref.getFieldName());
			ofi.setKey(cellPref.getKey());
			ofi.setDefaultValue(cellPref.getValue());
			result.add(ofi);
		}
		return result;
	}
	
	/**
	 * Gathers every field name, uiprefs included, so BEUtil resolves all getters in one call. Each
	 * info and uiPref is then bound to the method found under its name, null where none was found;
	 * nothing is bound when the map is null.
	 */
	protected void updateFieldsInfos(ObjectFieldInfo[] infos, Object obj){
		if (infos != null && infos.length > 0){
			List<String> list = new ArrayList<String>();
			for (ObjectFieldInfo info : infos) {
				String name = info.getFieldName();
				list.add(name);
				List<ObjectFieldInfo> uiPrefs = info.getUiprefs();
				if (uiPrefs!=null){
					for (ObjectFieldInfo uiPref : uiPrefs) {
						list.add(uiPref.getFieldName());	
					}
				}
			}
			Map<String, Method> map = BEUtil.getMethodsForFieldsNames(list, obj, true);
			if (map != null){
				for (ObjectFieldInfo info : infos) {
					String name = info.getFieldName();
					info.setMethod(map.get(name));
					List<ObjectFieldInfo> uiPrefs = info.getUiprefs();
					if (uiPrefs!=null){
						for (ObjectFieldInfo uiPref : uiPrefs) {
							uiPref.setMethod(map.get(uiPref.getFieldName()));	
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Single-info form of updateFieldsInfos with the same binding rules.
	 */
	protected void updateFieldInfo(ObjectFieldInfo info, Object obj){
		if (info != null){
			List<String> list = new ArrayList<String>();
			String name = info.getFieldName();
			list.add(name);
			List<ObjectFieldInfo> uiPrefs = info.getUiprefs();
			if (uiPrefs!=null){
				for (ObjectFieldInfo uiPref : uiPrefs) {
					list.add(uiPref.getFieldName());	
				}
			}
			Map<String, Method> map = BEUtil.getMethodsForFieldsNames(list, obj, true);
			if (map != null){
				info.setMethod(map.get(name));
				if (uiPrefs!=null){
					for (ObjectFieldInfo uiPref : uiPrefs) {
						uiPref.setMethod(map.get(uiPref.getFieldName()));	
					}
				}
			}
		}	
	}
	

	/**
	 * A set handler answers alone. Otherwise the candidates are the cached item actions, the table
	 * actions with each ActionGroup replaced by its direct children, and the double-click actions.
	 * Each candidate passes role, node-type and visibility-field checks in that order, and the
	 * result keeps first-seen order without duplicate action types.
	 */
	protected List<String> getSupportedTypes(SupportedActionTypesRequest supportedActionTypesRequest) throws Exception{
		if(supportedActionTypesRequest==null){
			log.error("Could not get supported actions types: request is null");
			return null; 
		}
		if (actionTypeHandler != null) {
			return actionTypeHandler.getItemActionResponses(supportedActionTypesRequest);
		}
		List<String> result = new ArrayList<String>();
		HashSet<String> actionsSet = new HashSet<String>();
		ModelConfiguration conf = this.getModelConfiguration();
		PermissionRole[] rolesById = supportedActionTypesRequest.getPermissionRoles();
		String type = supportedActionTypesRequest.getDataModelType();
		List<Action> actions = new ArrayList<Action>();
		List<Action> itemActionsList = this.getItemActions(conf);
		if (itemActionsList != null)
			actions.addAll(itemActionsList);
		Action[] tableActions = this.getTableActions(conf);
		if (tableActions != null)
			for (Action action : tableActions) {
				if (action instanceof ActionGroup){
					ActionGroup actionGroup = (ActionGroup) action;
					Action[] childActions = actionGroup.getActions();
					if (childActions != null)
						for (Action childAction : childActions) {
							actions.add(childAction);
						}
					continue;
				}
				actions.add(action);
			}
		Action[] doubleClickActions = this.getDoubleClickActions(conf);
		if (doubleClickActions != null){
			actions.addAll(Arrays.asList(doubleClickActions));
		}
		if (actions != null)
			for (Action action : actions) {
				boolean doAdd = true;
				PermissionRole[] actionRoles = action.getRoles();
				// Roles restrict only when both the action and the request define them: action
				// roles [A, B] with request roles [B] keep the action, request roles [C] drop it.
				if (actionRoles != null && rolesById != null){
					doAdd = false;
					for (PermissionRole role : actionRoles) {
						for (PermissionRole roleById : rolesById) {
							if (roleById.equals(role)){
								doAdd = true;
								break;
							}
						}
					}
				}
				// Node types compare case-insensitively and apply only when the request names a
				// type and the action lists types.
				if (doAdd && type != null && type.length() > 0){
					if (action.getNodeTypesInAction() != null){
						doAdd = false;
						for (String supportType : action.getNodeTypesInAction()) {
							if (type.equalsIgnoreCase(supportType)){
								doAdd = true;
								break;
							}
						}
					}
				}
				if (doAdd){
					String visibilityFieldName = action.getIsVisibleFieldName();
					// If the request cannot build field info for the named field, the action
					// stays; otherwise it is kept only when the getter returns Boolean true, so a
					// null or non-Boolean value hides it.
					if (visibilityFieldName != null && !visibilityFieldName.isEmpty()){
						ObjectFieldInfo visibilityFieldInfo = supportedActionTypesRequest.createObjectFieldInfoFromModel(visibilityFieldName);
						if (visibilityFieldInfo != null){
							doAdd = false;
							Object isVisibleObj = getObjectForMethod(supportedActionTypesRequest.getDataModelObject(), visibilityFieldInfo.getMethod());
							if (isVisibleObj != null && isVisibleObj instanceof Boolean){
								doAdd = (Boolean) isVisibleObj;
							}
						}
					}
				}
				// add actions are never reported as supported types
				if (doAdd && (!actionsSet.contains(action.getActionType())) && (!action.isAdd())){
					actionsSet.add(action.getActionType());
					result.add(action.getActionType());
				}
			}
		return result;
	}
	

	
	/**
	 * Copies the three cached action lists into the view, leaving a view setting untouched when
	 * its list is null.
	 */
	protected void updateActions(ActionSupport view) throws Exception{
		ModelConfiguration conf = getModelConfiguration();
		
		List<Action> actions = getItemActions(conf);
		
		if (actions != null){
			view.setItemActionResponses(actions);
		}
		
		Action[] tableActions = getTableActions(conf);
		if (tableActions != null){
			view.setTableActionResponses(tableActions);
		}
		
		Action[] doubleClickActions = this.getDoubleClickActions(conf);
		if (doubleClickActions != null){
			view.setDoubleClickActionResponses(doubleClickActions);
		}
	}
	
	/**
	 * Drops actions rejected by isActionVisible and filters groups recursively. A group's action
	 * array is replaced in place with its visible children, and a group left with none is dropped.
	 */
	protected List<Action> updateActionsWithVisiblility(List<Action> actions){
		List<Action> result = new ArrayList<Action>();
		if (actions == null)
			return result;
		for (Action action : actions) {
			boolean isVisible = isActionVisible(action);
			if (isVisible){
				if (action instanceof ActionGroup){
					List<Action> filteredActions = updateActionsWithVisiblility(Arrays.asList(((ActionGroup)action).getActions()));
					if (filteredActions != null)
						((ActionGroup)action).setActions(filteredActions.toArray(new Action[filteredActions.size()]));
					if (((ActionGroup)action).getActions() == null || ((ActionGroup)action).getActions().length == 0)
							continue;
				}
				result.add(action);
			}
		}
		return result;
	}

	/**
	 * Only copyId actions, compared case-insensitively, are gated, by a boolean property
	 * defaulting to false; a null action or type counts as visible.
	 */
	public boolean isActionVisible(Action action) {
		if (action == null || action.getActionType() == null){
			return true;
		}
		if (action.getActionType().equalsIgnoreCase("copyId")){
			return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("ui.admin.folderAndLogs.showCopyIdMenuItem", false);
		}
		return true;
	}

	/**
	 * Built from the configuration through security then visibility filtering, loading the own
	 * configuration when conf is null. A null result is not cached, so the lookup repeats on later
	 * calls.
	 */
	private Action[] getDoubleClickActions(ModelConfiguration conf) throws Exception{
		if (doubleClickActions == null){
			if (conf == null){
				conf = getModelConfiguration();
			}
			List<Action> result = null;
			if (conf != null){
				result = ModelConfigurationManager.getInstance().updateActionsWithSecurity(conf.getDoubleClickActions(), userData.getUserContext());
				result = updateActionsWithVisiblility(result);
			}
			if (result == null)
				return null;
			doubleClickActions = result.toArray(new Action[result.size()]);
		}
		return doubleClickActions;
	}
	
	/**
	 * Follows the same path as the other action getters; a null outcome is stored, and the null
	 * check recomputes it on the next call.
	 */
	protected List<Action> getItemActions(ModelConfiguration conf)throws Exception{
		if (itemActions == null){
			if (conf == null){
				conf = getModelConfiguration();
			}
			if (conf != null){
				itemActions = ModelConfigurationManager.getInstance().
					updateActionsWithSecurity(conf.getItemactions(), userData.getUserContext());		
				itemActions = updateActionsWithVisiblility(itemActions);
			}
		}
		return itemActions;
	}
	
	/**
	 * Table actions follow the same lazy, security-then-visibility path as the double-click
	 * actions.
	 */
	protected Action[] getTableActions(ModelConfiguration conf)throws Exception{
		if (tableActions == null){
			if (conf == null){
				conf = getModelConfiguration();
			}
			List<Action> result = null;
			if (conf != null){
				result = ModelConfigurationManager.getInstance().updateActionsWithSecurity(conf.getTableactions(), userData.getUserContext());
				result = updateActionsWithVisiblility(result);
			}
			if (result == null)
				return null;
			tableActions = result.toArray(new Action[result.size()]);
		}
		return tableActions;
	}
	
	/**
	 * Maps each uiPref key to the value its getter returns on data, or to the configured default
	 * when that value is null; returns null when the info has no uiprefs.
	 */
	protected Map<String, Object> getUiPrefsData(ObjectFieldInfo info, Object data){
		List<ObjectFieldInfo> uiPrefs = info.getUiprefs();
		if (uiPrefs != null){
			Map<String, Object> cellPrefs = new HashMap<String, Object>();
			for (ObjectFieldInfo uiPref : uiPrefs) {
				Object value = getObjectForMethod(data, uiPref.getMethod());
				if (value == null){
					value = uiPref.getDefaultValue();
				}
				cellPrefs.put(uiPref.getKey(), value);
			}
			return cellPrefs;
		}
		return null;
	}

	public List<Action> getItemActions() {
		return itemActions;
	}

	public void setItemActions(List<Action> itemActions) {
		this.itemActions = itemActions;
	}

	public Action[] getTableActions() {
		return tableActions;
	}

	public void setTableActions(Action[] tableActions) {
		this.tableActions = tableActions;
	}

	public Action[] getDoubleClickActions() {
		return doubleClickActions;
	}

	public void setDoubleClickActions(Action[] doubleClickActions) {
		this.doubleClickActions = doubleClickActions;
	}


	
	
}
