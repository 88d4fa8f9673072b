/*
 * Keeps every configuration image in memory, keyed by id, and mirrors that map to one XML file
 * under the root path. A single lazily created instance loads the file when constructed. The
 * listing, add and remove methods first call checkForChanged, which reloads the whole map when the
 * FileWatcher reports a change. Each add or remove rewrites the entire file from the map and
 * updates the MetaDataManager under the "ConfigImage" kind where that applies. Images are created
 * from the class named in each XML element and read and write their own XML through
 * setConfiguration and getConfiguration.
 */
package zalmerio.config.image;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class ConfigurationImageManager {

	/**
	 * Map of image id to ConfigurationImage; exists and getConfigurationImageById read it without
	 * a reload check.
	 */
	Hashtable idToConfigImage = new Hashtable();

	public final String CONFIGURATION_IMAGES_TAG = "ConfigurationImages";
	public final String CONFIGURATION_IMAGES_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/configurationImages.xml";


	public static Logger log = Logger.getLogger(ConfigurationImageManager.class);
	private static ConfigurationImageManager current;

	public static synchronized ConfigurationImageManager getInstance() {
		if (current == null)
			current = new ConfigurationImageManager();
		return current;
	}

	// to check for file changed
	protected FileWatcher fileChange = new FileWatcher(CONFIGURATION_IMAGES_FILE);

	private ConfigurationImageManager() {
		loadConfigurationImageManager();
	}
	
	public List getAllConfigurationImages()  {
		checkForChanged();
		return new ArrayList(idToConfigImage.values());
	}
	
	/**
	 * With a null userContext the visibility filter is skipped and every image of the given type
	 * is returned; the type comparison is exact and case-sensitive.
	 */
	public List getAllConfigurationImagesFromType(String type, UserContext userContext)  {
		checkForChanged();
		List list = new LinkedList();
		Iterator it = idToConfigImage.values().iterator();
		while (it.hasNext()) {
			ConfigurationImage confImage = (ConfigurationImage)it.next();
			// It is not visible conf image
			if (userContext != null && confImage != null && !userContext.isConfImageVisible(confImage.getId())) {
				continue;
			}
			if (!confImage.getType().equals(type))
				continue;
			list.add(confImage);
		}
		return list;		
	}

	public void addConfigurationImage(ConfigurationImage confImage) {
		this.addConfigurationImage(confImage, null);
	}
	
	public void addConfigurationImage(ConfigurationImage confImage, UserContext userContext) {
		checkForChanged();
		if (confImage == null)
			return;
		boolean isNew = false;
		String id = confImage.getId();
		// A missing or empty id marks a new image: it gets the current time in milliseconds as its
		// id, and only such a new image, with a userContext, gets metadata created.
		if ((id == null) || (id.equals(""))) {
			id = String.valueOf(System.currentTimeMillis());
			confImage.setId(id);
			isNew = true;
		}
		idToConfigImage.put(id, confImage);
		saveConfigurationImageManager();
		if (isNew && (userContext != null)) {
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData("ConfigImage", id, userContext, true, true);
		}
	}
	
	public void duplicateConfigurationImage(String id) {
		this.duplicateConfigurationImage(id, null);
	}
	
	/**
	 * The copy's id is cleared so addConfigurationImage treats it as new, assigning a fresh id
	 * and, when userContext is given, creating its metadata; its name gains the prefix "copy of ".
	 */
	public void duplicateConfigurationImage(String id, UserContext userContext) {
		if (id == null) {
			return;
		}		
		ConfigurationImage confImage = this.getConfigurationImageById(id);
		if (confImage == null) {
			return;
		}
		try {
			ConfigurationImage newConfImage = confImage.copy();
			newConfImage.setId(null);
			newConfImage.setName("copy of " + newConfImage.getName());
			this.addConfigurationImage(newConfImage, userContext);
		} catch (Exception e) {
			log.error("Failed to duplicate ConfigurationImage " + id, e);
		}		
	}

	public boolean exists(String id) {
		if (id == null) {
			return false;
		}
		if (idToConfigImage.containsKey(id))
			return true;
		return false;
	}

	public ConfigurationImage getConfigurationImageById(String id) {
		if (id == null) {
			return null;
		}		
		return (ConfigurationImage) idToConfigImage.get(id);
	}

	public void removeConfigurationImage(String id) {
		this.removeConfigurationImage(id, null);
	}
	 
	
	public void removeConfigurationImage(String id, UserContext userContext) {
		checkForChanged();
		if (id == null) {
			return;
		}
		Object obj = idToConfigImage.get(id);  
		if (obj == null) {
			return;
		}
		idToConfigImage.remove(id);
		saveConfigurationImageManager();
		
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Metadata removal runs for every successful removal, whether or not a userContext was
		// passed.
		mdMgr.removeXplgObjectMetaData("ConfigImage", id, userContext, true);
	}	

	public void saveConfigurationImageManager() {
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = this.getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(CONFIGURATION_IMAGES_FILE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadConfigurationImageManager() {
		loadConfigurationImageManager(new File(CONFIGURATION_IMAGES_FILE));
	}

	/**
	 * If the file has no ConfigurationImages element, item(0) is null and setConfiguration just
	 * empties the map; parse errors are printed and leave the map as it was.
	 */
	public void loadConfigurationImageManager(File source) {
		try {
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(CONFIGURATION_IMAGES_TAG);
			setConfiguration((Element) nl.item(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public void setConfiguration(Element elem) {
		// The map is cleared first, so a reload drops images no longer in the file; elements whose
		// class cannot be created are skipped, and a later element with the same id replaces an
		// earlier one.
		idToConfigImage.clear();
		if (elem == null)
			return;
		NodeList nodes = elem.getElementsByTagName("ConfigurationImage");

		Element el = null;
		Object obj = null;
		ConfigurationImage confImage = null;		
		String className = "";
		for (int i = 0; i < nodes.getLength(); i++) {
			el = (Element) nodes.item(i);
			// Instantiate the image from the class named in its element
			className = el.getAttribute("class");
			obj = ClassResourceManager.createObject(className);
			if (obj != null) {
				confImage = (ConfigurationImage) obj;
				confImage.setConfiguration(el);
				idToConfigImage.put(confImage.getId(), confImage);
			}
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(CONFIGURATION_IMAGES_TAG);

		ConfigurationImage confImage = null;
		Element ae = null;
		// Hashtable enumeration order is unspecified, so images may be written in a different
		// order on each save.
		Enumeration enumeration = this.idToConfigImage.keys();
		Object obj = null;
		while (enumeration.hasMoreElements()) {
			obj = enumeration.nextElement();
			confImage = (ConfigurationImage) idToConfigImage.get(obj);
			ae = confImage.getConfiguration(doc);
			elem.appendChild(ae);
		}
		return elem;
	}

	protected synchronized void checkForChanged() {
		if (fileChange.isFileChanged(true)) {
			loadConfigurationImageManager();
		}
	}	
	
	

}
