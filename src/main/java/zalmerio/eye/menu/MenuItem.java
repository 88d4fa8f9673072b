package zalmerio.eye.menu;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;

/**
 * Menu tree node. This node (item) can't contains other nodes.
 */
public class MenuItem implements Cloneable
{
	/**
	 * Tag name for plain items; also the fallback type name for getType.
	 */
	public static String MENU_ITEM_TAG = "MenuItem";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String LINK_ATT = "link";
	public static final String ICON_OP_ATT = "iconOpen";
	public static final String ICON_CLS_ATT = "iconClose";
	public static final String ID_ATT = "id";
	public static final String TARGET_ATT = "target";
	public static final String SEC_ACTION_ID_ATT = "secureActionId";
	public static final String COMPONENTS_MASK_ATT = "componentsMask";
	public static final String COMPONENT_VERIFY_ATT = "componentVerify";
    public static final String IMAGE_ATT = "image";
    public static final String COMPONENT_ID_ATT = "componentId";

	/**
	 * This property let to check that property with specific key is
	 * set to true, before displaying component.
	 */
	public static final String PROPERTY_KEY_ATT = "propertyKey";

	/**
	 * This parameter let to check that if build type of product some of given 
	 * as attribute.
	 */
	public static final String BUILD_TYPE_ATT = "buildType"; 

	/**
	 * This property let to force add components withou any 
	 * registered children.
	 */
	public static final String FORCE_DISPLAY_ATT = "forceDisplay";

	public static final String DISABLE_IN_DEMO = "disableInDemo";
	public static final String DISABLE_IN_AGENT_MODE = "disableInAgentMode";

	/**
	 * No flag set; a component with this mask is never displayed. 
	 */
	public static final long NONE_MASK = 0L;

	/**
	 * The component is enabled in all cases checked.
	 */
	public static final long ALL_MASK = 0x1L;

	/**
	 * The component is enabled when a user security context is present.
	 */
	public static final long SECURITY_MASK = 0x2L;

	/**
	 * The component is enabled in cases:<br>
	 * 1. if ZalmeRio member works not on WAR (Tomcat etc.)<br>
	 * and<br>
	 * 2. set in XML to be enabled
	 */
	public static final long STANDALONE_MASK = 0x4L;

	public String name = "";
	public String description = "";
	public String link = "";
	public String iconOp = "";
	public String iconCls = "";
	public String id = "";
	public String actionId = "";
	public String componentVerify = "";
	public String target;
	
	/**
	 * This parameter mask the ability to display members depending on:<br> 
	 * 1. security module enabled flag
	 * 2. standalone/WAR mode flag
	 * 
	 * @see #ALL_MASK
	 * @see #SECURITY_MASK
	 * @see #STANDALONE_MASK
	 */
	public long componentsMask = NONE_MASK;
	public String image = "";

	public String componentId = "";

	/**
	 * This property let to check that property is
	 * set to true, before displaying component.
	 */
	public String propertyKey = "";

	/**
	 * This parameter let to check that if build type of product some of given 
	 * as attribute.
	 */
	public String buildType = ""; 
	
	/**
	 * This property let to force add components withou any 
	 * registered children.
	 */
	public boolean forceDisplay = false;
	public boolean disableInDemo = false;
	public boolean disableInAgentMode = false;

	/**
	 * Parent item in hierarchy of menu tree.
	 */
	public MenuGroup parent;

	public String getActionId()
	{
		return actionId;
	}

	public void setActionId(String actionId)
	{
		this.actionId = actionId;
	}

	/**
	 * Initialize node by configuration element
	 * in XML file (like conf/tree.xml).
	 * @param e
	 */
	public void setConfiguration(Element e)
	{
	    name = e.getAttribute(NAME_ATT);
	    description = e.getAttribute(DESCRIPTION_ATT);
	    link = e.getAttribute(LINK_ATT);
	    iconOp = e.getAttribute(ICON_OP_ATT);
	    iconCls = e.getAttribute(ICON_CLS_ATT);
	    id = e.getAttribute(ID_ATT);
	    // target is null when the attribute is absent, so a missing attribute is not written back
	    // as an empty value.
	    target = e.hasAttribute(TARGET_ATT)? e.getAttribute(TARGET_ATT) : null;

	    componentVerify = e.getAttribute(COMPONENT_VERIFY_ATT);
	    // Empty string becomes null so filters in MenuGroup treat it as "no requirement".
	    if(componentVerify.length() == 0){
		    componentVerify = null;
	    }
	    actionId = e.getAttribute(SEC_ACTION_ID_ATT).trim();
	    
	    String tmp = e.getAttribute(COMPONENTS_MASK_ATT);
	    // A missing mask defaults to ALL_MASK (1), which matches every caller mask since all of
	    // them include bit 1.
	    if(tmp == null || tmp.trim().length() <= 0) {
		componentsMask = ALL_MASK;
	    } else {
		try {
		    // Parsed as int; a value that fails to parse gives NONE_MASK, which hides the item
		    // everywhere.
		    componentsMask = Integer.parseInt(tmp);
		} catch(Exception ex) {
		    componentsMask = NONE_MASK;
		}
	    }
	    
	    image = e.getAttribute(IMAGE_ATT);
	    
	    componentId = e.getAttribute(COMPONENT_ID_ATT);
	    if(componentId != null && componentId.length() == 0){
		    componentId = null;
	    }

	    propertyKey = e.getAttribute(PROPERTY_KEY_ATT);
	    if(propertyKey != null && propertyKey.length() == 0){
		    propertyKey = null;
	    }
	    
	    buildType = e.getAttribute(BUILD_TYPE_ATT);
	    if(buildType != null && buildType.length() == 0){
		    buildType = null;
	    }
	    
	    tmp = e.getAttribute(FORCE_DISPLAY_ATT);
	    // Only the exact lowercase "true" sets the flag; any other value leaves it false.
	    if(tmp != null && tmp.equals("true")){
		    forceDisplay = true;
	    }
	    
	    tmp = e.getAttribute(DISABLE_IN_DEMO);
	    if(tmp != null && tmp.equals("true")){
		    disableInDemo = true;
	    }
	    
	    tmp = e.getAttribute(DISABLE_IN_AGENT_MODE);
	    if(tmp != null && tmp.equals("true")){
		    disableInAgentMode = true;
	    }
	}
	
	/**
	 * Initialize node by configuration element
	 * in XML file (like conf/tree.xml).
	 * @param e
	 * @param us
	 */
	public void setConfiguration(Element e, UserSecurity us, UserEnvironment ue)
	{
	    setConfiguration(e);
	}

	public Element getConfiguration(Document d)
	{
	    Element tmp = d.createElement(getTagName());
	    updateConfiguration(d, tmp);
	    return tmp;
	}

	/**
	 * Updates node by configuration element
	 * in XML file (like conf/tree.xml) on the base of prior loading of configuration file
	 * in order to save it runtime state.
	 * @param d
	 * @param el
	 */
	public void updateConfiguration(Document d, Element el)
	{
	    if(name != null) el.setAttribute(NAME_ATT, name);
	    if(description != null) el.setAttribute(DESCRIPTION_ATT, description);
	    if(link != null) el.setAttribute(LINK_ATT, link);
	    if(iconOp != null) el.setAttribute(ICON_OP_ATT, iconOp);
	    if(iconCls != null) el.setAttribute(ICON_CLS_ATT, iconCls);
	    if(id != null) el.setAttribute(ID_ATT, id);
	    if(target != null) el.setAttribute(TARGET_ATT, target);

	    if(componentVerify != null) el.setAttribute(COMPONENT_VERIFY_ATT, componentVerify);

	    if(actionId != null) el.setAttribute(SEC_ACTION_ID_ATT, actionId);

	    // The mask and forceDisplay are always written, even when they hold default values.
	    el.setAttribute(COMPONENTS_MASK_ATT, String.valueOf(componentsMask));
	    if(image != null) el.setAttribute(IMAGE_ATT, image);

	    if(componentId != null) el.setAttribute(COMPONENT_ID_ATT, componentId);
	    if(propertyKey != null) el.setAttribute(PROPERTY_KEY_ATT, propertyKey);
	    if(buildType != null) el.setAttribute(BUILD_TYPE_ATT, buildType);

	    el.setAttribute(FORCE_DISPLAY_ATT, String.valueOf(forceDisplay));
	    el.setAttribute(DISABLE_IN_DEMO, String.valueOf(disableInDemo));
	    // disableInAgentMode is written only when true, unlike disableInDemo, which is always
	    // written.
	    if(disableInAgentMode) el.setAttribute(DISABLE_IN_AGENT_MODE, String.valueOf(disableInAgentMode));
	}

	protected String getTagName()
	{
	    return MENU_ITEM_TAG;
	}
	
	public boolean isComponentVisible(long mask)
	{
	    // Visible when any bit is shared; example: mask 4 with caller mask 3 gives 0 and the item
	    // is hidden.
	    return (componentsMask & mask) > 0;
	}
	
	/**
	 * Gets the list contains menu components (groups or items) that are ancestors of given
	 * menu item:
	 * Root> Observers > Timers > Add New
	 * @return List  - a list of MenuItem
	 */
	public static List getPathFromRoot(MenuItem menuItem)
	{
		List children = new LinkedList();
		getPathFromRoot(menuItem, children);
		return children;
	}

	/**
	 * Fills the given list with menu components (groups or items) that are ancestors of given
	 * menu item:
	 * Root> Observers > Timers > Add New
	 * @param menuItem MenuItem
	 * @param children List to fill with MenuItem objects
	 */
	public static void getPathFromRoot(MenuItem menuItem, List children)
	{
		// Each ancestor is put at the front, so the list runs from the root down to the given
		// item.
		if(menuItem != null) children.add(0, menuItem);
		if(menuItem != null && menuItem.parent != null) {
			getPathFromRoot(menuItem.parent, children);
		}
	}
	
	/**
	 * Gets node type descriptor (menu item or group).
	 * @return
	 */
	public String getType()
	{
	    return "MenuItem";
	}

	public boolean isForceDisplay()
	{
		return forceDisplay;
	}

	public String getComponentId() {
	    return componentId;
	}

	public void setComponentId(String componentId) {
	    this.componentId = componentId;
	}

	/**
	 * Gets property that should be set ot true before showing component.
	 */
	public String getPropertyKey()
	{
		return propertyKey;
	}

	/**
	 * Sets property that should be set ot true before showing component.
	 * @param propertyKey java.lang.String
	 */
	public void setPropertyKey(String propertyKey)
	{
		this.propertyKey = propertyKey;
	}

	/**
	 * boolean isDisableInDemo.
	 */
	public boolean isDisableInDemo() {
	    return disableInDemo;
	}

	/**
	 * boolean isDisableInAgentMode.
	 */
	public boolean isDisableInAgentMode() {
	    return disableInAgentMode;
	}

	/**
	 * Shallow copy: strings are shared and parent still points to the old group until
	 * MenuGroup.clone resets it.
	 */
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public String getBuildType()
	{
		return buildType;
	}

	public void setBuildType(String buildType)
	{
		this.buildType = buildType;
	}
}
