/*
 * Loads the plugins found in one plugin directory. build passes the configured path to
 * loadPlugins, which collects jar URLs from metadata.json, the lib subdirectory and the top-level
 * jars. loadPlugin then creates one class loader over those URLs, scans the plugin jar for classes
 * annotated with PluginId plus an optional named class, and hands each match to buildPlugin, which
 * instantiates it and stores a PluginInfo under its key. withPath must be called before build, and
 * withPluginsToIgnore optionally excludes jars by name. Failures are logged, and the result keeps
 * whatever was loaded before them.
 */
package zalmerio.eye.plugin.loader.file;

import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.Plugin;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginMetadata;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.plugin.XplgPluginClassLoader;
import zalmerio.eye.plugin.XplgPluginClassLoaderParentLast;
import zalmerio.eye.plugin.XplgPluginResourceLoader;
import zalmerio.eye.plugin.loader.AbstractPluginsBuilder;
import zalmerio.eye.plugin.loader.DefaultXplgPluginResourceLoader;
import zalmerio.eye.plugin.loader.PluginsLoaderUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Class DirectorySinglePluginBuilder is used to load plugins from only a given directory
 *
 */
public class DirectorySinglePluginBuilder extends AbstractPluginsBuilder {

    protected static final Logger log = Logger.getLogger(DirectorySinglePluginBuilder.class);

    private static final String LIB_TAG = "lib";
    private static final String CLASS_SUFFIX = ".class";
    private static final String JAR_SUFFIX = ".jar";
    private static final String ATT_CLASS_NAME = "className";
    /**
     * Read as a properties file whose className entry names a class to load; it is looked up in
     * the plugin directory.
     */
    private static final String RESOURCE_CLASS_FILE = "/resources.txt";
    /**
     * Parsed once in loadPlugins and passed down; its classLoader, pluginClass, pluginJar and
     * dependencyJars keys steer the whole load.
     */
    private static final String METADATA_FILE_NAME = "/metadata.json";

    public static final String CLASS_LOADER_JSON_KEY = "classLoader";
    public static final String PLUGIN_CLASS_KEY = "pluginClass";
    public static final String PLUGIN_JAR_KEY = "pluginJar";
    public static final String PLUGIN_DEPENDENCY_JARS_KEY = "dependencyJars";

    /**
     * Appended to the plugin directory to form the template configuration path given to each
     * plugin instance.
     */
    private static final String DEFAULT_CONF_DIR = "/templates";

    /**
     * Directory path to load plugins from
     */
    protected String path = null;
    /**
     * Substrings of jar file names: a top-level jar whose name contains any of them is neither
     * scanned nor put on the class path. Null means nothing is ignored.
     */
    protected Set<String> pluginsToIgnore = null;

    /**
     * Keyed by the metadata classLoader value and filled only by the static block, so "parentLast"
     * is the only possible entry; if that lookup fails the table stays empty.
     */
    private static Map<String, Constructor<?>> classloaderTypes = new HashMap<String, Constructor<?>>();

    static {
        // Errors are caught and logged so that class initialisation does not fail; without the
        // entry, every plugin gets the default loader.
        try {
            Constructor<?> declaredConstructor = getConstructor(DirectorySinglePluginBuilder.class.getClassLoader(), XplgPluginClassLoaderParentLast.class.getName());
            classloaderTypes.put("parentLast", declaredConstructor);
        } catch (Throwable t) {
            log.error("Could not load constructor", t);
        }
    }

    private static Constructor<?> getConstructor(ClassLoader classLoader, String name) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> clazz = classLoader.loadClass(name);
        // The loader type must declare a constructor taking the URL array and the parent loader,
        // matching the arguments passed in createClassloaderForName.
        return clazz.getDeclaredConstructor(URL[].class, ClassLoader.class);
    }

    public DirectorySinglePluginBuilder withPath(String path) {
        this.path = path;
        return this;
    }

    public DirectorySinglePluginBuilder withPluginsToIgnore(Set<String> pluginsToIgnore) {
        this.pluginsToIgnore = pluginsToIgnore;
        return this;
    }

    public static DirectorySinglePluginBuilder newBuilder() {
        return new DirectorySinglePluginBuilder();
    }

    /**
     * Loads the plugin from the configured directory
     *
     * @return the plugins loaded from the directory
     */
    @Override
    public Map<PluginKey, PluginInfo> build() {
        // A fresh map per call, so repeated builds do not share results.
        Map<PluginKey, PluginInfo> result = new HashMap<PluginKey, PluginInfo>();
        loadPlugins(result, this.path);
        return result;
    }

    /**
     * Collects the plugin jar and its library jars under the given location and loads the plugin
     *
     * @param result map the loaded plugins are put into
     * @param pluginLocation directory of the plugin
     */
    private void loadPlugins(Map<PluginKey, PluginInfo> result, String pluginLocation) {

        // Initiate URL collector
        String plginJarPath = null;
        List<URL> urls = new ArrayList<URL>();
        File plgnDir = new File(pluginLocation);
        if (plgnDir.exists()) {

            try {
                File pathToMetaDataJson = new File(pluginLocation + METADATA_FILE_NAME);
                JSONObject metadataJson = null;
                // metadata.json is optional, but when it is present and cannot be parsed the whole
                // directory is skipped rather than loaded without it.
                if (pathToMetaDataJson.exists()) {
                    try {
                        JSONParser parser = new JSONParser();
                        metadataJson = (JSONObject) parser.parse(new InputStreamReader(new FileInputStream(pathToMetaDataJson)));

                    } catch (Exception e) {
                        log.error("Failed to parse metadata json for file " + pathToMetaDataJson);
                        return;
                    }

                }

                // Empty means no plugin jar was found, which makes loadPlugin skip the jar scan
                // and rely only on a named class.
                plginJarPath = "";
                if (metadataJson != null) {
                    // Dependency jars are added first, with environment variables in each path
                    // expanded; unlike pluginJar entries, they are added even when the file does
                    // not exist.
                    Object pluginJarsObj = metadataJson.get(PLUGIN_DEPENDENCY_JARS_KEY);
                    if (pluginJarsObj instanceof JSONArray) {
                        JSONArray dependencyJars = (JSONArray) pluginJarsObj;
                        int size = dependencyJars.size();
                        for (int i = 0; i < size; ++i) {
                            String path = (String) dependencyJars.get(i);
                            path = ZalmerioUtil.replaceWithEnvVariables(path);
                            File f = new File(path);
                            urls.add(f.toURI().toURL());
                        }
                    }

                    // Only pluginJar paths that exist are used, and the last existing one becomes
                    // the jar to scan unless a top-level jar replaces it below.
                    pluginJarsObj = metadataJson.get(PLUGIN_JAR_KEY);
                    if (pluginJarsObj instanceof JSONArray) {
                        JSONArray pluginJarsArray = (JSONArray) pluginJarsObj;
                        int size = pluginJarsArray.size();
                        for (int i = 0; i < size; ++i) {
                            String path = (String) pluginJarsArray.get(i);
                            path = ZalmerioUtil.replaceWithEnvVariables(path);
                            File f = new File(path);
                            if(f.exists()) {
                                urls.add(f.toURI().toURL());
                                plginJarPath=path;
                            }
                        }
                    }
                }


                // Gather plugin jars and plugin Lib jars
                for (File plgnDirFile : plgnDir.listFiles()) {

                    String fileName = plgnDirFile.getName();

                    // Import all jars directly under lib directory
                    if (plgnDirFile.isDirectory() && fileName.equals(LIB_TAG)) {
                        for (File libJar : plgnDirFile.listFiles()) {
                            if (libJar.getName().endsWith(JAR_SUFFIX)) {
                                urls.add(libJar.toURI().toURL());
                            }
                        }
                    }
                    // Find the Plugin jar file
                    else if (fileName.endsWith(JAR_SUFFIX) && (pluginsToIgnore == null || !pluginsToIgnore.stream().anyMatch(oldPluginJarNameToIgnore -> fileName.contains(oldPluginJarNameToIgnore)))) {
                        plginJarPath = plgnDirFile.getPath();
                        urls.add(plgnDirFile.toURI().toURL());
                    }
                }

                // One class loader over all collected URLs serves every plugin class found in this
                // directory.
                loadPlugin(result, plginJarPath, urls.toArray(new URL[]{}), plgnDir.getPath(), metadataJson);
                urls.clear();
            } catch (Throwable t) {
                log.error("Unable to create URL instance from jar file path", t);
            }
        }
    }

    /**
     * Picks the class loader and the candidate classes, then hands each class annotated with
     * PluginId to buildPlugin. The class named in resources.txt is a candidate, and a non-empty
     * pluginClass in the metadata replaces it.
     */
    private void loadPlugin(Map<PluginKey, PluginInfo> result, String pluginJarPath, URL[] pluginJars, String dirPath, JSONObject metadataJson) {
        if (log.isInfoEnabled()) {
            log.info("Plugin loading [" + pluginJarPath + ", " + dirPath + "]");
        }

        ZipInputStream zip = null;
        PluginId pluginId = null;
        JSONParser parser = new JSONParser();
        String classToLoad = loadClassNameFromResourceFile(dirPath + RESOURCE_CLASS_FILE);
        try {
            XplgPluginClassLoader loader = null;
            //metadata json
            String pathToMetaDataJson = dirPath + METADATA_FILE_NAME;
            if (metadataJson != null) {
                Object classLoaderObj = metadataJson.get(CLASS_LOADER_JSON_KEY);
                // String.valueOf turns a missing key into "null", which matches no table entry, so
                // the default loader is used; the parent is always the system class loader.
                loader = createClassloaderForName(String.valueOf(classLoaderObj), pluginJars, ClassLoader.getSystemClassLoader());
                String pluginClassObj = (String) metadataJson.get(PLUGIN_CLASS_KEY);
                if (StringUtil.isNotEmpty(pluginClassObj)) {
                    classToLoad = pluginClassObj;
                }

            }
            if (loader == null) {
                loader = getDefaultXplgPluginClassLoader(pluginJars, ClassLoader.getSystemClassLoader());
            }

            Class jrClass = null;

            if (StringUtil.isNotEmpty(pluginJarPath)) {
                zip = new ZipInputStream(new FileInputStream(pluginJarPath));
                ZipEntry entry = zip.getNextEntry();
                // Each matching entry is loaded with initialize set to false, so scanning does not
                // run static initialisers; only annotated classes go on to buildPlugin.
                while (entry != null) {
                    // class files of the jar
                    if (!entry.isDirectory()
                            && entry.getName().endsWith(CLASS_SUFFIX)

                            //resource
                            || (classToLoad != null && entry.getName().equals(classToLoad))
                    ) {

                        jrClass = Class.forName(getClassName(entry.getName()), false, loader);
                        if (jrClass.getAnnotation(PluginId.class) != null) {
                            buildPlugin(result, dirPath, pathToMetaDataJson, loader, metadataJson, jrClass);
                        }
                    }
                    entry = zip.getNextEntry();
                }
            }

            // The named class is loaded even if the jar scan already met it. buildPlugin derives
            // the key from the same metadata each time, so an equal key replaces the earlier
            // entry. A name that cannot be found raises ClassNotFoundException, which is logged
            // below.
            if (classToLoad != null) {

                jrClass = Class.forName(classToLoad, false, loader);
                if (jrClass != null) {
                    buildPlugin(result, dirPath, pathToMetaDataJson, loader, metadataJson, jrClass);
                }
            }


        } catch (FileNotFoundException e) {
            log.error("Jars files not found at path: " + pluginJarPath, e);
        } catch (IOException e) {
            log.error("Error reading jar file", e);
        } catch (ClassNotFoundException e) {
            log.error("Exception occurred while trying to get class with Reflection", e);
        } catch (ParseException e) {
            log.error("Exception occurred while trying to read metadata file of plugin: " + pluginId + " ", e);
        } catch (Throwable t) {
            log.error("Error while load plugin: " + pluginJarPath, t);
        } finally {
            // Closing in finally releases the jar file, whichever exception ended the scan.
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Throwable t) {
                log.error("Failed to close InputStream to Jar file", t);
            }
        }
    }

    /**
     * Classes without the PluginId annotation are ignored. newInstance needs an accessible
     * no-argument constructor, and checked exceptions propagate to loadPlugin, which logs them.
     */
    protected void buildPlugin(Map<PluginKey, PluginInfo> result, String dirPath, String pathToMetaDataJson, XplgPluginClassLoader loader, JSONObject metadataJson, Class jrClass) throws Exception {
        PluginKey pluginKey;
        PluginInfo pluginInfo;
        if (jrClass.getAnnotation(PluginId.class) != null) {
            Plugin pluginInstnc = (Plugin) jrClass.newInstance();
            pluginInstnc.setTemplateConfPath(dirPath + DEFAULT_CONF_DIR);

            // metadataJson is null only when loadPlugins found no file at this path, so this read
            // normally fails with FileNotFoundException; loadPlugin logs it and nothing is stored.
            if (metadataJson == null) {
                JSONParser parser = new JSONParser();
                metadataJson = (JSONObject) parser.parse(new InputStreamReader(new FileInputStream(pathToMetaDataJson)));
            }
            pluginKey = loadPluginKeyFromMetadata(metadataJson);
            pluginInfo = new PluginInfo();
            pluginInfo.setXplgPluginClassLoader(loader);
            pluginInfo.setConfigurationPath(dirPath + "/");
            pluginInfo.setPlugin(pluginInstnc);

            loadInstanceCreatorMethod(jrClass.getMethods(), pluginInfo);
            PluginMetadata metaData = new PluginMetadata(pluginKey);
            loadPluginMetadata(metadataJson, metaData);
            pluginInfo.setPluginMetadata(metaData);
            // A resource loader described in the metadata takes precedence; otherwise resources
            // are served from the configuration directory.
            XplgPluginResourceLoader pluginResourceLoader = PluginsLoaderUtil.createPluginResourceLoaderByMeta(pluginInfo, metadataJson);
            if (pluginResourceLoader != null) {
                pluginInfo.setResourceLoader(pluginResourceLoader);
            } else {
                pluginInfo.setResourceLoader(new DefaultXplgPluginResourceLoader(pluginInfo.getConfigurationPath()));
            }
            // Runs after the metadata is attached because it reads the data-source subparts from
            // it; its own errors are logged and do not stop the plugin from being stored.
            updateSecureFieldNames(pluginInfo);
            result.put(pluginKey, pluginInfo);
        }
    }

    /**
     * Instantiates the loader type registered under name. A missing entry, a construction error or
     * an object that is not an XplgPluginClassLoader all yield the default loader.
     */
    private XplgPluginClassLoader createClassloaderForName(String name, URL[] urls, ClassLoader parent) {
        try {
            Constructor<?> constructor = classloaderTypes.get(name);
            if (constructor != null) {
                Object xplgClassLoader = constructor.newInstance(urls, parent);
                if (xplgClassLoader instanceof XplgPluginClassLoader) {
                    return (XplgPluginClassLoader) xplgClassLoader;
                }
            }

        } catch (Throwable t) {
            log.error("Could not load a class loader for " + name, t);
        }


        return getDefaultXplgPluginClassLoader(urls, parent);
    }

    private XplgPluginClassLoader getDefaultXplgPluginClassLoader(URL[] urls, ClassLoader parent) {

        return new XplgPluginClassLoader(urls, parent);

    }

    /**
     * Returns null when the file is missing, has no className entry or cannot be read, leaving
     * loadPlugin to rely on the metadata or the jar scan.
     */
    private String loadClassNameFromResourceFile(String path) {
        File rsrcFile = new File(path);
        String className = null;
        if (rsrcFile.exists()) {

            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(rsrcFile);
                props.load(fis);
                if (props.containsKey(ATT_CLASS_NAME)) {
                    className = props.getProperty(ATT_CLASS_NAME);
                }
            } catch (IOException e) {
                log.error(e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
            }
        }
        return className;
    }

    /**
     * Converts a jar entry path into a fully qualified class name
     *
     * @param classPath path of the class file inside the jar
     */
    private String getClassName(String classPath) {
        // Example: "com/acme/Foo.class" becomes "com.acme.Foo", while "bin/com/acme/Foo.class"
        // becomes "bin.com.acme.Foo" and then "com.acme.Foo" once the prefix is cut.
        String className = classPath.replace("/", ".");
        className = className.substring(0, className.indexOf(CLASS_SUFFIX));
        if (className.startsWith("bin")) {
            className = className.substring("bin.".length());
        }
        return className;
    }

    /**
     * Registers the method annotated with InstanceCreator on the plugin info
     *
     * @param methods methods of the plugin class
     * @param pluginInfo plugin info to update
     */
    private void loadInstanceCreatorMethod(Method[] methods, PluginInfo pluginInfo) {
        // If several methods carry the annotation, the last one in the array is kept, because each
        // match overwrites the previous one.
        for (Method method : methods) {
            if (method.getAnnotation(InstanceCreator.class) != null) {
                pluginInfo.setInstanceCreatorMethod(method);
            }
        }
    }


    /**
     * Reads the secure field names from the account form of the plugin's data source
     */
    private void updateSecureFieldNames(PluginInfo pluginInfo) {

        PluginKey pluginKey = pluginInfo.getPluginMetadata().getPluginKey();
        try {
            PluginSubpartMetadata subpartMd = null;
            // When several data-source subparts share the plugin id the last match wins; with
            // none, the method returns without setting secure fields.
            for (PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.DataSource)) {
                if (metadata.getPluginKey().getPluginId().equals(pluginKey.getPluginId())) {
                    subpartMd = metadata;
                }
            }

            if (subpartMd == null) {
                return;
            }

            Map<ZalmeRioModuleType, String> formsMap = subpartMd.getFormsMap();
            String configurationPath = pluginInfo.getConfigurationPath();
            // The account form file name comes from the subpart's forms map and is resolved under
            // the forms folder of the configuration path.
            String formPath = configurationPath + "/forms/" + formsMap.get(ZalmeRioModuleType.ACCOUNT);
            Collection<String> secureFieldNames = null;
            secureFieldNames = getAllSecureFieldsFromForm(formPath);
            pluginInfo.setSecureFieldNames(secureFieldNames);

        } catch (Throwable t) {
            log.error("Could not load secure fields for pluginKey = " + pluginKey, t);
        }

    }

}
