/*
 * Loads the indexing and search settings from one XML file and hands each section to its own
 * manager; both managers are created at construction and exposed through getters. load parses the
 * file, takes the first SearchAndIndexingManager element and passes it to setConfiguration.
 * setConfiguration feeds the IndexingManager and SearchManager child elements to the two managers,
 * and getConfiguration builds the same structure back from them.
 */
package zalmerio.eye.data.index;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SearchAndIndexManager {

	public static final String INDEXING_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/indexing.xml";

	public static final String MANAGER_TAG = "SearchAndIndexingManager";

	static Logger log = Logger.getLogger(SearchAndIndexManager.class);

	private SearchManager searchManager = new SearchManager();

	private IndexingManager indexManager = new IndexingManager();
	
	public SearchAndIndexManager() {
	}
	
	public void load() {
		load(new File(INDEXING_FILE));
	}

	public void load(File file) {
		try {
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());

			NodeList nl = doc.getElementsByTagName(MANAGER_TAG);
			// Any failure while parsing or configuring is logged and not thrown, leaving the
			// managers as they were or partly set.
			setConfiguration((Element)nl.item(0));
		} catch(Exception e) {
			log.error("Error loading indexing adapters", e);
		}
	}

	public void setConfiguration(Element elem) {
		Element indexElem = XMLUtil.getFirstElementByTagName(elem, IndexingManager.INDEXING_MANAGER_TAG);
		// An absent section leaves that manager's settings unchanged.
		if(indexElem != null) {
			indexManager.setConfiguration(indexElem);
		}

		Element searchElem = XMLUtil.getFirstElementByTagName(elem, "SearchManager");
		if(searchElem != null) {
			searchManager.setConfiguration(searchElem);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(MANAGER_TAG);
		if(indexManager != null) {
			elem.appendChild(indexManager.getConfiguration(doc));
		}
		if(searchManager != null) {
			elem.appendChild(searchManager.getConfiguration(doc));
		}
		return elem;
	}

	public IndexingManager getIndexManager() {
		return indexManager;
	}

	public SearchManager getSearchManager() {
		return searchManager;
	}
}
