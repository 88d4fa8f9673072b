/*
 * Keeps a registry of index adapter descriptions read from XML, keyed by each description's id,
 * and builds adapters from it on request. setConfiguration must run first; until then every lookup
 * returns null.
 */
package zalmerio.eye.data.index;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexAdapterInfo;

public class IndexingManager implements XmlCofingFile {

	public static final String INDEXING_MANAGER_TAG = "IndexingManager";
	public static final String DEFAULT_INDEXING_ADAPTER = "DefaultIndexAdapter";

	static Logger log = Logger.getLogger(IndexingManager.class);

	protected HashMap idToIndexAdapterInfo = new HashMap();
	
	public IndexingManager() {
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	public void setConfiguration(Element elem) {
		
		if(elem == null) {
			return;
		}
		
		// getElementsByTagName matches IndexAdapter elements at any depth below elem, not only
		// direct children.
		NodeList nodes = elem.getElementsByTagName("IndexAdapter");
		
		Element el = null;
		IndexAdapterInfo indexAdapterInfo = null;
		for(int i = 0; i < nodes.getLength(); i++) {
			el = (Element)nodes.item(i);
			indexAdapterInfo = new IndexAdapterInfo();
			indexAdapterInfo.setConfiguration(el);
			// A repeated id replaces the earlier entry, and entries from earlier calls stay unless
			// their id repeats.
			idToIndexAdapterInfo.put(indexAdapterInfo.getId(), indexAdapterInfo);
		}
	}
	
	public IndexAdapter getAdapterById(String id) {
		if(id == null) {
			return null;
		}
		IndexAdapterInfo adapterInfo = (IndexAdapterInfo)idToIndexAdapterInfo.get(id);
		if(adapterInfo == null) {
			return null;
		}
		// createIndexAdapter is called on every lookup; nothing it builds is cached here.
		return adapterInfo.createIndexAdapter();
	}
}
