/*
 * Builds a component's menu groups, visibility, top-menu file path and page and image settings
 * from one XML element. The groups are filtered by the given user's permissions and by the demo
 * license. setConfiguration must run before the getters, because it fills every field. getTopMenu
 * then builds its menu lazily from the path resolved during configuration. License checks go
 * through the site-wide management singleton.
 */
package zalmerio.eye.managment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.ComponentMenu;
import zalmerio.eye.menu.MenuGroup;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.XMLUtil;

public class ApplicationComponent
{
	protected Logger log = Logger.getLogger(getClass());
	public static String APP_COMP_TAG = "ApplicationComponent";
	public static String TOP_MENU_TAG = "TopMenu";
		
	public static final String CLASS_ATT = "classKey";
	public static final String NAME_ATT = "name";
	public static final String ID_ATT = "id";
	public static final String IS_VISIBLE_ATT = "isVisible";
	public static final String SRC_ATT = "src";
	public static final String MAIN_PAGE_ATT = "mainPage";
	public static final String COMP_IMAGE = "compImage";
	public static final String SELECTED_COMP_IMAGE = "selectedCompImage";
	public static final String COMP_DISABLED_IMAGE = "compDisabledImg";
	protected String name="";
	protected String id="";
	protected boolean isVisible=true;
	protected ComponentMenu topMenu;
	protected String menuPath=null;
	protected String mainPage;
	protected String compImage;
	protected String selectedCompImage;
	protected String compDisabledImg;
	/**
	 * Holds the groups kept by setConfiguration. The list is not cleared there, so configuring the
	 * same instance twice appends a second set of groups.
	 */
	protected ArrayList menues = new ArrayList();
		
	public ApplicationComponent()
	{
	}
	
	public Element getConfiguration(Document doc)
	{
		return null;
	}
	
	public void setConfiguration(Element elem, UserSecurity user)
	{
		this.name= elem.getAttribute(NAME_ATT);
		this.id= elem.getAttribute(ID_ATT);
		// Starts from the attribute, which is true when absent; the group loop below can only turn
		// it off.
		this.isVisible= XMLUtil.getAttribute(elem, IS_VISIBLE_ATT, true);
		List groupElems = XMLUtil.getChildsElementsByTagName(elem, MenuGroup.MENU_GROUP_TAG);
		Element groupElem = null;
		MenuGroup group = null;
		for (int i=0; i<groupElems.size(); i++)
		{
			groupElem = (Element)groupElems.get(i);
			group = new MenuGroup();
			group.setConfiguration(groupElem, user);
			
			// A null user counts as having every permission, so no group is dropped for lack of
			// rights.
			boolean groupPerm = ( user == null ? true : user.isHavePermission(group.getActionId()) );			
			
			// In demo mode, groups flagged as disabled for demo are skipped outright and have no
			// effect on visibility.
			if (ZalmerioLicenseManager.getInstance().isDemo() && group.isDisableInDemo())
			{
				continue;
			}
			else if ( groupPerm || group.items.size() > 0 )
			{
				// A group is kept if the user may open it or it still holds items. Otherwise the
				// whole component is hidden, so one denied empty group among three permitted ones
				// hides it.
				menues.add(group);
			}
			else
			{
				// make component invisible
				isVisible = false;
			}
		}
		
		Element menuElem = XMLUtil.getElementByTagName(elem, TOP_MENU_TAG);
		// These are reset so that reconfiguring without a TopMenu element drops any earlier path
		// and cached menu.
		menuPath=null;
		topMenu = null;
		if (menuElem != null)
		{
			menuPath = XMLUtil.getAttribute(menuElem, SRC_ATT, null);			
			// src is taken relative to the root path. If that file is missing, the error is logged
			// and menuPath keeps the unresolved value.
			File file = new File(Configuration.ZALMERIO_ROOT_PATH + menuPath);
			if (file.exists())
			{
				menuPath = file.getAbsolutePath();
			}				
			else
			{
				log.error("Application menu path doesn't exists - " + file.getAbsolutePath());
			}
		}
		
		mainPage = XMLUtil.getAttribute(elem, MAIN_PAGE_ATT, null);
		compImage = XMLUtil.getAttribute(elem, COMP_IMAGE, null);
		selectedCompImage = XMLUtil.getAttribute(elem, SELECTED_COMP_IMAGE, null);
		compDisabledImg = XMLUtil.getAttribute(elem, COMP_DISABLED_IMAGE, null);				
	}
	
	public List getMenuGroupList(UserSecurity user)
	{
		return menues;				
	}
	
	public boolean isValid(UserSecurity user)
	{
		// Validity depends only on the license for this component's id.
		return SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(getId());
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public boolean isVisible()
	{
		return isVisible;
	}
	
	public ComponentMenu getTopMenu()
	{	
		// The menu is built on the first call from menuPath, which is null when no TopMenu element
		// was configured, and reused afterwards.
		if (topMenu==null)
		{
			topMenu = new ComponentMenu(menuPath);
		}
		
		return topMenu;
	}	

	public String getMainPage()
	{
		return mainPage;
	}
	
	public String getCompDisabledImg() {
		return compDisabledImg;
	}
	
	public String getCompImage() {
		return compImage;
	}
	
	public String getSelectedCompImage() {
		return selectedCompImage;
	}
}
