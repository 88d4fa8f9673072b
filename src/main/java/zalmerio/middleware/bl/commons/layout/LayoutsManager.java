/*
 * Loads page layouts from JSON files under a user folder and a system folder, keeps them in an
 * optional Guava cache, and lets a script rewrite a layout for the current user. Id lookups try
 * the user folder before the system one, so a user file overrides a system file with the same id.
 * The singleton fills the cache once when it is created, id lookups load a single entry on a miss,
 * and group lookups first top the cache up from disk. Whether the cache is used is read from
 * configuration on each call, and while layout.cache.enabled is false every lookup goes to disk.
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
     * Root of the user and system subfolders. Id lookups open <id>.json in one of them, while full
     * scans parse every regular file and take the id from the parsed content.
     */
    public static final String LAYOUT_ROOT_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/layout/";
    public static final String ADJUST_LAYOUT_TO_CONTEXT_SCRIPT_INFO_KEY = "adjustLayoutToContext.js";
    public static final String ADJUST_LAYOUT_TO_CONTEXT_FUNCTION_NAME = "adjustLayoutToContextFunction";
    /**
     * Also used as the script group name in updateLayoutWithUserContext.
     */
    public static final String LAYOUTS_CACHE_NAME = "layouts";
    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile LayoutsManager current = null;
    static Logger log = Logger.getLogger(LayoutsManager.class);

    /**
     * Double-checked locking: init runs on a local instance before it is assigned to the volatile
     * field, so no thread gets the manager before the cache has been preloaded.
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
     * Stays null when the cache was disabled at creation; otherwise set by initCache.
     */
    private Cache<String, Layout> cachedLayouts = null;

    /**
     * Preloads every layout into the cache so that group lookups see them all. User layouts are
     * put first and system ones after, and the first layout for an id is kept, so on a duplicate id
     * the user layout wins here, as in getLayoutById.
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
     * User layouts come first, which init and getLayoutsByGroupId rely on so that putIfAbsent
     * keeps the user copy of a duplicate id. addAll needs the user list to be mutable, and
     * readLayoutsFromFolder returns a new ArrayList on every path.
     */
    private List<Layout> getAllLayouts()
    {
        List<Layout> ret = readLayoutsFromFolder("user");
        List<Layout> layoutsFromSystem = readLayoutsFromFolder("system");
        ret.addAll(layoutsFromSystem);

        return ret;
    }

    private void initCache()
    {
        // Size and both expiry times default to 1000 (entries, seconds). Whichever expiry comes
        // first evicts; group lookups put missing entries back.
        cachedLayouts = CacheBuilder.newBuilder()
                .maximumSize(
                        Configuration.getInstance().getPropertiesManager().getPropertyAsInt("layout.cache.maxSize", 1000))
                .expireAfterWrite(Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsInt("layout.cache.expireAfterWriteInSeconds", 1000), TimeUnit.SECONDS)
                .expireAfterAccess(Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsInt("layout.cache.expireAfterAccessInSeconds", 1000), TimeUnit.SECONDS)
                .removalListener(removalNotification -> {
                    Layout value = (Layout) removalNotification.getValue();

                })
                .build();
    }

    /**
     * Returns null, not an empty set, for a null or empty group id. With the cache on, layouts
     * missing from it are read from disk and cached first, so evicted or expired ones are found.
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
            // putIfAbsent leaves cached entries as they are, so a file changed on disk shows up
            // here only after its old entry expires or is evicted. The full disk scan runs on
            // every call.
            getAllLayouts().forEach(l -> cachedLayouts.asMap().putIfAbsent(l.getId(), l));
            // A live view of the cache map; the stream below copies the matches into a new set.
            values = cachedLayouts.asMap().values();
        }
        else
        {
            values = getAllLayouts();
        }

        return values.stream()
                .filter(l -> groupId.equals(l.getGroupId()))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the result of Layout.clone rather than the instance held in the cache, or null when
     * no layout has this id.
     */
    public Layout getClonedLayoutById(String id)
    {
        Layout origLayout = getLayoutById(id);
        return (origLayout != null) ? (origLayout.clone()) : null;
    }

    public Layout getLayoutById(String id)
    {
        Layout layoutForId = null;
        if (isCacheEnabled())
        {
            try
            {
                // Guava loads and stores the entry on a miss. For an unknown id the loader returns
                // null, which Guava rejects with an exception; that is logged and the disk read
                // below runs again, giving null.
                return cachedLayouts.get(id, () -> {
                    return readLayoutFromDisk(id);
                });
            } catch (Exception e)
            {
                log.error("failed to execute cache calucaltion", e);
            }
        }
        layoutForId = readLayoutFromDisk(id);

        return layoutForId;
    }

    /**
     * Tries the user folder, then the system one. A read error is logged and gives null, the same
     * result as a missing file.
     */
    private static Layout readLayoutFromDisk(String layoutId)
    {
        Layout layoutForId = null;
        try
        {
            layoutForId = readSingleLayoutFromUser(layoutId);

            if (layoutForId == null)
            {
                layoutForId = readSingleLayoutFromSystem(layoutId);
            }

        } catch (Exception e)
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

    private static Layout readSingleLayoutInFolder(String folderName, String layoutId)
            throws Exception
    {
        // Both paths are made absolute and normalized so the prefix check below compares like with
        // like.
        Path baseFolder = Paths.get(LAYOUT_ROOT_PATH, folderName).toAbsolutePath().normalize();
        Path pathToFile = baseFolder.resolve(layoutId + ".json").normalize();

        // An id that resolves outside the folder, e.g. "../x" becoming a sibling of the user
        // folder, gets null as if the file were missing.
        if (!pathToFile.startsWith(baseFolder))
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
     * Parses every regular file in the folder whatever its extension. Subfolders are skipped, and
     * a file that parses to null is logged and left out. A missing or unreadable folder, or an
     * empty one, gives an empty list.
     */
    private List<Layout> readLayoutsFromFolder(String parentFolder)
    {
        final Path pathToParentFolder = Paths.get(LAYOUT_ROOT_PATH, parentFolder);

        final File folder = pathToParentFolder.toFile();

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
        for (File file : listOfFiles)
        {
            if (file.isFile())
            {
                Layout layout = readLayoutFromFile(file);

                if (layout == null)
                {
                    log.error("failed to read layout from the file " + file);
                    continue;
                }

                ret.add(layout);

            }
        }

        return ret;
    }

    private static Layout readLayoutFromFile(File file)
    {
        if (file == null)
        {
            return null;
        }

        return readLayoutFromFile(file.toPath());
    }

    private static Layout readLayoutFromFile(Path path)
    {
        if (path == null)
        {
            return null;
        }

        return JSONUtil.parseJSON(Layout.class, path.toString());
    }

    /**
     * Runs the adjustLayoutToContext.js script of the layouts script group and returns the layout
     * it produces. If the group or the script is absent the input is returned unchanged, and a
     * failure in serializing, running the script or parsing its result is logged and also returns
     * the input.
     */
    public Layout updateLayoutWithUserContext(Layout layout, UserContext userContext)
    {
        ZalmerioScriptWrapper wrapper = null;
        ZalmerioScriptsGroupWrapper groupWrapper =
                ZalmerioScriptEngine.getInstance().getGroupWrapper(LAYOUTS_CACHE_NAME);

        if (groupWrapper != null)
        {
            wrapper = groupWrapper.getScriptInfo(ADJUST_LAYOUT_TO_CONTEXT_SCRIPT_INFO_KEY);
            if (wrapper != null)
            {
                ZalmerioScriptInfo info = wrapper.getInfo();
                if (info == null)
                {
                    info = new ZalmerioScriptUtilInfo();
                    wrapper.init(info);
                }

            }
        }

        if (wrapper == null || wrapper.getInfo() == null)
        {
            // no script was found no need to parse the layouts
            return layout;
        }

        try
        {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode layoutContext = mapper.createObjectNode();
            fillLayoutContextObject(layoutContext, userContext);
            String layoutObjectAsString = mapper.writeValueAsString(layout);
            String contextObjectAsString = mapper.writeValueAsString(layoutContext);
            // The function gets two JSON strings, the layout and then the context, and must return
            // the new layout as a JSON string. A result that is not a String fails the cast below
            // and is caught by the generic handler.
            Object[] data = new Object[2];
            data[0] = layoutObjectAsString;
            data[1] = contextObjectAsString;

            Object resultOfScript = wrapper.getInfo()
                    .invokeFunction(ADJUST_LAYOUT_TO_CONTEXT_FUNCTION_NAME, data);
            String newLayoutObjectAsString = (String) resultOfScript;

            // The layout is replaced only when this parse succeeds.
            layout = mapper.readValue(newLayoutObjectAsString, Layout.class);
        } catch (IOException e)
        {
            log.error("either the parsing to and from json, or the response from the script wasn't well structured, returning layout as is ",
                    e);
        } catch (Exception e)
        {
            log.error("running the scriptFailed returning layout as is ", e);

        }

        return layout;
    }

    /**
     * Without a user context only developmentMode, isSecurityEnabled and licenseFeatureString are
     * set. With one, both permission flags are set even when its user is null, and isAdmin only
     * when the user exists.
     */
    private static void fillLayoutContextObject(ObjectNode layoutContext, UserContext userContext)
    {
        RestUtils restUtils = RestUtils.getInstance();

        if (userContext != null)
        {
            UserSecurity userSecurity = userContext.getUser();

            layoutContext.put("hasEditDashboardPermission",
                    restUtils.verify(userSecurity, "editDashboard", null));
            layoutContext.put("hasViewDashboardPermission",
                    restUtils.verify(userSecurity, "viewDashboards", null));

            if (userContext.getUser() != null)
            {
                layoutContext.put("isAdmin", userContext.getUser().isAdmin());
            }
        }

        layoutContext.put("developmentMode",
                Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("developmentMode", false));

        layoutContext.put("isSecurityEnabled", ZalmerioSecurityManager.getInstance().isEnabled());
        layoutContext.put("licenseFeatureString",
                ZalmerioLicenseManager.getInstance().getFeatureString());
    }

    /**
     * Read on every call; defaults to true.
     */
    private static boolean isCacheEnabled()
    {
        return Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("layout.cache.enabled", true);
    }
}
