/*
 * Loads a scan configuration XML file and turns each ScannerNode child of its first
 * DirectoryScanner element into a configured ScannerNode. load checks and parses the file, then
 * hands the element to setConfiguration, which builds the list.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.util.XMLUtil;

public class DirectoryScanner {

	public static final String DIRECTORY_SCANNER_TAG = "DirectoryScanner";
	
	protected static final Logger log = Logger.getLogger(DirectoryScanner.class);

	/**
	 * Null until setConfiguration gets a non-null child list or setScannerNodes assigns one.
	 */
	List scannerNodes = null;

	/**
	 * The constructor.
	 */
	public DirectoryScanner() {
		super();
	}
	
	public boolean load(String file)
	{
		if (file == null)
		{
			if (log.isDebugEnabled()) {
				log.debug("No scan configuration file defined");
			}
			return false;
		}
		
		if (!(new File(file).exists()))
		{
			if (log.isDebugEnabled()) {
				log.debug("Scan configuration file " + file + " does not exist");
			}
			return false;
		}
		
		try{
			
			Document doc = XMLUtil.parseXML(file);

			NodeList nl = doc.getElementsByTagName(DIRECTORY_SCANNER_TAG);
			
			// Only the first DirectoryScanner element is used; later matches are ignored.
			setConfiguration((Element)nl.item(0)); 
			return true;	
		
		} catch (Throwable e) {
			log.error("Failed to load scan configuration file " + file, e);
			return false;
		}
		
	}

	protected void setConfiguration(Element elem)
	{
		List list = XMLUtil.getChildsElementsByTagName(elem,"ScannerNode");
		if (list!=null){
			List scanNodesList = new LinkedList();
			for (int i = 0; i < list.size(); i++) {

				Element e = (Element) list.get(i);
		
				ScannerNode scannerNode = new ScannerNode();
				scannerNode.setConfiguration(e);
				scanNodesList.add(scannerNode);
			}
			
			// The field is replaced only after every node is built, so a failure partway keeps the
			// previous list.
			scannerNodes = scanNodesList;
		}
	}
	
	public List getScannerNodes() {
		return scannerNodes;
	}

	public void setScannerNodes(List scannerNodes) {
		this.scannerNodes = scannerNodes;
	}

}
