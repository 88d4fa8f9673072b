/*
 * Holds one wizard's definition, read from and written back to an XML element, together with the
 * working state of a wizard run. setConfiguration reads attributes, properties, signatures,
 * metadata, data repository, app deploys and wizard reports, and loads report files from the
 * wizard's reports directory; getConfiguration rebuilds an equivalent element. Signature classes
 * and the builder are loaded through a per-wizard URLClassLoader over the wizard directory, its
 * classes directory and the listed jars, and the builder is built lazily from the stored element.
 * During a run the object tracks created logs and modules, id mappings and the logs of the
 * previous run. removeNonCreatedLogs deletes earlier logs that this run did not create, and
 * dispose releases the created logs and clears the maps.
 */
package zalmerio.eye.admin.wizards.common;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.app.WizardAppDeployInfo;
import zalmerio.eye.admin.wizards.common.reports.WizardReport;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationDiscoveryResult;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardInfo {

	static Logger log = Logger.getLogger(WizardInfo.class);
	/**
	 * Attribute names of the Wizard element; setConfiguration reads them and getConfiguration
	 * writes them back under the same keys.
	 */
	final public static String NAME_ATT = "name";
	final public static String TYPE_ATT = "type";
	final public static String ID_ATT = "id";
	final public static String DESC_ATT = "description";
	final public static String WIZARD_PATH_ATT = "wizardPath";
	final public static String JARS_ATT = "jars";
	final public static String START_PATH_ATT = "startPath";
	final public static String VERSION_ATT = "version";
	final public static String VISIBLE_ATT = "visible";
	final public static String EDITABLE_ATT = "editable";
	final public static String STARTUP_ATT = "startup";
	final public static String SUPPORTED_OS_ATT = "supportedOS";

	/**
	 * Child element names; WizardBuilder is looked up only when the builder is created, while the
	 * others are parsed in setConfiguration.
	 */
	final public static String WIZARD_BUILDER_ELE = "WizardBuilder";
	final public static String WIZARD_ELE = "Wizard";
	final public static String PROPERTY_ELE = "Property";
	final public static String PROPERTY_KEY_ATT = "key";
	final public static String PROPERTY_VALUE_ATT = "value";
	final public static String REPORTS_ELE = "Reports";	
	final public static String APPS_DEPLOY_ELE = "AppsDeploy";	
	final public static String APP_DEPLOY_ELE = "AppDeploy";	
	
	final public static String TEMPLATE_ID_ATT = "templateId";	
	
	final public static String REPORTS_DIR_NAME = "reports";
	final public static String APPLICATION_ROOT_PATH_PROP = "${application.root.path}";
	final public static String INTERNAL_ROOT_NODE_ID = "ZalmerioInternalNodes";

	/**
	 * Values for wizardMode; a new instance starts in manual mode.
	 */
	final public static int MANUAL_WIZARD_MODE = 0;
	final public static int AUTOMATIC_WIZARD_MODE = 1;
	
	/**
	 * Stays false until setConfiguration has run to its end, so an exception part way through
	 * leaves isInitValidationOK returning false.
	 */
	protected boolean initValidion;
	protected Element wizardElement;
	protected WizardBuilder builder;
	protected String name;
	protected String type;
	protected String id;
	protected String desc;
	protected String wizardPath;
	protected String jars;
	protected String startsPath;
	protected String version;
	/**
	 * Built lazily by getClassLoader, and reset to null at the end of setConfiguration so that the
	 * next call builds it again from the current wizardPath and jars.
	 */
	protected ClassLoader loader;
	protected boolean isVisible;
	protected File parentRootDir = null;
	protected String parentRootDirString;
	protected String originalParentRootDirString;
	protected String baseDirectory;
	/**
	 * Filled from outside via setExternalProperties or addExternalProperties; it is separate from
	 * the Property entries read from the XML.
	 */
	protected Properties externalProperties = new Properties();
	protected MetaData metaData;
	protected Account account;
	protected boolean editable;
	protected boolean startup;
	protected String supportedOS;
	/**
	 * Key/value pairs from Property child elements; entries with an empty key or an empty value
	 * are skipped, and a repeated key keeps the last value.
	 */
	protected Properties properties = new Properties();
	/**
	 * Maps a signature type, as returned by WizardSignature.getType, to an ArrayList of the
	 * signatures of that type, in document order.
	 */
	protected HashMap wizardSignatures = new HashMap();
	/**
	 * Free-form per-run data keyed by string; the accessors ignore null keys.
	 */
	protected HashMap wizardData = new HashMap();
	protected DataRepository dataRepository;
	
	/**
	 * Report id to Report, loaded from the reports directory under the wizard path; it is not
	 * written back by getConfiguration.
	 */
	protected HashMap reports = new HashMap();
	/**
	 * Report id to WizardReport, parsed from the Reports element; this map is what
	 * getReportsElement writes out.
	 */
	protected HashMap wizardReports = new HashMap();
		
	/**
	 * Log id to LogBrowsingManager for logs created in this run; removeNonCreatedLogs keeps
	 * exactly these ids and disposeLogs disposes them.
	 */
	protected HashMap createdLogs = new HashMap();
	protected HashMap createdModules = new HashMap();
	
	/**
	 * Maps one log id to another; addLogIdMapping overwrites an existing entry for the same source
	 * id.
	 */
	protected HashMap logsIdsMap = new HashMap();
	/**
	 * One repository id to a set of log ids; logsIdsToRepIds holds the reverse link but is filled
	 * by its own method, so the two maps are only as consistent as their callers keep them.
	 */
	protected HashMap repIdsToLogsIds = new HashMap();
	protected HashMap logsIdsToRepIds = new HashMap();
	/**
	 * Same one-to-many and reverse pairing as the repository maps, keyed by group id instead.
	 */
	protected HashMap groupIdsToLogsIds = new HashMap();
	protected HashMap logsIdsToGroupIds = new HashMap();
	
	protected UserContext userContext;
	protected FileFilterConfiguration fileFilterConfiguration;
	/**
	 * Ids of logs that belong to the wizard from an earlier run; removeNonCreatedLogs reads it but
	 * never changes it.
	 */
	protected HashSet currentWizardLogs = new HashSet();
	protected HashSet currentWizardModules = new HashSet();
	/**
	 * Maps a directory File to the List of log ids found under it, so that removeLogsDirectory can
	 * drop those ids from currentWizardLogs in one call.
	 */
	protected HashMap currentWizardLogsMap = new HashMap();
	
	/**
	 * Null until set from outside; nothing in this class creates the map.
	 */
	protected HashMap<String, Long> foldersTimestamps = null;
	protected String rootName = null;

	protected Logger extLog;
	
	protected String sourceName;
	
	/**
	 * Collects progress lines when removeNonCreatedLogs runs with writeToMessage true, and is
	 * cleared at the start of such a call.
	 */
	protected List messages = new LinkedList();
	
	protected String onlineLogsApplication = null;
	
	/**
	 * Collection policy
	 */
	protected String collectionPolicy = null;
	
	/**
	 * Time Zone
	 */
	protected TimeZone timeZone;
	
	/**
	 * Name Pattern to be applied to a new object like xplg module
	 */
	protected String namePatternToApply = null;

	/**
	 * Compiled lowercase patterns for the three Windows event types, built in the constructor from
	 * configuration; getWinEventTypeByFileName tests them in the order application, system,
	 * security.
	 */
	protected Pattern[] winEventApplicationFilePatterns = null;
	protected Pattern[] winEventSystemFilePatterns = null;
	protected Pattern[] winEventSecurityFilePatterns = null;
	
	/**
	 * List of actions to be applied to scanned content
	 */
	protected ArrayList<String[]> actionsForNamePatternAppliance = null;
	
	/**
	 * Flag indicating whether the wizard is being run from administration
	 */
	protected boolean inAdministration = false;
	
	/**
	 * Wizard mode: manual or automatic
	 */
	protected int wizardMode = MANUAL_WIZARD_MODE;
	

	/**
	 * Stays null unless the AppsDeploy element holds at least one AppDeploy child, and
	 * getConfiguration writes the AppsDeploy element only when it is non-null.
	 */
	protected WizardAppDeployInfo[] appsDeploys = null;
	
	/**
	 * default constructor
	 * 
	 */
	public WizardInfo() {
		// Delegates with the base directory "/logeye/", which setConfiguration later uses to
		// rewrite startPath.
		this("/logeye/");
	}

    /**
     * Constructs a <code>WizardInfo</code> with given base directory.
     * 
     * @param baseDirectory base directory
     */
    public WizardInfo(String baseDirectory) {
        this.baseDirectory = baseDirectory;
        initValidion = false;
        
        // Runs on every construction, so each new instance reads the three pattern properties from
        // Configuration again.
        initWinEventFileNames();
    }

    /**
     * Configures this wizard with given configuration.
     * 
     * @param elem configuration
     */
    public void setConfiguration(Element elem) {
        // Element.getAttribute returns an empty string, not null, for a missing attribute, so
        // these fields become "" when an attribute is absent.
        name = elem.getAttribute(NAME_ATT);
        type = elem.getAttribute(TYPE_ATT);
        id = elem.getAttribute(ID_ATT);
        desc = elem.getAttribute(DESC_ATT);
        wizardPath = elem.getAttribute(WIZARD_PATH_ATT);
        jars = elem.getAttribute(JARS_ATT);
        startsPath  = elem.getAttribute(START_PATH_ATT);
        version = elem.getAttribute(VERSION_ATT);
        // startPath is passed through WizardUtil.replaceWizardsURL with the current base
        // directory, so a non-default base directory must be set before setConfiguration is
        // called.
        startsPath = WizardUtil.replaceWizardsURL(getBaseDirectory(),
                startsPath);
        String visibleStr = elem.getAttribute(VISIBLE_ATT);
        // Only the exact lowercase text "false" hides the wizard; a missing attribute, "False" or
        // any other value leaves it visible.
        if (visibleStr != null && visibleStr.equals("false")) {
            isVisible = false;
        } else {
            isVisible = true;
        }
        
        // set editable
        editable = XMLUtil.getAttribute(elem, EDITABLE_ATT, false);
        // startup
        startup = XMLUtil.getAttribute(elem, STARTUP_ATT, false);
        // supportedOS
        supportedOS = elem.getAttribute(SUPPORTED_OS_ATT);
        // set properties 
        setProperties(elem);
        
        // set signature 
        setWizardSignatures(elem);
        
        // meta data
        Element e = XMLUtil.getFirstElementByTagName(elem, "MetaData");
        // Configurator.createInstance builds the object from the element; setConfiguration is then
        // applied to the same element only when an instance came back.
        if (e != null) {
        	metaData = (MetaData) Configurator.createInstance(e);
        	 if(metaData != null)
        		 metaData.setConfiguration(e);
        }
        
        // data repository
        e = XMLUtil.getFirstElementByTagName(elem, "DataRepository");
        if (e != null) {
        	dataRepository = (DataRepository) Configurator.createInstance(e);
        	 if(dataRepository != null)
        		 dataRepository.setConfiguration(e);
        }  
        
        // app deploy
        setAppDeploys(elem);
        
        // reports
        setWizardReports(elem);
    	
        // Runs after wizardPath has been assigned above, because it builds the reports directory
        // path from it.
        loadReports();

        // createWizardBuilder reads this stored element later, so the builder cannot be created
        // before setConfiguration has run.
        wizardElement = elem;
        initValidion = true;
        // The loader that setWizardSignatures just built is dropped here; signature classes and
        // classes later loaded for the builder therefore come from different URLClassLoader
        // instances over the same URLs.
        loader = null;
    }
    
    /**
     * Processes the Property children one by one through setProperty, which filters out empty keys
     * and values.
     */
    protected void setProperties(Element elem){
    	List list = XMLUtil.getChildsElementsByTagName(elem, PROPERTY_ELE);
    	for(int i = 0; i < list.size(); i ++) {
    		setProperty((Element)list.get(i));
    	}
    }

    protected void setProperty(Element elem) {
    	String key = elem.getAttribute(PROPERTY_KEY_ATT);
    	String value = elem.getAttribute(PROPERTY_VALUE_ATT);
    	if(key != null && key.length() > 0 && value != null && value.length() > 0){
    		properties.put(key, value);
    	}	
    }
    
    /**
     * Each AppDeploy child becomes a WizardAppDeployInfo configured from its own element, kept in
     * document order; appsDeploys is assigned only when at least one was found, otherwise its
     * earlier value is left as it was.
     */
    protected void setAppDeploys(Element elem) {
    	Element appsElement = XMLUtil.getFirstElementByTagName(elem, APPS_DEPLOY_ELE);
    	if(appsElement != null) {
    		List list = XMLUtil.getChildsElementsByTagName(appsElement, APP_DEPLOY_ELE);
    		Element e = null;
    		ArrayList<WizardAppDeployInfo> l = new ArrayList<WizardAppDeployInfo>();
    		if(list != null) {
    			for(int i = 0; i < list.size(); i ++) {
    				e = (Element)list.get(i);
    				WizardAppDeployInfo info = new WizardAppDeployInfo();
    				info.setConfiguration(e);
    				l.add(info);
    			}	
    		}
    		
    		if(!l.isEmpty())
    			appsDeploys = l.toArray(new WizardAppDeployInfo[l.size()]);
    	}
    }
 
    /**
     * Adds a WizardReport for each WizardReport element under Reports, keyed by its report id; a
     * repeated id replaces the earlier entry, and the map is not cleared first, so a second
     * configuration adds to what is already there.
     */
    protected void setWizardReports(Element elem) {
    	Element reportsElement = XMLUtil.getFirstElementByTagName(elem, REPORTS_ELE);
    	if(reportsElement != null) {
    		List list = XMLUtil.getChildsElementsByTagName(reportsElement, "WizardReport");
    		Element e = null;
    		WizardReport wizReport = null;
    		if(list != null) {
    			for(int i = 0; i < list.size(); i ++) {
    				e = (Element)list.get(i);
    				wizReport = new WizardReport();
    				wizReport.setConfiguration(e);
    				wizardReports.put(wizReport.getReportId(), wizReport);
    			}	
    		}	
    	}
    }
    
    /**
     * Asks ReportsManager for all reports in <WIZARD_DIR_PATH><wizardPath>/reports and indexes
     * them by id. The map is replaced only when the directory exists and a non-null list comes
     * back; otherwise the previous map is kept.
     */
    protected void loadReports() {
    	ReportsManager reportsMgr = ReportsManager.getInstance();
    	
    	File reportsDir = new File(new File(WizardManager.WIZARD_DIR_PATH + wizardPath), REPORTS_DIR_NAME);
    	if(reportsDir.exists()) {
    		List list = reportsMgr.getAllReports(reportsDir, false, null, false);
    		if(list != null) {
    			reports = new HashMap();
    			for(int i = 0; i < list.size(); i ++) {
        			Report report = (Report)list.get(i);
        			reports.put(report.getId(), report);
        		}	
    		}
    	}
    }
    
    /**
     * Creates each WizardSignature by class name through getClassLoader, which depends on
     * wizardPath and jars already being set. Each signature is configured, given a back reference
     * to this object, and appended to the list for its type. For example, two signatures of one
     * type and one of another give two map entries, one holding a two-element list.
     */
    protected void setWizardSignatures(Element elem) {
    	List list = XMLUtil.getChildsElementsByTagName(elem, 
    			"WizardSignature");
    	Element e = null;
    	String cls = null;
    	ArrayList typeSignatures = null;
    	
    	for(int i = 0; i < list.size(); i ++) {
    		e = (Element)list.get(i);
    		cls = e.getAttribute("class");
    		if(cls != null) {
    			WizardSignature sig = (WizardSignature)WizardUtil.createObject(cls,
    					getClassLoader());
    			if(sig != null) {
    				sig.setConfiguration(e);
    				sig.setWizardInfo(this);
    				// Fetch or create the list for this type, then put it back; the put is
    				// harmless when the list was already in the map.
    				typeSignatures = (ArrayList)wizardSignatures.get(sig.getType());
    				if(typeSignatures == null)
    					typeSignatures = new ArrayList();

					typeSignatures.add(sig);
					wizardSignatures.put(sig.getType(), typeSignatures);
    			}	
    		}
    	}	
    }
    
    /**
     * Returns configuration of this wizard.
     *  
     * @param doc XML document
     * @return configuration of this wizard
     */
    public Element getConfiguration(Document doc) {
        // Null string fields are written as empty attributes. The children follow a fixed order:
        // properties, signatures, metadata, repository, reports, app deploys, then the builder.
        Element elem = doc.createElement(WIZARD_ELE);
        elem.setAttribute(NAME_ATT, name != null ? name : "");
        elem.setAttribute(TYPE_ATT, type != null ? type : "");
        elem.setAttribute(ID_ATT, id != null ? id : "");
        elem.setAttribute(DESC_ATT, desc != null ? desc : "");
        elem.setAttribute(WIZARD_PATH_ATT,
        		wizardPath != null ? wizardPath : "");
        elem.setAttribute(JARS_ATT, jars != null ? jars : "");
        elem.setAttribute(START_PATH_ATT,
        		startsPath != null ? startsPath : "");
        elem.setAttribute(VERSION_ATT, version != null ? version : "");
        elem.setAttribute(VISIBLE_ATT, String.valueOf(isVisible));
        elem.setAttribute(EDITABLE_ATT, String.valueOf(editable));
        elem.setAttribute(STARTUP_ATT, String.valueOf(startup));
        // Unlike the fields above, supportedOS is passed on with no null check.
        elem.setAttribute(SUPPORTED_OS_ATT, supportedOS);
        
        // add properties
        addPropetyElements(doc, elem);
        
        //  add signatures
        addWizardSignaturesElements(doc, elem);
        
        // add meta data
        if(metaData != null) {
        	Element mdElem = metaData.getConfiguration(doc);
            if(mdElem != null)
            	elem.appendChild(mdElem);
        }
        
        // add data repository
        if(dataRepository != null) {
        	Element repElem = dataRepository.getConfiguration(doc);
            if(repElem != null)
            	elem.appendChild(repElem);
        }
        
        // add reports
        if(reports != null) {
        	// The Reports element holds only the WizardReport entries; reports loaded from disk
        	// are rebuilt by loadReports at the next configuration.
        	Element repElem = getReportsElement(doc);
            if(repElem != null)
            	elem.appendChild(repElem);
        }
        
        // add app deploys
        Element appsElem = getAppsDeployElement(doc);
        if(appsElem != null)
        	elem.appendChild(appsElem);
        
        // add wizard builder
        Element wizElem = null;
        // Only a builder that already exists is written; this method does not call
        // getWizardBuilder, so a builder that was never created leaves no WizardBuilder element.
        if(builder != null) {
        	wizElem = builder.getConfiguration(doc);
        }
        if(wizElem != null)
        	elem.appendChild(wizElem);
        
        return elem;
    }
   
    /**
     * Walks the Properties keys in hash order, so the written Property elements need not follow
     * the order of the source XML.
     */
    protected void  addPropetyElements(Document doc, Element elem)
    {
    	if(properties != null) {
    		Iterator it = properties.keySet().iterator();
    		Element e = null;
    		while(it.hasNext()) {
    			String key = (String)it.next();
    			String value = properties.getProperty(key);
    			if(key != null && value != null) {
		    		e = doc.createElement(PROPERTY_ELE);
		    		e.setAttribute(PROPERTY_KEY_ATT, key);
		    		e.setAttribute(PROPERTY_VALUE_ATT, value);
		    		elem.appendChild(e);
    			}	
    		}
    	}	
    }
    
    /**
     * Writes the signatures grouped by type, in map iteration order, keeping the stored order
     * within each type.
     */
    protected void  addWizardSignaturesElements(Document doc, Element elem)
    {
    	if(wizardSignatures != null) {
    		Iterator it = wizardSignatures.values().iterator();
    		Element e = null;
    		while(it.hasNext()) {
    			ArrayList typeSignatures = null;
    			typeSignatures = (ArrayList)it.next();
    			if(typeSignatures != null) {
    				for(int i = 0; i < typeSignatures.size(); i ++) {
    					WizardSignature sig = (WizardSignature)typeSignatures.get(i);
				    	e = sig.getConfiguration(doc);
				    	if(e != null)
				    		elem.appendChild(e);
    				}	
    			}	
    		}
    	}	
    }
    
    protected Element getAppsDeployElement(Document doc)
    {
    	if(appsDeploys != null) {
    		Element elem = doc.createElement(APPS_DEPLOY_ELE);
    		for(int i = 0; i < appsDeploys.length; i ++) {
    			Element appElem = appsDeploys[i].getConfiguration(doc);
		    	if(appElem != null)
		    		elem.appendChild(appElem);
    		}
    		return elem;
    	}	
    	return null;
    }
    
    /**
     * The null check is on reports, but the children come from wizardReports, so an empty Reports
     * element is written when wizardReports is empty.
     */
    protected Element getReportsElement(Document doc)
    {
    	if(reports != null) {
    		Element elem = doc.createElement(REPORTS_ELE);
    		Iterator it = wizardReports.values().iterator();
    		Element e = null;
    		WizardReport wizReport = null;
    		while(it.hasNext()) {  
    			wizReport = (WizardReport)it.next();
		    	e = wizReport.getConfiguration(doc);
		    	if(e != null)
		    		elem.appendChild(e);
    		}
    		return elem;
    	}	
    	return null;
    }
    /**
     * Is initial validation OK?
     * @return initial validation
     */
    public boolean isInitValidationOK() {
        // True only after setConfiguration has completed.
        return initValidion;
    }

    /**
     * Returns the name of this wizard.
     * 
     * @return name of this wizard
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of this wizard.
     * 
     * @return description of this wizard
     */
    public String getDescription() {
        return desc;
    }

    /**
     * Returns the package path of this wizard.
     * 
     * @return package path of this wizard
     */
    public String getWizardPath() {
        return wizardPath;
    }

    /**
     * Returns the list of jars of this wizard.
     * 
     * @return list of jars of this wizard
     */
    public String getJars() {
        return jars;
    }

    /**
     * Returns the directory to start at when opening this wizard.
     * 
     * @return the directory to start at when opening this wizard
     */
    public String getStartsPath() {
        return startsPath;
    }

    /**
     * Returns the type of this wizard.
     * 
     * @return type of this wizard
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the id of this wizard.
     * 
     * @return id of this wizard
     */
    public String getID() {
        return id;
    }


    /**
     * Returns is the wizard visible?
     * 
     * @return is the wizard visible?
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Returns parent directory
     * @return parent directory
     */
    public File getParentDirectory() {
		return parentRootDir;
	}

    /**
     * Sets parent root directory 
     * @param f parent root directory
     */
	public void setParentRootDirectory(File f) {
		this.parentRootDir = f;
	}

	public String getParentDirString() {
		return parentRootDirString;
	}

	public void setParentRootDirString(String parentRootDirString) {
		this.parentRootDirString = parentRootDirString;
	}

	/**
	 * @return the originalParentRootDirString
	 */
	public String getOriginalParentRootDirString() {
		return originalParentRootDirString;
	}

	/**
	 * @param originalParentRootDirString the originalParentRootDirString to set
	 */
	public void setOriginalParentRootDirString(
			String originalParentRootDirString) {
		this.originalParentRootDirString = originalParentRootDirString;
	}
	
	
	/**
     * Returns array of jars list.
     * 
     * @return array of jars list
     */
    protected String[] getJarsList() {
        // Splits on commas with no trimming, and StringTokenizer skips empty tokens;
        // "a.jar,,b.jar" gives two entries, while "a.jar, b.jar" gives "a.jar" and " b.jar". A
        // null jars value throws, which getClassLoader catches.
        StringTokenizer tokens = new StringTokenizer(getJars(), ",");
        int num = tokens.countTokens();
        String[] result = new String[num];
        for (int i = 0; i < num; i++) {
            result[i] = tokens.nextToken();
        }
        return result;
    }

    /**
     * Returns class loader of this wizard.
     * 
     * @return class loader of this wizard
     */
    public ClassLoader getClassLoader() {
        // The class's own loader is assigned first and becomes the parent, and it remains the
        // result if building the URLs throws. With jars "a.jar,b.jar" the URLs are the wizard
        // directory, its classes subdirectory, then wizardDir/a.jar and wizardDir/b.jar, four in
        // total.
        if (loader == null) {
            loader = getClass().getClassLoader();
            try {

                String[] jars = getJarsList();
                // The two extra slots hold the wizard directory and its classes directory ahead of
                // the jars.
                URL[] urls = new URL[jars.length + 2];
                File wizardPath = new File(WizardManager.WIZARD_DIR_PATH 
                		+ getWizardPath() + "/");
                File classesPath = new File(WizardManager.WIZARD_DIR_PATH 
                		+ getWizardPath() + "/classes");
                urls[0] = wizardPath.toURL();
                urls[1] = classesPath.toURL();
                for (int i = 0; i < jars.length; i++) {
                    urls[i + 2] = new File(wizardPath, jars[i]).toURL();
                }
                loader = new URLClassLoader(urls, loader);
            } catch (Exception e) {
            	log.error("Failed to create class loader", e);
                e.printStackTrace();
            }
        }

        return loader;
    }

    /**
     * Creates the wizard builder.
     * @return the wizard builder
     */
    public WizardBuilder createWizardBuilder() {

        // Any exception from the lookup, the class creation or the builder's configuration is
        // logged and null is returned.
        WizardBuilder result = null;
        try {
            Element e = WizardUtil.getFirstElementByTagName(wizardElement,
                    WIZARD_BUILDER_ELE);
            if (e != null) {
                ClassLoader loader = getClassLoader();
                result = (WizardBuilder) WizardUtil.createWizardBuilder(e
                        .getAttribute("class"), loader);
                if (result != null) {
                    result.setConfiguration(e, this);
                }
            }
        } catch (Exception e) {
        	log.error("Failed while try to create wizard builder", e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the wizard builder.
     * 
     * @return the wizard builder
     */
    public WizardBuilder getWizardBuilder() {
        // A null result is not cached, so each later call tries creation again until a builder is
        // built or one is set with setBuilder.
        if (builder == null) {
            builder = createWizardBuilder();
        }
        return builder;
    }

    /**
     * Returns base directory
     * 
     * @return base directory
     */
    
    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Sets base directory
     * 
     * @param baseDirectory base directory
     */
    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }
   
	public Properties getExternalProperties() {
		return externalProperties;
	}

	/**
	 * Returns external property by given property key
	 * 
	 * @param key property key
	 * @return external property by given property key
	 */
	public String getExternalProperty(String key) {
		return externalProperties.getProperty(key);
	}
	
	public void setExternalProperties(Properties externalProperties) {
		this.externalProperties = externalProperties;
	}

	/**
	 * Merges into the current Properties object; entries with the same key are overwritten by the
	 * argument.
	 */
	public void addExternalProperties(Properties externalProperties) {
		this.externalProperties.putAll(externalProperties);
	}

	/**
	 * Returns permissions of this wizard
	 * 
	 * @return permissions of this wizard
	 */
	public ModuleMemberPermissions getPermissions()
	{
		 // Permissions come from the site's merged metadata for type "Wizard" and this wizard's
		 // id, not from the metaData field read from the XML; null when no metadata is found.
		 MetaDataManager metaDataMgr = SiteManagment.getInstance()
	     .getMetaDataMgr();
	     MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("Wizard",
		 			id, true, false);		
	    if(metaData != null)
	    	return metaData.getPermissions();
	    
	    return null;
	}
	
	/**
	 * Returns file location from signature.
	 * 
	 * @param os os type
	 * @return file location from signature or null
	 */
	public String getFileLocationFromSignature(String os) {
		// The os argument is used as the key into wizardSignatures, so it must equal a signature
		// type. The signatures of that type are tried in order, and the first one whose discovery
		// reports success with a non-empty signature list gives the path of its first
		// ApplicationSignature.
		if(os == null || os.length() == 0 || wizardSignatures == null)
			return null;
		
		ArrayList typeSignatures = (ArrayList)wizardSignatures.get(os);
		ArrayList applicationSignatures = null;
		WizardSignature sig = null;
		WizardSignatureHelper helper = null;
		ApplicationDiscoveryResult result = null;
		if(typeSignatures != null && typeSignatures.size() > 0) {
			for(int i = 0; i < typeSignatures.size(); i++) {
				sig = (WizardSignature)typeSignatures.get(i);
				helper = sig.getWizardSignatureHelper();
				
				// check os type
				if(helper instanceof UnixSignatureHelper) {
					((UnixSignatureHelper)helper).setOsType(
							System.getProperty("os.name").toLowerCase());	
				}
				
				// Runs the helper's discovery; a failed or empty result moves on to the next
				// signature, and if none succeeds the method returns null.
				result = helper.discover();
				
				if(result.isDiscovered()) {
					applicationSignatures = result.getApplicationSignatures();
					if(applicationSignatures != null && applicationSignatures.size() > 0) {
						return ((ApplicationSignature)applicationSignatures.get(0)).getPath();
					}	
				}	
			}
	   }
		
	   return null;
	}
    /**
	 * Sets the wizard builder.
	 * @param builder wizard builder
	 */
	public void setBuilder(WizardBuilder builder) {
		this.builder = builder;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ClassLoader getLoader() {
		return loader;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}
	
	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void setJars(String jars) {
		this.jars = jars;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStartsPath(String startsPath) {
		this.startsPath = startsPath;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setWizardPath(String wizardPath) {
		this.wizardPath = wizardPath;
	}
	
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public WizardMedia getWizardMedia() {
		// The Media found by MediaManager serves only as a presence check; the returned
		// WizardMedia is a fresh object, and null comes back when there is no account or no media.
		if(account == null)
			return null;
		
		Media media = MediaManager.newInstace().getMediaByAccount(account);
		if(media != null)
		{
			return new WizardMedia();
		}
		
		return null;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isStartup() {
		return startup;
	}

	public void setStartup(boolean startup) {
		this.startup = startup;
	}

	public String getSupportedOS() {
		return supportedOS;
	}

	public void setSupportedOS(String supportedOS) {
		this.supportedOS = supportedOS;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public HashMap getWizardSignatures() {
		return wizardSignatures;
	}

	public void setWizardSignatures(HashMap wizardSignatures) {
		this.wizardSignatures = wizardSignatures;
	}
	
	/**
	 * Returns wizard data.
	 * 
	 *  @return wizard data
	 */
	public Object getWizardData(String key) {
		// A null key returns null without touching the map; a key stored with a null value also
		// returns null.
		if(key == null)
			return null;
		
		return wizardData.get(key);
	}
	
	/**
	 * Sets wizard data.
	 * 
	 *  @param value wizard data
	 */
	public void setWizardData(String key, Object value) {
		// A null key is ignored; null values are stored as they are.
		if(key == null)
			return;
		
		wizardData.put(key, value);
	}

	public DataRepository getDataRepository() {
		return dataRepository;
	}

	public void setDataRepository(DataRepository dataRepository) {
		this.dataRepository = dataRepository;
	}

	/**
	 * Updates file from media
	 * 
	 *  @return updated file from media or null
	 */
	public File updateFileFromMedia(String sourceFile) {
		
		// Behaviour depends on the account type: "ssh" copies the file into a new temporary
		// directory, "winAuthentication" connects to the file's parent path, and any other type
		// returns null.
		if(account == null) 
			return null;
		
		File result = null;
		// For "/var/log/app.log", sourceDir becomes "/var/log" and the pattern "app.log", so the
		// result is <unique temp dir>/app.log. The media is closed in the finally block even when
		// connect returns false and null is returned.
		if(account.getType().equals("ssh")) {
			Media media = MediaManager.newInstace().getMediaByAccount(account);
			try {
				String target = createUniqueDirLocation();
				if(!media.connect(account))
					return null;

				TimedPumperManager mgr = new TimedPumperManager();

				//split file to dir and file name
				File f = new File(sourceFile);
				String sourceDir = f.getParent();
				if(sourceDir != null)
					sourceDir = sourceDir.replaceAll("\\\\","/");
				String filePattern = f.getName();

				mgr.setSourceDirLocation(sourceDir);
				mgr.setSourceFilePattern(filePattern);
				mgr.setAccount(account);
				mgr.setMedia(media);
				mgr.setTargetLocation(target);
				// The during-administration flag is set only around startPumpingData and cleared
				// right after it returns.
				mgr.setDuringAdministration(true);
				mgr.startPumpingData();
				mgr.setDuringAdministration(false);

				result = new File(new File(target), filePattern);
			} finally {
				if(media != null)
					media.close();
			}

			return result;
		} else if(account.getType().equals("winAuthentication")) {
			WinAuthenticationMedia winAuthMedia = null;
			try {
				result = new File(sourceFile);
				// When the local path already exists, null is returned and no connection is made;
				// otherwise the media is opened on the parent directory and closed again, and the
				// same File is returned.
				if(result.exists())
					return null;
				
				//split file to dir and file name
				String parent = result.getParent();
				winAuthMedia = new WinAuthenticationMedia();
				winAuthMedia.setPath(parent);

				// connect
				winAuthMedia.connect(account);
			} finally {
				if(winAuthMedia != null)
					winAuthMedia.close();
			}
			
			return result;
		}
		
		return result;
	}
	
	
	protected void initWinEventFileNames() {
		initWinEventFileNames( "Application", "zalmerio.eye.admin.wizards.scanner.winEvent.ApplicationFilePatterns");
		initWinEventFileNames( "System", "zalmerio.eye.admin.wizards.scanner.winEvent.SystemFilePatterns");
		initWinEventFileNames( "Security", "zalmerio.eye.admin.wizards.scanner.winEvent.SecurityFilePatterns");
	}
	
	/**
	 * Reads a comma-separated property, trims and lowercases each entry, escapes regex characters,
	 * and turns each backslash-asterisk pair in the escaped text into .* before compiling. A
	 * missing or empty property yields an empty array rather than null. The patterns carry no
	 * anchors and are used with find, so a match anywhere in the name counts.
	 */
	protected void initWinEventFileNames(String type, String propertyName) {
		String winEventFilePatterns = Configuration.getInstance().
				getPropertiesManager().getProperty(propertyName, null);

	    String[] winEventFilePatternsArr = (winEventFilePatterns != null &&
	    		winEventFilePatterns.length() != 0)?winEventFilePatterns.split(","):
	    			null;
	    List<Pattern> winEventFilePatternsList = new ArrayList<Pattern>();
	    for(int i = 0; winEventFilePatternsArr != null && i < winEventFilePatternsArr.length; i++) {
	    	winEventFilePatternsArr[i] = winEventFilePatternsArr[i].trim().toLowerCase();
	    	String regexpPattern = ZalmerioUtil.updateRegExpSpecialChars(
	    			winEventFilePatternsArr[i]);
	    	
	    	//replace all * with .* symbols
	    	regexpPattern = regexpPattern.replaceAll("\\\\\\*", ".*");
	    	
	    	Pattern p = Pattern.compile(regexpPattern);
	    	winEventFilePatternsList.add(p);
	    }
	    
	    if(type.equals("Application"))
	    	winEventApplicationFilePatterns = 
	    		winEventFilePatternsList.toArray(new Pattern[winEventFilePatternsList.size()]);
	    else if(type.equals("System"))
	    	winEventSystemFilePatterns = 
	    		winEventFilePatternsList.toArray(new Pattern[winEventFilePatternsList.size()]);
	    else if(type.equals("Security"))
	    	winEventSecurityFilePatterns = 
	    		winEventFilePatternsList.toArray(new Pattern[winEventFilePatternsList.size()]);
	}
	
	/**
	 * Gets win event type by file name
	 * 
	 * @return win event type based on given file name
	 */
	public String getWinEventTypeByFileName(String fileName) {
		// Falls back to "Application" for a null name or when no pattern matches. The name is
		// lowercased to match the lowercased patterns, and the first type whose patterns match
		// wins, so a name matching both system and security patterns gives "System".
		String type = "Application"; // default
		
		if(fileName == null)
			return type;
		
		fileName = fileName.toLowerCase();
		Pattern patterns[] = getWinEventApplicationFilePatterns();
		
		// if application
	    if(patterns != null)
	    	for(int i = 0; i < patterns.length; i ++)
	    		if(patterns[i].matcher(fileName).find())
	    			return "Application";
	    
	    // system	
	    patterns = getWinEventSystemFilePatterns();
		if(patterns != null)
	    	for(int i = 0; i < patterns.length; i ++)
	    		if(patterns[i].matcher(fileName).find()){
	    			return "System";
	    		}
		// security
		patterns = getWinEventSecurityFilePatterns();
	    if(patterns != null)
	    	for(int i = 0; i < patterns.length; i ++)
	    		if(patterns[i].matcher(fileName).find())
	    			return "Security";

	    return type;
	}
	
	/**
	 * createTempFile reserves a unique name under the temp path; the file is then deleted and a
	 * directory of the same name is created in its place.
	 */
	protected String createUniqueDirLocation() {
		File dir = null;
		try {
			File file = File.createTempFile("data_", "", 
					new File(Configuration.ZALMERIO_TEMP_PATH));
			String name = file.getName();
			String p = file.getParent();
			file.delete();
			dir = new File(p + File.separator + name);
			dir.mkdirs();

		} catch (Exception e) {
			// The fallback appends "data_<millis>" straight onto ZALMERIO_TEMP_PATH with no
			// separator added, and does not create the directory.
			String name = "data_" + System.currentTimeMillis();
			dir = new File(Configuration.ZALMERIO_TEMP_PATH + name);
		}
		return dir.getPath();
	}
	
	public void removeCurrentLog(String logId) {
		currentWizardLogs.remove(logId);
	}
	
	public void removeLogsDirectory(File directory) {
		// Drops the directory's entry and removes every log id it listed from currentWizardLogs.
		List directoryLogs = (List)currentWizardLogsMap.remove(directory);
		if(directoryLogs != null && directoryLogs.size() > 0)
			currentWizardLogs.removeAll(directoryLogs);
	}

	public HashMap getReports() {
		return reports;
	}

	public void setReports(HashMap reports) {
		this.reports = reports;
	}

	public HashMap getWizardReports() {
		return wizardReports;
	}

	public void setWizardReports(HashMap wizardReports) {
		this.wizardReports = wizardReports;
	}

	public void addCreatedLog(LogBrowsingManager lbm) {
		if(lbm != null)
			createdLogs.put(lbm.getId(), lbm);
	}
	
	public LogBrowsingManager getCreatedLog(String lbmId) {
		return (LogBrowsingManager)createdLogs.get(lbmId);
	}
	
	public HashMap getCreatedLogs() {
		return createdLogs;
	}

	public void setCreatedLogs(HashMap createdLogs) {
		this.createdLogs = createdLogs;
	}

	public void addCreatedModule(zalmerio.eye.Module module) {
		if(module != null)
			createdModules.put(module.getId(), module);
	}
	
	public zalmerio.eye.Module getCreatedModule(String moduleId) {
		return (zalmerio.eye.Module)createdModules.get(moduleId);
	}
	
	public HashMap getCreatedModules() {
		return createdModules;
	}

	public void setCreatedModules(HashMap createdModules) {
		this.createdModules = createdModules;
	}

	/**
	 * Adds mapping between log ids
	 * @param fromLogId
	 * @param toLogId
	 */
	public void addLogIdMapping(String fromLogId, String toLogId) {
		// Holds a single mapping per source id; a later call for the same fromLogId replaces the
		// target.
		logsIdsMap.put(fromLogId, toLogId);
	}

	public HashMap getLogsIdsMap() {
		return logsIdsMap;
	}

	public void setLogsIdsMap(HashMap logsIdsMap) {
		this.logsIdsMap = logsIdsMap;
	}

	/**
	 * Adds logId to repId
	 * @param logId
	 * @param repId
	 */
	public void addLogIdToRepId(String logId, String repId) {
		// Null ids are ignored; the set for a repository is created on first use, and adding the
		// same log twice has no effect.
		if(repId == null || logId == null)
			return;
		
		HashSet logIds = (HashSet)repIdsToLogsIds.get(repId);
		if(logIds == null) {
			logIds = new HashSet();
			repIdsToLogsIds.put(repId, logIds);
		}

		logIds.add(logId);
	}

	public HashMap getRepIdsToLogsIds() {
		return repIdsToLogsIds;
	}

	public void setRepIdsToLogsIds(HashMap repIdsToLogsIds) {
		this.repIdsToLogsIds = repIdsToLogsIds;
	}
	
	public HashSet getLogIdsByRepId(String repId) {
		return (HashSet)repIdsToLogsIds.get(repId);
	}

	/**
	 * Adds repId to logId
	 * @param repId
	 * @param logId
	 */
	public void addRepIdToLbmId(String repId, String logId) {
		// Keeps one repository per log; a later call for the same log replaces it.
		if(logId == null || repId == null)
			return;
		
		logsIdsToRepIds.put(logId, repId);
	}
	
	public HashMap getLogsIdsToRepIds() {
		return logsIdsToRepIds;
	}

	public void setLogsIdsToRepIds(HashMap logsIdsToRepIds) {
		this.logsIdsToRepIds = logsIdsToRepIds;
	}
	
	public String getRepIdByLogId(String logId) {
		return (String)logsIdsToRepIds.get(logId);
	}
	
	public boolean isInAdministration() {
		return inAdministration;
	}

	public void setInAdministration(boolean inAdministration) {
		this.inAdministration = inAdministration;
	}

	
	public HashMap getGroupIdsToLogsIds() {
		return groupIdsToLogsIds;
	}

	public void setGroupIdsToLogsIds(HashMap groupIdsToLogsIds) {
		this.groupIdsToLogsIds = groupIdsToLogsIds;
	}

	/**
	 * Adds logId to groupId
	 * @param logId
	 * @param groupId
	 */
	public void addLogIdToGroupId(String logId, String groupId) {
		// Null ids are ignored; the set for a group is created on first use.
		if(groupId == null || logId == null)
			return;
		
		HashSet logIds = (HashSet)groupIdsToLogsIds.get(groupId);
		if(logIds == null) {
			logIds = new HashSet();
			groupIdsToLogsIds.put(groupId, logIds);
		}

		logIds.add(logId);
	}

	
	/**
	 * Adds groupId to logId
	 * @param groupId
	 * @param logId
	 */
	public void addGroupIdToLbmId(String groupId, String logId) {
		// Keeps one group per log; a later call for the same log replaces it.
		if(logId == null || groupId == null)
			return;
		
		logsIdsToGroupIds.put(logId, groupId);
	}

	public HashMap getLogsIdsToGroupIds() {
		return logsIdsToGroupIds;
	}

	public void setLogsIdsToGroupIds(HashMap logsIdsToGroupIds) {
		this.logsIdsToGroupIds = logsIdsToGroupIds;
	}
	
	public String getGroupIdByLbmId(String logId) {
		if(logsIdsToGroupIds == null)
			return null;
		
		return (String)logsIdsToGroupIds.get(logId);
	}

	/**
	 * Same as removeNonCreatedLogs(true): progress goes to messages, which are cleared first.
	 */
	public int removeNonCreatedLogs() {
		return removeNonCreatedLogs(true);
	}
	
	/**
	 * Removes all previous logs that are no more part of scanner
	 * @param writeToMessage 
	 * @return number of removed logs
	 */
	public int removeNonCreatedLogs(boolean writeToMessage) {

		// Every id in currentWizardLogs that is not a key of createdLogs is queued and then
		// removed in one removeQuickLogs call. Each removal is reported as a message when
		// writeToMessage is true and extLog has info enabled, as an info line on extLog when
		// writeToMessage is false, or as an audit record when extLog is missing or info is
		// disabled.
		if(writeToMessage)
			messages.clear();
	
		int totalLogsRemoved = 0;
		HashSet previousScannerLogs = getCurrentWizardLogs();
		if(previousScannerLogs != null && previousScannerLogs.size() > 0) {
			
			HashMap createdLogs = getCreatedLogs();
			Set createdLogsIds = (createdLogs != null)?createdLogs.keySet():null;
			
			SiteManagment mgmt = SiteManagment.getInstance();
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			Iterator it = previousScannerLogs.iterator();
			
			ArrayList logsToRemove = new ArrayList();
			while(it.hasNext()) {
				String lbmId = (String)it.next();
					
				String lbmName = lbmId;
				try {
					// The module member is looked up only for a readable name in the report; a
					// missing member gives "with id <id>". The check against created logs comes
					// after this lookup.
					ModuleMember mm = mgmt.getModuleMember(lbmId);
					lbmName = (mm != null)?mm.getName():"with id " + lbmId;
					
					if(createdLogsIds != null && createdLogsIds.contains(lbmId)) {
						continue;
					}
				
					logsToRemove.add(lbmId);
					// audit record							
					if(getExtLog() != null && getExtLog().isInfoEnabled()) {
						if(writeToMessage)
							addMessage("Removing log " + lbmName + " ("+ lbmId +")");
						else
							getExtLog().info("Removing log "  + lbmName + " ("+ lbmId +")");
					}	
					else
						AuditManager.getInstance().write(
								AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
								"CHANGE", "Scanner task", "WIZARDS", "Removing log " + lbmName + 
								" ("+ lbmId +")");
				} catch (Exception e) {
					// A failure while preparing one log is logged and the loop goes on with the
					// rest.
					log.error("Failed to prepare to remove log browsing manager " +
							lbmName, e);
				}
			}
			
			try {
				if(logsToRemove.size() > 0) {
					// The count is taken before removeQuickLogs runs, so the returned number is
					// the queued count even when that call throws.
					totalLogsRemoved = logsToRemove.size();
					admin.removeQuickLogs(logsToRemove, null);
				}
			} catch (Exception e) {
				log.error("Failed to removeQuickLogs " + logsToRemove, e);
			}
			
		}
		return totalLogsRemoved;
	}

	public void disposeLogs() {
		// Calls dispose on each created log and then empties the map; a null value in the map
		// would throw here.
		Iterator iter = createdLogs.values().iterator();
		while(iter.hasNext()) {
			LogBrowsingManager lbm = (LogBrowsingManager)iter.next();
			lbm.dispose();
		}	
		
		createdLogs.clear();
	}
	
	/**
	 * Disposes this wizard
	 */
	public void dispose() {
		// The current wizard logs and modules sets, the messages list and the id-to-directory map
		// are not cleared here.
		disposeLogs();

		wizardSignatures.clear();
		reports.clear();
		wizardReports.clear();
			
		createdLogs.clear();
		logsIdsMap.clear();
		
		repIdsToLogsIds.clear();
		logsIdsToRepIds.clear();
		
		groupIdsToLogsIds.clear();
		logsIdsToGroupIds.clear();
	}

	/**
	 * Updates status of this wizard from given wizard info object
	 * @param wizardInfo wizard info
	 */
	public void updateFromWizardInfo(WizardInfo wizardInfo) {
		// Each setter stores the other object's reference, so the maps, account, user context and
		// pattern arrays end up shared by both instances, and a change through one is seen through
		// the other.
		setDataRepository(wizardInfo.getDataRepository());
		setCreatedLogs(wizardInfo.getCreatedLogs());
		setLogsIdsMap(wizardInfo.getLogsIdsMap());
		setLogsIdsToRepIds(wizardInfo.getLogsIdsToRepIds());
		setRepIdsToLogsIds(wizardInfo.getRepIdsToLogsIds());
		setGroupIdsToLogsIds(wizardInfo.getGroupIdsToLogsIds());
		setLogsIdsToGroupIds(wizardInfo.getLogsIdsToGroupIds());
		setAccount(wizardInfo.getAccount());	
		setUserContext(wizardInfo.getUserContext());	
		
		setWinEventApplicationFilePatterns(wizardInfo.getWinEventApplicationFilePatterns());	
		setWinEventSystemFilePatterns(wizardInfo.getWinEventSystemFilePatterns());	
		setWinEventSecurityFilePatterns(wizardInfo.getWinEventSecurityFilePatterns());	
	}
	
	/**
	 * Adds messages
	 * @param message 
	 */
	public void addMessage(String message) {
		messages.add(message);
	}

	/**
	 * Checks whether given moduleId is current wizard module
	 * @param moduleId module to check
	 * @return whether given moduleId is current wizard module
	 */
	public boolean isCurrentWizardModule(String moduleId) {
		// Checks membership in currentWizardModules, which is filled only through
		// setCurrentWizardModules or the set that getCurrentWizardModules returns.
		return currentWizardModules.contains(moduleId);
	}

	public int getWizardMode() {
		return wizardMode;
	}

	public void setWizardMode(int wizardMode) {
		this.wizardMode = wizardMode;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public FileFilterConfiguration getFileFilterConfiguration() {
		return fileFilterConfiguration;
	}

	public void setFileFilterConfiguration(
			FileFilterConfiguration fileFilterConfiguration) {
		this.fileFilterConfiguration = fileFilterConfiguration;
	}

	public HashSet getCurrentWizardLogs() {
		return currentWizardLogs;
	}

	public void setCurrentWizardLogs(HashSet currentWizardLogs) {
		this.currentWizardLogs = currentWizardLogs;
	}

	public HashSet getCurrentWizardModules() {
		return currentWizardModules;
	}

	public void setCurrentWizardModules(HashSet currentWizardModules) {
		this.currentWizardModules = currentWizardModules;
	}

	public Logger getExtLog() {
		return extLog;
	}

	public HashMap getCurrentWizardLogsMap() {
		return currentWizardLogsMap;
	}

	public void setCurrentWizardLogsMap(HashMap currentWizardLogsMap) {
		this.currentWizardLogsMap = currentWizardLogsMap;
	}

	public void setExtLog(Logger extLog) {
		this.extLog = extLog;
	}

	public HashMap<String, Long> getFoldersTimestamps() {
		return foldersTimestamps;
	}

	public void setFoldersTimestamps(HashMap<String, Long> foldersTimestamps) {
		this.foldersTimestamps = foldersTimestamps;
	}

	public List getMessages() {
		return messages;
	}

	public void setMessages(List messages) {
		this.messages = messages;
	}
	
	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getRootName() {
		return rootName;
	}

	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public String getOnlineLogsApplication() {
		return onlineLogsApplication;
	}

	public void setOnlineLogsApplication(String onlineLogsApplication) {
		this.onlineLogsApplication = onlineLogsApplication;
	}

	public String getCollectionPolicy() {
		return collectionPolicy;
	}

	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}

	public String getNamePatternToApply() {
		return namePatternToApply;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public void setNamePatternToApply(String namePatternToApply) {
		this.namePatternToApply = namePatternToApply;
	}

	public Pattern[] getWinEventApplicationFilePatterns() {
		return winEventApplicationFilePatterns;
	}

	public void setWinEventApplicationFilePatterns(
			Pattern[] winEventApplicationFilePatterns) {
		this.winEventApplicationFilePatterns = winEventApplicationFilePatterns;
	}

	public Pattern[] getWinEventSystemFilePatterns() {
		return winEventSystemFilePatterns;
	}

	public void setWinEventSystemFilePatterns(Pattern[] winEventSystemFilePatterns) {
		this.winEventSystemFilePatterns = winEventSystemFilePatterns;
	}

	public Pattern[] getWinEventSecurityFilePatterns() {
		return winEventSecurityFilePatterns;
	}

	public void setWinEventSecurityFilePatterns(
			Pattern[] winEventSecurityFilePatterns) {
		this.winEventSecurityFilePatterns = winEventSecurityFilePatterns;
	}

	public ArrayList<String[]> getActionsForNamePatternAppliance() {
		return actionsForNamePatternAppliance;
	}

	public void setActionsForNamePatternAppliance(
			ArrayList<String[]> actionsForNamePatternAppliance) {
		this.actionsForNamePatternAppliance = actionsForNamePatternAppliance;
	}

	public WizardAppDeployInfo[] getAppsDeploys() {
		return appsDeploys;
	}

	public void setAppsDeploys(WizardAppDeployInfo[] appsDeploys) {
		this.appsDeploys = appsDeploys;
	}
	
	
}
