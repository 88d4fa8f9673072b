package zalmerio.eye.media.db;

import java.io.File;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * Keeps JDBC driver descriptions and database types loaded from the drivers XML file, and writes
 * them back on every add or remove.
 */
public class XpoDriversManager implements XmlCofingFile {
	Hashtable nameToDriver = null; // The drivers table key = Driver's Name
	Hashtable typeToDriver = null; // The drivers table key = Driver's Type
	Hashtable idToDBType = null; // The database types table key = type's Id
	List dbTypesList = null; // list of all data base types
	boolean loadFailed = false; // set when the last load of a drivers file did not complete

	public final String DRIVERS_TAG = "DBDrivers";
	public final String DRIVERS_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/xpoDrivers.xml";

	static Logger log = Logger.getLogger(XpoDriversManager.class);

	public XpoDriversManager() {
		nameToDriver = new Hashtable();
		typeToDriver = new Hashtable();
		idToDBType = new Hashtable();
		dbTypesList = new ArrayList();
		loadDrivers();
	}

	/**
	 * Returns a new manager on each call, so each caller re-reads the drivers file and sees no
	 * changes held by other instances.
	 */
	public static XpoDriversManager getInstance() {
		return new XpoDriversManager();
	}

	/*
	 * * Returns all registered drivers, sorted.
	 */
	public List getAllDriversList() {
		XpoDriverInfo driverInfo = null;
		LinkedList drvtogo = new LinkedList();
		Enumeration e = nameToDriver.keys();
		Object obj = null;
		while (e.hasMoreElements()) {
			obj = e.nextElement();
			driverInfo = (XpoDriverInfo) nameToDriver.get(obj);
			drvtogo.add(driverInfo);
		}
		// Sorting relies on XpoDriverInfo being Comparable; the hashtable's key order is
		// arbitrary.
		Collections.sort(drvtogo);
		return drvtogo;
	}

	/*
	 * * Adds a driver to the drivers manager
	 */
	public void addDriver(XpoDriverInfo driverInfo) {
		if (driverInfo == null) return;
		// A driver with the same name replaces the earlier entry in both tables.
		nameToDriver.put(driverInfo.getDriverName(), driverInfo);
		String type = driverInfo.getType();
		// Drivers with a null or empty type are reachable by name only.
		if ((type != null) && (type.length() > 0)) {
			typeToDriver.put(type, driverInfo);
		}
		saveDrivers();
	}

	/*
	 * * Checks whether a driver with the given driver id is registered.
	 * 
	 * @param id The Id of the given driver.
	 */
	public boolean exsit(String id) {
		if (id == null) return false;

		// An id matches on either the driver name or the driver type.
		if (!nameToDriver.containsKey(id) && !typeToDriver.containsKey(id)) {
			return false;
		}
		return true;
	}

	/*
	 * Return the driver info to match the given driver id.
	 * 
	 * @param id The Id of the the given driver.
	 */
	public XpoDriverInfo getDriverById(String id) {
		if (id == null) return null;
		// Lookup by name wins over lookup by type when both match.
		XpoDriverInfo result = (XpoDriverInfo) nameToDriver.get(id);
		if (result == null) {
			result = (XpoDriverInfo) typeToDriver.get(id);
		}
		return result;
	}

	/*
	 * * List of all system DB types.
	 * 
	 * @return List of XpoDBType.
	 */
	public List getDBTypesList() {
		// Returns the live list, so callers see and can alter the manager's own state.
		return dbTypesList;
	}

	/*
	 * * Return the database information for the given type.
	 * 
	 * @param id The Id of the the type.
	 */
	public XpoDBType getXpoDBType(String id) {
		if (id == null) return null;
		return (XpoDBType) idToDBType.get(id);
	}

	/**
	 * Removes the driver with the given driver id .
	 * 
	 * @param id The Id of the the given driver.
	 */
	public void removeDriver(String id) {
		if (id == null) return;
		Object obj = nameToDriver.get(id);
		if (obj == null) return;
		// Only the name table is updated, so the driver can still be found by type until the file
		// is loaded again.
		nameToDriver.remove(id);
		saveDrivers();
	}

	/**
	 * Saves the drivers list to the drivers file.
	 */
	public void saveDrivers() {
		// Any failure is logged and swallowed, so callers get no signal that the file was not
		// written.
		if (loadFailed && new File(DRIVERS_FILE).exists()) {
			log.error("Drivers file was not loaded, not overwriting " + DRIVERS_FILE);
			return;
		}
		try {
			org.w3c.dom.Document doc = XMLUtil.buildXml();
			org.w3c.dom.Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(DRIVERS_FILE));
		}
		catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Loads the drivers list from the default drivers file.
	 */
	public void loadDrivers() {
		loadDrivers(new File(DRIVERS_FILE));
	}

	/**
	 * Loads the drivers list from the file.
	 * 
	 * @param source
	 *            The file from which to load the info.
	 */
	public void loadDrivers(File source) {
		try {
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(DRIVERS_TAG);
			// Only the first DBDrivers element is read; if none exists, item(0) is null and
			// setConfiguration returns at once.
			setConfiguration((Element) nl.item(0));
			loadFailed = false;
		}
		catch (Exception e) {
			loadFailed = true;
			log.error(e);
		}
	}

	/**
	 * Loads the drivers and database types from the given element.
	 * 
	 * @param elem
	 *            The element which holds the drivers configuration.
	 */
	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) return;
		NodeList nodes = elem.getElementsByTagName("Driver");
		Element el = null;
		XpoDriverInfo driverInfo = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			el = (Element) nodes.item(i);
			driverInfo = new XpoDriverInfo();
			driverInfo.setConfiguration(el);
			nameToDriver.put(driverInfo.getDriverName(), driverInfo);
			// Unlike addDriver, this also stores drivers under a null or empty type key.
			typeToDriver.put(driverInfo.getType(), driverInfo);
		}
		List list = XMLUtil.getChildsElementsByTagName(elem, "DBType");
		XpoDBType dbType = null;
		for (int i = 0; i < list.size(); i++) {
			el = (Element) list.get(i);
			dbType = new XpoDBType();
			dbType.setConfiguration(el);
			idToDBType.put(dbType.getId(), dbType);
			dbTypesList.add(dbType);
		}
		// Keeps the database types ordered by XpoDBType's own ordering after every load.
		Collections.sort(dbTypesList);
	}

	/**
	 * Builds the element holding the drivers and database types.
	 * 
	 * @param doc
	 *            The document used to create the elements.
	 * @return Element The created element to hold the drivers list.
	 * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DRIVERS_TAG);
		XpoDriverInfo driverInfo = null;
		org.w3c.dom.Element ae = null;
		// Drivers are written in hashtable order, so the file's driver order can change from save
		// to save.
		Enumeration e = nameToDriver.keys();
		Object obj = null;
		while (e.hasMoreElements()) {
			obj = e.nextElement();
			driverInfo = (XpoDriverInfo) nameToDriver.get(obj);
			ae = driverInfo.getConfiguration(doc);
			elem.appendChild(ae);
		}
		XpoDBType dbType = null;
		for (int i = 0; i < dbTypesList.size(); i++) {
			dbType = (XpoDBType) dbTypesList.get(i);
			ae = dbType.getConfiguration(doc);
			elem.appendChild(ae);
		}

		return elem;
	}

	/**
	 * Checks the correctness of the given driver.
	 * 
	 * @param driverName
	 *            The class name of the driver to check.
	 * 
	 * @return True if the driver is OK or False if the driver not OK.
	 */
	public boolean checkDriver(String driverName) {
		try {
			// With no custom class loader the driver class is loaded from the default class path.
			if (DBMedia.cload == null) {
				Class.forName(driverName).newInstance();
			}
			else {
				Driver drv = ZalmerioDriverManager.getInstance().getDriver(driverName);
				// A driver already loaded through the custom class loader is reused rather than
				// instantiated again.
				if (drv == null) {
					drv = (Driver) java.lang.Class.forName(driverName, true, DBMedia.cload).newInstance();
					ZalmerioDriverManager.getInstance().registerDriver(drv);
				}
			}

			return true;
		}
		catch (Exception e) {
			return false;
		}

	}

	public static void main(String[] args) {
		new XpoDriversManager();
	}
}
