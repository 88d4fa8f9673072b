/*
 * Holds one menu node, either a leaf entry or a "group" holding child nodes in submenu, and is
 * serialised to JSON for the client. clone gives a copy of one node without its children.
 * isItemSubMenuEmpty walks the tree against a UserSecurity to decide whether a group still has
 * anything the user may open.
 */
package zalmerio.middleware.bl.manager.administration.MenuGroupUser.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.security.UserSecurity;

/**
 * NON_EMPTY leaves null strings and an empty submenu list out of the JSON, so leaves carry no
 * submenu key.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MenuGroup {
	private String type;
	private String label;
	private String name;
	private String componentId;
	private String frameUrl;
	private String url;
	private String icon;
	private String propertyKey;
	/**
	 * Starts as an empty list so addSubMenuItem needs no null check. setSubmenu can still put null
	 * here, which isHasSubMenu and isItemSubMenuEmpty both guard against.
	 */
	private List<MenuGroup> submenu = new ArrayList<MenuGroup>();
	private boolean demo;
	private boolean agentMode;
	private boolean showInSecureOnly;
	private String id;
	@JsonIgnore
	private boolean hasSubMenu;
	private String secureActionId;
	@JsonIgnore
	private boolean cloned;
	
	public void addSubMenuItem(MenuGroup childItem) 
	{
		this.submenu.add(childItem);
	}
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getFrameUrl() {
		return frameUrl;
	}
	public void setFrameUrl(String frameUrl) {
		this.frameUrl = frameUrl;
	}
	public String getSecureActionId() {
		return secureActionId;
	}
	public void setSecureActionId(String secureActionId) {
		this.secureActionId = secureActionId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	/**
	 * Computed from submenu on each call: null or an empty list gives false, one or more children
	 * gives true.
	 */
	public boolean isHasSubMenu() {
		return submenu != null && submenu.size() > 0;
	}
	public void setHasSubMenu(boolean hasSubMenu) {
		this.hasSubMenu = hasSubMenu;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public List<MenuGroup> getSubmenu() {
		return submenu;
	}
	public void setSubmenu(List<MenuGroup> submenu) {
		this.submenu = submenu;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getComponentId() {
		return componentId;
	}
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}
	public String getPropertyKey() {
		return propertyKey;
	}
	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}
	public boolean isDemo() {
		return demo;
	}
	public boolean isShowInSecureOnly() {
		return showInSecureOnly;
	}
	public void setShowInSecureOnly(boolean showInSecureOnly) {
		this.showInSecureOnly = showInSecureOnly;
	}
	public void setDemo(boolean demo) {
		this.demo = demo;
	}
	public boolean isAgentMode() {
		return agentMode;
	}
	public void setAgentMode(boolean agentMode) {
		this.agentMode = agentMode;
	}
	public boolean isCloned() {
		return cloned;
	}
	public void setCloned(boolean cloned) {
		this.cloned = cloned;
	}
	
	/**
	 * Copies every scalar field but not submenu, so the copy starts with a fresh empty child list
	 * and cloned set to true. Callers must add children back themselves.
	 */
	@Override
	public Object clone() 
	{
		MenuGroup temp = new MenuGroup();
		temp.type = this.type;
		temp.label = this.label;
		temp.name = this.name;
		temp.componentId = this.componentId;
		temp.frameUrl = this.frameUrl;
		temp.url = this.url;
		temp.icon = this.icon;
		temp.propertyKey = this.propertyKey;
		temp.demo = this.demo;
		temp.agentMode = this.agentMode;
		temp.showInSecureOnly = this.showInSecureOnly;
		temp.id = this.id;
		temp.secureActionId = this.secureActionId;
		temp.cloned = true;
		return temp;
	}
	
	
	// true when the user is permitted no item under this menu that is a leaf or a non-empty group
	@JsonIgnore
 	public boolean isItemSubMenuEmpty(UserSecurity user) 
	{
		// Starts as true, so a node with a null or empty submenu counts as empty whatever the user
		// is.
		boolean retVal = true;
		if (this.getSubmenu() != null && !this.getSubmenu().isEmpty()) 
		{
			// With children present but no user, the menu is treated as not empty, and no
			// permission check runs.
			if (user == null) {
				return false;
			}
			for (MenuGroup item: this.getSubmenu()) 
			{
				// A null secureActionId is checked as "". Children the user lacks permission for
				// are skipped and leave retVal unchanged.
				if (user != null && user.isHavePermission(item.getSecureActionId() != null ? item.getSecureActionId() : "")) {
					// Only the exact type "group" recurses. Any other permitted child, including
					// one with a null type, counts as visible content.
					if (item != null && item.getType() != null && item.getType().equals("group"))
					{
						// A permitted group counts only if something inside it is permitted.
						// Example: children [G group whose one child is denied, L leaf permitted]:
						// G gives true and the loop continues, then L gives false and the result
						// is false.
						retVal = item.isItemSubMenuEmpty(user);
					} else 
					{
						retVal = false;
					}
					// Stops at the first permitted leaf or non-empty group, since one is enough to
					// make the menu non-empty.
					if (!retVal) {
						break;
					}
				}
			}
		}

		return retVal;
	}
}
