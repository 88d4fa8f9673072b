/*
 * Holds one shared category tree, read from the categories XML file under the configured root
 * path, and a map from category id to category. getInstance rebuilds both, the tree first and then
 * the map, whenever the file's modification time is later than the time recorded at the last load.
 * addMetaDataCategory writes the whole tree back to that file, so a later getInstance call can
 * find the file newer and reload it.
 */
package zalmerio.eye.meta;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class MetaDataCategoriesManager{
	public static final String CATEGORIES_TAG = "Categories";
    public static final String META_DATA_CATEGORIES_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/general/categories.xml";
	
    private MetaDataCategory root = null;
    private HashMap idToCategory = new HashMap();
    private static MetaDataCategoriesManager current =  new MetaDataCategoriesManager();
    
    private long fileLastModified;
    
    public synchronized static MetaDataCategoriesManager getInstance(){
    	File file =new File(META_DATA_CATEGORIES_FILE);
    	// fileLastModified starts at 0, and File.lastModified returns 0 for a missing file, so
    	// without the file nothing loads and root stays null.
    	if(file.lastModified() > current.fileLastModified){
    		current.loadMetaDataCategories();
    		current.updateCategoryMap();
    	}
    	return current;    	
    }
    
	private MetaDataCategoriesManager() {
		super();
	}
	
	public void loadMetaDataCategories(){
		root = new MetaDataCategory();
		File file = new File(META_DATA_CATEGORIES_FILE);
		loadMetaDataCategories(file);
		// The time is recorded even when parsing failed and root is still the empty category made
		// above, so the file is not read again until its time moves on.
		this.fileLastModified = file.lastModified();
	}
	
	public void loadMetaDataCategories(File source){
		try{
			idToCategory = new HashMap();
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(CATEGORIES_TAG);
			setConfiguration((Element)nl.item(0));
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void setConfiguration(Element elem){			
		if (elem == null){
			return;
		}
		NodeList  nodes= elem.getElementsByTagName(MetaDataCategory.CATEGORY_TAG);
		Element el = null;
		MetaDataCategory cat = null;
		// getElementsByTagName walks all descendants in document order, so the first Category
		// element becomes root and any Category siblings of it are not loaded.
		el = (Element)nodes.item(0);
		cat = new MetaDataCategory();
		cat.setConfiguration(el,0,this.idToCategory);
		if(cat != null){
			root = cat;
		}				
	}
	
	public void saveMetaDataCategories(){
        try{
           	Document doc = XMLUtil.buildXml();
    		Element elem = getConfiguration(doc);
    		doc.appendChild(elem);        	
    		XMLUtil.saveXml(doc,new File(META_DATA_CATEGORIES_FILE));
        }
        catch (Exception e){
            e.printStackTrace();
        }		
	}

	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CATEGORIES_TAG);
		Element rootElem = root.getConfiguration(doc);
		elem.appendChild(rootElem);
		return elem;
	}	
	private void updateCategoryMap(){
		idToCategory = new HashMap();
		insertToCategoryMap(root);		
	}
	
	private void insertToCategoryMap(MetaDataCategory cat){
		if(cat == null){
			return;
		}
		idToCategory.put(cat.getId(),cat);		
		MetaDataCategory mem;
		List list = cat.getMembers();
		Iterator it = list.iterator();
		while(it.hasNext()){
			mem = (MetaDataCategory)it.next();
			insertToCategoryMap(mem);
		}
	}
	
	/**
	 * Gives the ancestors from the root down to the direct parent, without cat itself: for root >
	 * A > B, B yields [root, A] and root yields an empty array.
	 */
	public MetaDataCategory[] getPathFromRoot(MetaDataCategory cat){
		List list = new LinkedList();
		getParentsToRoot(list,cat);
		return (MetaDataCategory[])list.toArray(new MetaDataCategory[list.size()]);
	}
	
	private void getParentsToRoot(List list , MetaDataCategory cat){
		MetaDataCategory p = cat.getParent();
		if(p != null){
			getParentsToRoot(list,p);
			list.add(p);
		}		
	}
	
	
	public MetaDataCategory getMetaDataCategory(String id){
		return (MetaDataCategory)idToCategory.get(id);
	}
	
	/**
	 * The tree is saved even when parentId matches no category, and the id map gains the new
	 * category only when a later reload rebuilds it.
	 */
	public void addMetaDataCategory(MetaDataCategory cat, String parentId){
		MetaDataCategory parentCat = getMetaDataCategory(parentId);
		if(parentCat != null){
			parentCat.addMember(cat);
		}
		this.saveMetaDataCategories();
	}
}
