/*
 * Builds the main menu for one user: the constructor reads every menu group from a JSON file,
 * keeps those that pass license, property, demo, agent-mode, security and permission checks, and
 * stores the result in the user's data under "mainMenu". Each kept group is a clone rebuilt with
 * only the sub-items the user may see. The constructor runs initialize at once, so a query passed
 * later through setQuery reaches storeModel only when initialize is called again.
 */
package zalmerio.middleware.bl.manager.administration.MenuGroupUser;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.MenuGroupUser.pojo.MenuGroup;
import zalmerio.middleware.bl.manager.menu.MenuGroupUserRepository;

public class MenuGroupUserHelper {

    private static final Logger log = Logger.getLogger(MenuGroupUserRepository.class);

    private static final String CACHE_KEY = "mainMenu";

    public static final String MENU_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/menu.json";
    private static final String SECURITY_LABLE = "manager.navigation.labels.security";
    private static final String SYSTEM_LABEL = "manager.navigation.labels.system";
    /**
     * The menuItems always hold all the menu items
     */
    private MenuGroup[] menuItems;
    UserData userData;

    /**
     * The model will hold the fixed and the filtered menu by the user permissions
     */
    protected MenuGroup[] model;

    /**
     * Passed with the model to storeModel; null during the constructor's initialize.
     */
    private LoadingQuery query;

    /**
     * Initialization failures, such as a missing or malformed menu file, are only logged, leaving
     * model null.
     */
    public MenuGroupUserHelper(UserData userData){
        this.userData = userData ;
        try {
            initialize();
        }
        catch (Exception e){
            log.error("unable to initialize : " , e );
        }

    }

    public void initialize() throws Exception {
        File menuFile = new File(MENU_FILE_PATH);
        ObjectMapper mapper = new ObjectMapper();
        menuItems = mapper.readValue(menuFile, MenuGroup[].class);
        // buildModel walks menuItems, so the file must be read first.
        model = buildModel();
        userData.storeModel(CACHE_KEY, model, query);
    }

    public MenuGroup[] buildModel() {
        List<MenuGroup> filteredItems = new ArrayList<>();
        UserSecurity user = userData.getUserContext().getUser();
        boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
        boolean isAgentMode = Configuration.getInstance().isAgentMode();
        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();

        for (MenuGroup menuItem : menuItems) {
            // Groups tied to a component are dropped when that component's license is not valid.
            if (menuItem.getComponentId()!=null && !SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(menuItem.getComponentId())) {
                continue;
            }

            // A non-blank property key works as a switch: the group shows only when that property
            // reads true.
            if (menuItem.getPropertyKey()!=null && menuItem.getPropertyKey().trim().length()>0 && !propertiesManager.getPropertyAsBoolean(menuItem.getPropertyKey())) {
                continue;
            }

            // Demo and agent-mode flags mark groups to hide while the license is a demo or agent
            // mode is on.
            if (isDemo && menuItem.isDemo()) {
                continue;
            }

            if (isAgentMode && menuItem.isAgentMode()) {
                continue;
            }

            // Secure-only groups need a logged-in user.
            if(user==null && menuItem.isShowInSecureOnly())
                continue;
            boolean isSecurityEnabled = ZalmerioSecurityManager.getInstance().isEnabled();
            if(menuItem.getLabel().equals(SECURITY_LABLE) && !isSecurityEnabled)
                continue;

            // Unless file content support is on, the file editor entry leaves the System group's
            // submenu when security is off or the user is an admin; this edits the loaded group
            // before cloning.
            if(menuItem.getLabel().equals(SYSTEM_LABEL) && !propertiesManager.getPropertyAsBoolean("support.fileContent.enabled",false) &&
                    (!isSecurityEnabled || userData.getUserContext().isAdmin()))
                menuItem.getSubmenu().removeIf(sm -> sm.getLabel().equals("manager.navigation.labels.system.sub.labels.fileeditor"));

            // With security on, the user needs the group's secure action permission; a null action
            // id is checked as an empty string.
            if (isSecurityEnabled && (user==null||!user.isHavePermission(menuItem.getSecureActionId() == null ? "" : menuItem.getSecureActionId())))
                continue;

            MenuGroup item = getMenuGroupWithSubItems(menuItem, (MenuGroup) menuItem.clone(), user);
            if (item == null)
                continue;
            // A group meant to have sub-items is dropped when its rebuilt clone reports nothing
            // the user can see.
            if (menuItem.isHasSubMenu() && item.isItemSubMenuEmpty(user))
                continue;

            filteredItems.add(item);
        }

        return filteredItems.toArray(new MenuGroup[filteredItems.size()]);
    }
    /**
     * Returns null when security is on and the permission is missing, the clone unchanged for a
     * leaf, otherwise the clone with each permitted child, itself rebuilt, added. A child of type
     * "group" is added only if it has its own sub-items, so empty nested groups vanish.
     */
    private MenuGroup getMenuGroupWithSubItems(MenuGroup menuItem, MenuGroup clonedItem, UserSecurity user) {
        if (ZalmerioSecurityManager.getInstance().isEnabled() && (user==null||!user.isHavePermission(menuItem.getSecureActionId() == null ? "" : menuItem.getSecureActionId())))
            return null;

        if (clonedItem != null && StringUtil.isNotEmpty(clonedItem.getFrameUrl())) {
            String frameUrl = clonedItem.getFrameUrl();
            clonedItem.setFrameUrl(frameUrl);
        }

        if (!menuItem.isHasSubMenu())
            return clonedItem;

        for (MenuGroup childItem : menuItem.getSubmenu()) {

            MenuGroup item = getMenuGroupWithSubItems(childItem, (MenuGroup) childItem.clone(), user);
            if (item == null)
                continue;

            if (item.getType() == null || !item.getType().equals("group") || item.isHasSubMenu()) {
                clonedItem.addSubMenuItem(item);
            }

        }

        return clonedItem;
    }


    private void filterChildItems(MenuGroup item, List<MenuGroup> menu, UserSecurity user) {
        if (!item.isHasSubMenu()) {
            menu.add(item);
            return;
        }
        MenuGroup cloneItem = item.isCloned() ? item : (MenuGroup) item.clone();
        for (MenuGroup menuItemChild : item.getSubmenu()) {
            if (menuItemChild.isHasSubMenu()) {
                filterChildItems(cloneItem, menu, user);
            }

            if (user!=null || user.isHavePermission(menuItemChild.getSecureActionId() == null ? "" : menuItemChild.getSecureActionId())){
                cloneItem.addSubMenuItem(menuItemChild);
            }
        }

        if (cloneItem.isHasSubMenu())
            menu.add(cloneItem);
    }


    /**
     * Has effect only when initialize runs again, since the constructor already stored the model.
     */
    public void setQuery(LoadingQuery query){
        this.query = query ;
    }

    public MenuGroup[] getModel() {
        return model;
    }

    /**
     * Replaces only this field; it does not call storeModel again.
     */
    public void setModel(MenuGroup[] model) {
        this.model = model;
    }
}
