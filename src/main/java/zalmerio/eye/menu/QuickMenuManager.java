package zalmerio.eye.menu;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.XMLUtil;

/**
 * ZalmeRio Menu Manager.
 * Class represents a menu configuration, from which Quick Access Menu is loaded.
 * 
 */
public class QuickMenuManager {


	/**
	 * The element tag name that refers to the menu object.
	 * Used when saving the object into XML.
	 */
	public final String QUICK_MENUS_TAG="QuickMenus";
	
	
	/**
	 * The file path where the menu is saved/loaded from.
	 */
	protected String filePath=Configuration.ZALMERIO_ROOT_PATH+"conf/menus/quickMenus.xml";
	
	
	/**
	 * The Collection of the quick menu groups
	 */
	List menuGroups;

	/**
	 * Collection of the menus based on id, item.
	 */
	HashMap menuItemsMap = new HashMap();
	
	/**
	 * True if this object is already set, false otherwise. 
	 */
	private boolean loaded=false;
	
	/**
	 * Returns a menu item by its id property, 
	 * 
	 * @param id the menu Item id to find.
	 * 
	 * @return a menu Item by its id property, 
	 */
	public MenuItem getMenuItemById(String id){
		return (MenuItem)menuItemsMap.get(id);
	}
	
	/**
	 * Loads zalmerio menu configuration from default XML file.
	 * 
	 * @param user the user object to pass into processing logic.
	 */
	public void load(UserSecurity user){
		load(filePath,user);
	}
	
	/**
	 * Loads menu from the XML ZalmeRio Menu file passed as a parameter.
	 * 
	 * @param file the XML file that holds an ZalmeRio Menu configuration.
	 * @param user the user object to pass into processing logic.
	 */
	public void load(String file,UserSecurity user){
		// The lookup map is reset before parsing, so a failed load leaves it empty while
		// menuGroups may still hold the previous groups.
		menuItemsMap = new HashMap();
		try {
			Document doc = XMLUtil.parseXML(file);
			NodeList nl = doc.getElementsByTagName(QUICK_MENUS_TAG);
			Element elem = (Element) nl.item(0);
			// With no QuickMenus element the method returns early and loaded stays false.
			if (elem == null)
				return;
			menuGroups = new LinkedList();
			List ilist = XMLUtil.getChildsElementsByTagName(elem, MenuGroup.MENU_GROUP_TAG);
			Element ie = null;
			MenuGroup ig = null;
			for (int i = 0; i < ilist.size(); i++) {
				ie = (Element) ilist.get(i);
				ig = new MenuGroup();
				ig.setConfiguration(ie, user);				
				// Empty groups are skipped, and in demo mode so are groups flagged
				// disable-in-demo.
				if(ig.items.size()>0 
						&& (!ZalmerioLicenseManager.getInstance().isDemo() || !ig.isDisableInDemo())){
					menuGroups.add(ig);
					updateHashMap(ig);
				}
			}	
			loaded=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Returns the root element from the collection of the quick menu groups.
	 * 
	 * @return the root element from the collection of the quick menu groups.
	 */
    public MenuItem getRoot(){
    	// Only the first kept group is treated as root.
    	if(menuGroups!=null && menuGroups.size()>=1)
    		return (MenuGroup)menuGroups.get(0);
    	return null;
    }
    
    
    /**
     * Updates hash map on per item id basis.
     * Creates look-up mechanism.
     * 
     * @param menuGroup the menu group which holds inside sub-items or objects.
     */
    private void updateHashMap(MenuGroup menuGroup){
		// Recursively indexes every nested item by id; duplicate ids keep the last one registered.
		if(menuGroup ==null)return ;
		menuItemsMap.put(menuGroup.id,menuGroup);
    	MenuItem items[] = menuGroup.getItems();
		for(int i=0;i<items.length;i++){
			MenuItem item = items[i];
			menuItemsMap.put(item.id,item);
			if(item instanceof MenuGroup)
				updateHashMap((MenuGroup)item);
		}
	}

    
    /**
     * Basic check method.
     * 
     * @return true if everything was set properly, false otherwise.
     */
	public boolean isLoaded() {
		return loaded;
	}
	
}
