/*
 * Holds a component's management page, logo image key and management menu path, read from one XML
 * element. The menu manager is created lazily from that path.
 */
package zalmerio.eye.managment;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.menu.MenuManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.XMLUtil;

public class ComponentManagement {
	protected Logger log = Logger.getLogger(getClass());
	public static String COMP_MANAGE_TAG = "ComponentManagement";
	public static final String MNG_PAGE_ATT = "managementPage";
	public static final String SRC_ATT = "src";
	public static final String LOGO_IMG_KEY_ATT = "logoImageKey";
	
	protected String managementPage;
	protected MenuManager managementMenu;
	protected String managePath = null;
	protected String logoImageKey = null;
	
	public void setConfiguration(Element elem, UserSecurity user) {
		// Both are reset so that a later call with a null element leaves no earlier path or menu
		// behind.
		managePath = null;
		managementMenu = null;
		if (elem != null) {
			managePath = XMLUtil.getAttribute(elem, SRC_ATT, null);
			// The src path is resolved under the root path. A missing file is logged, and the
			// unresolved value is kept.
			File file = new File(Configuration.ZALMERIO_ROOT_PATH + managePath);
			if (file.exists()) {
				managePath = file.getAbsolutePath();
			}				
			else {
				log.error("Zalmerio Application management menu path doesn't exists - " + file.getAbsolutePath());
			}			
		}
		
		managementPage = XMLUtil.getAttribute(elem, MNG_PAGE_ATT, null);
		logoImageKey = XMLUtil.getAttribute(elem, LOGO_IMG_KEY_ATT, null);
	}
	
	public String getManagementPage()
	{
		return managementPage;
	}
	
	public MenuManager getMenuManager()
	{
		// Created once from managePath on first use; setConfiguration clears it.
		if (managementMenu==null)
		{
			managementMenu = new MenuManager(managePath);
		}
		
		return managementMenu;
	}
	
	public String getLogoImageKey() {
		return logoImageKey; 
	}
}
