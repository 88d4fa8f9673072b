/*
 * Describes a UI action for JSON binding: what it is keyed by, how it is labelled, when it is
 * shown, which roles may use it and which node types it applies to. Jackson picks between Action
 * and ActionGroup from the "type" property, while getType and setType keep that property fixed for
 * plain actions. Equality combines the UIPrefs check with a fixed subset of this class's fields.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import zalmerio.middleware.bl.commons.core.pojo.UIPrefs;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

/**
 * The type id comes from the existing "type" property, and "actionGroup" yields an ActionGroup. A
 * missing or unlisted value falls back to a plain Action instead of failing.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.EXISTING_PROPERTY, property="type", defaultImpl=Action.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = ActionGroup.class, name = "actionGroup"),
	})
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Action extends UIPrefs {
	
	private static final long serialVersionUID = 3316296090433887975L;
	
	private String actionKey;
	private boolean isAdd;
	protected Boolean doubleCheck; // Whether it needs a confirmation alert
	protected Boolean allowMultiSelection;  // Whether it allows multi selections
	// ActionHelper sets this to true on every action it builds from a form file.
	protected Boolean allowNoTypeSelection;
	protected Boolean inAdminModeOnly;
	private String actionType;
	private boolean showAlways;
	private String displayName;
	private PermissionRole[] roles;
	private boolean showInSecurityOnly;
	private List<String> nodeTypesInAction;
    protected boolean hideIfDisabled;
    protected String isVisibleFieldName;
    protected String sourceType;
    
	public String getActionKey() {
		return actionKey;
	}

	public void setActionKey(String actionKey) {
		this.actionKey = actionKey;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public List<String> getNodeTypesInAction() {
		return nodeTypesInAction;
	}

	public void setNodeTypesInAction(List<String> nodeTypesInAction) {
		this.nodeTypesInAction = nodeTypesInAction;
	}

	public Boolean getDoubleCheck() {
		return doubleCheck;
	}

	public void setDoubleCheck(Boolean doubleCheck) {
		this.doubleCheck = doubleCheck;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Whether this action is the "add" action (serialized as "isAdd").
	 */
	@JsonProperty("isAdd")
	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((actionKey == null) ? 0 : actionKey.hashCode());
		result = prime * result + ((actionType == null) ? 0 : actionType.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((doubleCheck == null) ? 0 : doubleCheck.hashCode());
		result = prime * result + (isAdd ? 1231 : 1237);
		result = prime * result + ((nodeTypesInAction == null) ? 0 : nodeTypesInAction.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// UIPrefs equality is checked first, so two actions with identical fields here still
		// differ if their inherited preferences differ.
		if (!super.equals(obj))
			return false;
		// Exact class match: a plain Action never equals an ActionGroup, even if all the compared
		// fields match.
		if (getClass() != obj.getClass())
			return false;
		Action other = (Action) obj;
		if (actionKey == null) {
			if (other.actionKey != null)
				return false;
		} else if (!actionKey.equals(other.actionKey))
			return false;
		if (actionType == null) {
			if (other.actionType != null)
				return false;
		} else if (!actionType.equals(other.actionType))
			return false;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (doubleCheck == null) {
			if (other.doubleCheck != null)
				return false;
		} else if (!doubleCheck.equals(other.doubleCheck))
			return false;
		if (isAdd != other.isAdd)
			return false;
		if (nodeTypesInAction == null) {
			if (other.nodeTypesInAction != null)
				return false;
		} else if (!nodeTypesInAction.equals(other.nodeTypesInAction))
			return false;
		return true;
	}

	// A plain Action always reports "action" as its type, so serializing it writes
	// "type":"action".
	public String getType() {
		return "action";
	}

	// The value is discarded on purpose, because the type is fixed by getType; this lets Jackson
	// bind an incoming "type" property without storing it.
	public void setType(String type) {
	}

	public Boolean getAllowMultiSelection() {
		return allowMultiSelection;
	}

	public void setAllowMultiSelection(Boolean allowMultiSelection) {
		this.allowMultiSelection = allowMultiSelection;
	}

	public Boolean getAllowNoTypeSelection() {
		return allowNoTypeSelection;
	}

	public void setAllowNoTypeSelection(Boolean allowNoTypeSelection) {
		this.allowNoTypeSelection = allowNoTypeSelection;
	}

	public PermissionRole[] getRoles() {
		return roles;
	}

	public void setRoles(PermissionRole[] roles) {
		this.roles = roles;
	}

	public Boolean getInAdminModeOnly() {
		return inAdminModeOnly;
	}

	public void setInAdminModeOnly(Boolean inAdminModeOnly) {
		this.inAdminModeOnly = inAdminModeOnly;
	}

	@JsonProperty("showInSecurityOnly")
	public boolean isShowInSecurityOnly() {
		return showInSecurityOnly;
	}

	@JsonProperty("showInSecurityOnly")
	public void setShowInSecurityOnly(boolean showInSecurityOnly) {
		this.showInSecurityOnly = showInSecurityOnly;
	}

	@JsonProperty("showAlways")
	public boolean isShowAlways() {
		return showAlways;
	}

	@JsonProperty("showAlways")
	public void setShowAlways(boolean showAlways) {
		this.showAlways = showAlways;
	}

	@JsonProperty("hideIfDisabled")
	public boolean isHideIfDisabled() {
		return hideIfDisabled;
	}

	@JsonProperty("hideIfDisabled")
	public void setHideIfDisabled(boolean hideIfDisabled) {
		this.hideIfDisabled = hideIfDisabled;
	}

	public String getIsVisibleFieldName() {
		return isVisibleFieldName;
	}

	public void setIsVisibleFieldName(String isVisibleFieldName) {
		this.isVisibleFieldName = isVisibleFieldName;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	} 
}
