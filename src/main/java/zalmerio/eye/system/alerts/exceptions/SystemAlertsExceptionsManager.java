/*
 * Keeps one shared set of system alert exceptions in a map keyed by "type_key" and persists it as
 * an XML file under the configuration root. Loading parses the file, clears the map and refills it
 * from the children of the first SystemAlertsExceptions element. The add, remove and lookup
 * methods change only the in-memory map until save writes it out, and save also reports the write
 * to the file watcher. checkForUpdate reloads the file in cluster mode when the watcher reports a
 * change.
 */
package zalmerio.eye.system.alerts.exceptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class SystemAlertsExceptionsManager {

	private static final Logger log = Logger.getLogger(SystemAlertsExceptionsManager.class);
	
	/**
	 * The root path is joined to "conf/alerts/system/" by plain string concatenation, so it needs
	 * a trailing separator for the folder to sit beneath it.
	 */
	public static final File SYSTEM_ALERTS_EXCEPTIONS_FOLDER = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/system/");
	public static final File SYSTEM_ALERTS_EXCEPTIONS_FILE = new File(SYSTEM_ALERTS_EXCEPTIONS_FOLDER, "systemAlertsExceptions.xml");		
	public static final String SYSTEM_ALERTS_EXCEPTIONS_TAG = "SystemAlertsExceptions";
	
	private static SystemAlertsExceptionsManager current = null;
	protected FileWatcher fileWatcher = new FileWatcher(SYSTEM_ALERTS_EXCEPTIONS_FILE);
	/**
	 * Keys come from getExceptionKey, so adding an entry with the same type and key replaces the
	 * earlier one.
	 */
	protected HashMap<String, SystemAlertsException> systemAlertsExceptions = new HashMap<String, SystemAlertsException>();
		
	/**
	 * The first call builds the instance, and building it loads the file.
	 */
	public static synchronized SystemAlertsExceptionsManager getInstance(){
		if (current == null){
			synchronized (SystemAlertsExceptionsManager.class) {
				if (current == null)
					current = new SystemAlertsExceptionsManager();
			}
		}
		
		return current;
	}
	private SystemAlertsExceptionsManager(){
		this(true);
	}
	/**
	 * Passing false gives an empty manager that does not read the file.
	 */
	private SystemAlertsExceptionsManager(boolean doLoad){
		if (doLoad)
			load();
	}
	
	private void load(){

		try {
			File f = new File(SYSTEM_ALERTS_EXCEPTIONS_FILE.getAbsolutePath());
			if (!f.exists()) {
				// This early return also skips setting the watcher's check period below.
				return;
			}
			
			Document doc = XMLUtil.parseXML(SYSTEM_ALERTS_EXCEPTIONS_FILE.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(SYSTEM_ALERTS_EXCEPTIONS_TAG);
			// Only the first SystemAlertsExceptions element is read; the map is cleared first, so
			// reloads drop removed keys.
			systemAlertsExceptions.clear();
			setConfiguration((Element)nl.item(0),true);
			
		} catch (Exception e) {
			log.error("Failed to load SystemAlertsExceptionsManager from " + SYSTEM_ALERTS_EXCEPTIONS_FILE.getAbsolutePath(), e);
		}
		// Runs after a successful load and after a failed parse alike.
		fileWatcher.setDefaultCheckForChangePeriod();
	}
	
	private void setConfiguration(Element elem, boolean isSystem){
		
		List list = XMLUtil.getChildsElementsByTagName(elem, SystemAlertsException.SYSTEM_ALERTS_EXCEPTION_TAG);
		if (list != null && list.size() > 0){
			for (int i =0; i < list.size(); i++){
				Element e = (Element)list.get(i);
				SystemAlertsException systemAlertsException = new SystemAlertsException();
				systemAlertsException.setConfiguration(e);
				// When the file repeats a type and key, the later element replaces the earlier one
				// in the map.
				addSystemAlertsException(systemAlertsException);				
			}
		}
	}
	
	public void save(){
		File f = new File(SYSTEM_ALERTS_EXCEPTIONS_FILE.getAbsolutePath());
		try {
			
			if (!f.exists()) {
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
			Document doc = XMLUtil.buildXml();
			Element e = getConfiguration(doc);
			
			// getConfiguration returns null when the file does not exist, so the file is created
			// above before it is called.
			if (e != null){
				doc.appendChild(e);
				XMLUtil.saveXml(doc, f);
				fileWatcher.updateLastChanged();
			}
		} catch (Exception e) {
			log.error("Failed to save SystemAlertsExceptionsManager to " + SYSTEM_ALERTS_EXCEPTIONS_FILE.getAbsolutePath(), e);
		}
	}

	private Element getConfiguration(Document doc){
		File f = new File(SYSTEM_ALERTS_EXCEPTIONS_FILE.getAbsolutePath());
		if (!f.exists())
			return null;
		
		Element e = doc.createElement(SYSTEM_ALERTS_EXCEPTIONS_TAG);
		
		// HashMap order is unspecified, so the order of entries in the file can change from one
		// save to the next.
		Iterator<SystemAlertsException> it = systemAlertsExceptions.values().iterator();
		
		while (it.hasNext()) {
			SystemAlertsException systemAlertsException = it.next();
			Element exceptionElement = systemAlertsException.getConfiguration(doc);
			if (exceptionElement != null){
				e.appendChild(exceptionElement);	
			}			
		}				
		
		return e;
	}
	
	public SystemAlertsException[] getSystemAlertsExceptions(){		
		return getSystemAlertsExceptions(null);
	}
	
	public SystemAlertsException[] getSystemAlertsExceptions(HashSet<Integer> types){
		// An empty map gives null rather than an empty array, while a filter that matches nothing
		// gives an empty array.
		if (systemAlertsExceptions.size() == 0)
			return null;
		
		List<SystemAlertsException> exceptionsList = new ArrayList<SystemAlertsException>();
		
		if (types == null){
			exceptionsList.addAll(systemAlertsExceptions.values());
		}else{
			Iterator<SystemAlertsException> it = systemAlertsExceptions.values().iterator();
			while (it.hasNext()) {
				SystemAlertsException systemAlertsException = it.next();
				// With a filter, only entries whose type is in the set are kept; a null set keeps
				// them all.
				if (types.contains(new Integer(systemAlertsException.getType())))
					exceptionsList.add(systemAlertsException);
			}			
			
		}
		
		// The sort follows compareTo, by type and then by description ignoring case.
		if (exceptionsList.size() > 1)
			Collections.sort(exceptionsList);
		
		return exceptionsList.toArray(new SystemAlertsException[exceptionsList.size()]);
	}
	
	public static String getExceptionKey(SystemAlertsException systemAlertsException){
		return getExceptionKey(systemAlertsException.getType(),systemAlertsException.getKey());
	}		
	public static String getExceptionKey(int type, String key){
		// Type 3 with key "cpu" gives "3_cpu", and a null key becomes "3_null" through string
		// concatenation.
		return (type + "_" + key);
	}
	
	public void addSystemAlertsException(SystemAlertsException systemAlertsException){
		if (systemAlertsException != null){
			systemAlertsExceptions.put(getExceptionKey(systemAlertsException),systemAlertsException);
		}
	}
	
	public void addSystemAlertsException(int type, String key, String description){
		SystemAlertsException systemAlertsException = new SystemAlertsException(type, key, description);
		addSystemAlertsException(systemAlertsException);
	}
	
	public void removeSystemAlertsException(int type, String key){
		removeSystemAlertsException(getExceptionKey(type, key));
	}
	public void removeSystemAlertsException(String exceptionKey){
		// Removing a key that is not present changes nothing.
		systemAlertsExceptions.remove(exceptionKey);
	}
	public boolean isExceptionExists(int type, String key){
		return isExceptionExists(getExceptionKey(type, key));
	}
	
	public boolean isExceptionExists(String exceptionKey){
		return systemAlertsExceptions.containsKey(exceptionKey);
	}
	
	public synchronized void checkForUpdate(){		
		// Outside cluster mode the file is never reloaded here, whatever changes are made to it.
		if (Configuration.getInstance().isCluster()){
			if (fileWatcher.isFileChanged(true)) {
				load();
			}
		}

	}
	
	
}
