/*
 * Loads application settings from an XML file under the configuration root once, when the class is
 * first used, and exposes that single instance through getInstance. Reading fills a static map
 * from view url to view class name and sets the firstTime flag; getViewClass answers lookups from
 * that map. save rebuilds the whole document from the map, with firstTime forced to false, and
 * overwrites the same file. Load and save failures are logged, not thrown, so the map keeps
 * whatever was read before the failure.
 */
package zalmerio.app.common;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class ZalmerioAppConfiguration {

	protected Logger log = Logger.getLogger(ZalmerioAppConfiguration.class);
	public static final String APPLICATION_VERSION = "1.0";

	protected static final String ZALMERIO_APP_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/app/zalmerioApp.xml";

	protected static final String VIEW_REFRENCE_TAG = "ViewsRefrence";
	protected static final String VIEW_TAG = "View";

	protected static final String URL_ATT = "url";
	protected static final String CLASS_ATT = "class";
	protected static final String FIRST_TIME_ATT = "firstTime";

	private static final HashMap viewsMap;
	public static ZalmerioAppConfiguration current;
	protected boolean isFirstTime;

	static {
		// The map must exist before the instance is built, because the constructor fills it
		// through addView; in the other order the load would fail and only be logged.
		viewsMap = new HashMap();
		current = new ZalmerioAppConfiguration();
	}

	private ZalmerioAppConfiguration() {
		isFirstTime = false;

		try {
			String confFile = ZALMERIO_APP_PATH;
			Document doc = XMLUtil.parseXML(confFile);
			if (doc != null && doc.hasChildNodes()) {
				// The document's first child is taken as the root element; if it is some other
				// node type the cast throws and the load is logged as failed.
				Element elem = (Element) doc.getFirstChild();
				setConfiguration(elem);
			}

		} catch (Exception e) {
			log.error("Failed to load application configuration", e);
		}

	}

	public void save() {
		try {
			Document doc = XMLUtil.buildXml();
			Element e = getConfiguration(doc);
			doc.appendChild(e);
			XMLUtil.saveXml(doc, new File(ZALMERIO_APP_PATH));
		} catch (Exception e) {
			log.error("Failed to save application configuration", e);
		}
	}

	public static ZalmerioAppConfiguration getInstance() {
		return current;
	}

	public void setConfiguration(Element elem) {
		Element e = XMLUtil.getFirstElementByTagName(elem, VIEW_REFRENCE_TAG);
		if (e != null) {
			setViewsConfiguration(e);
		}

		String firstTimeValue = elem.getAttribute(FIRST_TIME_ATT);
		// Only the exact text true turns the flag on; DOM returns an empty string for a missing
		// attribute, which reads as false.
		isFirstTime = (firstTimeValue != null && firstTimeValue.equals("true"));
		if (isFirstTime) {
			String osName = System.getProperty("os.name");
			String osVer = System.getProperty("os.version");
			log.info("OS info - " + osName + " , " + osVer);
		}
	}

	protected void setViewsConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, VIEW_TAG);
		Element e = null;
		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			addView(e);
		}

	}

	protected void addView(Element elem) {
		String url = elem.getAttribute(URL_ATT);
		String className = elem.getAttribute(CLASS_ATT);
		if (url != null && className != null) {
			// A repeated url replaces the class name stored for it earlier.
			viewsMap.put(url, className);
		}

	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement("ZalmerioAppConfig");
		elem.setAttribute("version", getVersion());
		// Saving always writes firstTime as false, so once the file has been saved later starts
		// read the flag as off.
		elem.setAttribute(FIRST_TIME_ATT, String.valueOf(false));

		updateViewsConfiguration(doc, elem);

		return elem;
	}

	protected void updateViewsConfiguration(Document doc, Element elem) {
		Element viewsElem = doc.createElement(VIEW_REFRENCE_TAG);

		Collection keySet = viewsMap.keySet();
		String keys[] = (String[]) keySet.toArray(new String[keySet.size()]);
		// Sorting the urls makes the saved View entries come out in alphabetical order.
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			updateView(doc, viewsElem, keys[i]);
		}

		elem.appendChild(viewsElem);
	}

	protected void updateView(Document doc, Element elem, String key) {
		Element viewElem = doc.createElement(VIEW_TAG);
		viewElem.setAttribute(URL_ATT, key);
		viewElem.setAttribute(CLASS_ATT, (String) viewsMap.get(key));

		elem.appendChild(viewElem);
	}

	public String getViewClass(String url) {
		return (String) viewsMap.get(url);
	}

	
	public static String getVersion() {
		return APPLICATION_VERSION;
	}

	public boolean isFirstTime() {
		return isFirstTime;
	}

}
