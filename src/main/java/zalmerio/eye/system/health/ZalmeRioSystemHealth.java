/*
 * Runs a single, process-wide system health service. It builds its configuration by merging a
 * default XML file with an optional user XML file, restores its repository from a serialized dump,
 * and starts monitors and unit handlers from that configuration. getInstance and startSystemHealth
 * create the instance and run init before publishing it. start then records the start time and
 * launches monitors before handlers. checkForChanged polls two file watchers and, when one reports
 * a change, stops, reloads and starts again; saveConfiguration writes the user file and then runs
 * that check. getAllRepositories combines the local repository with recent dumps from other
 * cluster nodes.
 */
package zalmerio.eye.system.health;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.system.monitor.SystemHealthMonitorConfiguration;
import zalmerio.eye.system.monitor.ZalmeRioSystemHealthMonitorManager;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioSystemHealth
{
    
    /**
     * Read first by loadConfiguration; the user file is then applied to the same configuration
     * object.
     */
    public static final String DEFAULT_SYSTEM_HEALTH_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/systemHealth.xml";
    /**
     * The only file saveConfiguration writes, so it holds just the user part of the configuration.
     */
    public static final String USER_SYSTEM_HEALTH_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/systemHealth.user.xml";

    
    private static final Logger log = Logger.getLogger(ZalmeRioSystemHealth.class);

    
    
    /**
     * Read without a lock in getInstance; it is set only after init has returned.
     */
    private static volatile ZalmeRioSystemHealth current = null;
    
    /**
     * Both watchers are created in init, and checkForChanged dereferences them, so init must have
     * run before any change check.
     */
    protected FileWatcher defaultFileWatcher = null;
    protected FileWatcher userFileWatcher = null;
    /**
     * Replaced as a whole by initConfiguration rather than edited in place; loadConfiguration
     * never returns null, so this is non-null once init has run.
     */
    protected SystemHealthConfiguration config = null;
    /**
     * Starts as an empty repository keyed by this machine's UID; initRepository may swap in one
     * restored from a dump.
     */
    protected SystemHealthRepository repository = null;
    /**
     * startMonitors creates a new manager on every call, and only stop or stopMonitors stops the
     * current one.
     */
    protected ZalmeRioSystemHealthMonitorManager monitorsManager;
    
    /**
     * Null until startHandlers runs, then rebuilt on every start from the enabled units whose
     * handler could be created.
     */
    protected SystemHealthUnitHandler[] handlers = null;
    
    /**
     * Keyed by each handler's getKey(); with duplicate keys the later handler in the array wins.
     */
    protected HashMap<String, SystemHealthUnitHandler> handlersMap = new HashMap<String, SystemHealthUnitHandler>();
    
    /**
     * Stays -1 until start runs, and is reset on every restart triggered by checkForChanged.
     */
    protected long startTime = -1;
    
    protected SystemHealthStatus systemHealthStatus = new SystemHealthStatus();
    protected SystemHealthProcessingStatus systemHealthProcessingStatus = new SystemHealthProcessingStatus();
    
    /**
     * Makes init restore the dump at most once per instance, even if init runs again.
     */
    protected boolean isRepositoryLoaded = false;
    
    
    
    public ZalmeRioSystemHealth()
    {
        repository = new SystemHealthRepository(Configuration.getMachineNameUid());
    }
    
    
    
    /**
     * Must precede start: it creates the watchers checkForChanged needs and loads the
     * configuration that startHandlers reads without a null check.
     */
    protected void init()
    {
        this.defaultFileWatcher = new FileWatcher(DEFAULT_SYSTEM_HEALTH_PATH);
        this.userFileWatcher = new FileWatcher(USER_SYSTEM_HEALTH_PATH);
        
        initConfiguration();
        
        if (!isRepositoryLoaded)
        {
            initRepository();
        }
        
        isRepositoryLoaded = true;
    }

    protected void initRepository()
    {
        // The property value serves both as the file name checked under log/ and as the node name
        // used to locate the dump.
        String machineNameUIDPath = System.getProperty("zalmerio.machine.name.path");
        
        
        File f = new File(Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUIDPath);
        
        if (f.exists())
        {
            // A limit of -1 accepts the dump at any age. If the read yields nothing, the empty
            // repository from the constructor is kept.
            SystemHealthRepository newRep = getRepositoryFromFile(machineNameUIDPath, -1);
            
            if (newRep != null)
            {
                // Cleared before it becomes the live repository, so whatever clearDataOnInit drops
                // from the restored data never becomes visible.
                newRep.clearDataOnInit();
                this.repository = newRep;
            }
        }
    }

    protected void start()
    {
        
        // Recorded before monitors and handlers start, so it marks the start request rather than
        // the point when they are running.
        this.startTime = System.currentTimeMillis();
        
        startMonitors();
        startHandlers();
    }
    
    public void startMonitors()
    {
        // The manager is replaced even when there is no monitor configuration; it then stays
        // unstarted but non-null, so stopMonitors still calls stop on it.
        this.monitorsManager = new ZalmeRioSystemHealthMonitorManager();
        
        if (config != null && config.getMonitorsConfig() != null)
        {
            monitorsManager.init(config.getMonitorsConfig());
            monitorsManager.start();
        }
    }
    
    public void startHandlers()
    {
        // Safe to dereference after init, because initConfiguration always stores a new
        // configuration object.
        SystemHealthUnitConfiguration[] handlersConfig = config.getUnitsConfigs();
        
        ArrayList<SystemHealthUnitHandler> handlersArray = new ArrayList<SystemHealthUnitHandler>();
        
        if (handlersConfig != null)
        {   
            for (int i = 0; i < handlersConfig.length; i++)
            {
                // Disabled units are skipped. Units whose handler fails to build are dropped,
                // because createHandler returns null for them.
                if (handlersConfig[i].isEnable())
                {
                    SystemHealthUnitHandler handler = createHandler(handlersConfig[i]);
                    
                    if (handler != null)
                        handlersArray.add(handler);
                }
            }
        }
        
        // Yields an empty array rather than null when no units are configured or all of them fail.
        this.handlers = handlersArray.toArray(new SystemHealthUnitHandler[handlersArray.size()]);
        
        
        
        // Filled in a local map and assigned in one step, so getHandler never reads a half-built
        // map.
        HashMap<String, SystemHealthUnitHandler> map = new HashMap<String, SystemHealthUnitHandler>();
        
        for (int i = 0; i < handlers.length; i++)
        {
            SystemHealthUnitHandler handler = handlers[i];
            
            map.put(handler.getKey(), handler);
        }
        
        handlersMap = map;
    }

    protected SystemHealthUnitHandler createHandler(SystemHealthUnitConfiguration unitConfig)
    {
        String handlerClass = unitConfig.getHandlerClass();
        
        try
        {
            
            // Instantiated reflectively by class name. A missing class, a class of the wrong type,
            // or a failure in init is caught below, logged, and turned into null.
            SystemHealthUnitHandler result = (SystemHealthUnitHandler)ClassResourceManager.createObject(handlerClass);
            
            
            result.init(unitConfig);
            
            return result;
        }
        catch (Exception e)
        {
            log.error("Failed to load system health handler for class name " + handlerClass, e);
        }

        return null;
    }
    
    /**
     * Only monitors are stopped; handlers stay as they are until the next startHandlers replaces
     * the array and the map.
     */
    public void stop()
    {
        
        stopMonitors();
    }
    
    public void stopMonitors()
    {
        if (monitorsManager != null)
        {
            monitorsManager.stop();
        }
    }
    
    
    
    /**
     * Synchronized so that concurrent polls, or a poll racing with saveConfiguration, cannot
     * interleave two restarts.
     */
    public synchronized boolean checkForChanged()
    {
        boolean changed = defaultFileWatcher.isFileChanged(true);
        // Because || short-circuits, the user watcher is not queried in a round where the default
        // file has already reported a change.
        changed = changed || userFileWatcher.isFileChanged(true);
        
        if (changed)
        {
            
            
            // Old monitors are stopped before the reload; start then builds a fresh monitor
            // manager and handler set from the new configuration.
            stop();
            
            initConfiguration();
            
            start();
        }

        return changed;
    }
    
    
    protected void initConfiguration()
    {
        this.config = loadConfiguration();
    }

    public SystemHealthConfiguration loadConfiguration()
    {
        // For example, if only the default file exists, the result holds defaults only. A parse
        // error is logged, and whatever was applied before it is still returned.
        SystemHealthConfiguration config = new SystemHealthConfiguration();
        
        // isUser false for the default file and true for the user file, so the user settings are
        // applied last.
        loadConfiguration(config, DEFAULT_SYSTEM_HEALTH_PATH, false);
        
        loadConfiguration(config, USER_SYSTEM_HEALTH_PATH, true);
        
        return config;
    }
    
    protected void loadConfiguration(SystemHealthConfiguration config, String configPath, boolean isUser)
    {
        File f = new File(configPath);
        
        if (f.exists())
        {
            try
            {
                Document doc = XMLUtil.parseXML(f.getAbsolutePath());
                
                if (doc != null)
                {
                    Element elem = doc.getDocumentElement();
                    
                    if (elem != null)
                    {
                        config.setConfiguration(elem, isUser);
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Unable to load default system health configuration for file " + f, e);
            }
        }
    }
    
    /**
     * Writes a fresh document containing only the element from getUserConfiguration; when that
     * element is null, nothing is written.
     */
    public void saveConfiguration(SystemHealthConfiguration config)
    {
        
        File f = new File(USER_SYSTEM_HEALTH_PATH);
        
        try
        {
            Document doc = XMLUtil.buildXml();
            
            Element e = config.getUserConfiguration(doc);
            
            if (e != null)
            {
                doc.appendChild(e);
                
                XMLUtil.saveXml(doc, f);
            }
        }
        catch (Exception e)
        {
            log.error("Failed to save system health configuration to file " + f, e);
        }
        
        // Runs even if saving failed. When the file was written, the user watcher reports it and
        // the service restarts with the newly merged configuration.
        checkForChanged();
    }

    /**
     * Double-checked creation: the instance is fully initialised in a local variable before the
     * volatile field is assigned. Unlike startSystemHealth, this does not call start.
     */
    public static ZalmeRioSystemHealth getInstance()
    {
        if (current == null)
        {
            synchronized (ZalmeRioSystemHealth.class)
            {
                if (current == null)
                {
                    ZalmeRioSystemHealth instance = new ZalmeRioSystemHealth();
                    
                    instance.init();
                    
                    current = instance;
                }
            }
        }

        return current;
    }

    /**
     * Synchronized on the class, the same lock getInstance uses, so the two paths cannot create
     * separate instances. start runs on every call, even when getInstance already created the
     * instance.
     */
    public static synchronized void startSystemHealth()
    {
        if (current == null)
        {
            ZalmeRioSystemHealth instance = new ZalmeRioSystemHealth();
            
            instance.init();
            
            current = instance;
        }
        
        current.start();
    }

    
    public SystemHealthConfiguration getConfig()
    {
        return config;
    }
    
    public boolean isGeneralAlertsSendEmail()
    {
        // With no configuration loaded, alerts are treated as disabled.
        return config == null ? false : config.isGeneralAlertsSendEmail();
    }
    
    public boolean isGeneralAlertsSendSNMP()
    {
        return config == null ? false : config.isGeneralAlertsSendSNMP();
    }

    public SystemHealthRepository getRepository()
    {
        return repository;
    }

    public ZalmeRioSystemHealthMonitorManager getMonitorsManager()
    {
        return monitorsManager;
    }

    public void setMonitorsManager(ZalmeRioSystemHealthMonitorManager monitorsManager)
    {
        this.monitorsManager = monitorsManager;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public SystemHealthStatus getSystemHealthStatus()
    {
        return systemHealthStatus;
    }

    /**
     * Reads the map from the latest startHandlers; returns null before handlers start or for keys
     * that have no handler.
     */
    public SystemHealthUnitHandler getHandler(String key)
    {   
        return handlersMap.get(key);
    }
    
    /**
     * Visible monitor configurations come first, then visible unit configurations; monitor
     * configurations fit in the array because they are unit configurations.
     */
    public SystemHealthUnitConfiguration[] getAllVisibleUnitsConfigs()
    {
        ArrayList<SystemHealthUnitConfiguration> list = new ArrayList<SystemHealthUnitConfiguration>();
        
        if (config != null)
        {
            if (config.getMonitorsConfig() != null)
            {
                SystemHealthMonitorConfiguration[] configs = config.getMonitorsConfig().getMonitorsConfigs();
                
                if (configs != null)
                {
                    for (int i = 0; i < configs.length; i++)
                    {
                        SystemHealthMonitorConfiguration systemHealthMonitorConfiguration = configs[i];
                        
                        if (systemHealthMonitorConfiguration.isVisible())
                        {
                            list.add(systemHealthMonitorConfiguration);
                        }
                    }
                }
            }
            
            SystemHealthUnitConfiguration[] configs = config.getUnitsConfigs();
            
            if (configs != null)
            {
                for (int i = 0; i < configs.length; i++)
                {
                    SystemHealthUnitConfiguration systemHealthUnitConfiguration = configs[i];
                    
                    if (systemHealthUnitConfiguration.isVisible())
                    {
                        list.add(systemHealthUnitConfiguration);
                    }
                }
            }
        }
        
        return list.toArray(new SystemHealthUnitConfiguration[list.size()]);
    }
    
    /**
     * Returns null when no configuration is loaded.
     */
    public SystemHealthUnitConfiguration getUnitConfig(String key)
    {
        SystemHealthUnitConfiguration unitConfig = null;
        
        if (config != null)
        {
            
            
            
            unitConfig = config.getUnitConfig(key);
        }
        
        return unitConfig;
    }
    
    
    /**
     * Example: "1, 2,x" splits into "1", " 2" and "x". new Integer does not trim, so " 2" and "x"
     * throw and are skipped, giving {1}. An input of "," splits to an empty array and returns
     * null.
     */
    public HashSet<Integer> getUnitConfigAlertTypes(String key)
    {
        SystemHealthUnitConfiguration unitConfig = getUnitConfig(key);
        
        if (unitConfig != null)
        {
            String alertTypes = unitConfig.getAlertTypes();
            
            if (alertTypes != null && alertTypes.length() > 0)
            {
                HashSet<Integer> result = new HashSet<Integer>();
                
                String[] alertTypesArr = alertTypes.split(",");
                
                if (alertTypesArr != null && alertTypesArr.length > 0)
                {
                    for (int i = 0; i < alertTypesArr.length; i++)
                    {
                        String alertType = alertTypesArr[i];
                        
                        try
                        {
                            result.add(new Integer(alertType));
                        }
                        catch (Throwable e)
                        {
                            // non-numeric alert types are skipped
                        }
                    }
                    
                    return result;
                }
            }
        }
        
        return null;
    }
    
    
    
    public SystemHealthRepository[] getAllRepositories()
    {
        return getAllRepositories(true);
    }
    
    /**
     * Only in cluster mode are other nodes' dumps read. The current node is skipped because its
     * live repository is used. The default age limit is 3*24*60*60*1000 = 259,200,000 ms.
     */
    public SystemHealthRepository[] getAllRepositories(boolean includeSelf)
    {
        List<SystemHealthRepository> allRepositories = new ArrayList<SystemHealthRepository>();
        
        if (Configuration.getInstance().isCluster())
        {
            ZalmeRioClusterNodeInfo[] clusterNodes = SiteManagment.getInstance().getClusterNodes();
            
            if (clusterNodes != null)
            {
                // maximum age of another node's repository dump, default 3 days
                long repositoryFileTimestamp = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.health.repositoryFileTimestamp", 3*24*60*60*1000);
                
                for (int i = 0; i < clusterNodes.length; i++)
                {
                    if (!clusterNodes[i].isCurrent())
                    {
                        SystemHealthRepository tmp = getRepositoryFromFile(clusterNodes[i].getName(), repositoryFileTimestamp);
                        
                        if (tmp != null)
                        {
                            allRepositories.add(tmp);
                        }
                    }
                }
                
                if (allRepositories.size() > 1)
                {
                    // Sorted by the repositories' natural ordering, before self is added, so self
                    // is not part of the sort.
                    Collections.sort(allRepositories);
                }
            }
        }
        
        if (includeSelf)
        {
            // Inserted at index 0, so the local repository always comes first. Outside cluster
            // mode with includeSelf false, the result is an empty array.
            allRepositories.add(0, repository);
        }
        
        
        return allRepositories.toArray(new SystemHealthRepository[allRepositories.size()]);
    }

    /**
     * Returns null when the dump is missing, older than the limit, or empty. For example, with a
     * three-day limit, a dump four days old is rejected.
     */
    private SystemHealthRepository getRepositoryFromFile(String clusterNodeName, long repositoryFileTimestamp)
    {
        SystemHealthRepository repository = null;
        
        String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("systemHealthDump", clusterNodeName);
        
        ZalmeRioSystemActivityDumpWrapper wrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);
        
        if (wrapper != null)
        {   
            // -1 means the dump is used regardless of its age
            if (repositoryFileTimestamp == -1 || (System.currentTimeMillis() - wrapper.getTimestamp() < repositoryFileTimestamp))
            {
                List dumpedObjects = wrapper.getDumpedObjects();
                
                if (dumpedObjects != null && dumpedObjects.size() > 0)
                {
                    // Only the first dumped object is used. The new repository takes its UID from
                    // the dump, not from the node name argument.
                    SystemHealthRepositorySer ser = (SystemHealthRepositorySer) dumpedObjects.get(0);
                    
                    if (ser != null)
                    {   
                        SystemHealthRepository tmp = new SystemHealthRepository(ser.getMachineNameUid());
                        tmp.loadFromRepository(ser);
                        
                        repository = tmp;
                    }
                }
            }
        }
        
        return repository;
    }
    

    
    public SystemHealthProcessingStatus getSystemHealthProcessingStatus()
    {
        return systemHealthProcessingStatus;
    }

    /**
     * Replaces the whole status object, and getSystemHealthProcessingStatus returns whichever
     * object was set last.
     */
    public void setSystemHealthProcessingStatus(SystemHealthProcessingStatus systemHealthProcessingStatus)
    {
        this.systemHealthProcessingStatus = systemHealthProcessingStatus;
    }

}
