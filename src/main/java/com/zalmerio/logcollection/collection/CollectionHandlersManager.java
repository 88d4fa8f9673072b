/*
 * Stores collection handler configurations as XML files named after the handler id in a
 * configuration directory, and one collection result per handler as an XML file in a results
 * directory. Loading by id builds the file path, parses the XML, takes the CollectionHandler
 * element from inside the root wrapper and passes it to a new CollectionHandler through
 * setConfiguration. Saving reverses this by asking the handler for its element and wrapping it in
 * the same root element. Results are read and written the same way but without a wrapper, and
 * getResult can overlay the live status held by the running collector's handler.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.Collector;
import com.zalmerio.logcollection.LogCollectionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class CollectionHandlersManager {
	/**
	 * Built by plain string concatenation, so the configured root path must already end with a
	 * separator for the directory name to come out right.
	 */
	public static final String COLLECTION_HANDLERS_CONF_DIR = Configuration.LOG_COLLECTION_ROOT_PATH + "conf/collectionHandlers";
	protected static final Logger log = Logger.getLogger(CollectionHandlersManager.class);	
	/**
	 * Consulted first by getCollectionHandler; it stays null until something assigns it, and a
	 * null map just sends every lookup to disk.
	 */
	protected HashMap collectionHandlers;
	protected HashMap colHandlersResults;
	
	/**
	 * A handler loaded from disk on a cache miss is returned without being put into the map, so
	 * each miss reads and parses the file again.
	 */
	public CollectionHandler getCollectionHandler(String id) {
		CollectionHandler ch = null;
		if (collectionHandlers != null) {
			ch = (CollectionHandler)collectionHandlers.get(id);
		}		
		
		if (ch == null) {
			ch = loadCollectionHandler(id);
		}

		return ch;
	}
	
	/**
	 * A null or empty id returns null. Otherwise the id names the file directly, so id "web1" maps
	 * to "web1.xml" under the handler configuration directory.
	 */
	public CollectionHandler loadCollectionHandler(String id) {
		if (id == null || id.length() == 0) {
			return null;
		}
		
		String fileName = id + ".xml";
		File file = new File(COLLECTION_HANDLERS_CONF_DIR, fileName);
		// Returning here for a missing file keeps the parser from being called on a path that does
		// not exist.
		if (!file.exists()) {
			return null;
		}
		
		return loadCollectionHandler(file);
	}

	/**
	 * Returns null when the file cannot be parsed or holds no CollectionHandler element.
	 */
	public CollectionHandler loadCollectionHandler(File file) {
		CollectionHandler collectionHandler = null; 
		Element chElem = getCollectionHandlerElementFromFile(file);
		if (chElem != null) {
			collectionHandler = new CollectionHandler();
			collectionHandler.setConfiguration(chElem);
		}
		return collectionHandler;
	}
	
	public boolean saveCollectionHandler(CollectionHandler ch) {
		if (ch == null) {
			return false;
		}
		// A handler without an id gets the current time in milliseconds as its id, so a value of
		// 12345 would be saved as "12345.xml". The id is set on the handler before the write, so
		// it stays even if the save then fails.
		String id = ch.getId();
		if (id == null) {
			id = String.valueOf(System.currentTimeMillis());
			ch.setId(id);
		}
		
		String fileName = id + ".xml";
		File file = new File(COLLECTION_HANDLERS_CONF_DIR, fileName);

		return saveCollectionHandler(ch, file);
	}
	
	/**
	 * Returns true only when every step succeeds; each failure is logged or reported as false
	 * rather than thrown.
	 */
	public boolean saveCollectionHandler(CollectionHandler ch, File f) {
		boolean result = false;
		if (ch == null || f == null) {
			return false;
		}
		
		File parent = f.getParentFile();
		// Missing parent directories are created first, and if they cannot be created the save
		// stops with false.
		if (!parent.exists()) {
			boolean mkDirsOk = parent.mkdirs();
			if (!mkDirsOk) {
				return false;
			}
		}

		Document doc = null;
		try {
			doc = XMLUtil.buildXml();
		} catch (Exception e) {
			log.error("Failed to build xml for " + ch.getName(), e);
		}
		if (doc == null) {
			return false;
		}

		try {			
			// The handler element is wrapped in the root element from createZalmerioElement.
			// getCollectionHandlerElementFromFile expects that wrapper when it reads the file.
			Element colElem = XMLUtil.createZalmerioElement(doc);
			// A null element from the handler means there is nothing to write, so the save returns
			// false before the document gets a root.
			Element elem = ch.getConfiguration(doc);
			if (elem != null) {
				colElem.appendChild(elem);
				doc.appendChild(colElem);
			} else {
				return false;
			}						
		} catch (Exception e) {
			log.error("Failed to create collection element for " + ch.getName(), e);
			return false;
		}
			
		try {
			XMLUtil.saveXml(doc, f);
			// Set only after saveXml returns normally, so any exception while writing leaves the
			// result false.
			result = true;
		} catch (Exception e) {			
			log.error("Failed to save xml for " + ch.getName(), e);
		}
		
		return result;
	}
	
	/**
	 * The document's first child is taken as the root wrapper and the CollectionHandler element is
	 * looked up under it. Parse errors, and a first child that is not an Element (which fails the
	 * cast), are caught and logged, and null is returned.
	 */
	protected Element getCollectionHandlerElementFromFile(File file) {
		Element chElem = null;
		if (file != null && file.exists()) {
			try {
				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
				if (doc == null) {
					return null;					
				}
				
				Element e = (Element)doc.getFirstChild();
				if (e == null) {
					return null;
				}
				
				chElem = XMLUtil.getFirstElementByTagName(e, "CollectionHandler");								
			} catch (Exception e) {
				log.error("Failed to load collection handler from file " + file.getName(), e);
			}			
		}
		
		return chElem;		
	}
	
	/**
	 * Returns null when the results directory is missing, but an empty array when it exists and
	 * holds no readable ".xml" files. Files that fail to parse are skipped, and the order follows
	 * listFiles, which is not sorted.
	 */
	public CollectionResult[] getResults() {
		File file = new File(zalmerio.config.Configuration.LOG_COLLECTION_INFOS_DIR + "results");
		if (!file.exists() || !file.isDirectory()) {
			return null;
		}
		
		List results = new LinkedList();
		
		File[] resultFiles = file.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});
		
		if (resultFiles != null) {
			for (int i = 0; i < resultFiles.length; i++) {
				File f = resultFiles[i];
				CollectionResult result = loadResult(f);
				if (result != null) {
					results.add(result);
				}
			}
		}
		
		return (CollectionResult[])results.toArray(new CollectionResult[results.size()]);
	}
	
	public CollectionResult getResult(String id) {
		return getResult(id, true);		
	}

	/**
	 * The stored result comes from "<id>.xml" in the results directory. With checkCurrentStatus
	 * set, a live result from the collector's handler either supplies only its status to the
	 * stored result or, when no file exists, is returned whole.
	 */
	public CollectionResult getResult(String id, boolean checkCurrentStatus) {			
		File file = new File(zalmerio.config.Configuration.LOG_COLLECTION_INFOS_DIR + "results", id + ".xml");		
		CollectionResult result = null;
		if (file.exists()) {
			result = loadResult(file);			
		}		
		
		if (checkCurrentStatus) {
			Collector collector = LogCollectionManager.getInstance().getCollector();
			CollectionHandler ch = collector.getCollectionHandler(id);
			if (ch != null) {
				CollectionResult currResult = ch.getResult();
				
				if (currResult != null) {
					// Only the status is copied, so times and adapter results still come from the
					// saved file.
					if (result != null) {
						result.setStatus(currResult.getStatus());
					} else {
						result = currResult;						
					}
				}
			}			
		}
				
		return result;
	}
	
	protected CollectionResult loadResult(File f) {
		CollectionResult result = null;		
		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc != null) {
				// Unlike handler files, the root element itself is the CollectionResult element,
				// with no wrapper around it.
				Element elem = (Element)doc.getFirstChild();
				if (elem != null) {
					result = new CollectionResult();
					result.setConfiguration(elem);
				}
			}
		} catch (Exception e) {
			log.error("Failed to load result from file " + f.getAbsolutePath(), e);						
		}
		
		return result;
	}
	
	/**
	 * Each handler has one result file named after its handler id, so every save overwrites the
	 * previous result for that handler. Failures are only logged, so the caller gets no sign that
	 * the write did not happen.
	 */
	public void saveResult(CollectionResult result) {
		if (result != null) {
			try {
				File resultsDir = new File(zalmerio.config.Configuration.LOG_COLLECTION_INFOS_DIR + "results");
				boolean resultsDirExists = true;
				if (!resultsDir.exists()) {
					resultsDirExists = resultsDir.mkdirs();					
				}
				
				if (resultsDirExists) {
					File file = new File(resultsDir, result.getCollectionHandlerId() + ".xml");
							
					Document doc = XMLUtil.buildXml();
					Element elem = result.getConfiguration(doc);
					doc.appendChild(elem);
					XMLUtil.saveXml(doc, file);
				}
			} catch (Exception e) {
				log.error("Failed to save adapter " + result.getCollectionHandlerId() + " result", e);
			}
		}		
	}

	/**
	 * Returns quietly for an empty id or a missing file; a failed delete is logged, not thrown.
	 */
	public void removeCollectionHandler(String id) {
		if (id == null || id.length() == 0) {
			return;
		}
		
		String fileName = id + ".xml";
		File file = new File(COLLECTION_HANDLERS_CONF_DIR, fileName);
		if (!file.exists()) {
			return;
		}
		
		try {
			FileUtil.deleteFile(file);
		} catch (IOException e) {
			log.error("Failed to delete collection handler " + id, e);
		}
	}

}
