/*
 * Keeps one shared registry of magic directories in mdMap, keyed by id, and mirrors it to the XML
 * file under MAGIC_DIR_CONF_DIR. The single instance is built when the class initialises, and its
 * constructor reads that file, so the registry is already filled when getInstance returns.
 * addMagicDir merges a new or edited directory with its stored entry and, for recursive ones,
 * links or registers each sub magic dir as a member. removeMagicDir and createMagicDirModule
 * change the map and then call save, which rewrites the whole file from getConfiguration.
 */
package zalmerio.eye.smart.magicdir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.util.XMLUtil;

public class MagicDirManager extends ZalmerioNode {

	private static final long serialVersionUID = 4094911314732307634L;
	
	public static final String MAGIC_DIR_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH+"conf/magicdirectories/"; 
	public static final String MAGIC_DIRECTORIES_TAG = "MagicDirectories";
    public static final String MAGIC_DIR_TAG = "MagicDir";
	public static final String MAGIC_CONF_FILE_NAME = "MagicDirectories.xml";
	static Logger log = Logger.getLogger(MagicDirManager.class);
	private static MagicDirManager current = new MagicDirManager();
	
	

	/**
	 * HashMap of id(Object) to MagicDir objects
	 */
	private HashMap mdMap = new HashMap();

	/**
	 * Load failures are reported inside loadManagerFromFile, so a missing or unreadable file still
	 * yields an instance, holding no entries or only those read before the failure.
	 */
	private MagicDirManager() {		
		super();
		
		try {
			loadManagerFromFile();
		} catch (IOException e) {
			System.err.println(e);		
		}
	}
	
    public ModuleMemberPermissions getParentPermissions() {
        throw new UnsupportedOperationException();
    }
	
	private void loadManagerFromFile() throws IOException{
		MagicDirManager manager = null;
		FileInputStream fi = null;
		File file = new File(MAGIC_DIR_CONF_DIR + MAGIC_CONF_FILE_NAME );
		
		try {
			fi = new FileInputStream(file);
			DocumentBuilder builder = XMLUtil.createDocumentBuilder();
			Document doc = builder.parse(fi);
			
			if (doc != null) {				
				// The document's first child must be the root element, and only the first
				// MagicDirectories element below it is passed on; if there is none, item(0) is
				// null and the resulting exception ends in the catch below.
				Element e = (Element) doc.getFirstChild();				
				NodeList list = e.getElementsByTagName(MAGIC_DIRECTORIES_TAG);
				setConfiguration((Element) list.item(0));			
			}
		} catch (Exception e) {
			System.err.println(e);		
			log.error(e);
		} finally{
			try{ fi.close(); }catch(Exception e){log.error(e);}
		}

		

	}
		
	public static synchronized MagicDirManager getInstance() {
		return current;
	}
	
	

	/** 
	* Sets the state for this object.
	*/	
	public void setConfiguration(Element elem){  
		super.setConfiguration(elem);
	    LinkedList memList = new LinkedList();

		
		// Every MagicDir element at any depth becomes a MagicDir, and a repeated id replaces the
		// earlier entry. The map is not cleared first, so entries from an earlier call stay.
		NodeList list = elem.getElementsByTagName(MAGIC_DIR_TAG);
		int number = list.getLength();
		MagicDir md = null;
		for (int i = 0; i < number; i++) {
			md = new MagicDir();
			md.setConfiguration((Element)list.item(i));
			memList.add(md);
			mdMap.put(md.getId(), md);
			
		}
		
		
	
	}


	// Overrides
	/** 
	 * Returns an XML representation of the state of this object
	 */
	public Element getConfiguration(Document doc) {
		// Entries are written in HashMap order, so element order in the saved file follows neither
		// insertion nor name.
		LinkedList members = new LinkedList(mdMap.values());
		Element elem = doc.createElement(MAGIC_DIRECTORIES_TAG);
		updateBasicMemberConfiguration(doc, elem);
		MagicDir md = null;
		for (int i=0; i< members.size(); i++) {
			md = (MagicDir)members.get(i);
			if (md != null) {				
				elem.appendChild(md.getConfiguration(doc));
			}
		}
		
		return elem;
		
		
	}

	public String addMagicDir(MagicDir md, boolean save) throws Exception{
		
		String mdId = md.getId();
		// A missing id is built from the trimmed name plus the current time in milliseconds, e.g.
		// name " Docs " at time 1234 gives "Docs1234".
		if (mdId ==null || mdId.equals("")) {
			mdId = md.getName().trim() + String.valueOf(System.currentTimeMillis()); 
			md.setId(mdId);
		} else {
			// For a known id, the stored non-empty module id and parent id win over those on md,
			// and stored members carry over only if the recurse flag is unchanged.
			MagicDir mdFound = getMagicDir(mdId);
			if (mdFound != null) {
				if (mdFound.getModuleId() !=null && !mdFound.getModuleId().equals("")) {
					md.setModuleId(mdFound.getModuleId());
				} 
				if (mdFound.isRecurseDirs()==md.isRecurseDirs()) {
					md.setMembers(mdFound.getMembers());					
				} 
				if (mdFound.getParentMagicDirId() !=null && !mdFound.getParentMagicDirId().equals("")) {
					md.setParentMagicDirId(mdFound.getParentMagicDirId());
				} 
			} 
							
		}
		
		// Stored before the sub-directory scan, so md is already in the list that getMagicDirList
		// returns below.
		mdMap.put(mdId, md);
		
		if (md.isRecurseDirs()) {
			// For a recursive md, any members copied above are dropped and rebuilt from its sub
			// magic dirs.
			md.removeAllMembers();
			//check if subdirectories have magic dirs attached
			MagicDir mdirs[] =  md.getSubMagicDirs(); 			 
			if (mdirs != null) {
				for (int i=0; i < mdirs.length; i++) {
					String d = mdirs[i].getDirectory();
					boolean add = true;
					Iterator it = getMagicDirList().iterator();
					MagicDir magicd = null;
					while (it.hasNext()) {
						magicd = (MagicDir) it.next();
						//get the magic dir object directly under this dir and make it same as parent
						if (magicd.getDirectory().equals(d)) {
							magicd.setRecurseDirs(md.isRecurseDirs());
							magicd.setParentMagicDirId(mdId);
							magicd.setFilter((MagicDirFilter) md.getFilter().clone());
							if (md.getModuleId() !=null && !md.getModuleId().equals("")) {
								magicd.setParentModuleId(md.getModuleId());
							}							

							add = false;
							md.addMember(magicd.getId());
							
							break;		
							
						} 						
					}
					
					if (add) {
						// Other sub dirs are registered recursively without saving, so the file is
						// written only once, by the outermost call.
						String memId = addMagicDir(mdirs[i], false);
						md.addMember(memId);						 
					} 
				}
			}
		} 

		
		if (save) {
			save();
		}
		return mdId;
		
		
	}
    
    /**
     * Overwrites the file with the whole map, nested as root element then MagicDirectories, the
     * layout loadManagerFromFile expects.
     */
    public void save() throws Exception {
    	String file = MAGIC_DIR_CONF_DIR + MAGIC_CONF_FILE_NAME ;
        Document doc = XMLUtil.buildXml();
        Element elem = XMLUtil.createZalmerioElement(doc);
        Element elemx;
        elemx = getConfiguration(doc);         
        elem.appendChild(elemx);
        doc.appendChild(elem);
        XMLUtil.saveXml(doc, new File(file));    	
    }
    
	/**
	 * For an unknown id md is null; the exception from reading its parent id is caught and the
	 * file is still saved.
	 */
	public void removeMagicDir(String mdId) throws Exception{
		MagicDir md = getMagicDir(mdId);		
		mdMap.remove(mdId);
		
		try {
			if ((md.getParentMagicDirId() != null) && !md.getParentMagicDirId().equals("")) {
				MagicDir p = getMagicDir(md.getParentMagicDirId());
				if (p != null) {
					if (!p.getMembers().isEmpty() && p.getMembers().contains(mdId)) {
						p.removeMember(mdId);	
					    System.err.println("remove magic dir id from parent failed"); 
					}
				}
			}
		} catch (Exception e) {
           System.err.println("error occured while removing id from parent");
        }


		save();		
	}
	
	/**
	 * Each member takes parent's module id as its parent module, unless it already has a non-empty
	 * parent module id and parent's module resolves. If the lookup throws, parentMod stays null
	 * and every member is overwritten.
	 */
	public void setSubMagicDirsParentModule(MagicDir parent) {
		SiteManagment mgmt = SiteManagment.getInstance();
		List list = parent.getMembers();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			String memId = (String)it.next();
			MagicDir md = getMagicDir(memId);
			zalmerio.eye.Module parentMod = null;
			try {
				parentMod = mgmt.getModuleFromId(parent.getModuleId());
			} catch (Exception e) {
				System.err.println("Parent module not available");
			}
			if ((md.getParentModuleId() != null) && !md.getParentModuleId().equals("") && parentMod!=null) {
				continue;	
			} 
			md.setParentModuleId(parent.getModuleId());
		}
		
	}
	
	/**
	 * Creates a module and saves only when md has no module id or the id does not resolve; a
	 * lookup exception propagates to the caller.
	 */
	public void createMagicDirModule(MagicDir md) throws Exception{
		SiteManagment mgmt = SiteManagment.getInstance();		
		String modId = md.getModuleId();
		
		boolean modExists = false;
		zalmerio.eye.Module mod = null;
		
		if (modId != null && modId.length() > 0) {
			mod = mgmt.getModuleFromId(modId);				 
		}
		
		mgmt.getAllModules();
		
		if (modId == null || modId.equals("") || mod == null) {
			md.createModule();
			
			save();
		}
	}
	
	
	public MagicDir getMagicDir(String mdid) {
		return (MagicDir) mdMap.get(mdid);
	}



	/** 
	* returns the xml tag name for this object.
	*/
	public String getTagName() {
		return MAGIC_DIRECTORIES_TAG;
	}

	
   /**
    * returns list of all magic directories
    */
	public List getMagicDirList() {
		// The sorted list is new, so changing it leaves the map untouched, though the MagicDir
		// objects are shared.
		LinkedList members = new LinkedList(mdMap.values());
		Collections.sort(members, new MagicDir.NameComp());
		return members;
		
	}
}
