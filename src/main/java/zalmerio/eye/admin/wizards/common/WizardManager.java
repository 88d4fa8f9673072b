/*
 * Finds, loads and lists wizard definitions on disk, where each wizard is a folder holding a
 * wizard.xml file under a user or system folder. The static block picks the wizard root once per
 * class load, and the first construction creates the three folders. The list methods scan a folder
 * with WizardFileFilter, parse each wizard.xml into a WizardInfo through getWizardFromFile,
 * optionally filter by a UserContext and sort by name ignoring case. Lookups by path or id build
 * the file path directly and retry under a parent directory when the root contains WEB-INF.
 */
package zalmerio.eye.admin.wizards.common;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class WizardManager
{

	static Logger log = Logger.getLogger(WizardInfo.class);
	
	public final static String sep = "/";
	/**
	 * The root and its user and system subfolders; the subfolder paths are computed from the root
	 * once, in the static block.
	 */
	public static  String WIZARD_DIR_PATH = "";
	public static  String USER_WIZARD_DIR_PATH = "";
	public static  String SYSTEM_WIZARD_DIR_PATH = "";
  public static final String WIZARD_CONFIGURATION_FILE_NAME = "wizard.xml";
	/**
	 * Static flags shared by every instance, so each check runs at most once per class load.
	 */
	public static boolean wizardDirPathUnVerified = true;
	public static boolean dirUnVerified = true;

	
	/**
	 * Given to every WizardInfo this manager parses; the default is replaced only by a non-null
	 * constructor argument.
	 */
	protected String baseDirectory = "/logeye/";
	
	/**
	 * Prefers the wizards folder under the site root and falls back to the one under
	 * ZALMERIO_ROOT_PATH when it is missing or external configuration is on.
	 */
	static
	{
		//check if directory exist to load wizards
		WIZARD_DIR_PATH = Configuration.ZALMERIO_SITE_ROOT + "wizards/";
		File dir = new File(WIZARD_DIR_PATH);
        if(!dir.exists() || Configuration.isExternalConf())
        	WIZARD_DIR_PATH	= Configuration.ZALMERIO_ROOT_PATH + "wizards/";
        
		USER_WIZARD_DIR_PATH = WIZARD_DIR_PATH + "user/";
		SYSTEM_WIZARD_DIR_PATH = WIZARD_DIR_PATH + "system/";
		
	}
	
	
	public WizardManager()
	{
		// Null keeps the default base directory.
		this(null);
	}
	public WizardManager(String baseDirectory)
	{
		if (baseDirectory != null)
			this.baseDirectory = baseDirectory;
		
		// Creates the wizard folders on the first construction only.
		verifyDirs();
	}
	
	/**
	 * Repeats the static block's root check once; it reassigns only WIZARD_DIR_PATH, leaving the
	 * user and system paths as computed earlier.
	 */
	public void verifyWizardDirPath(){
		if(wizardDirPathUnVerified)
		{
			File dir = new File(WIZARD_DIR_PATH);
	        if(!dir.exists() || Configuration.isExternalConf())
	        	WIZARD_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH + "wizards/";
			wizardDirPathUnVerified = false;
		}
	}
	
	public static void verifyDirs(){
		//to do it only once
		if(!dirUnVerified) return;
		// The flag is cleared only after this call returns, so if creating the directories throws,
		// the next call tries again.
		Configuration.verifyAndCreateDirectories(new String[]{WIZARD_DIR_PATH, USER_WIZARD_DIR_PATH, SYSTEM_WIZARD_DIR_PATH});
		dirUnVerified = false;
	}
	
    
    
	public WizardInfo[] getAllUserWizards() throws Exception{
		return getAllUserWizards(null);
	}
	
	/**
	 * return all installed wizard info
	 * @param userContext
	 * @return
	 * @throws Exception
	 */
	public WizardInfo[] getAllUserWizards(UserContext userContext) throws Exception{
		String dir = USER_WIZARD_DIR_PATH;
    	File mdir = new File(dir);
    	// listFiles gives null when the folder is missing or unreadable, which is treated as an
    	// empty folder.
    	File[] files = mdir.listFiles(new WizardFileFilter());
    	if(files == null)files = new File[0];
    	List list = new LinkedList();
    	for(int i = 0; i < files.length;i++)
    	{
    		// A wizard.xml that fails to parse yields null and is skipped.
    		WizardInfo wi =getWizardFromFile(new File (files[i],WIZARD_CONFIGURATION_FILE_NAME));
    		// A null context means no visibility filter.
    		if(wi != null && (userContext == null || userContext.isWizardVisible(wi)))
    			list.add(wi);
    	}
    	Collections.sort(list,new WizardInfoComparator());
    	
    	return (WizardInfo[])list.toArray(new WizardInfo[list.size()]);
	}
	
	
	/**
	 * return the wizard info for given wizard id
	 * @param wizardId
	 * @return
	 */
	public WizardInfo getWizardInfoById(String wizardId)throws Exception {
		// Loads every wizard with no context, user wizards first, and returns the first one whose
		// ID matches, or null.
		WizardInfo[] wizardInfoArr = getAllWizards();
		
		for(int indx = 0; indx < wizardInfoArr.length;indx++){
			if (wizardInfoArr[indx].getID().equals(wizardId))
				return wizardInfoArr[indx];
		}
		return null;
	}
	
	public WizardInfo[] getAllSystemWizards() throws Exception{
		return getAllSystemWizards(null);
	}
	
	public WizardInfo[] getAllSystemWizards(UserContext userContext) throws Exception{
		String dir = SYSTEM_WIZARD_DIR_PATH;
    	File mdir = new File(dir);
    	File[] files = mdir.listFiles(new WizardFileFilter());
    	if(files == null)files = new File[0];
    	List list = new LinkedList();
    	for(int i = 0; i < files.length;i++)
    	{
    		WizardInfo wi =getWizardFromFile(new File (files[i],WIZARD_CONFIGURATION_FILE_NAME));
    		// Unlike the user list, system wizards are also checked against the current OS, but
    		// only when a context is given.
    		if(wi != null && (userContext == null || (userContext.isWizardVisible(wi) && isOSSupported(wi.getSupportedOS()))))
    			list.add(wi);
    	}
    	Collections.sort(list,new WizardInfoComparator());
    	
    	return (WizardInfo[])list.toArray(new WizardInfo[list.size()]);
	}
	
	public WizardInfo[] getStartupWizards(UserContext userContext) throws Exception{
		String dir = SYSTEM_WIZARD_DIR_PATH;
    	File mdir = new File(dir);
    	File[] files = mdir.listFiles(new WizardFileFilter());
    	if(files == null)files = new File[0];
    	List list = new LinkedList();
    	for(int i = 0; i < files.length;i++)
    	{
    		WizardInfo wi =getWizardFromFile(new File (files[i],WIZARD_CONFIGURATION_FILE_NAME));
    		if(wi == null)
    			continue;
    		// Every loaded system wizard is set to mode 1 before the startup check.
    		wi.setWizardMode(1);
    		// Keeps only wizards flagged as startup, after the visibility check when a context is
    		// given.
    		if((userContext == null || wi == null || userContext.isWizardVisible(wi)) && wi.isStartup())
    			list.add(wi);
    	}
    	Collections.sort(list,new WizardInfoComparator());
    	
    	return (WizardInfo[]) list.toArray(new WizardInfo[list.size()]);
	}
	
	public WizardInfo[] getAllWizards() throws Exception
	{
		return getAllWizards(null);
	}
	
	public WizardInfo[] getAllWizards(UserContext userContext) throws Exception
	{
		WizardInfo[] users = getAllUserWizards(userContext);
		WizardInfo[] system = getAllSystemWizards(userContext);
		// User wizards come first, then system wizards; each part is already sorted by name on its
		// own.
		WizardInfo[] all = new WizardInfo[users.length + system.length];
		System.arraycopy(users,0,all,0,users.length);
		System.arraycopy(system,0,all,users.length,system.length);
		return all;
	}
	
	
	public WizardInfo getWizardByPath(String path) throws Exception
	{
        // path is relative to the wizard root, so "system/abc" maps to WIZARD_DIR_PATH +
        // "system/abc/wizard.xml".
        File file = new File(WIZARD_DIR_PATH + path + "/" + WIZARD_CONFIGURATION_FILE_NAME);
        if(!file.exists())
        {
        
        	// A root containing WEB-INF is retried prefixed by the parent of the absolute
        	// ZALMERIO_ROOT_PATH.
        	if(WIZARD_DIR_PATH.indexOf("WEB-INF") != -1)
        	{
        		File dir = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile().getParentFile();
        		if(dir != null){
	                file = new File(dir + "/" + WIZARD_DIR_PATH + path + "/" + WIZARD_CONFIGURATION_FILE_NAME);
	                if(!file.exists())
	                {
	                	log.error("Wizard file "+ file + " does not exist. WIZARD_DIR_PATH = " + WIZARD_DIR_PATH);
	                	return null;
	                }
        		}
        	}
        	else 
        		log.error("Wizard file "+ file + " does not exist. WIZARD_DIR_PATH = " + WIZARD_DIR_PATH);
        }
        
        // In the branches that only log, the missing file still reaches here, and
        // getWizardFromFile returns null for it.
        return getWizardFromFile(file);
	}
	
	public WizardInfo getWizardById(String id) throws Exception
	{
        // Looks in the system folder first, with the same WEB-INF retry as getWizardByPath.
        File file = new File(WIZARD_DIR_PATH + "system/" + id + "/" + WIZARD_CONFIGURATION_FILE_NAME);
        if(!file.exists())
        {
        	if(WIZARD_DIR_PATH.indexOf("WEB-INF") != -1)
        	{
        		File dir = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile().getParentFile();
        		if(dir != null){
	                file = new File(dir + "/" + WIZARD_DIR_PATH + "system/" + id + "/" + WIZARD_CONFIGURATION_FILE_NAME);
	                if(!file.exists())
	                {
	                	log.error("Wizard file "+ file + " does not exist. WIZARD_DIR_PATH = " + WIZARD_DIR_PATH);
	                	return null;
	                }
        		}
        	}
        	else 
        		log.error("Wizard file "+ file + " does not exist. WIZARD_DIR_PATH = " + WIZARD_DIR_PATH);

        }
        
        WizardInfo wizard = getWizardFromFile(file);
        
        //not found in the system wizards folder, look in the user wizards folder
        if(wizard == null)
	    {
	        file = new File(WIZARD_DIR_PATH + "user/" + id + "/" + WIZARD_CONFIGURATION_FILE_NAME);
		    wizard = getWizardFromFile(file);
	    }
	    
	    return wizard;
	}
	
	public WizardInfo[] getAllWizardsByType(String type) throws Exception
	{
		WizardInfo[] all = getAllWizards();
		ArrayList list = new ArrayList();
		
		for(int i = 0; i < all.length; i++)
		{
			// Compares each wizard's type to the argument; no context is passed, so nothing is
			// filtered by visibility or OS.
			if (all[i].getType().equals(type))
			{
				list.add(all[i]);
			}
		}
		WizardInfo[] ar = new WizardInfo[list.size()];
		ar = (WizardInfo[])list.toArray(ar);
		
		return ar;
	}
	
	/**
	 * 
	 * @param wizardXML
	 * @return
	 */
	public WizardInfo getWizardFromFile(File wizardXML)
		
	{
		// A missing file returns null without logging.
		if (!wizardXML.exists())
			return null;
		WizardInfo result = null;
		log.info("createWizardInfoFromXML for " + wizardXML);

		FileInputStream fi = null;
		try{
			fi = new FileInputStream(wizardXML);
			// Parse failures are logged and give null, the same result a caller sees for a missing
			// file.
			result = getWizardFromFile(fi);
		}
		catch(Exception e)
		{
			log.error("Failed to get wizard from file " + wizardXML, e);
		}
		finally{
			// Closes the stream whether or not parsing succeeded; a failure to close is only
			// logged.
			if(fi != null)
				try {
					fi.close();
				} catch (Exception e) {
					log.error(e);
				}
		}
		return result;
	}
	
	/**
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public WizardInfo getWizardFromFile(InputStream is) throws Exception
	{
		WizardInfo result = new WizardInfo(baseDirectory);
		
		
		Document doc = XMLUtil.parseXML(is);
		// If parsing gives no document, the WizardInfo is returned unconfigured rather than null.
		if (doc!=null)
		{
			Element e = (Element)doc.getFirstChild();
			result.setConfiguration(e );
		}

		return result;
	}
	/**
	 * 
	 * @param wizard
	 * @throws Exception
	 */
	public void addUserWizard(WizardInfo wizard) throws Exception
	{
		addWizard(wizard, USER_WIZARD_DIR_PATH);
	}
	
	/**
	 * 
	 * @param wizard
	 * @throws Exception
	 */
	public void addSystemWizard(WizardInfo wizard) throws Exception
	{
		addWizard(wizard, SYSTEM_WIZARD_DIR_PATH);
	}
	
	/**
	 * 
	 * @param wizard
	 * @param dir
	 * @throws Exception
	 */
	public void addWizard(WizardInfo wizard, String dir) throws Exception
	{
	}
	
	/**
	 * 
	 * @param id
	 * @throws Exception
	 */
	public void removeUserWizard(String id) throws Exception
	{
		removeWizard(id, USER_WIZARD_DIR_PATH);
	}
	
	/**
	 * 
	 * @param id
	 * @throws Exception
	 */
	public void removeSystemWizard(String id) throws Exception
	{
		removeWizard(id, SYSTEM_WIZARD_DIR_PATH);
	}
	
	/**
	 * 
	 * @param arc_file
	 * @throws Exception
	 */
	public void importWizard(File arc_file) throws Exception {
		
		ArchiveService srcs = new ArchiveService( arc_file);
		
		// The archive must hold an entry named wizard.xml; otherwise it throws before extracting
		// anything.
		if(!srcs.isContainEntry(WIZARD_CONFIGURATION_FILE_NAME))
			throw new Exception("The given file is not a valid wizard archive file.");
		// Extracts into the static system folder, not into this manager's base directory.
		srcs.extractAllToLocation(WizardManager.SYSTEM_WIZARD_DIR_PATH);

	}
	
	/**
	 * 
	 * @param id
	 * @param dir
	 * @throws Exception
	 */
	public void removeWizard(String id, String dir) throws Exception
	{
	}
	
	/**
	 * 
	 * @param doc
	 * @param name
	 * @throws Exception
	 */
	public void saveXml(Document doc, String name) throws Exception
	{
		String file = name;
		// Uses the default JAXP identity transformer with indentation on; the file at path name is
		// created or overwritten.
		TransformerFactory tFactory = TransformerFactory.newInstance();
	      Transformer transformer = tFactory.newTransformer();
     
	      DOMSource source = new DOMSource(doc);
	      StreamResult result = new StreamResult(new File(file));
	      transformer
        .setOutputProperty(OutputKeys.INDENT, "yes");
	      transformer.transform(source, result);
	}
	
	/**
	 * 
	 * @param supportedOS
	 * @return
	 */
	public boolean isOSSupported(String supportedOS)
	{
		// A null or empty list means no OS restriction.
		if (supportedOS == null || supportedOS.equals(""))
			return true;
		String os = System.getProperty("os.name");
		// Comma-separated prefixes, matched case-insensitively and without trimming against
		// os.name: "Windows,Linux" accepts "Windows 10", but "Windows, Linux" never matches Linux
		// because of the leading space.
		String[] osList = supportedOS.split(",");
		for (int i = 0; i < osList.length; i++)
		{
			if (os.toLowerCase().startsWith(osList[i].toLowerCase()))
				return true;
		}
		return false;
	}
	
	/**
	 * A folder counts as a wizard only if it is a directory that contains wizard.xml.
	 */
	public class WizardFileFilter implements FileFilter{

		/* (non-Javadoc)
		 * @see java.io.FileFilter#accept(java.io.File)
		 */
		public boolean accept(File file) {
			return file.isDirectory() && new File (file,WIZARD_CONFIGURATION_FILE_NAME).exists();
		}
		
	}
	
	public class WizardInfoComparator implements Comparator{

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2) {
			// The same reference compares equal at once; a null goes after any non-null entry.
			if (o1 == o2)
				return 0;
			
			if (o1 == null)
				return 1;
			if (o2 == null)
				return -1;
			
			// Names are lowercased before comparing, so "alpha" sorts before "Beta".
			return ((WizardInfo)o1).getName().toLowerCase().compareTo(((WizardInfo)o2).getName().toLowerCase());
		}
		
	}

}
