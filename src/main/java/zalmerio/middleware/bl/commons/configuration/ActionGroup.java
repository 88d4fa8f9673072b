package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An action that holds child actions (for example the "add" menu of a view). It is written and
 * read under the type name "actionGroup" (see Action's JsonSubTypes). clone is shallow: the clone
 * shares the children array until setActions gives it its own.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ActionGroup extends Action {

	private static final long serialVersionUID = -2694386541278316420L;

	public static final String TYPE = "actionGroup";

	private Action[] actions;

	public Action[] getActions() {
		return actions;
	}

	public void setActions(Action[] actions) {
		this.actions = actions;
	}

	/**
	 * Copies everything but the child actions into the given group: the action settings and the
	 * UI prefs (added to the target's prefs).
	 */
	public void copyDetailsInto(ActionGroup target) {
		target.setActionKey(getActionKey());
		target.setActionType(getActionType());
		target.setDisplayName(getDisplayName());
		target.setAdd(isAdd());
		target.setDoubleCheck(getDoubleCheck());
		target.setAllowMultiSelection(getAllowMultiSelection());
		target.setAllowNoTypeSelection(getAllowNoTypeSelection());
		target.setInAdminModeOnly(getInAdminModeOnly());
		target.setRoles(getRoles());
		target.setShowAlways(isShowAlways());
		target.setShowInSecurityOnly(isShowInSecurityOnly());
		target.setNodeTypesInAction(getNodeTypesInAction());
		target.setHideIfDisabled(isHideIfDisabled());
		target.setIsVisibleFieldName(getIsVisibleFieldName());
		target.setSourceType(getSourceType());
		target.getPrefs().putAll(getPrefs());
	}

	@Override
	public String getType() {
		return TYPE;
	}
}
