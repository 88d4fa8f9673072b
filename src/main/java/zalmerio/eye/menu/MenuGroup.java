/*
 * Builds one node of a menu tree from an XML element and keeps only the children allowed by
 * license, property, build type, demo or agent mode, display mask and user permission.
 * setConfiguration reads children in a fixed order: nested groups (recursively), menu items, help
 * items, quick-start items, click groups and click items. All but the help and quick-start items
 * go into the shared items list in that order. updateConfiguration writes the group and its
 * children back to XML, and the query methods split, count or search items by getType or id. clone
 * copies the tree so that the copy's items can be changed on their own.
 */
package zalmerio.eye.menu;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

/**
 * Menu tree node. The group node contains other nodes.
 */
public class MenuGroup extends MenuItem
{
	/**
	 * Tag names matched against the group element's children; MENU_GROUP_TAG is also the element
	 * name this group gets when serialized, through getTagName.
	 */
	public static String MENU_GROUP_TAG = "MenuGroup";
	public static String MENU_HELP_TAG = "MenuHelp";
	public static String MENU_QUICK_START_TAG = "MenuQuickStart";
	public static String CLICK_MENU_GROUP_TAG = "ClickMenuGroup";

	/**
	 * Mixes subgroups, menu items, click groups and click items in the order setConfiguration or
	 * addItem added them; getItems and getClickItems separate them again by getType.
	 */
	public LinkedList items = new LinkedList();
	/**
	 * Filled only from the first MenuHelp element and written back under a new MenuHelp element;
	 * quickStartHelpItems is handled the same way for MenuQuickStart.
	 */
	public LinkedList helpItems = new LinkedList();
	public LinkedList quickStartHelpItems = new LinkedList();

	public void setConfiguration(Element e, UserSecurity us)
	{
	    // The user environment is never read directly here; it is only passed on to nested group
	    // and click group configuration.
	    setConfiguration(e, us, null);
	}
	
	public void setConfiguration(Element e, UserSecurity us, UserEnvironment ue)
	{
        	// The group's own attributes are read first, so componentId, buildType and image are
        	// set before the items below inherit them.
        	super.setConfiguration(e);
        	Element el = null;
        	MenuGroup menuGroup = null;
        	// The demo and agent flags and the property manager are fetched once and reused for
        	// every child check below.
        	boolean isDemo =  ZalmerioLicenseManager.getInstance().isDemo();
		boolean isAgent = Configuration.getInstance().isAgentMode();
		PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();

        	// Subgroups are processed before the other kinds, so any surviving subgroups come
        	// first in items.
        	List list = XMLUtil.getChildsElementsByTagName(e, MENU_GROUP_TAG);
        	for (int i = 0; i < list.size(); i++)
        	{
        	    el = (Element)list.get(i);
        	    menuGroup = new MenuGroup();
        	    // The subgroup filters its own children with the same us and ue before the test
        	    // below, so its items.size() counts only children that survived. A null
        	    // componentId or buildType, or a blank propertyKey, skips that check. For example,
        	    // a subgroup whose two items both fail the permission check is dropped unless
        	    // forceDisplay is true. The group itself gets no permission or mask check.
        	    menuGroup.setConfiguration(el, us, ue);
        	    //if members of group contain item and group filter verification is ok then add group
        	    if ((menuGroup.componentId == null
        		    || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(menuGroup.componentId))
        		    && (menuGroup.propertyKey == null || menuGroup.propertyKey.trim().length() <= 0 
    				||  propertiesManager.getPropertyAsBoolean(menuGroup.propertyKey))
    			    && (menuGroup.buildType == null
    				    || SiteManagment.getInstance().isUsingBuildType(menuGroup.buildType))
    			   && (!isDemo || !menuGroup.isDisableInDemo())
	        			    && (!isAgent || !menuGroup.isDisableInAgentMode())

        		    && (menuGroup.items.size() > 0 || menuGroup.isForceDisplay()))
        	    {
        		// Only kept subgroups get their parent linked here; getPathFromRoot follows these
        		// links upward.
        		menuGroup.parent = this;
        		items.add(menuGroup);
        	    }
        	}
        	MenuItem menuItem = null;
        	list = XMLUtil.getChildsElementsByTagName(e, MENU_ITEM_TAG);
        	for (int i = 0, s = list.size(); i < s; i++)
        	{
        	    el = (Element)list.get(i);
        	    //setup menu item
        	    menuItem = new MenuItem();
        	    menuItem.setConfiguration(el);
        	    // 1L - all
        	    // 2L is added when security is used, 4L when not running on WAR
        	    long additionalMasks = 1L;
        	    // Bit 1 is always set, so an item whose componentsMask defaults to ALL_MASK (blank
        	    // attribute) always passes. For example, standalone with security gives 1|2|4 = 7,
        	    // and an item with mask 4 shows. Under WAR without security the mask is 1, so an
        	    // item with mask 6 is hidden, because isComponentVisible tests (componentsMask &
        	    // mask) > 0.
        	    additionalMasks |= us == null ? MenuItem.NONE_MASK : MenuItem.SECURITY_MASK;
        	    additionalMasks |= Configuration.isWar() ? MenuItem.NONE_MASK : MenuItem.STANDALONE_MASK;
        	    //if item can be displayed and licence filter verification is ok
        	    if ((menuItem.componentVerify == null
        		    || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(menuItem.componentVerify))
        		    && (menuItem.componentId == null
        			    || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(menuItem.componentId))
        		    && (menuItem.propertyKey == null || menuItem.propertyKey.trim().length() <= 0
        			    || propertiesManager.getPropertyAsBoolean(menuItem.propertyKey))
        		    && (menuItem.buildType == null
        			    || SiteManagment.getInstance().isUsingBuildType(menuItem.buildType))
        		    && (!isDemo || !menuItem.isDisableInDemo())
        		    && (!isAgent || !menuItem.isDisableInAgentMode())
        		    && menuItem.isComponentVisible(additionalMasks)
        		    && (us == null || us.isHavePermission(menuItem.getActionId()))) {
    		    // Inheritance happens only after the item has passed the filter, so a componentId
    		    // or buildType taken from the group is never tested against this item here; it
    		    // only travels with the item afterwards.
    		    if(menuItem.componentId == null || menuItem.componentId.length() == 0) {
    			menuItem.componentId = this.componentId;
    		    }
    		    if(menuItem.buildType == null || menuItem.buildType.length() == 0) {
    			menuItem.buildType = this.buildType;
    		    }
    		    if(menuItem.image == null || menuItem.image.length() == 0) {
    			menuItem.image = this.image;
    		    }
    		    // add item into group
    		    items.add(menuItem);
    		}
    	    }
        	
		// Only the first MenuHelp element is used, and its help items are added without any
		// license, mode, mask or permission filter.
		Element menuHelpElement = XMLUtil.getFirstElementByTagName(e, MENU_HELP_TAG);
		if (menuHelpElement != null)
		{
		    list = XMLUtil.getChildsElementsByTagName(menuHelpElement, MenuHelpItem.MENU_HELP_ITEM_TAG);
		    MenuHelpItem menuHelpItemI = null;
		    for (int i = 0, s = list.size(); i < s; i++)
		    {
			el = (Element)list.get(i);
			menuHelpItemI = new MenuHelpItem();
			menuHelpItemI.setConfiguration(el);
			helpItems.add(menuHelpItemI);
		    }
		}
	    
		// As with help items, only the first MenuQuickStart element is read, and its entries are
		// added unfiltered.
		Element quickStartElement = XMLUtil.getFirstElementByTagName(e, MENU_QUICK_START_TAG);
		if (quickStartElement != null)
		{
		    list = XMLUtil.getChildsElementsByTagName(quickStartElement, MenuQuickStartItem.MENU_QUICK_START_ITEM_TAG);
		    MenuQuickStartItem quickStartItemI = null;
		    for (int i = 0, s = list.size(); i < s; i++)
		    {
			el = (Element)list.get(i);
			quickStartItemI = new MenuQuickStartItem();
			quickStartItemI.setConfiguration(el);
			quickStartHelpItems.add(quickStartItemI);
		    }
		}
        	
        	
            ClickMenuGroup clickMenuGroup = null;
    	    list = XMLUtil.getChildsElementsByTagName(e, CLICK_MENU_GROUP_TAG);
            for (int i = 0, s = list.size(); i < s; i++)
            {
                el = (Element)list.get(i);
                clickMenuGroup = new ClickMenuGroup();
                // A click group is kept only if it is non-empty and not disabled for demo or agent
                // mode; unlike subgroups, it has no license, property or build type check and no
                // forceDisplay exception.
                clickMenuGroup.setConfiguration(el, us, ue);
                if (clickMenuGroup.items.size() > 0 && (!isDemo || !clickMenuGroup.isDisableInDemo())
                	  			    && (!isAgent || !clickMenuGroup.isDisableInAgentMode())
				    ) {
                    items.add(clickMenuGroup);
                }
            }
            ClickMenuItem clickMenuItem = null;
            list = XMLUtil.getChildsElementsByTagName(e, ClickMenuItem.CLICK_MENU_ITEM_TAG);
            for (int i = 0, s = list.size(); i < s; i++)
            {
                el = (Element)list.get(i);
                clickMenuItem = new ClickMenuItem();
                clickMenuItem.setConfiguration(el);
        	// The mask is built the same way as for menu items, but click items are checked only
        	// for componentVerify, mask and permission; componentId, propertyKey, buildType and
        	// the demo or agent flags do not filter them.
        	long additionalMasks = 1L;
        	additionalMasks |= us == null ? MenuItem.NONE_MASK : MenuItem.SECURITY_MASK;
        	additionalMasks |= Configuration.isWar() ? MenuItem.NONE_MASK : MenuItem.STANDALONE_MASK;
        	
                if ((clickMenuItem.componentVerify == null || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(clickMenuItem.componentVerify))
            		    && clickMenuItem.isComponentVisible(additionalMasks)
        		    && (us == null || us.isHavePermission(clickMenuItem.getActionId()))
                	  ) {
                    // As with menu items, empty componentId, buildType and image are inherited
                    // from the group only after the item has been accepted.
                    if(clickMenuItem.componentId == null || clickMenuItem.componentId.length() == 0) {
            			clickMenuItem.componentId = this.componentId;
            		    }
            		    if(clickMenuItem.buildType == null || clickMenuItem.buildType.length() == 0) {
            			clickMenuItem.buildType = this.buildType;
            		    }
            		    if(clickMenuItem.image == null || clickMenuItem.image.length() == 0) {
            			clickMenuItem.image = this.image;
            		    }
                    items.add(clickMenuItem);
                }
            }

    	}

	public void updateConfiguration(Document d, Element el)
	{
	    // The base method writes this group's attributes onto el; children are then appended in
	    // items order, each as the element built by its own getConfiguration.
	    super.updateConfiguration(d, el);
	    
	    Element tmp;
	    MenuItem menuItem = null;
	    for (int i = 0; i < items.size(); i++)
	    {
		menuItem = (MenuItem)items.get(i);
		tmp = menuItem.getConfiguration(d);
		if (tmp != null)
		    el.appendChild(tmp);
	    }
		
	    // A MenuHelp element is written only when there are help items, so an empty MenuHelp
	    // section read earlier is not written back.
	    if(this.helpItems.size() > 0) 
	    {
		tmp = d.createElement(MENU_HELP_TAG);
		for (int i = 0; i < this.helpItems.size(); i++)
		{
		    menuItem = (MenuItem)helpItems.get(i);
		    Element child = menuItem.getConfiguration(d);
		    if (child != null)
			tmp.appendChild(child);
		} 
	    
		el.appendChild(tmp);
	    }
	    if(this.quickStartHelpItems.size() > 0) 
	    {
		tmp = d.createElement(MENU_QUICK_START_TAG);
		for (int i = 0; i < this.quickStartHelpItems.size(); i++)
		{
		    menuItem = (MenuItem)quickStartHelpItems.get(i);
		    Element child = menuItem.getConfiguration(d);
		    if (child != null)
			tmp.appendChild(child);
		} 
	    
		el.appendChild(tmp);
	    }
	}

	protected String getTagName()
	{
	    return MENU_GROUP_TAG;
	}

	/**
	 * Returns all four kinds of entries; getItems and getClickItems return filtered subsets.
	 */
	public MenuItem[] getAllItems()
	{
			return (MenuItem[])items.
						toArray(new MenuItem[items.size()]);
		}
	
	/**
	 * Gets only menu items (not clicks) which are inside group.
	 * @return
	 */
	public MenuItem[] getItems() 
	{
	    if(items == null) return null;
			
	    List list = new LinkedList();
	    for (int i = 0; i < items.size(); i++)
	    {
		MenuItem menuItem = (MenuItem)items.get(i);
		// Matches on the getType string, so a subgroup is returned as a single entry, not
		// flattened.
		if(menuItem.getType().equals("MenuItem") || menuItem.getType().equals("MenuGroup")) {
		    list.add(menuItem);
		}
	    }
	    return (MenuItem[])list.toArray(new MenuItem[list.size()]);
	}
	
	/**
	 * Gets number of menu items and menu groups (BUT NO clicks)
	 * @return
	 */
	public int getNumberOfMenuItems()
	{
	    // Counts leaf menu items recursively: a subgroup adds its own count, not itself, and click
	    // entries add nothing. For example, two items plus a subgroup holding three items gives 5.
	    if(items == null) return 0;
			
	    int count = 0;
	    for (int i = 0; i < items.size(); i++)
	    {
			MenuItem menuItem = (MenuItem)items.get(i);
			if(menuItem.getType().equals("MenuItem")) {
			    count++;
			} else if(menuItem.getType().equals("MenuGroup")) {
			    count += ((MenuGroup)menuItem).getNumberOfMenuItems();
			}
	    }
	    return count;
	}

	/**
	 * Gets menu help items which are inside group.
	 * @return
	 */
	public MenuHelpItem[] getHelpItems()
	{
		return (MenuHelpItem[])helpItems.
					toArray(new MenuHelpItem[helpItems.size()]);
	}
	
    /**
     * Gets menu QuickStart (Help) items which are inside group.
     * @return
     */
    public MenuQuickStartItem[] getQuickStartHelpItems()
    {
	    return (MenuQuickStartItem[])quickStartHelpItems.
    						toArray(new MenuQuickStartItem[quickStartHelpItems.size()]);
    }
	
    /**
     * Gets only click items which are inside group.
     * @return
     */
	public MenuItem[] getClickItems() 
	{
	    if(items == null) return null;
			
	    List list = new LinkedList();
	    for (int i = 0; i < items.size(); i++)
	    {
			MenuItem menuItem = (MenuItem)items.get(i);
			if(menuItem.getType().equals("ClickMenuItem") || menuItem.getType().equals("ClickMenuGroup")) {
			    list.add(menuItem);
			}
	    }
	    return (MenuItem[])list.toArray(new MenuItem[list.size()]);
	}
	
	/**
	 * Finds item that has id equal to given parameter. Start searching from current group.
	 * Returns null if not found.
	 *
	 * @param id String
	 * @return MenuItem
	 */
	public MenuItem getMenuItemById(String id)
	{
	    // This group's own id is checked first, so searching for it returns the group itself.
	    if(this.id.equals(id)) return this;
	    
	    if(items == null || items.size() == 0) return null;
	    
	    MenuItem menuItem = null;
	    MenuItem result = null;
	    
	    // Depth-first: a subgroup is searched fully before later siblings, and the loop stops at
	    // the first match.
	    for (int i = 0; result == null && i < items.size(); i++)
	    {
		    menuItem = (MenuItem)items.get(i);
		    if(menuItem instanceof MenuGroup) {
		        result = ((MenuGroup)menuItem).getMenuItemById(id);
		    } else if(menuItem.id.equals(id)) {
		        result = menuItem;
		    }
	    }
	    return result;
	}

	public String getType()
	{
	    return "MenuGroup";
	}

        /**
         * Makes protected so that others from package can call to. 
         */
        protected Object clone()  throws CloneNotSupportedException
        {
            // super.clone copies fields shallowly, so each list is replaced with its own copy.
            // Entries of items are then cloned (subgroups recursively through this method) and, if
            // they had a parent, are repointed to the copy. Help and quick-start entries remain
            // shared between original and copy.
            MenuGroup cloned = (MenuGroup)super.clone();
            cloned.items = (LinkedList)items.clone();
            cloned.helpItems = (LinkedList)helpItems.clone();
            cloned.quickStartHelpItems = (LinkedList)quickStartHelpItems.clone();
	    MenuItem menuItem;
	    for (int i = 0; i < cloned.items.size(); i++) {
		menuItem = (MenuItem)((MenuItem)cloned.items.get(i)).clone();
		cloned.items.set(i, menuItem);
		if(menuItem.parent != null) menuItem.parent = cloned;
	    }
	    return cloned;
	}
	
	/**
	 * Add the item in the end, or if item with the same id as new item id is already in the set
	 * replace only otherwise append. It should be done for quick adding from user startup point.
	 * @param item
	 */
	public void addItem(MenuItem item) 
	{
	    MenuItem obj;
	    // An entry whose non-null id equals the new item's id is replaced in place, keeping its
	    // position. Items with a null id never match and are always appended. For example, adding
	    // id "x" to [a, x, b] yields [a, new x, b].
	    for(int i = 0, s = items.size(); i < s; i++) {
		obj = (MenuItem)items.get(i);
		if(obj.id != null && item.id != null && obj.id.equals(item.id)) {
		    items.set(i, item);
		    return;
		}
	    }
	    items.add(item);
	}
}
