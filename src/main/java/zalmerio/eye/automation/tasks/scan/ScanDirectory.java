/*
 * Pairs one scan path with an optional ScanConfiguration and converts both to and from a
 * ScanDirectory XML element. It delegates the nested settings to ScanConfiguration's own
 * setConfiguration and getConfiguration.
 */
package zalmerio.eye.automation.tasks.scan;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ScanDirectory {
	
	public static final String SCAN_DIRECTORY_TAG = "ScanDirectory";
	public static final String ATT_SCAN_PATH = "scanPath";
	
	protected String scanPath = "";
	protected ScanConfiguration scanConf;
	
	public void setConfiguration(Element elem) {
		setScanPath(XMLUtil.getAttribute(elem, ATT_SCAN_PATH, null));
		// When there is no nested ScanConfiguration element, scanConf keeps its previous value,
		// which is null on a new object.
		Element scanConfElem = XMLUtil.getElementByTagName(elem, ScanConfiguration.SCAN_CONFIGURATION_TAG);
		if (scanConfElem != null) {
			ScanConfiguration conf = new ScanConfiguration();
			conf.setConfiguration(scanConfElem);
			scanConf = conf;
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SCAN_DIRECTORY_TAG);
		if (getScanPath() != null) {
			elem.setAttribute(ATT_SCAN_PATH, getScanPath());
		}
		ScanConfiguration conf = getScanConf(); 
		if (conf != null) {
			Element scanConfElem = conf.getConfiguration(doc);
			if (scanConfElem != null) {
				elem.appendChild(scanConfElem);
			}
		}
		return elem;
	}

	/**
	 * Shows only the path, so two entries with different settings but the same path print alike.
	 */
	public String toString() {
		return getScanPath();
	}
	
	public String getScanPath() {
		return scanPath;
	}
	
	public void setScanPath(String scanPath) {
		this.scanPath = scanPath;
	}

	public ScanConfiguration getScanConf() {
		return scanConf;
	}

	public void setScanConf(ScanConfiguration scanConf) {
		this.scanConf = scanConf;
	}

}
