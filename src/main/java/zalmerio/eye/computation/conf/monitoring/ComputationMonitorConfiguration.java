/*
 * Holds the computation monitoring settings: the health report job id and name, three date-rule
 * filter collections, the set of monitored object keys, cached verifiers and the alert message
 * properties. The constructor runs init, which loads the XML configuration file and then the alert
 * messages file. update runs init again only when the configuration file exists and its
 * modification time differs from lastFileUpdate. save writes getConfiguration into that same file.
 * saveVerifier writes each verifier as an XML file in the verifiers directory through the site
 * VerifierManager and marks its key as monitored. getVerifierByKey checks the in-memory cache
 * first and falls back to that file.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.SimpleFilterIndexing;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.VerifierManager;

public class ComputationMonitorConfiguration 
{
	public static final String COMPUTATION_MONITOR_CONFIG_TAG = "ComputationMonitorConfig";
	public static final String HEALTH_REPORT_JOB_ID_ATT = "healthReportJobId";
	public static final String HEALTH_REPORT_JOB_NAME_ATT = "healthReportJobName";
	public static final String MONITORED_OBJECTS_TAG = "XPLGObjects";
	public static final String MONITORED_OBJECT_TAG = "XPLGObject";
	public static final String MONITORED_OBJECT_KEY_ATT = "key";	
	
	public static final String COMPUTATION_MONITOR_CONFIG_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH+"conf/general/computationMonitoringConfig.xml";
	
	public static final String DASHBORAD_ALERTS_DIR = Configuration.ZALMERIO_ROOT_PATH+"conf/alerts/dashboard/";
	
	public static final String DASHBORAD_VERIFIERS_DIR = DASHBORAD_ALERTS_DIR+"verifiers/";
	
	public static final String DASHBOARD_ALERT_MESSAGES_FILE = DASHBORAD_ALERTS_DIR+"ComputationMonitorMessages.txt";
	
	protected static final Logger log = Logger.getLogger(ComputationMonitorConfiguration.class);
	
	protected boolean active = false;
	/**
	 * Compared with the configuration file's modification time in update, and an equal value skips
	 * the reload.
	 */
	protected long lastFileUpdate;
	/**
	 * Set only after the alert properties load without error, so a failed load is retried on the
	 * next call.
	 */
	protected long lastMessageFileUpdate;
	/**
	 * Cache of ComputationVerifier objects keyed "type-id". It is filled only when addVerifier is
	 * called with keepInCache set to true.
	 */
	protected HashMap verifiers = new HashMap();
	/**
	 * Used as a set in which each key maps to itself, so a duplicate key collapses into one entry.
	 * Iteration follows HashMap order, so the written XML has no fixed key order.
	 */
	protected HashMap monitoredKeys = new HashMap();
	
	protected JobStatus jobStatus = new JobStatus();
	
	/**
	 * setConfiguration fills only defaultExecutionTimeRule and displayTimeRule, matched by
	 * collection name. executionTimeRule is set only through its setter.
	 */
	protected FilterCollection defaultExecutionTimeRule=null;
	protected FilterCollection executionTimeRule=null;
	protected FilterCollection displayTimeRule=null;
	
	protected String healthReportJobId;
	protected String healthReportJobName;
	
	protected Properties alertMessages;
	
	protected int numOfAlertsToDisplay = 20;
	
	public ComputationMonitorConfiguration()
	{
		// Loads at construction, so a new instance reflects the files on disk, and missing files
		// leave the defaults in place.
		init();
	}
	
	public void addVerifier(ComputationVerifier verifier)
	{
		addVerifier(verifier,false);
	}
	
	/**
	 * The cache key is built from the object type and id, so type "app" with id "7" gives "app-7".
	 * The verifier is saved to disk on every call, whatever keepInCache says.
	 */
	public void addVerifier(ComputationVerifier verifier, boolean keepInCache)
	{
		if(verifier == null)
			return;
		
		String type = verifier.getXplgObjectType();
		String id = verifier.getXplgObjectId();
		String key = type+"-"+id;
		
		if(keepInCache)
		     verifiers.put(key, verifier );
		
		saveVerifier(verifier);
		
	}
	
	public void addMonitoredKey(String key)
	{
		monitoredKeys.put(key, key);
	}

	/**
	 * Builds a fresh document and overwrites the configuration file with it. Any failure is logged
	 * and not thrown.
	 */
	public void save()
	{
		File f = new File(COMPUTATION_MONITOR_CONFIG_FILE_PATH );
		try
		{
			Document doc = XMLUtil.buildXml();
			Element e = getConfiguration(doc);
			doc.appendChild(e);
			XMLUtil.saveXml(doc, f);
		}
		catch(Exception e)
		{
			log.error("Failed to save health config",e);
		}
		
	}
	
	/**
	 * The job attributes are written only when they are non-null. The filter collections follow,
	 * and then one XPLGObjects wrapper holding one child per monitored key.
	 */
	public Element getConfiguration(Document doc)
	{

		Element elem = doc.createElement(COMPUTATION_MONITOR_CONFIG_TAG);
		
		if(getHealthReportJobId() != null)
		   elem.setAttribute(HEALTH_REPORT_JOB_ID_ATT, getHealthReportJobId() );
		
		if(getHealthReportJobName() != null)
			elem.setAttribute(HEALTH_REPORT_JOB_NAME_ATT, getHealthReportJobName() );
		
		updateFilterCollectionConfiguration (doc,elem);
		
		Element monObjsElem = doc.createElement(MONITORED_OBJECTS_TAG);
		
		Iterator it = monitoredKeys.keySet().iterator();
		String key = null;
		Element e = null;
		while(it.hasNext())
		{
			key = (String)it.next();
			e = doc.createElement(MONITORED_OBJECT_TAG);
			e.setAttribute(MONITORED_OBJECT_KEY_ATT, key);
			monObjsElem.appendChild(e);
		}
		
		elem.appendChild(monObjsElem);
		
		return elem ;	
	}
	
	/**
	 * Appends the rules in a fixed order: default execution, execution, then display. Null rules,
	 * and rules that produce no element, are skipped.
	 */
	public void updateFilterCollectionConfiguration (Document doc, Element elem)
	{
		if(defaultExecutionTimeRule != null)
		{
			Element e = defaultExecutionTimeRule.getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}
		
		if(executionTimeRule != null)
		{
			Element e = executionTimeRule.getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}
		
		if(displayTimeRule != null)
		{
			Element e = displayTimeRule.getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}
		
	}
	
	/**
	 * Returns null for a null key. On a cache miss it reads key + ".xml" from the verifiers
	 * directory and does not cache the result, so every miss reads the file again.
	 */
	public ComputationVerifier getVerifierByKey(String key) 
	{
		if(key == null)
			return null;
		
		ComputationVerifier ver = (ComputationVerifier)verifiers.get(key);
		
		if(ver == null)
		{
			VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
			File f = new File(DASHBORAD_VERIFIERS_DIR,key+".xml")	;
			ver =  (ComputationVerifier) verMgr.getVerifierFromFile(f);
			if(ver != null)
			{
				// The key is split at its first dash, so "app-7" gives type "app" and id "7", and
				// "a-b-c" gives type "a" and id "b-c". A key with no dash leaves the type and id
				// as the file defined them.
				int ind = key.indexOf("-");
				if(ind != -1)
				{
				ver.setXplgObjectType( key.substring(0,ind));
				ver.setXplgObjectId(key.substring(ind+1));
				}
			}
		
		}
		
		return ver;
		
	}
	
	/**
	 * Scans only the in-memory cache and never the files on disk. It returns null for a null type
	 * and an empty array when nothing matches.
	 */
	public ComputationVerifier[] getVerifiersByType(String type)
	{
		if(type == null)
			return null;
		
		List list = new LinkedList();
		Iterator it = verifiers.values().iterator();
		ComputationVerifier v = null;
		String t = null;
		while(it.hasNext())
		{
			v = (ComputationVerifier) it.next();
			t = v.getXplgObjectType();
			if(type.equals(t))
				list.add(v);
		}
		
		return (ComputationVerifier[]) list.toArray(new ComputationVerifier[list.size()]);
	}
	
	public void update()
	{
          File f = new File(COMPUTATION_MONITOR_CONFIG_FILE_PATH);
          
          if(!f.exists())
        	  return;
          
          if(lastFileUpdate == f.lastModified())
        	  return;
          
          init();
	}
	
	/**
	 * The configuration is loaded before the alert messages. Each step skips its own missing file.
	 */
	protected void init()
	{
		loadConfiguration();
		loadAlertMessagesFile();
	}

	
	/**
	 * A missing file is a no-op, and parse errors are logged. The loaded values are added to the
	 * current state, so monitored keys accumulate across reloads until clearMonitoredApplications
	 * is called.
	 */
	public void loadConfiguration()
	{
		File f = new File(COMPUTATION_MONITOR_CONFIG_FILE_PATH);
		if(!f.exists())
			return;

		try
		{
			Document doc = XMLUtil.parseXML(COMPUTATION_MONITOR_CONFIG_FILE_PATH);
			Element e = doc == null ? null : doc.getDocumentElement();
			if(e != null)
				setConfiguration(e);
		}
		catch(Exception e)
		{
			log.error("Failed to load configuration",e);
		}
	}

	public void setConfiguration(Element elem) 
	{
		if(elem == null)
			return;
		
		// A missing job id defaults to "healthMonitor", and a missing job name defaults to "".
		setHealthReportJobId( XMLUtil.getAttribute(elem, HEALTH_REPORT_JOB_ID_ATT, "healthMonitor"));
		setHealthReportJobName(XMLUtil.getAttribute(elem, HEALTH_REPORT_JOB_NAME_ATT, ""));
		
		// Each FilterCollection child is configured with the default indexing and a new
		// FilterManager, then routed by its exact name. Collections with other names are
		// discarded, and a later collection with the same name replaces an earlier one.
		List list = XMLUtil.getChildsElementsByTagName(elem,"FilterCollection");
		
		
		if(list != null)
		{
			for(int i = 0; i < list.size(); i++)
			{
				Element filterElem = (Element) list.get(i);
				if(filterElem != null)
				{
					FilterCollection fc = new FilterCollection();
					Indexing indexing = SimpleFilterIndexing.DEFAULT_INDEXING;
			    	FilterManager fman = new FilterManager();
			    	
			    	fc.setConfiguration(filterElem, indexing, fman);
			    	
			    	if(fc.getName().equals("default execution time rule"))
			    		defaultExecutionTimeRule = fc;
			    	else if(fc.getName().equals("default dispaly time rule"))
			    		displayTimeRule = fc;
				}
			}
		}
		
		
		// Only the first XPLGObjects element is read, and each of its XPLGObject children adds one
		// key.
		list = XMLUtil.getChildsElementsByTagName(elem,MONITORED_OBJECTS_TAG);
		
		if(list != null && !list.isEmpty())
		{
			Element e = (Element)list.get(0);
			
			list = XMLUtil.getChildsElementsByTagName(e,MONITORED_OBJECT_TAG);
		    
			for(int i = 0; list != null && i < list.size(); i++)
			{
				e = (Element) list.get(i);
				String key = e.getAttribute(MONITORED_OBJECT_KEY_ATT);
				if(key != null)
					addMonitoredKey(key);
			}
		}
		
	}
	
	/**
	 * Saves the given verifier to the dashboard verifiers directory and marks its key as monitored
	 * @param compVerifier
	 */
	public void saveVerifier(ComputationVerifier compVerifier)
	{
		if(compVerifier == null)
    	      return;
		// The file is named after getKey(), which getVerifierByKey later uses to find it.
		File f = new File(DASHBORAD_VERIFIERS_DIR,compVerifier.getKey()+".xml");
		
		// Creates the verifiers directory on demand. If creating it fails, the method logs and
		// returns without marking the key as monitored.
		if(!f.getParentFile().exists())
			if(!f.getParentFile().mkdirs())
			{
		        log.error("Failed to save computation verifier "+compVerifier.getKey());
				return;	
			}
			
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		
		try 
	    {
			verMgr.addVerifier(compVerifier, f.getAbsolutePath() );
		} 
	    catch (Exception e) 
	    {
	    	// A persistence error is logged, and execution carries on, so the key below is still
	    	// marked as monitored.
	    	log.error("Failed to save computation verifier "+compVerifier.getKey(),e);
		}
		addMonitoredKey(compVerifier.getKey());
	}
	
	
	/**
	 * Loads every .xml file in the verifiers directory into the cache. Because addVerifier calls
	 * saveVerifier, each verifier loaded is also written again. A missing directory makes
	 * listFiles return null, and then nothing is loaded.
	 */
	protected void loadAllVerifiers()
	{
		File verDir = new File(DASHBORAD_VERIFIERS_DIR);
		File[] files = verDir.listFiles(new FilenameFilter() {
			
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});
		
		SiteManagment siteMgmt = SiteManagment.getInstance();
		VerifierManager verMgr = siteMgmt.getVerifierManager();
		ComputationVerifier compVerifier = null;
		
		if(files != null)
		{
			for(int i = 0; i < files.length; i++)
			{
			    compVerifier = (ComputationVerifier) verMgr.getVerifierFromFile(files[i]);
			    if(compVerifier != null)
			    	addVerifier(compVerifier,true);
			}
			
		}
		
	}
	
	public void loadAlertMessagesFile()
	{
		File f = new File(DASHBOARD_ALERT_MESSAGES_FILE);
		
		if(!f.exists())
			return;
		
		if(lastMessageFileUpdate == f.lastModified())
			return;
		
		FileInputStream fis = null;
		
		try
		{
		    fis = new FileInputStream(f);
		    // The previous properties object is replaced before loading begins, so a failed load
		    // leaves a new, possibly partial set in place.
		    alertMessages = new Properties();
		    
		    alertMessages.load(fis);
		    
		    lastMessageFileUpdate = f.lastModified();
		}
		catch(Exception e)
		{
			log.error("Failed to load alert messages",e);
		}
		finally
		{
			if(fis != null)
				try 
				{
					// An error while closing the stream is ignored, because the properties have
					// already been read or the failure has already been logged.
					fis.close();
				} 
				catch (IOException e) 
				{
					
				}
						
		}
	}

	/**
	 * Takes the first DateFilter in the display rule, found by simple class name, and returns a
	 * clone so callers can change it without altering the rule. It returns null when the rule is
	 * absent or holds no DateFilter.
	 */
	public DateFilter getDisplayDateFilter() 
	{
		if(displayTimeRule != null)
		{
		    List filters = displayTimeRule.getByName(DateFilter.class.getSimpleName());
		    if(filters != null && filters.size() > 0)
		    {
		    	DateFilter df = (DateFilter) filters.get(0);
		    	return (DateFilter) df.clone();
		    }
		}
		
		return null;
	}
	
	/**
	 * Works the same way as getDisplayDateFilter but reads the execution rule, which only
	 * setExecutionTimeRule fills.
	 */
	public DateFilter getExecutionDateFilter()
	{
		if(executionTimeRule != null)
		{
		   List filters = executionTimeRule.getByName(DateFilter.class.getSimpleName());
		   if(filters != null && filters.size() > 0)
		   {
			   DateFilter df = (DateFilter) filters.get(0);
			   return (DateFilter) df.clone();
		   }
		}
		
		return null;	
	}


	public boolean isMonitored(String key) 
	{
		return monitoredKeys.containsKey(key);
	}
	
	public void clearMonitoredApplications()
	{
    	monitoredKeys.clear();	
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public FilterCollection getDefaultExecutionTimeRule() {
		return defaultExecutionTimeRule;
	}

	public void setDefaultExecutionTimeRule(
			FilterCollection defaultExecutionTimeRule) {
		this.defaultExecutionTimeRule = defaultExecutionTimeRule;
	}

	public FilterCollection getExecutionTimeRule() {
		return executionTimeRule;
	}

	public void setExecutionTimeRule(FilterCollection executionTimeRule) {
		this.executionTimeRule = executionTimeRule;
	}

	public FilterCollection getDisplayTimeRule() {
		return displayTimeRule;
	}

	public void setDisplayTimeRule(FilterCollection displayTimeRule) {
		this.displayTimeRule = displayTimeRule;
	}

	/**
	 * Returns the live map, so changes made by a caller affect what save writes.
	 */
	public HashMap getMonitoredKeys() {
		return monitoredKeys;
	}

	public Properties getAlertMessages() {
		return alertMessages;
	}

	public void setAlertMessages(Properties alertMessages) {
		this.alertMessages = alertMessages;
	}

	public int getNumOfAlertsToDisplay() {
		return numOfAlertsToDisplay;
	}

	public void setNumOfAlertsToDisplay(int numOfAlertsToDisplay) {
		this.numOfAlertsToDisplay = numOfAlertsToDisplay;
	}

	public String getHealthReportJobId() {
		return healthReportJobId;
	}

	public void setHealthReportJobId(String healthReportJobId) {
		this.healthReportJobId = healthReportJobId;
	}

	public String getHealthReportJobName() {
		return healthReportJobName;
	}

	public void setHealthReportJobName(String healthReportJobName) {
		this.healthReportJobName = healthReportJobName;
	}


}
