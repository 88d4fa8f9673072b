package com.zalmerio.logcollection.collection.adapters.services.syslog;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiHelper;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdConfigurationManager;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Syslog Service Manager
 *
 */
public class SyslogsManager {
    /**
     * Logger
     */
    protected final static Logger log = Logger.getLogger( SyslogsManager.class );

    /**
     * Syslog ruls
     */
    protected static final HashMap syslogRules = new HashMap();
    static {
	// Keys are the syslog type strings; createDefaultSyslogRule looks up the rule class by
	// Syslog.getType(), so a type set in createDefaultSyslog must have an entry here or no rule is
	// created.
	syslogRules.put( "syslogd", "com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdRule" );
	syslogRules.put( "windowsSyslog", "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiRule" );
    }

    /**
     * Default syslog id
     */
    public static final String DEFAULT_SYSLOG_ID = "defaultSyslogDaemon";

    /**
     * Default syslog name
     */
    public static final String DEFAULT_SYSLOG_NAME = "Internal Syslog Daemon";

    /**
     * Syslog lbm id
     */
    public static final String SYSTEM_SYSLOG_LOG_ID = "systemSyslog";

    /**
     * Syslog ext key type prefix
     */
    public static final String SYSLOG_TYPE_EXT_KEY = "Syslog";

    /**
     * Syslogs manager singleton
     */
    private static SyslogsManager glob;
    static {
	// Built eagerly in static init, so the constructor's load() reads syslogs.xml once when the
	// class is first touched; a failure there is only logged and leaves an empty repository.
	glob = new SyslogsManager();
    }

    /**
     * Get the syslog manager.
     *
     */
    public static synchronized SyslogsManager getInstance(){
        return SyslogsManager.glob;
    }

    /**
     * The syslog element tag
     */
    public static final String SYSLOGS_REPOSITORY_TAG = "Syslogs";

    /**
     * Defines a hash table according to the syslog ids
     */
    protected HashMap syslogs = new HashMap();

    /**
     * Whether the default windows syslog configuration was initialized
     */
    protected boolean initialized = false;


    /**
     * Private constructor
     */
    private SyslogsManager(){
        load();
	// Runs after load() so the Kiwi manager is only touched on Windows; on other platforms nothing
	// is initialized here.
	initConfigurationManager();
    }


    /**
     * Load the syslogs definition from a XML configuration file.
     */
    protected void load(){
        // A missing file is not an error: the manager simply starts with no syslogs.
        File f = new File(Configuration.LOG_COLLECTION_ROOT_PATH+"conf/system/syslogs.xml");
        try{
            if(f.exists()){
                Document doc = XMLUtil.parseXML(f.getAbsolutePath());
                Element elem = doc.getDocumentElement();
                if(elem != null)
                    setConfiguration(elem);

            }
        }catch(Exception e){
            log.error("Failed to load syslogs from "+f.getAbsolutePath(), e);
        }
    }

    /**
     * Initialize the configuration manager switch the platform 
     */
    protected void initConfigurationManager(){
	if (ZalmerioSystemInfo.isWindows()) {
	    KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
	    if (log.isDebugEnabled()) {
		log.debug("Kiwi configuration loaded for version " + mgr.getVersion());
	    }
	}
    }
    

    /**
     * Set syslog manager configuration from a xml Syslogs tag.
     *
     */
    public void setConfiguration(Element elem){
        // The element passed in is the root, and the syslog entries are read from its child
        // Syslogs tag, matching what getConfiguration writes.
        Element syslogsRepositoryElem = XMLUtil.getFirstElementByTagName(elem, SYSLOGS_REPOSITORY_TAG);
        List syslogsList = XMLUtil.getChildsElements(syslogsRepositoryElem);

        // Entries without an id are dropped by addSyslog; a repeated id replaces the earlier
        // entry.
        if(syslogsList != null){
            for(int i=0; i<syslogsList.size(); i++){
                Element e = (Element )syslogsList.get(i);
                Syslog syslog = new Syslog();
                syslog.setConfiguration(e);
                addSyslog(syslog);
            }
        }
    }
    
    /**
     * Save the syslog manager configuration.
     */
    public void save(){
        // Same path as load(), so a save is read back on the next start.
        File f = new File(Configuration.LOG_COLLECTION_ROOT_PATH+"conf/system/syslogs.xml");
        Document doc = null;
        try{
            doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc);
            // If the root element could not be created the document is saved empty, which makes
            // the next load() find no syslogs.
            if(elem != null)
                doc.appendChild(elem);

            XMLUtil.saveXml(doc, f);
        }catch (Exception e) {
            log.error("Failed to save log collection system manager to "+f.getAbsolutePath(), e);
        }
    }

    /**
     * Create an element to persist the syslog manager.
     *
     * @param doc the xml document oject creator
     * @return Element the configuration xml element
     */
    public org.w3c.dom.Element getConfiguration(Document doc){
        Element elem = null;

        try{
            elem = XMLUtil.createZalmerioElement(doc);
        }catch (Exception e) {
            log.error("Failed to create zalmerio element", e);
        }

        if(elem != null){
            Element syslogsRepositoryElem = doc.createElement(SYSLOGS_REPOSITORY_TAG);
            // HashMap order, so the written order of syslogs is not stable between saves.
            if(this.syslogs != null && this.syslogs.size() > 0){
                for(Iterator it = this.syslogs.values().iterator(); it.hasNext(); ){
                    Syslog syslog = (Syslog )it.next();
                    Element e = syslog.getConfiguration(doc);
                    if(e != null){
                        syslogsRepositoryElem.appendChild(e);
                    }
                }
            }
            elem.appendChild(syslogsRepositoryElem);
        }

        return elem;
    }

    /**
     * Add a syslog to the repository
     * 
     */
    public void addSyslog(Syslog syslog){
        if(syslog != null && syslog.getId() != null){
            this.syslogs.put(syslog.getId(), syslog);
        }
    }

    /**
     * Add the default syslog to the syslog repository
     * 
     */
    protected void addDefaultSyslog(){
        // Only adds when absent, so a persisted default keeps its stored settings;
        // createDefaultSyslog returns null when no daemon is installed.
        boolean containsDefault = this.syslogs.containsKey(DEFAULT_SYSLOG_ID);
        if(!containsDefault){
            Syslog defaultSyslog = createDefaultSyslog();
            if(defaultSyslog != null){
                addSyslog(defaultSyslog);
            }
        }
    }

    /**
     * Get a syslog from by its id
     *
     * @param id the syslog id
     * @return Syslog the syslog corresponding to the id specified
     */
    public Syslog getSyslog(String id){
        Syslog syslog = (Syslog )this.syslogs.get(id);

        // The default syslog is built on demand but not stored, so each call returns a new object
        // and changes to it are lost unless added.
        if(syslog == null && id!= null && id.equals(DEFAULT_SYSLOG_ID)){
            syslog = createDefaultSyslog();
        }

        return syslog;
    }

    /**
     * Check whether a Syslog daemon is installed or not.
     * 
     */
    public boolean isSyslogDaemonInstalled(){

	if (ZalmerioSystemInfo.isWindows()) {
	    KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
	    return mgr.isSyslogDaemonInstalled();
	}

	// Non-Windows hosts are assumed to have syslogd.
	return true;
    }

    /**
     * Check whether a Syslog daemon is running or not.
     * 
     */
    public boolean isSyslogDaemonRunning(){

	if (ZalmerioSystemInfo.isWindows()) {
	    KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
	    return mgr.isSyslogDaemonRunning();
	}

	// Running state is only detected on Windows; elsewhere this always reports false.
	return false;
    }


    /**
     * Create a default syslog log collection.
     *
     * @return Syslog the default syslog
     */
    public Syslog createDefaultSyslog(){
        // Returns null when no daemon is installed, so callers of getSyslog and addDefaultSyslog
        // must handle null.
        if(!isSyslogDaemonInstalled()) {
            return null;
	}

        Syslog syslog = new Syslog();
        syslog.setId(DEFAULT_SYSLOG_ID);
        syslog.setName(DEFAULT_SYSLOG_NAME);

        // Fetched before the type is set; the type must be a key of syslogRules for a rule to be
        // created.
        SyslogConfiguration syslogConfig = getDefaultSyslogConfiguration();

	if(ZalmerioSystemInfo.isWindows()) {
	    syslog.setType("windowsSyslog");
	} else {
	    syslog.setType("syslogd");
	}

        syslog.setConf(syslogConfig);

        return syslog;
    }

    /**
     * Create syslogd default configuration info from configuration   property object.
     *
     * @param prop the syslogd configuration properties object
     * @return FileLocationInfo the syslogd configuration file location info
     */
    protected FileLocationInfo createSyslogdDefaultConfigurationInfo(SyslogConfigurationProperties prop){
        String confFilePath = prop.getProperty("confFilePath", null);

        FileLocationInfo info = new FileLocationInfo();
        info.setPath(confFilePath);

        return info;
    }


    /**
     * Get the syslog configuration according to the syslog id.
     * 
     */
    public SyslogConfiguration getSyslogConfiguration(String syslogId){
        SyslogConfiguration syslogConfig = null;
        // Only the default id has a derivable configuration; any other id, or null, yields null.
        if(syslogId != null && syslogId.equals(DEFAULT_SYSLOG_ID)) {
            syslogConfig = getDefaultSyslogConfiguration();
	}
        return syslogConfig;
    }

    /**
     * Get the default internal Syslog configuration.
     * 
     */
    public SyslogConfiguration getDefaultSyslogConfiguration(){

	if (ZalmerioSystemInfo.isWindows()) {
	    return KiwiConfigurationManager.getInstance().getKiwiConf();
	}

        SyslogConfigurationProperties prop = SyslogdConfigurationManager.getInstance().getSyslogdProperites();
        FileLocationInfo info = createSyslogdDefaultConfigurationInfo(prop);
        // Init is called before the path is used for the syslogd commands and permission checks.
        info.init();

        String syslogdPidPath = prop.getProperty("syslogdPidPath", "/var/run/syslogd.pid");
        String runCommand = prop.getProperty("runCmd", "syslogd -m 0 & > echo");
        // [SYSLOG_PID] is a placeholder in the command text, left for the caller to replace with
        // the pid file path.
        String stopCommand = prop.getProperty("stopCmd", "kill `cat [SYSLOG_PID]`");
        String restartCommand = prop.getProperty("restartCmd", "kill -SIGHUP `cat [SYSLOG_PID]`");

        SyslogdConfiguration syslogConfig = new SyslogdConfiguration(info);
        syslogConfig.setSyslogdPidPath(syslogdPidPath);
        syslogConfig.setRunCommand(runCommand);
        syslogConfig.setStopCommand(stopCommand);
        syslogConfig.setRestartCommand(restartCommand);

        return syslogConfig;
    }

    /**
     * Create a syslog rule with default config according to the specified syslog id.
     * 
     */
    public SyslogRule createDefaultSyslogRule(String syslogId){
        SyslogRule rule = null;
	String ruleCls = null;

	// For the default id this may build a throwaway default syslog only to read its type.
	Syslog syslog = getSyslog(syslogId);
	if (syslog != null) {
	    ruleCls = (String)syslogRules.get(syslog.getType());
	}else{
	    // Unknown or missing syslogs fall back to the platform's rule class.
	    if (ZalmerioSystemInfo.isWindows()) {
		ruleCls = (String)syslogRules.get("windowsSyslog");
	    } else {
		ruleCls = (String)syslogRules.get("syslogd");
	    }
	}

	if (ruleCls != null) {
	    rule = (SyslogRule) Configurator.createInstance(ruleCls);
	}

        return rule;
    }

    /**
     * Initialize default syslog configuration for windows sytems.
     * 
     */
    public synchronized void initDefaultWindowsSyslogConfiguration(){
	// The initialized flag prevents repeat attempts only after a successful init, since it holds
	// the helper's return value.
	if (ZalmerioSystemInfo.isWindows() && !syslogs.containsKey(DEFAULT_SYSLOG_ID) && !initialized) {
	    initialized = KiwiHelper.initDefaultWindowsSyslogConfiguration();
	}
    }

    /**
     * Remove logs from the syslog.
     * 
     */
    public synchronized void removeSyslogsLogs(){
	if (ZalmerioSystemInfo.isWindows()) {
	    KiwiHelper.removeSyslogLogs();
	}
    }

    /**
     * Remove logs from the syslog older than the specified age.
     * 
     */
    public synchronized void removeSyslogsLogs(long maxAge){
	if (ZalmerioSystemInfo.isWindows()) {
	    KiwiHelper.removeSyslogLogs(maxAge);
	}
    }

    /**
     * Create a Syslog nustom ext key using the syslog id and the 
     * rule id
     * 
     * @param syslogId the syslog id
     * @param ruleKey the rule id to be used to create the ext key
     * 
     * @return String the rule ext key
     */
    public static String createRuleKey(String syslogId, String ruleKey) {
	// Key form is Syslog@<syslogId>@<ruleKey>, e.g. ids "a" and "r1" give "Syslog@a@r1"; the
	// parsers below split on "@", so an id containing "@" yields more than three parts and is not
	// matched.
	if(syslogId==null || ruleKey==null)
	    return null;
	return SYSLOG_TYPE_EXT_KEY+"@"+syslogId+"@"+ruleKey;
    }


    /**
     * Check whether the collection unit belongs to the default windows syslog.
     */
    public boolean isDefaultWinSyslogCollectionUnit(CollectionUnit cu){
        if(cu != null && ZalmerioSystemInfo.isWindows()){
            String extKey = cu.getExtKey();
            if(extKey != null){
                // Requires exactly three parts: type prefix, syslog id, rule key.
                String[] keys = extKey.split("@");
                return (keys != null && keys.length == 3 && keys[0].equals(SYSLOG_TYPE_EXT_KEY) && keys[1].equals(DEFAULT_SYSLOG_ID));
            }
        }
        return false;
    }

    /**
     * Notify that the collection unit has been updated. For request action 2
     * the collection unit is removed from the syslog its ext key refers to.
     * 
     */
    public void update(CollectionUnit cu, CollectionUnitAdminRequest request){
	// Only action 2 removes the unit; any other action is ignored.
	if(cu != null && request != null && request.getAction() == 2){
	    String extKey = cu.getExtKey();
	    if(extKey != null){
		String[] keys = extKey.split("@");
		if(keys != null && keys.length == 3 && keys[0].equals(SYSLOG_TYPE_EXT_KEY)){
		    String syslogId = keys[1];
		    Syslog syslog = getSyslog(syslogId);
		    if(syslog != null){
			syslog.removeCollectionUnit(cu.getId());
                    // Saves only when the syslog is known; a default syslog built on demand is not
                    // in the repository, so its removal is saved without it.
                    save();
                }
            }
        }
    }
    }





    /**
     * Get The pre defined syslog log collection browsing manager.
     *
     * @return LogBrowsingManager the pre defined syslog log collection browsing manager
     */
    public LogBrowsingManager getSystemSyslogLbm(){
        LogBrowsingManager syslogLbm = null;
        try{
            // Returns the browsing manager with the system syslog id, marked temporary.
            syslogLbm = SiteManagment.getInstance().getLogBrowserManager(SYSTEM_SYSLOG_LOG_ID);
            if(syslogLbm != null)
                syslogLbm.setTemporary(true);
        }catch(Exception e){
            log.error("Failed to get system syslog lbm", e);
        }

        return syslogLbm;
    }

    /**
     * Check that the syslogd configuration file is in the file system and has the
     * required read permissions for the running user.
     */
    public boolean hasSyslogReadPermissions(){
	// Windows uses the registry-based Kiwi configuration, so there is no file to check.
	if (ZalmerioSystemInfo.isWindows()) {
	    return true;
	}

        SyslogConfigurationProperties prop = SyslogdConfigurationManager.getInstance().getSyslogdProperites();
        FileLocationInfo info = createSyslogdDefaultConfigurationInfo(prop);
        info.init();
        String syslogConfPath = info.getPath();
        File f = new File(syslogConfPath);
        // A null configured path makes new File throw, so this assumes confFilePath is set.
        return (f.exists() && f.canRead());
    }

    /**
     * Check that the syslogd configuration file is in the file system and has the
     * required write permissions for the running user.
     */
    public boolean hasSyslogWritePermissions(){

	if (ZalmerioSystemInfo.isWindows()) {
	    return true;
	}

        SyslogConfigurationProperties prop = SyslogdConfigurationManager.getInstance().getSyslogdProperites();
        FileLocationInfo info = createSyslogdDefaultConfigurationInfo(prop);
        info.init();
        String syslogConfPath = info.getPath();
        File f = new File(syslogConfPath);
        return (f.exists() && f.canWrite());
    }
}
