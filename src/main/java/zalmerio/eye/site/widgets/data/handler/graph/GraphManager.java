/*
 * Loads a graph service implementation from jar files through its own class loader and creates
 * instances of it, all driven by configuration properties. A lazily built singleton reads
 * graph.writeToDB in its constructor, and only when that is true does it load the jars and
 * register the database locations listed in graph.db.locations. getGraphService calls the loaded
 * class's (GraphMeta, Boolean) constructor by reflection and returns null whenever loading failed.
 * checkForChanged diffs the locations property against the last applied string, then adds or
 * removes the differing host:port entries. reload swaps in a new manager that reads all
 * configuration again.
 */
package zalmerio.eye.site.widgets.data.handler.graph;

import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.comms.GraphAdminRequest;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.util.ParentLastClassLoader;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.UnescapedUrlParentLastClassLoader;

public class GraphManager {

    protected static Logger log = Logger.getLogger(GraphManager.class);

    /**
     * Static and read once when the class loads; when true, jar-loading failures are also printed
     * to stdout alongside the log.
     */
    public static boolean GRAPH_PRINT_TO_CONSOLE = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsBoolean("graph.print.to.console", false);
    private final String GRAPH_LOCATIONS_PROPERTY = "graph.db.locations";
    private Class<?> graphServiceImplClass;
    private Constructor<?> graphServiceDeclaredConstructor;
    /**
     * Last applied value of graph.db.locations; checkForChanged compares the current property
     * against it to decide what to add or remove.
     */
    private String locationsStr = null;
    private boolean writeToGraphDB = false;


    private GraphManager() {
        writeToGraphDB = Configuration.getInstance()
                .getPropertiesManager().getPropertyAsBoolean("graph.writeToDB", false);
        // When disabled, the implementation class and constructor stay null, so every
        // getGraphService call returns null.
        if (!isEnabled()) {
            GraphUtil.logGraphDebugMsg("not loading graph jars as graph.writeToDB is false");
            return;
        }
        // Jars must load first: registering locations needs getGraphService, which returns null
        // until the constructor has been resolved.
        loadGraphImplJars();
        addGraphLocationsToImpl();
    }

    public boolean isEnabled() {
        return writeToGraphDB;
    }

    private void addGraphLocationsToImpl() {
        locationsStr = Configuration.getInstance()
                .getPropertiesManager().getProperty(GRAPH_LOCATIONS_PROPERTY, null);
        if (StringUtil.isEmpty(locationsStr)) {
            log.error("no graph locations were specified");
            return;
        }
        Collection<String> dbLocations = convertToStringsCollection(locationsStr);
        updateGraphLocationsInImpl(dbLocations, true);
    }

    public void checkForChanged() {
        if (!isEnabled()) {
            return;
        }
        try {
            String newRedisLocationsStr = Configuration.getInstance()
                    .getPropertiesManager().getProperty(GRAPH_LOCATIONS_PROPERTY, null);
            // Objects.equals accepts null on either side, so an unset property that is still unset
            // counts as unchanged.
            boolean equals = Objects.equals(locationsStr, newRedisLocationsStr);
            if (!equals) {

                Collection<String> oldLocations = convertToStringsCollection(locationsStr);
                Collection<String> newLocations = convertToStringsCollection(newRedisLocationsStr);
                // One service instance serves both the removal and the addition. If it is null,
                // both updates do nothing, yet locationsStr is still advanced below.
                GraphService<GraphNode, GraphEdge> graphService = getGraphService();
                // These are plain string set differences. For old "a:1,b:2" and new "b:2,c:3", a:1
                // is removed, c:3 is added and b:2 is left alone. Entries are compared raw, so "
                // b:2" and "b:2" differ.
                Collection<String> locationsToRemove = oldLocations.stream().
                        filter(oldRedisLocation -> !newLocations.contains(oldRedisLocation))
                        .collect(Collectors.toSet());
                // Stale locations are removed before new ones are added.
                updateGraphLocationsInImpl(graphService, locationsToRemove, false);

                Collection<String> locationsToAdd = newLocations.stream().
                        filter(newRedisLocation -> !oldLocations.contains(newRedisLocation))
                        .collect(Collectors.toSet());
                updateGraphLocationsInImpl(graphService, locationsToAdd, true);
                locationsStr = newRedisLocationsStr;
            }
        } catch (Throwable e) {
            log.error("error occurred while checking if conf has changed");
        }

    }

    private void updateGraphLocationsInImpl(Collection<String> dbLocations, boolean isAdd) {
        updateGraphLocationsInImpl(getGraphService(), dbLocations, isAdd);
    }

    private void updateGraphLocationsInImpl(GraphService<GraphNode, GraphEdge> graphService, Collection<String> dbLocations, boolean isAdd) {
        // A null service means the implementation jars did not load, so there is nothing to
        // update.
        if (graphService == null) return;
        if (!isEnabled()) {
            return;
        }
        try {
            GraphAdminRequest graphAdminRequest = new GraphAdminRequest();
            Collection<GraphMeta> locations = convertToGraphMetas(graphService, dbLocations);
            graphAdminRequest.setLocations(locations);
            if (isAdd) {
                graphService.addMetas(graphAdminRequest);
            } else {
                graphService.removeMetas(graphAdminRequest);
            }

        } catch (Throwable t) {
            log.error("error removing graph locations from the properties", t);
        }
    }

    /**
     * Only entries of the exact form host:digits become metas, and everything else is dropped
     * silently. "db1:6379" is kept, while "db1", "db1:" (isNumeric("") is false), "db1:abc" and
     * "::1:6379" (more than two parts) are skipped.
     */
    private Collection<GraphMeta> convertToGraphMetas(GraphService<GraphNode, GraphEdge> graphService, Collection<String> dbLocations) {
        Collection<GraphMeta> locations = new HashSet<>();
        for (String dbLocation : dbLocations) {
            GraphMeta newMeta = graphService.createEmptyMeta();
            String[] hostAndPort = dbLocation.split(":");
            if (hostAndPort.length == 2 && StringUtils.isNumeric(hostAndPort[1])) {
                newMeta.setHostAndPort(HostAndPort.of(hostAndPort[0], hostAndPort[1]));
                locations.add(newMeta);
            }
        }
        return locations;
    }

    private Collection<String> convertToStringsCollection(String locationsStr) {
        if (StringUtil.isEmpty(locationsStr)) {
            return new HashSet<>();
        }
        // The split has no trimming. Duplicates collapse in the set, and an empty entry such as
        // the middle of "a:1,,b:2" is later rejected by convertToGraphMetas.
        return new HashSet<>(Arrays.asList(locationsStr.split(",")));
    }

    private void loadGraphImplJars() {
        try {
            boolean useExtConfLib = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.use.extConf.lib.folder", false);
            // The default directory is lib/graph/redis, relative to the working directory unless
            // graph.use.extConf.lib.folder prefixes the configured root path.
            String jarsDirName = Configuration.getInstance().getPropertiesManager().getProperty("graph.jars.dir.name", "redis");
            String path = "lib/graph/" + jarsDirName;
            if (useExtConfLib) {
                path = Configuration.ZALMERIO_ROOT_PATH + "/" + path;
            }
            File dir = new File(path);
            List<URL> urls = new java.util.ArrayList<>();
            // listFiles returns null for a missing directory, and the resulting
            // NullPointerException is caught below, leaving the service unavailable.
            for (File file : dir.listFiles()) {
                String f = file.getAbsolutePath();
                // Any path containing ".jar" anywhere matches, not only names that end with it.
                if (f.contains(".jar")) {
                    if (!f.contains("audity-graph-model-1.0-SNAPSHOT")) {
                        urls.add(file.toURI().toURL());
                    }
                }
            }

            String className;
            // Only the directory names "redis" and "simple" map to an implementation class. Any
            // other name is logged and leaves the class null.
            if ("redis".equals(jarsDirName)) {
                className = "com.zalmerio.redisgraph.service.impl.GraphServiceImpl";
            } else if ("simple".equals(jarsDirName)) {
                className = "com.zalmerio.simplegraph.service.impl.SimpleGraphServiceImpl";
            } else {
                log.error("wrong dir name to graph jars: " + jarsDirName);
                return;
            }

            ParentLastClassLoader loader = new UnescapedUrlParentLastClassLoader(Thread.currentThread()
                    .getContextClassLoader(),
                    urls.toArray(new URL[0]));


            graphServiceImplClass = loader.loadClass(className);
            // The implementation must declare a (GraphMeta, Boolean) constructor; otherwise
            // getDeclaredConstructor throws and the catch below leaves it null.
            Class<?>[] parameterTypes = {GraphMeta.class, Boolean.class};
            graphServiceDeclaredConstructor = graphServiceImplClass.getDeclaredConstructor(parameterTypes);
        } catch (Throwable t) {
            String msg = "could not load graph jars";
            if (GRAPH_PRINT_TO_CONSOLE) {
                System.out.println(msg);
                t.printStackTrace();
            }
            log.error(msg, t);
        }

    }

    /**
     * The holder class is initialised by the JVM on the first getInstance call, so the manager and
     * its jar loading are built lazily, exactly once until reload.
     */
    private static class InstanceHolder {
        private static GraphManager instance = new GraphManager();
    }

    public static GraphManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns a graph service that is not bound to a specific graph meta.
     */
    public GraphService<GraphNode, GraphEdge> getGraphService() {
        return getGraphService(null);
    }

    public GraphService<GraphNode, GraphEdge> getGraphService(GraphMeta graphMeta) {
        return getGraphService(graphMeta, false);
    }

    /**
     * Each call builds a new implementation instance; clear is autoboxed to match the Boolean
     * constructor parameter.
     */
    public GraphService<GraphNode, GraphEdge> getGraphService(GraphMeta graphMeta, boolean clear) {
        if (graphServiceImplClass == null || graphServiceDeclaredConstructor == null) {
            return null;
        }
        try {
            Object obj = graphServiceDeclaredConstructor.newInstance(graphMeta, clear);
            return (GraphService<GraphNode, GraphEdge>) obj;
        } catch (Throwable e) {
            log.error("could not get graph service for graphMeta [" + graphMeta + "]", e);
            return null;
        }
    }

    public static void reload() {
        // The new manager reloads the jars and adds the configured locations on a fresh service;
        // locations added by the previous instance are not removed first.
        InstanceHolder.instance = new GraphManager();
    }

    /**
     * Building the singleton exercises jar loading and location registration; the explicit exit
     * then ends the process.
     */
    public static void main(String[] args) {
        getInstance();
        System.out.println("finished");
        System.exit(0);
    }
}
