/*
 * Builds a list model for views: a ListDataModel that carries the subclass's items with the action
 * group, selected ids and roles. During init it may create a data model selector from a "type-id"
 * string, and that selector then feeds the selected ids.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagsModelSelector;

public abstract class ListViewBEExecuter extends ViewBEExecuter {

	protected String selectorType = null;
	protected Map<String, PermissionRole[]> roles;
	protected ActionGroup actionGroup = null;

	@Override
	protected Object buildModel() throws Exception {
		ListDataModel listDataModel = new ListDataModel();
		listDataModel.setList(getListModel());
		listDataModel.setActionGroup(getActionsGroup());
		listDataModel.setSelectedIds(getSelectedIds());
		listDataModel.setRoles(getRoles());
		return listDataModel;
	}

	protected ActionGroup getActionsGroup() {
		return actionGroup;
	}

	public void setActionGroup(ActionGroup actionGroup) {
		this.actionGroup = actionGroup;
	}

	protected abstract List<Object> getListModel() throws Exception;

	@Override
	protected Object getModelByView(ViewType viewType, Object model) {
		if (model == null) {
			return model;
		}
		// Table, List and Multitable views get the whole ListDataModel; any other view type gets
		// only the inner list, and a null model passes through.
		if (viewType == ViewType.Table || viewType == ViewType.List || viewType == ViewType.Multitable) {
			return model;
		}
		ListDataModel listModel = (ListDataModel) model;
		return listModel.getList();
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		// The selector is derived after the parent init, and a selector that is already set is
		// kept.
		initSelector();
	}

	protected void initSelector() {
		String selectorType = getSelectorType();
		if (this.dataModelSelector == null && selectorType != null && selectorType.length() > 0) {
			// The string must split into exactly two parts: "apptag-42" gives type apptag and id
			// 42, while "apptag-4-2" or a string without a dash is ignored.
			String[] arr = selectorType.split("-");
			if (arr != null && arr.length == 2) {
				String type = arr[0];
				String id = arr[1];
				initSelector(type, id);
			}
		}
	}

	protected void initSelector(String type, String id) {
		String objectType = getObjectType();
		// Only the apptag type is recognised, case-insensitively, and only when a subclass
		// supplies a non-empty object type; the default getObjectType returns null, so no selector
		// is made.
		if (type.equalsIgnoreCase("apptag") && objectType != null && objectType.length() > 0) {
			this.dataModelSelector = new AppTagsModelSelector(id, objectType);

		}
	}

	protected String getObjectType() {
		return null;
	}

	public String getSelectorType() {
		return selectorType;
	}

	public void setSelectorType(String selectorType) {
		this.selectorType = selectorType;
	}

	public Map<String, PermissionRole[]> getRoles() {
		return roles;
	}

	public void setRoles(Map<String, PermissionRole[]> roles) {
		this.roles = roles;
	}
}
