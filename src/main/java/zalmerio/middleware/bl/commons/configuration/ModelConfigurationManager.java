/*
 * Loads UI model configurations, action responses and UI mapping properties from files under the
 * root path when the singleton is first requested, then answers lookups from that in-memory state.
 * Startup reads modelsUI.json and actions.json, then walks conf/resources: JSON files in views
 * folders go into the model map, and mappings folders are merged into default and user property
 * sets. A resource lookup that misses the map reads a JSON file, but only one that resolves inside
 * the resources directory. Action filtering combines user permissions, the admin-mode property and
 * whether web security is on.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;

public class ModelConfigurationManager
{
	private static final Logger log = Logger.getLogger(ModelConfigurationManager.class);

	private static final String MODEL_CONF_FILE = "modelsUI.json";
	private static final String ACTION_RES_CONF = "actions.json";

	private static final String MODELS_CONF_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/models/" + MODEL_CONF_FILE;
	private static final String ACTION_RES_CONF_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/models/" + ACTION_RES_CONF;

	private static final String RESOURCES = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/";

	private static ModelConfigurationManager instance;

	/**
	 * Static and set once by the constructor from initialize; false before the first getInstance
	 * call and when any startup read threw.
	 */
	private static boolean isInitialized;

	/**
	 * Keyed by the keys in modelsUI.json; views files then add entries under their module name,
	 * replacing any entry with the same key.
	 */
	private Map<String, ModelConfiguration> modelsConfing;
	private ActionResponse[] actionsResponse;

	/**
	 * Filled from .prop files and .user files respectively; when two files share a key, the file
	 * read later wins, and read order follows listFiles.
	 */
	private Properties defaultUIMapping = new Properties();
	private Properties userUIMapping = new Properties();

	private ModelConfigurationManager()
	{
		isInitialized = initialize();
	}

	/**
	 * The model map must be assigned before the resource walk, which puts into it; if actions.json
	 * fails, the walk never runs and both mapping sets stay empty.
	 */
	private boolean initialize()
	{
		ObjectMapper mapper = new ObjectMapper();

		TypeReference<HashMap<String, ModelConfiguration>> modelConfRef = new TypeReference<HashMap<String, ModelConfiguration>>()
		{
		};

		TypeReference<ActionResponse[]> actionResRef = new TypeReference<ActionResponse[]>()
		{
		};

		try
		{
			this.modelsConfing = mapper.readValue(new File(MODELS_CONF_PATH), modelConfRef);
			this.actionsResponse = mapper.readValue(new File(ACTION_RES_CONF_PATH), actionResRef);
			poplateJSONs(mapper);
			return true;
		}
		catch (JsonParseException e)
		{
			log.error("Could not parse " + MODEL_CONF_FILE, e);
		}
		catch (JsonMappingException e)
		{
			log.error("Could not parse " + MODEL_CONF_FILE, e);
		}
		catch (IOException e)
		{
			log.error("Could not parse " + MODEL_CONF_FILE, e);
		}
		return false;
	}

	private void poplateJSONs(ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException
	{
		File resources = new File(RESOURCES);
		if (resources.exists())
		{
			poplateJSONs(resources, mapper);
		}
	}

	// Walks the resources tree: "views" folders hold model JSONs, "mappings" folders hold UI mapping properties
	private void poplateJSONs(File dir, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException
	{
		// Only folders named exactly views or mappings are read, and their subfolders are never
		// entered; any other folder is searched only for subfolders. Example:
		// resources/a/views/x.json loads, resources/a/views/old/y.json does not.
		if (dir.getName().equals("views"))
		{
			File[] files = dir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory() == false && files[i].getName().endsWith(".json"))
					{
						try
						{
							// A bad view file is logged and skipped, whereas an unreadable mapping
							// file throws and makes initialize return false; a JSON null literal
							// reads as null, hence the check.
							ModelConfiguration container = mapper.readValue(files[i], ModelConfiguration.class);
							if (container != null)
							{
								this.modelsConfing.put(container.getModuleName(), container);
							}
						}
						catch (Exception e)
						{
							log.error("Failed to load model configuration for file " + files[i], e);
						}

					}
				}
			}
		}
		else if (dir.getName().equals("mappings"))
		{

			File[] files = dir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory() == false)
					{
						FileInputStream fis = null;
						if (files[i].getName().endsWith(".prop"))
						{
							fis = new FileInputStream(files[i]);
							Properties temp = new Properties();
							temp.load(fis);
							this.defaultUIMapping.putAll(temp);
						}
						else if (files[i].getName().endsWith(".user"))
						{
							fis = new FileInputStream(files[i]);
							Properties temp = new Properties();
							temp.load(fis);
							this.userUIMapping.putAll(temp);
						}
						if (fis != null)
						{
							fis.close();
						}

					}
				}
			}
		}
		else
		{
			File[] files = dir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
					{
						poplateJSONs(files[i], mapper);
					}
				}
			}
		}
	}

	public static ModelConfigurationManager getInstance()
	{
		// The first call performs all file loading; a failed load still returns an instance, so
		// callers check isInitialized.
		if (instance == null)
		{
			instance = new ModelConfigurationManager();
		}

		return instance;
	}

	public ModelConfiguration getModelConfigurationByKey(String key) throws Exception
	{
		return this.modelsConfing.get(key);
	}

	public static boolean isInitialized()
	{
		return isInitialized;
	}

	public Header[] getHeaders(String modelConfKey) throws Exception
	{
		// The key must name a loaded configuration, since the overload below calls getHeaders on
		// it without a null check.
		ModelConfiguration modelConf = this.getModelConfigurationByKey(modelConfKey);
		return getHeaders(modelConf);
	}

	public Header[] getHeaders(ModelConfiguration modelConf)
	{
		return modelConf.getHeaders();
	}

	/**
	 * Builds a new list; null input gives an empty list. An action is dropped when the user lacks
	 * its action key, when it is admin-mode-only and the admin check fails, or when web security
	 * is off and it is security-only. Surviving groups have their children filtered the same way,
	 * recursively.
	 */
	public List<Action> updateActionsWithSecurity(Action[] actions, UserContext userContext)
	{
		List<Action> result = new ArrayList<>();
		if (actions == null)
		{
			return result;
		}

		UserSecurity user = userContext == null ? null : userContext.getUser();
		for (Action action : actions)
		{
			boolean isHaveAdminModePermission = true;
			if (action.getInAdminModeOnly() != null && action.getInAdminModeOnly())
			{
				boolean isSecurity = userContext != null && userContext.getUser() != null;
				// With no context or no user, everyone counts as admin, so only
				// data.store.adminMode decides. Example: userContext null gives isSecurity false,
				// isAdmin true, permission equal to the property.
				boolean isAdmin = isSecurity == false || userContext.isAdmin();
				isHaveAdminModePermission = isAdmin && Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("data.store.adminMode");
			}
			boolean isHavePrem = user == null || user.isHavePermission(action.getActionKey());
			if (isHavePrem == false || isHaveAdminModePermission == false
					|| (WebSecurityManager.getInstance().isSecurityEnabled() == false && action.isShowInSecurityOnly()))
			{
				continue;
			}

			if (action instanceof ActionGroup)
			{
				Action[] filteredActions = filterActionsWithSecurity(action);
				if (filteredActions != null && filteredActions.length > 0)
				{
					List<Action> list = updateActionsWithSecurity(filteredActions, userContext);
					filteredActions = list == null ? filteredActions : list.toArray(new Action[list.size()]);
				}

				if (filteredActions != null)
				{
					try
					{
						// Filtered children are set on the clone, leaving the passed-in group's
						// own array in place; if cloning fails the group is skipped.
						action = (ActionGroup) action.clone();
						((ActionGroup) action).setActions(filteredActions);
					}
					catch (Exception e)
					{
						log.error("Failed to clone action group " + action.getActionType(), e);
						continue;
					}
				}
				// Drops groups with no remaining children, including those whose child array was
				// null and so were never cloned.
				if (((ActionGroup) action).getActions() == null || ((ActionGroup) action).getActions().length == 0)
				{
					continue;
				}
			}

			result.add(action);
		}
		return result;

	}

	/**
	 * Checks only the user's permission per action key, with no admin-mode, security-only or group
	 * handling, and omits keys left empty. Example: {toolbar:[a,b]} where the user lacks b gives
	 * {toolbar:[a]}; lacking both drops toolbar.
	 */
	public Map<String, Action[]> updateActionsWithSecurity(Map<String, Action[]> actions, UserContext userContext)
	{
		Map<String, Action[]> result = new HashMap<>();
		if (actions == null)
		{
			return result;
		}
		UserSecurity user = userContext == null ? null : userContext.getUser();
		Iterator<Map.Entry<String, Action[]>> it = actions.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Action[]> pair = it.next();
			Action[] actionsObjs = pair.getValue();
			List<Action> filteredActions = new ArrayList<>();
			for (Action action : actionsObjs)
			{
				boolean isHavePrem = user == null || user.isHavePermission(action.getActionKey());
				if (isHavePrem == false)
				{
					continue;
				}

				filteredActions.add(action);
			}

			if (filteredActions.size() > 0)
			{
				result.put(pair.getKey(), filteredActions.toArray(new Action[filteredActions.size()]));
			}
		}

		return result;
	}

	/**
	 * A file read on a map miss is returned but not stored, so each miss reads the file again.
	 */
	public ModelConfiguration getModelConfigurationByResource(String resource) throws Exception
	{
		ModelConfiguration modelConf = modelsConfing.get(resource);
		if (modelConf == null)
		{
			modelConf = loadFile(resource, ModelConfiguration.class);
		}
		return modelConf;
	}

	/**
	 * The path is relative to the resources directory; returns null when it resolves outside it or
	 * names no existing file, and JSON errors propagate.
	 */
	public <M> M loadFile(String path, Class<M> cls) throws Exception
	{
		ObjectMapper mapper = new ObjectMapper();
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + path);
		if (!isUnderResources(f))
		{
			return null;
		}
		if (f.exists())
		{
			return mapper.readValue(f, cls);
		}

		return null;
	}

	private static boolean isUnderResources(File f)
	{
		// Normalizing resolves .. segments before the prefix test, and Path.startsWith compares
		// whole name elements, so a sibling like resources2 fails. Example: views/../../x resolves
		// to conf/x and is rejected.
		java.nio.file.Path base = new File(RESOURCES).getAbsoluteFile().toPath().normalize();
		java.nio.file.Path target = f.getAbsoluteFile().toPath().normalize();
		return target.startsWith(base);
	}

	public String getUIMappingValue(String mappingKey)
	{
		return getUIMappingValue("", mappingKey, null);
	}

	public String getUIMappingValue(String mappingPrefix, String mappingKey)
	{
		return getUIMappingValue(mappingPrefix, mappingKey, null);
	}

	/**
	 * Prefix and key are joined with no separator, so prefix grid. and key title look up
	 * grid.title; user mappings win over defaults, and defaultValue, possibly null, is returned
	 * when neither has the key.
	 */
	public String getUIMappingValue(String mappingPrefix, String mappingKey, String defaultValue)
	{
		String result = this.userUIMapping.getProperty(mappingPrefix + mappingKey);
		if (result == null)
		{
			result = this.defaultUIMapping.getProperty(mappingPrefix + mappingKey);
			if (result == null)
			{
				result = defaultValue;
			}
		}
		return result;
	}

	/**
	 * Keeps every child unless web security is off and the child is security-only; null when the
	 * group has no child array. Deeper levels are handled by the caller's recursion.
	 */
	private Action[] filterActionsWithSecurity(Action action)
	{
		ActionGroup actionGroup = (ActionGroup) action;
		if (actionGroup.getActions() != null)
		{
			List<Action> filteredActions = new ArrayList<>();
			for (Action actionChild : actionGroup.getActions())
			{
				if (WebSecurityManager.getInstance().isSecurityEnabled() || !actionChild.isShowInSecurityOnly())
				{
					filteredActions.add(actionChild);
				}
			}

			return filteredActions.toArray(new Action[filteredActions.size()]);
		}
		return null;
	}
}
