/*
 * A single shared instance loads customization sets from an XML file when it is created, and
 * indexes every set twice: by mask key and by id. Each change through putCustomizationMgr,
 * putCustomizationSet or removeCustomizationSet updates both maps and rewrites the whole file
 * through save. Lookups by RecordMask turn the mask into a key with buildKeyForMask. The file
 * watcher is told the file was last changed after each successful load and after every save
 * attempt. checkForUpdate then asks the watcher whether the file has changed and can reload it.
 */
package zalmerio.eye.admin.global.custom;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class GlobalCustomization {
	
	Logger log = Logger.getLogger(GlobalCustomization.class);
	
	/**
	 * Created eagerly, so the configuration file is parsed during class initialization.
	 */
	private static final GlobalCustomization	current = new GlobalCustomization();
	public static final String GLOBAL_CUSTOMIZATIN = "GlobalCustomization"; 
	public static final String DEF_CUSTOMIZATION_SET_TAG = "DefaultCustomization"; 
	public static final String CUSTOMIZATION_SET_TAG = "CustomizationSet";
	
	public static final String ID_ATT 	= "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String KEY_ATT  = "maskKey";
	
	/**
	 * Both maps hold the same CustomizationSet objects, keyed by maskKey here and by id in
	 * idToMgr, and every mutator must keep them in step.
	 */
	protected Map maskToMgr = null;
	protected Map idToMgr = null;
	
	/**
	 * The watcher below is built with this path at construction, so reassigning this field later
	 * moves load and save but not the watched file.
	 */
	public String CONF_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/globalCustom.xml";
	
	protected FileWatcher watcher = new FileWatcher(CONF_FILE);
	
	private GlobalCustomization() {
		
		load();
	}

	public static synchronized GlobalCustomization getInstance() {
		return current;
	}
	
	private void load()
	{
		try {
			
			// The maps are replaced before parsing, so a parse failure leaves no sets loaded
			// rather than the previous ones.
			maskToMgr = new HashMap();
			idToMgr = new HashMap();
		
			Document doc = XMLUtil.parseXML(CONF_FILE);
	    	NodeList nl = doc.getElementsByTagName(GLOBAL_CUSTOMIZATIN); 
	    	// Only the first GlobalCustomization element in the document is read.
	    	setConfiguration ((Element)nl.item(0) ) ;
	    	
	    	watcher.updateLastChanged();
		} catch (Exception e) {
			
			log.error("failed to load global customization manager", e);
		}
	}
	
	public void save() 
	{
		File nf = new File(CONF_FILE);
		File bak = new File(CONF_FILE + ".bak");
		
		// keep a backup until the new file is written, restore it on failure
		nf.renameTo(bak);
		
		try {
			
			Document doc = XMLUtil.buildXml(); 
			doc.appendChild(getConfiguration(doc));
			XMLUtil.saveXml(doc, new File(CONF_FILE));
			// The backup is deleted only after the new file was written, and on any exception the
			// catch block renames it back.
			bak.delete();
			
		} catch (Exception e) {
			
			log.error("Failed to save global customization",e);
			File n = new File(CONF_FILE);
			File b = new File(CONF_FILE + ".bak");
			b.renameTo(n);
		}
		
		// Runs whether or not the save succeeded.
		watcher.updateLastChanged();
	}
	
	/**
	 * Checks if the xml configuration file was changed,
	 * and reloads it when doUpdate is set.
	 * @return - true if the file is changed, false otherwise
	 */
	public boolean checkForUpdate(boolean doUpdate) {
		
		// With doUpdate false, a change is reported but the sets in memory stay as they are.
		if ( watcher.isFileChanged(true) )
		{
			if ( doUpdate ) {
				load();
			}
			
			return true;
		}
		
		return false;
	}
	
	public void setConfiguration(Element elem)
	{
		// Adds to the existing maps without clearing them. If two sets share a maskKey but have
		// ids "1" and "2", maskToMgr keeps only the later one while idToMgr keeps both.
		List eList = XMLUtil.getChildsElementsByTagName(elem, CUSTOMIZATION_SET_TAG);
    	CustomizationSet set = null;
    	
    	for (int i = 0;i<eList.size(); i++) {
    		
    		Element le = (Element)eList.get(i);
    		set = createCustomizationSet(le);
    		
			maskToMgr.put(set.maskKey, set);
			idToMgr.put(set.id, set);
		}
	}
	
	public CustomizationSet createCustomizationSet(Element e)
	{
		CustomizationSet cusSet = new CustomizationSet();
		// A missing attribute yields an empty string from getAttribute, not null.
		cusSet.id = e.getAttribute(ID_ATT);
		cusSet.name = e.getAttribute(NAME_ATT);
		cusSet.description = e.getAttribute(DESC_ATT);
		cusSet.maskKey = e.getAttribute(KEY_ATT);
    	
    	Element ce = XMLUtil.getElementByTagName(e, "CustomizationManager");
    	if ( ce != null ) {
	    	cusSet.custMgr = new CustomizationManager(); 
	    	cusSet.custMgr.setConfiguration(ce);
	    	// Managers loaded from the file are always marked not to use the global customization.
	    	cusSet.custMgr.setUseGlobal(false);
    	}
		
    	Element re = XMLUtil.getElementByTagName(e, "RecordMask");
    	if ( re != null ) {
    		cusSet.recordMask = new RecordMask(); 
	    	cusSet.recordMask.setConfiguration(re);
    	}
    	
    	return cusSet;
	}
	
	public Element getConfiguration(Document doc)
	{
		Element e = doc.createElement(GLOBAL_CUSTOMIZATIN);
		
		// Written from idToMgr in HashMap order, so the element order in the saved file is not
		// fixed.
		Collection col = idToMgr.values();
		CustomizationSet[] csa = (CustomizationSet[])col.toArray(new CustomizationSet[col.size()]);
		
		for (int i = 0; i < csa.length; i++) 
		{
			e.appendChild(createElemenet(doc, csa[i]));
		}
		
		return e;
	}
	
	public Element createElemenet(Document doc, CustomizationSet cusSet)
	{
		Element e = doc.createElement(CUSTOMIZATION_SET_TAG);
		e.setAttribute(ID_ATT, cusSet.id);
		e.setAttribute(NAME_ATT, cusSet.name);
		e.setAttribute(DESC_ATT, cusSet.description);
		e.setAttribute(KEY_ATT, cusSet.maskKey);
		
		if ( cusSet.custMgr != null ) {
			Element ce = cusSet.custMgr.getConfiguration(doc);
			e.appendChild(ce);
		}
		
		if ( cusSet.recordMask != null ) {
			Element re = cusSet.recordMask.getConfiguration(doc);
			e.appendChild(re);
		}
		
		return e;
	}
	
	/**
	 * Stores a clone of the manager, so later changes to the caller's manager are not seen here.
	 * If a set already exists for this mask, only its manager is replaced, it keeps its name and
	 * description, and the file is saved.
	 */
	public String putCustomizationMgr(String name, String description, CustomizationManager manager, RecordMask mask) 
	{
		// The mask itself is only used for its key. A newly created set is left with a null
		// recordMask.
		String key = mask.buildKeyForMask();
		
		CustomizationManager cm = null;
		try {
			cm = (CustomizationManager)manager.clone();
			if ( cm == null ) return null;
			
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone customization manager",e);
			return null;
		}
		
		CustomizationSet cset = (CustomizationSet)maskToMgr.get(key);
		
		// An existing set for this key keeps its id, name and description, and the given name and
		// description are ignored.
		if ( cset != null ) {
			cset.custMgr = cm;
			cm.setUseGlobal(false);
			save();
			return cset.id;
		}
		
		cset = new CustomizationSet();
		// The id is the current time in milliseconds.
		cset.id = String.valueOf( System.currentTimeMillis() );
		cset.name = name;
		cset.description = description;
		cset.custMgr = cm;
		cset.maskKey = key;
		
		return putCustomizationSet( cset );
	}
	
	public String putCustomizationSet(CustomizationSet set) {
		
		String id = set.id;
		// A set without a manager is rejected with null, and nothing is changed or saved.
		if ( set.custMgr == null ) return null;
		
			if ( id == null || id.length() == 0 ) {
				id = String.valueOf( System.currentTimeMillis() );
			}
			
			set.id = id;
			
			// Any set already registered under the same mask key is dropped from both maps, even
			// if its id differs, so each mask key maps to one set.
			CustomizationSet cs = (CustomizationSet)maskToMgr.get(set.maskKey);
			if ( cs != null ) {
				idToMgr.remove(cs.id);
				maskToMgr.remove(cs.maskKey);
			}
			
			idToMgr.put(set.id, set);
			maskToMgr.put(set.maskKey, set);
			set.custMgr.setUseGlobal(false);
			save();
			return set.id;
		}	
	
	public CustomizationSet getCustomizationSetById(String id) {
		
		return (CustomizationSet)idToMgr.get(id);
	}
	
	public CustomizationSet getCustomizationSet(RecordMask mask)
	{
		String key = mask.buildKeyForMask();
		return getCustomizationSetByKey(key);
	}
	
	public CustomizationSet getCustomizationSetByKey(String maskKey)
	{
		return (CustomizationSet)maskToMgr.get(maskKey);
	}
	
	public CustomizationManager getCustomizationManager(RecordMask mask)
	{
		CustomizationSet cset = getCustomizationSet(mask); 
		if ( cset == null ) return null;
		else return cset.custMgr;
	}
	/**
	 * Returns a list of all customization set, 
	 * sorted by set name
	 * @return - a sorted by set name list
	 */
	public List getSortedCustomizationList()
	{
		Collection col = idToMgr.values();
		// Copied to an array first, so the returned list is a fixed-size view of that array, not
		// of the map.
		CustomizationSet[] csa = (CustomizationSet[])col.toArray(new CustomizationSet[col.size()]);
		Arrays.sort(csa, new CompareCustomSet());
		
		return Arrays.asList(csa);
	}
	
	public void removeCustomizationSet(String id)
	{
		// An unknown id returns without saving.
		CustomizationSet set = (CustomizationSet)idToMgr.get(id);
		
		if ( set == null ) {
			return;
		}
		
		maskToMgr.remove(set.maskKey);
		idToMgr.remove(id);
		
		save();
	}
	
	public class CompareCustomSet implements Comparator {
	
		public int compare(Object obj1, Object obj2) 
		{
			CustomizationSet cs1 = (CustomizationSet)obj1;
			CustomizationSet cs2 = (CustomizationSet)obj2;
			
			// A null name on the first argument always ranks it greater, pushing such sets toward
			// the end.
			if(cs1.name == null) return 1;
			
			return cs1.name.compareTo(cs2.name);
		}
	}
}
