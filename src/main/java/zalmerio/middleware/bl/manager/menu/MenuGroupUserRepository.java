/*
 * Loads the main menu groups from menu.json and keeps only those the current user may see.
 * initialize reuses a model already cached in UserData under "mainMenu". On a miss it parses the
 * file into menuItems, filters them in buildModel and stores the result in that cache. buildModel
 * depends on menuItems, which only the cache-miss path fills, so it must not run before parsing.
 * filter ignores its arguments and returns the model.
 */
package zalmerio.middleware.bl.manager.menu;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.MenuGroupUser.pojo.MenuGroup;
import zalmerio.middleware.common.ZalmeRioResponse;

public class MenuGroupUserRepository extends ModelRepository<MenuGroup[]> {

	private static final Logger log = Logger.getLogger(MenuGroupUserRepository.class);

	/**
	 * Used both as the repository key passed to the superclass and as the UserData cache key.
	 */
	private static final String CACHE_KEY = "mainMenu";

	public static final String MENU_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/menu.json";

	/**
	 * Filled only on a cache miss; stays null when the model comes from the cache.
	 */
	private MenuGroup[] menuItems;


	public MenuGroupUserRepository(UserData userData) {
		super(userData, CACHE_KEY);
	}

	@Override
	public void initialize() throws Exception {
		File menuFile = new File(MENU_FILE_PATH);
		ObjectMapper mapper = new ObjectMapper();
		try {
			// A cached model is reused as is, without re-reading the file or re-running the
			// filters.
			UserData.ModelQueryTuple<MenuGroup[]> modelQueryTuple = getCachedModel(CACHE_KEY);
			if (modelQueryTuple != null) {
				model = modelQueryTuple.getModel();
			} else {
				menuItems = mapper.readValue(menuFile, MenuGroup[].class);
				model = buildModel();

				UserData userData = getUserData();
				// The inherited query is stored alongside the model under the same key.
				userData.storeModel(CACHE_KEY, model, query);
			}

		} catch (JsonParseException e) {
			// Each parse or read failure is logged and rethrown unchanged, so initialize fails and
			// nothing is cached.
			log.error("Error parse main menu json", e);
			throw e;
		} catch (JsonMappingException e) {
			log.error("Error parse main menu json", e);
			throw e;
		} catch (IOException e) {
			log.error("Error parse main menu json", e);
			throw e;
		}
	}

	@Override
	public MenuGroup[] buildModel() {
		List<MenuGroup> filteredItems = new ArrayList<>();

		// May be null; with security enabled a null user receives no menu items.
		UserSecurity user = getUserSecurity();
		boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
		boolean isAgentMode = Configuration.getInstance().isAgentMode();

		PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();

		// Throws if menuItems was never loaded. An item survives only if it passes every check in
		// turn. Its componentId must be null or have a valid license. Its property key must be
		// null, blank or set to true. A demo item is dropped under a demo license, and an
		// agent-mode item in agent mode.
		for (MenuGroup menuItem : menuItems) {

			// 1. Filter the items -> componentId;
			if (menuItem.getComponentId() == null || SiteManagment.getInstance().
					getZalmerioManagment().isComponentLicenseValid(menuItem.getComponentId())) {

				// prop key
				if (menuItem.getPropertyKey() == null
						|| menuItem.getPropertyKey().trim().length() <= 0
						|| propertiesManager.getPropertyAsBoolean(menuItem.getPropertyKey())) {
					// 2. Filter the items -> Demo
					if (!isDemo || !menuItem.isDemo()) {

						// 3. Filter the items -> agentMode
						if (!isAgentMode || !menuItem.isAgentMode()) {
							// With security disabled, every item that passed the earlier checks is
							// shown.
							if(!ZalmerioSecurityManager.getInstance().isEnabled()) {
								filteredItems.add(menuItem);
							} else {
								// A null secure action id is checked as an empty string.
								if(user != null && user.isHavePermission(menuItem.getSecureActionId()==null?"":menuItem.getSecureActionId())) {
									filteredItems.add(menuItem);
								}
							}
						}
					}
				}
			}
		}

		// The result keeps the order of the groups in the file.
		return filteredItems.toArray(new MenuGroup[filteredItems.size()]);
	}




	@Override
	public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
		// Filters, response and query are ignored; the already built model is returned.
		return model;
	}
}
