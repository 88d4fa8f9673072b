/*
 * Keeps a single shared map from data source id to image path, stored in an XML file under the
 * configuration root. The constructor loads the file once. Reads and writes compare the file's
 * modification time with the time recorded at the last load or save, and reload when the file is
 * newer, so outside edits are picked up. setMapping adds an entry and then rewrites the whole
 * file. Errors are logged, not thrown.
 */
package zalmerio.logic.ui.conf;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class UImageMapping {
	public static final UImageMapping current = new UImageMapping(); 

	protected HashMap hash = null;
	protected String mappingFile;
	protected Logger log;
	/**
	 * Time recorded after the last successful load or save, starting at -1 before either has run.
	 */
	protected long lastModified;

	private UImageMapping() {
		this.hash = null;
		this.mappingFile = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/imageMap.xml";
		this.log = Logger.getLogger(UImageMapping.class);
		this.lastModified = -1;

		initFromConfiguration();
	}

	public static synchronized UImageMapping getInstance() {
		return current;
	}

	public void initFromConfiguration() {
		try {
			// The map is replaced before parsing, so a failed load leaves an empty or partial map,
			// not the earlier entries.
			hash = new HashMap();
			Document doc = XMLUtil.parseXML(mappingFile);
			if (doc == null)
				log.error("Failed to load xpologic image mapping - using defaults");
			Element elem = doc.getDocumentElement();
			NodeList list = elem.getElementsByTagName("ImageMapKey");
			Element e;
			for (int i=0; i<list.getLength(); i++) {
				e = (Element)list.item(i);
				// If the same dataSourceId appears more than once, the later element overwrites
				// the earlier one.
				hash.put(e.getAttribute("dataSourceId"), e.getAttribute("imagePath"));
			}

			lastModified = new File(mappingFile).lastModified();
		}
		catch (Exception e) {
			log.error(e);
		}
	}

	public void saveMapping() {
		// An empty map is never written, so the file on disk stays as it is.
		if (hash == null || hash.isEmpty())
			return;
		try {
			Document doc = XMLUtil.buildXml();
			Element elem, e = doc.createElement("ImageMap");
			Iterator iter = hash.keySet().iterator();
			String key;
			while (iter.hasNext()) {
				elem = doc.createElement("ImageMapKey");
				key = (String)iter.next();
				elem.setAttribute("dataSourceId", key);
				elem.setAttribute("imagePath", (String)hash.get(key));
				e.appendChild(elem);
			}
			doc.appendChild(e);

			XMLUtil.saveXml(doc, new File(mappingFile));
			// Re-reading the time after writing keeps this object's own save from looking like an
			// outside change.
			lastModified = new File(mappingFile).lastModified();
		}
		catch (Exception e) {
			log.error(e);
		}
	}

	public boolean isFileChanged() {
		try {
			File f = new File(mappingFile);
			if (f.lastModified() > lastModified) {
				return true;
			}
			else
				return false;
		}
		catch (Exception e) {
			log.error(e);
			// If the check fails, it reports a change, which forces a reload.
			return true;
		}
	}

	public void setMapping(String id, String imgSrc) {
		if (id == null || imgSrc == null)
			return;
		// Reloading before the put keeps entries written by others, since saveMapping rewrites the
		// whole file from this map.
		if (isFileChanged())
			initFromConfiguration();
		hash.put(id, imgSrc);
		saveMapping();
	}

	public String getImageMappingById(String id) {
		// A null id gives an empty string, while an unknown id gives null from the map.
		if (id == null)
			return "";

		if (isFileChanged())
			initFromConfiguration();

		return (String)hash.get(id);
	}
}
