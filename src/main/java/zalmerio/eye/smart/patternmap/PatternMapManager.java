/*
 * Holds one shared table from source pattern to destination pattern and mirrors it to
 * patternMappings.xml under PATTERN_MAP_CONF_DIR. The instance is created at class initialisation
 * and its constructor loads the file, so getInstance returns an already filled table.
 * addPatternMap, addPatternMapList and setMap change only memory, and save rewrites the whole file
 * from getConfiguration.
 */
package zalmerio.eye.smart.patternmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.smart.magicdir.MagicDirManager;
import zalmerio.eye.util.XMLUtil;

public class PatternMapManager extends ZalmerioNode {
	private static final long serialVersionUID = -3819168730643498947L;
	public static final String PATTERN_MAP_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/general/";
	public static final String PATTERN_MAPPINGS_TAG = "PatternMappings";
	public static final String PATTERN_MAP_TAG = "PatternMap";
	public static final String FROM_PATTERN_ATT = "fromPattern";
	public static final String TO_PATTERN_ATT = "toPattern";
	static Logger log = Logger.getLogger(MagicDirManager.class);
	private static PatternMapManager current = new PatternMapManager();

	/**
	 * HashMap of source pattern to destination pattern
	 */
	private HashMap map = new HashMap();

	/**
	 * Load failures are reported inside loadManagerFromFile, leaving the table empty or partly
	 * filled.
	 */
	private PatternMapManager() {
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
	
	private void loadManagerFromFile() throws IOException {
		FileInputStream fi = null;
		File file = new File(PATTERN_MAP_CONF_DIR + "patternMappings.xml");

		try {
			fi = new FileInputStream(file);
			DocumentBuilder builder = XMLUtil.createDocumentBuilder();
			Document doc = builder.parse(fi);

			if (doc != null) {
				// The document's first child must be the root element, and only the first
				// PatternMappings element below it is read.
				Element e = (Element) doc.getFirstChild();
				NodeList list = e.getElementsByTagName(PATTERN_MAPPINGS_TAG);
				setConfiguration((Element) list.item(0));
			}
		} catch (Exception e) {
			System.err.println(e);
			log.error(e);
		} finally {
			try {
				fi.close();
			} catch (Exception e) {
				log.error(e);
			}
		}

	}

	/**
	 * returns the singleton instance of this module
	 */
	public static synchronized PatternMapManager getInstance() {
		return current;
	}

	/**
	 * Sets the state for this object.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		LinkedList memList = new LinkedList();

		NodeList list = elem.getElementsByTagName(PATTERN_MAP_TAG);
		int number = list.getLength();
		String from = "";
		String to="";
		// Each PatternMap element at any depth adds one entry. A missing attribute gives an empty
		// string, and a repeated fromPattern keeps the last toPattern. The table is not cleared,
		// so entries from an earlier call survive.
		for (int i = 0; i < number; i++) {
			Element e = (Element)list.item(i);
			from = e.getAttribute(FROM_PATTERN_ATT);
			to = e.getAttribute(TO_PATTERN_ATT);
			map.put(from, to);
		}
	}

	// Overrides
	/**
	 * Returns an XML representation of the state of this object
	 */
	public Element getConfiguration(Document doc) {
		// One PatternMap element with both attributes is written per entry, in HashMap order.
		Set entries = map.entrySet();
		Element elem = doc.createElement(PATTERN_MAPPINGS_TAG);
		updateBasicMemberConfiguration(doc, elem);
		String from="";
		String to="";
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			from = (String)entry.getKey();
			to = (String)entry.getValue();
			Element entryElement = doc.createElement(PATTERN_MAP_TAG);
			entryElement.setAttribute(FROM_PATTERN_ATT, from);
			entryElement.setAttribute(TO_PATTERN_ATT, to);
			elem.appendChild(entryElement);
		}

		return elem;
	}

	public void save() throws Exception {
		String file = PATTERN_MAP_CONF_DIR + "patternMappings.xml";
		Document doc = XMLUtil.buildXml();
		Element elem = XMLUtil.createZalmerioElement(doc);
		Element elemx;
		elemx = getConfiguration(doc);
		elem.appendChild(elemx);
		doc.appendChild(elem);
		XMLUtil.saveXml(doc, new File(file));
	}


	/**
	 * returns the xml tag name for this object.
	 */
	public String getTagName() {
		return PATTERN_MAPPINGS_TAG;
	}
	
	/**
	 * Adds a pattern mapping, replacing any existing mapping for the same source pattern
	 * 
	 */
	public void addPatternMap(String from, String to){
         map.put(from, to);
	}

	/**
	 * Adds a list of patterns mapped to the same destination pattern, skipping "{string}"
	 * @param fromList
	 * @param to
	 */
	public void addPatternMapList(List fromList, String to){
		// A null element makes from.equals throw; the exception is logged, the remaining elements
		// are skipped and those already added stay. For example, ["a", "{string}", "b"] with to
		// "x" maps "a" and "b" to "x".
		Iterator it = fromList.iterator();
		try {
			String from = "";
			while (it.hasNext()) {
				from=(String)it.next();
				
				if (!from.equals("{string}")) {
					addPatternMap(from, to);
				}
			}
		}catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Returns the live table, so changes made through it reach getConfiguration and save.
	 */
	public HashMap getMap() {
		return map;
	}

	/**
	 * Replaces the table outright, and later saves write the new map.
	 */
	public void setMap(HashMap map) {
		this.map = map;
	}

}
