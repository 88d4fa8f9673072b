/*
 * Loads layout definitions from JSON files under a user folder and a system folder below the
 * layout root; for the same id, the user copy is found first. One instance, created on the first
 * getInstance call, can keep layouts in a Guava cache whose size and lifetimes come from
 * configuration. Whether the cache is used is read from configuration on each call, and lookups
 * read from disk when it is off. updateLayoutWithUserContext passes a layout and a JSON summary of
 * the user's permissions and settings through a script function, then parses the result back into
 * a layout. If any step fails it keeps the input layout.
 */
package zalmerio.middleware.bl.commons.layout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptInfo;
import zalmerio.eye.util.script.ZalmerioScriptUtilInfo;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;
import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.common.RestUtils;

public class LayoutsManager
{
	/**
	 * Parent of the user and system folders; single lookups read the file named by the layout id
	 * plus .json.
	 */
	public static final String LAYOUT_ROOT_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/layout/";
	/**
	 * Key of the adjusting script inside the layouts script group; the next constant names the
	 * function called in it.
	 */
	public static final String ADJUST_LAYOUT_TO_CONTEXT_SCRIPT_INFO_KEY = "adjustLayoutToContext.js";
	public static final String ADJUST_LAYOUT_TO_CONTEXT_FUNCTION_NAME = "adjustLayoutToContextFunction";
	/**
	 * Also used as the script group name in updateLayoutWithUserContext.
	 */
	public static final String LAYOUTS_CACHE_NAME = "layouts";
	
	private static volatile LayoutsManager current;

	static Logger log = Logger.getLogger(LayoutsManager.class);


	/**
	 * Double-checked lock: init runs on a local instance before it is published, so no thread sees
	 * a half-loaded cache. The current field is volatile.
	 */
	public static LayoutsManager getInstance()
	{
		if (current == null)
		{
			synchronized (LayoutsManager.class)
			{
				if (current == null)
				{
					LayoutsManager temp = new LayoutsManager();
					temp.init();
					current = temp;
				}
			}
		}
		return current;
	}

	private LayoutsManager()
	{
	}
	
	
	/**
	 * Maps layout id to layout; stays null when caching was off at init.
	 */
	private Cache<String, Layout> cachedLayouts = null;
	
	/**
	 * Preloads every layout into the cache. Reading user layouts before system ones and keeping the
	 * first layout for an id means the user layout wins here, as getLayoutById checks the user
	 * folder first.
	 */
	private void init()
	{
		if (isCacheEnabled())
		{
			initCache();
			List<Layout> allLayouts = getAllLayouts();
			allLayouts.forEach(l -> cachedLayouts.asMap().putIfAbsent(l.getId(), l));
		}
	}

	/**
	 * Reads both folders in full on every call, and two layouts with the same id both stay in the
	 * list.
	 */
	private List<Layout> getAllLayouts() {
		List<Layout> ret = readLayoutsFromFolder("user");
		List<Layout> layoutsFromSystem = readLayoutsFromFolder("system");
		ret.addAll(layoutsFromSystem);
		return ret;
	}


	private void initCache()
	{
		// Each limit falls back to 1000 when its property is unset. With the defaults, an entry
		// expires 1000 seconds after being written or 1000 seconds after its last access,
		// whichever comes first.
		cachedLayouts = CacheBuilder.newBuilder()
				.maximumSize(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("layout.cache.maxSize", 1000))
				.expireAfterWrite(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("layout.cache.expireAfterWriteInSeconds", 1000), TimeUnit.SECONDS)
				.expireAfterAccess(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("layout.cache.expireAfterAccessInSeconds", 1000), TimeUnit.SECONDS)
				.removalListener(removalNotification ->{
					Layout value = (Layout) removalNotification.getValue();
				})
				.build();
	}

	/**
	 * Returns null for an empty group id. With the cache on, layouts missing from it are read from
	 * the folders and cached first, so evicted or expired entries are not missed.
	 */
	public Set<Layout> getLayoutsByGroupId(String groupId)
	{
		if (StringUtil.isEmpty(groupId))
		{
			return null;
		}
		
		Collection<Layout> values;
		if (isCacheEnabled())
		{
			getAllLayouts().forEach(l -> cachedLayouts.asMap().putIfAbsent(l.getId(), l));
			values = cachedLayouts.asMap().values();
		}
		else
		{
			values = getAllLayouts();
		}
		
		// Builds a new set on each call, matching group ids with equals, so layouts with a null
		// group id never match.
		Set<Layout> collect = values.stream().filter(l -> groupId.equals(l.getGroupId())).collect(Collectors.toSet());
		return collect;
	}

	public Layout getLayoutById(String id)
	{
		Layout layoutForId = null;
		if (isCacheEnabled())
		{
			try
			{
				// On a miss, the layout is loaded from disk. Guava rejects a null from the loader,
				// so an id found in neither folder ends in the catch below and is read from disk
				// again.
				return cachedLayouts.get(id, () -> readLayoutFromDisk(id));
			}
			catch (Exception e)
			{
				log.error("failed to execute cache calucaltion", e);
			}
		}
		// Reached when caching is off or the cached load threw.
		layoutForId = readLayoutFromDisk(id);

		return layoutForId;
	}

	/**
	 * Tries the user folder, then the system folder. An exception while reading the user copy is
	 * caught here too, so the system copy is not tried and null is returned.
	 */
	private static Layout readLayoutFromDisk(String layoutId) {
		Layout layoutForId = null;
		try
		{
			layoutForId = readSingleLayoutFromUser(layoutId);
			if (layoutForId == null)
			{
				layoutForId = readSingleLayoutFromSystem(layoutId);
			}
		}
		catch (Exception e)
		{
			log.error("Could not parse search config to json: " + layoutId, e);
		}
		return layoutForId;
	}

	private static Layout readSingleLayoutFromUser(String layoutId) throws Exception
	{
		return readSingleLayoutInFolder("user", layoutId);
	}

	private static Layout readSingleLayoutFromSystem(String layoutId) throws Exception
	{
		return readSingleLayoutInFolder("system", layoutId);
	}

	private static Layout readSingleLayoutInFolder(String folderName, String layoutId) throws Exception
	{
		Path folderPath = Paths.get(LAYOUT_ROOT_PATH, folderName).toAbsolutePath().normalize();
		Path pathToFile = Paths.get(LAYOUT_ROOT_PATH, folderName, layoutId + ".json").toAbsolutePath().normalize();
		// Both paths are normalized before the check. An id such as "../system/a" read from the
		// user folder resolves outside it and returns null instead of being read, and so does a
		// path that names the folder itself.
		if (!pathToFile.startsWith(folderPath) || pathToFile.equals(folderPath))
		{
			return null;
		}
		if (!Files.exists(pathToFile))
		{
			return null;
		}
		return readLayoutFromFile(pathToFile);
	}

	/**
	 * Reads every regular file whatever its extension and skips subfolders. A missing or empty
	 * folder gives an empty list, and a file that parses to null is logged and left out.
	 */
	private List<Layout> readLayoutsFromFolder(String parentFolder)
	{
		Path pathToParentFolder = Paths.get(LAYOUT_ROOT_PATH, parentFolder);
		File folder = pathToParentFolder.toFile();
		if (!folder.exists())
		{
			return new ArrayList<>();
		}
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null || listOfFiles.length == 0)
		{
			return new ArrayList<>();
		}
		List<Layout> ret = new ArrayList<>();
		for (File file : listOfFiles) {
			if (file.isFile()) 
			{
				Layout layout = readLayoutFromFile(file);
				if (layout == null)
				{
					log.error("failed to read layout from the file " + file);
				}
				else
				{
					ret.add(layout);
				}
			}
		}
		return ret;
	}

	private static Layout readLayoutFromFile(File file) {
		if (file == null)
		{
			return null;
		}
		return readLayoutFromFile(file.toPath());
	}

	private static Layout readLayoutFromFile(Path path) {
		if (path == null)
		{
			return null;
		}
		return (Layout) JSONUtil.parseJSONWithMapper(Layout.class, path.toString());
	}

	/**
	 * Looks up the script group and wrapper on each call. A wrapper without script info gets a
	 * fresh ZalmerioScriptUtilInfo through init before use. Without the group or the wrapper, the
	 * layout is returned as given.
	 */
	public Layout updateLayoutWithUserContext(Layout layout, UserContext userContext)
	{
		ZalmerioScriptWrapper wrapper = null;
		ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper(LAYOUTS_CACHE_NAME);
		if(groupWrapper != null)
		{
			wrapper = groupWrapper.getScriptInfo(ADJUST_LAYOUT_TO_CONTEXT_SCRIPT_INFO_KEY);
			if(wrapper != null)
			{
				ZalmerioScriptInfo info = wrapper.getInfo();
				if(info == null)
				{
					info = new ZalmerioScriptUtilInfo();
					wrapper.init(info);
				}
			}
		}

		if(wrapper!=null && wrapper.getInfo()!=null)
		{
			try
			{
				// The layout and the context go to the script as JSON strings, and the function
				// has to return a JSON string for a Layout. A non-string result fails the cast, is
				// logged by the second catch, and the input layout is kept.
				ObjectMapper mapper = new ObjectMapper();
				ObjectNode layoutContext = mapper.createObjectNode();
				fillLayoutContextObject(layoutContext, userContext);
				String layoutObjectAsString = mapper.writeValueAsString(layout);
				String contextObjectAsString = mapper.writeValueAsString(layoutContext);
				Object[] data=new Object[] {layoutObjectAsString,  contextObjectAsString};

				String resultOfScript =  (String)wrapper.getInfo().invokeFunction(ADJUST_LAYOUT_TO_CONTEXT_FUNCTION_NAME, data);
				// The layout is replaced only after the script output parses.
				layout = mapper.readValue(resultOfScript, Layout.class);
			}
			catch (IOException e)
			{

				log.error("either the parsing to and from json, or the response from the script wasn't well structured, returning layout as is ", e);
			}
			catch (Exception e)
			{
				log.error("running the scriptFailed returning layout as is ", e);
			}

		}
		return layout;
	}

	/**
	 * Permission flags are added only when there is a user context, and isAdmin only when that
	 * context has a user. Development mode, security state and the license feature string are
	 * added in every case.
	 */
	private static void fillLayoutContextObject(ObjectNode  layoutContext, UserContext  userContext){
		RestUtils restUtils = RestUtils.getInstance();
		if(userContext!=null){
			UserSecurity userSecurity = userContext.getUser();
			layoutContext.put("hasEditDashboardPermission",  restUtils.verify(userSecurity,"editDashboard" ,null));
			layoutContext.put("hasViewDashboardPermission",  restUtils.verify(userSecurity,"viewDashboards" ,null));
			if(userContext.getUser()!=null){
				layoutContext.put("isAdmin", userContext.getUser().isAdmin());
			}
		}
		layoutContext.put("developmentMode",  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false));
		layoutContext.put("isSecurityEnabled", ZalmerioSecurityManager.getInstance().isEnabled());
		layoutContext.put("licenseFeatureString", ZalmerioLicenseManager.getInstance().getFeatureString());

	}

	/**
	 * Read on every call, with true used when the property is unset.
	 */
	private static boolean isCacheEnabled()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("layout.cache.enabled", true);
	}

}
