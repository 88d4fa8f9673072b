/*
 * Persists meta data as XML. Each definition is a file named by its id plus .xml in either a
 * system or a user directory, and the links between meta data ids and objects live in one mapping
 * file. Loading writes straight into the maps of the MetaDataManager held by the builder, so that
 * manager must be set before the mapping is loaded or saved. loadMetaDataRepository reads the
 * mapping first and then every definition file. Three FileWatchers, one for each directory and one
 * for the mapping file, back the change check and the last update time.
 */
package zalmerio.eye.meta;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class XMLMetaDataRepositoryBuilder extends MetaDataRepositoryBuilder {
	public static final String SYSTEM_META_DATA_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH+"conf/metadata/system/";
	public static final String USER_META_DATA_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH+"conf/metadata/user/";
	public static final String META_DATA_MAP_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/metadata/xplgMetaDataRepository.xml";

	public static final String META_DATA_MAPPING_TAG = "MetaDataMapping";
	public static final String ID_ATT = "id";
	public static final String TYPE_ATT =  "type";	
	public static final String XPLG_OBJECT_TAG =  "XplgObject";	
	public static final String CHILDS_ATT = "childs";

	protected FileWatcher sysDirMetaDataChange = new FileWatcher(SYSTEM_META_DATA_CONF_DIR);
	protected FileWatcher userDirMetaDataChange = new FileWatcher(USER_META_DATA_CONF_DIR);
	protected FileWatcher metaDataMappingFileChange = new FileWatcher(META_DATA_MAP_FILE);
	
	static Logger log  = Logger.getLogger(XMLMetaDataRepositoryBuilder.class);	
	
	public XMLMetaDataRepositoryBuilder() {
		super();		
	}

	public XMLMetaDataRepositoryBuilder(MetaDataManager metaDataMgr) {
		super(metaDataMgr);
	}

	/**
	 * Returns the file for id only when its canonical path lies inside the canonical dir. An id
	 * such as ../x resolves beside dir, fails the prefix test and gives null with a warning, and
	 * an IOException also gives null. Adding the separator to the base stops a sibling directory
	 * whose name starts with the same text from passing.
	 */
	private static File getMetaDataFile(String dir, String id) {
		File file = new File(dir + id + ".xml");
		try{
			String basePath = new File(dir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.startsWith(basePath + File.separator)){
				return file;
			}
		}
		catch (IOException e){
		}
		log.warn("meta data id resolves outside of " + dir + ": " + id);
		return null;
	}

	public MetaData getSystemMetaDataFromId(String id) {
		if (id == null){
			return null;
		}
		File file = getMetaDataFile(SYSTEM_META_DATA_CONF_DIR, id);
		return getMetaDataFromFile(file);
	}
	
	public MetaData getUserMetaDataFromId(String id) {
		if (id == null){
			return null;
		}
		File file = getMetaDataFile(USER_META_DATA_CONF_DIR, id);
		return getMetaDataFromFile(file);
	}

	/**
	 * A null or missing file gives null. Only the first MetaData element is used, and the object
	 * Configurator creates from it is configured from that same element. An error is logged, and
	 * metaData is returned as it stands, which is null unless the failure came after creation.
	 */
	public MetaData getMetaDataFromFile(File file){
		if(file != null && file.exists()){
			MetaData metaData = null;
			
			try{
				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
				if (doc != null){
					Element e = (Element)doc.getElementsByTagName("MetaData").item(0);					
					metaData = (MetaData)Configurator.createInstance(e);
					if(metaData != null){
						metaData.setConfiguration(e);
					}
				}				
			}
			catch (Exception e){
				log.error("failed to load meta data from file " + file.getName());
			}
			return metaData;
		}
		return null;
	}
	
	
	/**
	 * The directory follows isSystemMetaData. An id rejected by getMetaDataFile means nothing is
	 * written, and any error is printed, not thrown.
	 */
	public void saveMetaData(MetaData md) {
		if (md == null){
			return;
		}		
        try{
        	Document doc = XMLUtil.buildXml();
    		Element elem = md.getConfiguration(doc);
    		doc.appendChild(elem);        	
    		File file;
    		if(md.isSystemMetaData()){
    			file = getMetaDataFile(SYSTEM_META_DATA_CONF_DIR, md.getId());
    		}
    		else{
    			file = getMetaDataFile(USER_META_DATA_CONF_DIR, md.getId());
    		}
    		if(file != null){
    			XMLUtil.saveXml(doc,file);
    		}
        }
        catch (Exception e){
            e.printStackTrace();
        }		
	}

	public void deleteMetaData(String metaDataId, boolean systemMetaData) {
		// This path string only feeds the warning below; the file actually checked and deleted
		// comes from getMetaDataFile.
		String file="";
		File f;
		if(systemMetaData){
			file = SYSTEM_META_DATA_CONF_DIR+metaDataId+".xml";
			f = getMetaDataFile(SYSTEM_META_DATA_CONF_DIR, metaDataId);
		}
		else{
			file = USER_META_DATA_CONF_DIR+metaDataId+".xml";				
			f = getMetaDataFile(USER_META_DATA_CONF_DIR, metaDataId);
		}

		if(f != null && f.exists()){
			f.delete();
		}
		else{
			log.warn("Failed to remove not existent file " + file);
		}
	}

	public synchronized void saveMetaDataRepository() {
		try{
	    	Document doc = XMLUtil.buildXml();
	    	Element elem = getConfiguration(doc);
	    	doc.appendChild(elem);
	    	XMLUtil.saveXml(doc,new File(META_DATA_MAP_FILE));
		}
		catch (Exception e){
		    e.printStackTrace();
		}		
	}

	
	/**
	 * This is also false when the id resolves outside its directory.
	 */
	public boolean metaDataExists(String metaDataId, boolean systemMetaData) {
		File f;
		if(systemMetaData){
			f = getMetaDataFile(SYSTEM_META_DATA_CONF_DIR, metaDataId);
		}
		else{
			f = getMetaDataFile(USER_META_DATA_CONF_DIR, metaDataId);
		}

		if(f != null && f.exists()){
			return true;
		}
		return false;
	}
	

	public synchronized void loadMetaDataRepository() {
		loadMetaDataMap(new File(META_DATA_MAP_FILE));
		loadAllMetaDatas();
	}
	
	/**
	 * A missing file returns before anything is touched, so the manager's maps stay as they were.
	 * Otherwise all seven maps are reset before parsing, and loadAllMetaDatas later refills the
	 * system and user ones.
	 */
	public synchronized void loadMetaDataMap(File file){
		if(file == null || !file.exists()){			
			return;
		}
		metaDataMgr.xplgObjectToMetaData = new HashMap();
		metaDataMgr.metaDataToXplgObjects = new HashMap();;
		metaDataMgr.sourceQueriesXplgObjectToMetaData = new HashMap();
		metaDataMgr.sourceQueriesMetaDataToXplgObjects = new HashMap();
		metaDataMgr.systemMetaDatas = new HashMap();
		metaDataMgr.userMetaDatas = new HashMap();
		metaDataMgr.metaDataObjectsChildrens = new HashMap();
		long metaDataLoadRetrySleepInterval = -1;
		for (int i = 0 ; i < 3 ; i++){ //three load passes, waiting after a failed one
			try{
				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
				NodeList nl = doc.getElementsByTagName(META_DATA_MAPPING_TAG);
				Element elem = (Element)nl.item(0);
				if  (elem != null){
					setConfiguration(elem);
				}
			}
			catch (Exception e){	
				// The first failure logs the error and reads metaDataLoadRetrySleepInterval, which
				// defaults to 1000 ms. With a value of 0 or more, each failed pass sleeps that
				// long; with -1 or less, the loop stops at once, so the file is parsed only once.
				// An interrupt during the sleep is ignored.
				if (i==0){
					log.error("failed to load meta data mapping from file " + file.getName(), e);		
					metaDataLoadRetrySleepInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("metaDataLoadRetrySleepInterval",1000);
				}
				if (metaDataLoadRetrySleepInterval > -1){
					try {
						Thread.sleep(metaDataLoadRetrySleepInterval);
					} catch (InterruptedException e1) {
					}				
				}
				else{
					break; //no retry - break from retry for loop
				}
			}
		}
	}
	
	/**
	 * Each XplgObject gives the key type + "-" + id; for example, type log with id 7 gives log-7.
	 * The link is recorded both ways. If two MetaData elements share an id, the later key set
	 * replaces the earlier one in metaDataToXplgObjects, while xplgObjectToMetaData keeps the
	 * links of both.
	 */
	protected void setConfiguration(Element elem){
		if (elem == null){
			return;
		}		
		List list = XMLUtil.getChildsElementsByTagName(elem,"MetaData");
		for (int i=0;i<list.size();i++){
			Element e = (Element)list.get(i);
			String metaDataId = e.getAttribute(ID_ATT);
			HashSet xplgObjectSet = new HashSet();
			List l = XMLUtil.getChildsElementsByTagName(e,XPLG_OBJECT_TAG);
			for (int j=0;j<l.size();j++){
				Element xplgElem = (Element)l.get(j);
				String xplgObjectType = xplgElem.getAttribute(TYPE_ATT);
				String xplgObjectId = xplgElem.getAttribute(ID_ATT);
				String xplgObjectChilds = xplgElem.getAttribute(CHILDS_ATT);
				String xplgObj = xplgObjectType + "-" + xplgObjectId; 
				xplgObjectSet.add(xplgObj);
				HashSet metaDataSet = (HashSet)metaDataMgr.xplgObjectToMetaData.get(xplgObj);
				if(metaDataSet == null){
					metaDataSet = new HashSet();
					metaDataMgr.xplgObjectToMetaData.put(xplgObj,metaDataSet);
				}
				metaDataSet.add(metaDataId);
				metaDataMgr.xplgObjectToMetaData.put(xplgObj,metaDataSet);
				
				//adding the childrens list
				if (xplgObjectChilds != null && xplgObjectChilds.length() > 0){
					metaDataMgr.setMetaDataObjectsChildrens(metaDataId,xplgObjectType+"-"+xplgObjectId,xplgObjectChilds);
				}
			}
			metaDataMgr.metaDataToXplgObjects.put(metaDataId,xplgObjectSet);
		}
	}	
	
	/**
	 * Writes the links back in the form setConfiguration reads, and leaves out meta data ids with
	 * no objects. Keys are split at the first "-", so type a-b with id c is stored as a-b-c and
	 * read back as type a, id b-c.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(META_DATA_MAPPING_TAG);
		
		String metaDataId;
		Iterator it = metaDataMgr.metaDataToXplgObjects.keySet().iterator();
		while(it.hasNext()){
			metaDataId = (String)it.next();	
			Element mde = doc.createElement("MetaData");
			mde.setAttribute(ID_ATT,metaDataId);
			Set set = (Set)metaDataMgr.metaDataToXplgObjects.get(metaDataId);
			if(set != null && !set.isEmpty()){

				String xplgObj;				
				Iterator itXplgObj = set.iterator();	
				while(itXplgObj.hasNext()){
					xplgObj = (String)itXplgObj.next();
					int index = xplgObj.indexOf("-");
					if(index == -1 || index == xplgObj.length()){ // invalid xplgObj , continue
						continue;
					}
					String xplgObjType = xplgObj.substring(0,index);
					String xplgObjId = xplgObj.substring(index+1);
					Element e = doc.createElement(XPLG_OBJECT_TAG);
					e.setAttribute(TYPE_ATT,xplgObjType);
					e.setAttribute(ID_ATT,xplgObjId);
					//adding the childrens list
					if (metaDataMgr.getMetaDataObjectsChildrens().containsKey(metaDataId)){
						HashMap childsPerMdMap = (HashMap)metaDataMgr.getMetaDataObjectsChildrens().get(metaDataId);
						if (childsPerMdMap != null) {
							String childrensListStr = (String)childsPerMdMap.get(xplgObjType+"-"+xplgObjId);
							if (childrensListStr != null){
								e.setAttribute(CHILDS_ATT,childrensListStr);
							}
						}
					}
					mde.appendChild(e);
				}
				elem.appendChild(mde);
			}
		}
		return elem;		
	}	
	

	/**
	 * Fresh maps are built and assigned to the manager only at the end, so its fields are swapped
	 * whole. A missing directory makes listFiles return null, and the loop is skipped.
	 */
	public synchronized void loadAllMetaDatas(){
		HashMap map = new HashMap();
		HashMap systemMetaDatas = new HashMap();
		HashMap userMetaDatas = new HashMap();
		MetaData metaData = null;
	    FilenameFilter fnf = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            return name.endsWith(".xml");
	        }
	    };
	    
	    File dir = new File(SYSTEM_META_DATA_CONF_DIR);
	    File[] files = dir.listFiles(fnf);	    
	    String id;
	    int index;
	    for (int i=0;files != null && i<files.length;i++){
	    	index = files[i].getName().indexOf(".xml");
	    	// The id is the name up to the first .xml, so cpu.xml gives cpu and a.xml.xml gives a.
	    	id = files[i].getName().substring(0,index);
	    	// Each listed file enters the type map, even one that fails to load and so is absent
	    	// from the meta data maps.
	    	map.put(id,new Boolean(true));
	    	metaData = getMetaDataFromFile(files[i]);
	    	if(metaData != null){
	    		systemMetaDatas.put(id,metaData);
	    	}
	    }	    
	    
	    dir = new File(USER_META_DATA_CONF_DIR);
	    files = dir.listFiles(fnf);	    
	    for (int i=0;files != null && i<files.length;i++){
	    	index = files[i].getName().indexOf(".xml");
	    	id = files[i].getName().substring(0,index);
	    	// User files are read second, so an id found in both directories ends as false here
	    	// while still appearing in both meta data maps.
	    	map.put(id,new Boolean(false));
	    	metaData = getMetaDataFromFile(files[i]);
	    	if(metaData != null){
	    		userMetaDatas.put(id,metaData);
	    	}
	    }
	    
	    metaDataMgr.metaDataToType = map;
	    metaDataMgr.systemMetaDatas = systemMetaDatas;
	    metaDataMgr.userMetaDatas = userMetaDatas;
		
	}
	
	/**
	 * Anything but a DOM Element, including null, gives null.
	 */
	public MetaData loadMetaData(Object object) {
		if (object == null || object instanceof Element == false){
			return null;
		}
		Element elem = (Element)object;
		MetaData metaData = (MetaData)Configurator.createInstance(elem);
		if(metaData != null){
			metaData.setConfiguration(elem);
		}
		return metaData;
	}

	
	/**
	 *  Check if meta data repository has changed
	 * 
	 * @return true if changed , false otherwise
	 */
	@Override
	protected synchronized boolean checkForChanged() {
		// The || stops at the first watcher that reports a change, so the later watchers are not
		// queried in that call.
		if (sysDirMetaDataChange.isFileChanged(true) ||
				userDirMetaDataChange.isFileChanged(true) ||
				metaDataMappingFileChange.isFileChanged(true)){
			
			return true;
		}
		return false;
	}

	
	/**
	 *  @return last meta repository update time in milliseconds
	 */
	public long lastUpdate(){
		long lastUpdate = Math.max(sysDirMetaDataChange.getLastFilesChanged(), userDirMetaDataChange.getLastFilesChanged());
		return Math.max(lastUpdate, metaDataMappingFileChange.getLastFilesChanged());
	}
}
