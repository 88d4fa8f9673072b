/*
 * Holds one meta data definition, with its id, name, key/value properties, permissions, popup
 * menus, child ids and source names, and converts it to and from an XML element. setConfiguration
 * fills the fields from an element's attributes and its nested Property, ModuleMemberPermissions,
 * popup menu and MetaDataMember elements. getConfiguration writes them back in the same shapes.
 * getPermissions falls back to the merged meta data with the same id from the SiteManagment
 * singleton's MetaDataManager. Static helpers compare property sets, and a nested comparator sorts
 * by name ignoring case.
 */
package zalmerio.eye.meta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.PopupMenues;
import zalmerio.eye.util.XMLUtil;

public class MetaData implements XmlCofingFile, Cloneable {
	public static final String META_DATA_TAG = "MetaData";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String IS_SYSTEM_ATT = "isSystem";
	public static final String PROPERTY_ELE = "Property";
	public static final String PROPERTY_KEY_ATT = "key";
	public static final String PROPERTY_VALUE_ATT = "value";
	public static final String INTERNAL_ID_ATT = "internalId";
	public static final String SOURCES_ATT = "sources";
	public static final String LOGS_SOURCES_QUERY_ATT = "logSourcesQuery";
	
	public static final String TIME_ZONE_ID_ATT = "timeZoneId";
	public static final String META_DATA_MEMBER_TAG = "MetaDataMember";
	public static final String OTHER_ID = "other";
	public static final String APPLICATION = "application";
	public static final String VERSION = "version";
	public static final String BUILD = "build";
	public static final String OS = "os";
	public static final String PLATFORM = "platform";
	public static final String VENDOR = "vendor";
	public static final String HOST = "host";
	public static final String PATH = "path";
	public static final MetaDataNameComparator METADATA_NAME_COMPARATOR = new MetaDataNameComparator();
	
	/**
	 * Keys removed by getAllNonPredefinedAttributes; host and path are not in it, so they count as
	 * non-predefined.
	 */
	private static HashSet predefinedAttributes = new HashSet();
	  
	

	static {
		predefinedAttributes.add(APPLICATION);
		predefinedAttributes.add(VERSION);
		predefinedAttributes.add(BUILD);
		predefinedAttributes.add(OS);
		predefinedAttributes.add(PLATFORM);
		predefinedAttributes.add(VENDOR);
	}
	
	
	
	protected String id = "";
	protected String name = "";
	protected String description = "";
	/**
	 * Defaults to true, but setConfiguration sets it to false unless the isSystem attribute is
	 * exactly "true".
	 */
	protected boolean systemMetaData = true;
	protected java.util.Properties properties;
	protected ModuleMemberPermissions permissions;
	protected String internalId = "";
	protected boolean transientMetaData = false;
	protected PopupMenues popupMenues = new PopupMenues();
	/**
	 * Child meta data ids as strings, kept in insertion order; duplicates are allowed.
	 */
	protected List children = new ArrayList();
	
	protected HashSet<String> sources = new HashSet<String>();
	
	protected String timeZoneId = null;
	protected String logsSourcesQuery = "";
	
	public MetaData() {
		super();
		properties = new java.util.Properties();
	}

	

	/**
	 * Overwrites the scalar fields, but properties are added to the existing map without clearing
	 * it and child ids are appended to the existing list. Sources and permissions are replaced
	 * only when the element supplies them, so calling it on a used instance mixes old and new
	 * values.
	 */
	public void setConfiguration(Element elem) {
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		description = elem.getAttribute(DESCRIPTION_ATT);
		String systemMetaDataStr = elem.getAttribute(IS_SYSTEM_ATT);
		// DOM getAttribute returns an empty string for a missing attribute, so a missing isSystem
		// gives false.
		systemMetaData = (systemMetaDataStr != null && systemMetaDataStr
				.equals("true"));
		internalId = elem.getAttribute(INTERNAL_ID_ATT);
		
		// sources are stored as one attribute joined by "#;#"
		String sourcesStr = XMLUtil.getAttribute(elem, SOURCES_ATT, null);
		// An empty or missing attribute leaves the current set as is. For example, "a#;#b#;#a"
		// becomes {a, b}, since the set drops the repeat.
		if (sourcesStr != null && sourcesStr.length() > 0) {
			sources = new HashSet<String>();
			String[] sourcesArr = sourcesStr.split("#;#");
			for (int i = 0; i < sourcesArr.length; i++) {
				sources.add(sourcesArr[i]);
			}
		}
		setTimeZoneId(XMLUtil.getAttribute(elem, TIME_ZONE_ID_ATT, null));
		
		setProperties(elem);

		Element permElem = XMLUtil.getFirstElementByTagName(elem,
				"ModuleMemberPermissions");
		if (permElem != null) {
			permissions = new ModuleMemberPermissions();
			permissions.setConfiguration(permElem);
		}
		popupMenues = new PopupMenues();
		Element e = XMLUtil.getElementByTagName(elem,
				PopupMenues.POPUP_MENUES_TAG);
		if (e != null) {
			popupMenues.setConfiguration(e, null);
		}
		List list = XMLUtil.getChildsElementsByTagName(elem,
				META_DATA_MEMBER_TAG);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Element childElem = (Element) list.get(i);
				String childId = childElem.getAttribute(ID_ATT);
				// DOM getAttribute never returns null here, so a member without an id attribute
				// adds an empty string.
				if (childId != null) {
					addMetaDataId(childId);
				}

			}
		}
		
		setLogsSourcesQuery(XMLUtil.getAttribute(elem, LOGS_SOURCES_QUERY_ATT, null));
	}

	protected void setProperties(Element elem) {
		// getElementsByTagName searches all descendants, so Property elements nested deeper, for
		// example under permissions or popup menus, are read as well. Walking backwards means that
		// for a repeated key the earliest element in document order is put last and wins.
		NodeList list = elem.getElementsByTagName(PROPERTY_ELE);
		int i = list.getLength();
		while (--i >= 0) {
			setProperty((Element) list.item(i));
		}
	}

	protected void setProperty(Element elem) {
		String key = elem.getAttribute(PROPERTY_KEY_ATT);
		String value = elem.getAttribute(PROPERTY_VALUE_ATT);
		// Empty keys or values are skipped, so a property written with an empty value is not read
		// back.
		if (key != null && key.length() > 0 && value != null
				&& value.length() > 0) {
			properties.put(key, value);
		}
	}

	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(META_DATA_TAG);
		e.setAttribute("classKey",
				"zalmerio.eye.meta.MetaData");
		e.setAttribute(ID_ATT, id);
		e.setAttribute(NAME_ATT, name != null ? name : "");
		e.setAttribute(DESCRIPTION_ATT, description != null ? description : "");
		e.setAttribute(IS_SYSTEM_ATT, String.valueOf(systemMetaData));
		e.setAttribute(INTERNAL_ID_ATT, internalId != null ? internalId : "");
		// HashSet iteration order is unspecified, so the joined order can differ between runs;
		// reading splits on the same separator.
		if (sources != null && sources.size() > 0) {
			StringBuffer sb = new StringBuffer();
			Iterator it = sources.iterator();
			while (it.hasNext()) {
				if (sb.length() > 0) {
					sb.append("#;#");
				}
				sb.append((String)it.next());
			}
			e.setAttribute(SOURCES_ATT, sb.toString());
		
		}
		if (timeZoneId != null && timeZoneId.length() > 0) {
			e.setAttribute(TIME_ZONE_ID_ATT, timeZoneId);
		}
		
		// The query attribute is written whenever it is non-null, even when empty.
		if (getLogsSourcesQuery() != null) {
			e.setAttribute(LOGS_SOURCES_QUERY_ATT, getLogsSourcesQuery());
		}
		// Each entry becomes a Property child with key and value attributes, the form
		// setProperties(Element) reads.
		Iterator it = properties.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = properties.getProperty(key);
			Element propElem = doc.createElement(PROPERTY_ELE);
			propElem.setAttribute(PROPERTY_KEY_ATT, key);
			propElem.setAttribute(PROPERTY_VALUE_ATT, value);
			e.appendChild(propElem);
		}
		if (permissions != null) {
			e.appendChild(permissions.getConfiguration(doc));
		}
		if (popupMenues != null) {
			Element popupElem = popupMenues.getConfiguration(doc);
			if (popupElem != null) {
				e.appendChild(popupElem);
			}
		}
		// Each child id becomes an empty MetaDataMember element that carries only its id.
		for (int i = 0; children != null && (i < children.size()); i++) {
			Element childElem = doc.createElement(META_DATA_MEMBER_TAG);
			childElem.setAttribute(ID_ATT, (String) children.get(i));
			e.appendChild(childElem);
		}
		return e;
	}

	/**
	 * Only permissions is cloned. Object.clone copies the other references, so properties,
	 * children, sources and popup menus are shared with the original, and a change made through
	 * either object shows in both.
	 */
	public Object clone() throws CloneNotSupportedException {
		MetaData md = (MetaData) super.clone();
		if (permissions != null) {
			md.permissions = (ModuleMemberPermissions) permissions.clone();
		}
		return md;
	}

	/**
	 * Identical references, including two nulls, count as equal; exactly one null gives false.
	 */
	public static boolean haveSameProperties(MetaData md1, MetaData md2) {
		if (md1 == md2) {
			return true;
		} else if (md1 == null || md2 == null) {
			return false;
		}
		Properties prop1 = md1.getProperties();
		Properties prop2 = md2.getProperties();
		return sameProperties(prop1, prop2);

	}

	/**
	 * Two null maps give false here, unlike haveSameProperties. Once the sizes match, checking
	 * every key of prop1 in prop2 is enough: {a=1,b=2} against {a=1,c=2} fails on b, because prop2
	 * has no value for it.
	 */
	public static boolean sameProperties(Properties prop1, Properties prop2) {
		if (prop1 == null || prop2 == null) {
			return false;
		} else if (prop1.size() != prop2.size()) {
			return false;
		}
		Iterator it = prop1.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String v1 = prop1.getProperty(key);
			String v2 = prop2.getProperty(key);
			if ((v1 == null && v2 != null) || (v1 != null && v2 == null)
					|| (v1 != null && v2 != null && (!v1.equals(v2)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null is ignored, and an id already present is added again.
	 */
	public void addMetaDataId(String metaDataId) {
		if (metaDataId != null) {
			children.add(metaDataId);
		}
	}

	/**
	 * Removes only the first matching id and reports whether one was found.
	 */
	public boolean removeMetaData(String id) {
		if (id != null) {
			for (int i = 0; i < children.size(); i++) {
				if (id.equals(children.get(i))) {
					children.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns false when the source is already present.
	 */
	public boolean addSource(String source) {
		return sources.add(source);
	}
	
	public boolean isFromSource(String source) {
		return sources.contains(source);
	}
	
	
	/**
	 * Orders by lower-cased name with null entries first; both meta data must have non-null names.
	 */
	public static class MetaDataNameComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			if (arg0 == arg1) {
				return 0;
			} else if (arg0 == null) {
				return -1;
			} else if (arg1 == null) {
				return 1;
			}

			MetaData md0 = (MetaData) arg0;
			MetaData md1 = (MetaData) arg1;
			return md0.getName().toLowerCase().compareTo(
					md1.getName().toLowerCase());

		}

	}

	/**
	 * Builds a new set, so changing it leaves the properties alone. For example, keys
	 * {application, host, color} give {host, color}.
	 */
	public HashSet getAllNonPredefinedAttributes() {
		HashSet set = new HashSet(properties.keySet());
		set.removeAll(predefinedAttributes);
		return set;
	}

	/**
	 * A missing key gives an empty string rather than null, as do the named getters below.
	 */
	public String getValue(String key) {
		return properties.getProperty(key, "");
	}

	public String getApplication() {
		return properties.getProperty(APPLICATION, "");
	}

	public String getVersion() {
		return properties.getProperty(VERSION, "");
	}

	public String getBuild() {
		return properties.getProperty(BUILD, "");
	}

	public String getOs() {
		return properties.getProperty(OS, "");
	}

	public String getPlatform() {
		return properties.getProperty(PLATFORM, "");
	}

	public String getVendor() {
		return properties.getProperty(VENDOR, "");
	}

	public String getHost() {
		return properties.getProperty(HOST, "");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isSystemMetaData() {
		return systemMetaData;
	}

	public void setSystemMetaData(boolean systemMetaData) {
		this.systemMetaData = systemMetaData;
	}

	/**
	 * Returns the live map, so changes made through it alter what getConfiguration writes and what
	 * the comparisons see.
	 */
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Does nothing once the map has been set to null; a null key or value makes Properties throw.
	 */
	public void setProperty(String key, String value) {
		if (properties != null) {
			properties.setProperty(key, value);
		}
	}

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public ModuleMemberPermissions getPermissions() {
		// While this flag is set, no permissions are returned at all, not even this object's own.
		if (MetaDataManager.IGNORE_APPTAG_PERMISSION)
			return null;
		ModuleMemberPermissions result = permissions;

		if (result != null && (!result.isEmpty())) {

			return result;
		}
		// fall back to the permissions of the merged meta data with this id
		MetaDataManager metaDataMgr = SiteManagment.getInstance()
				.getMetaDataMgr();
		

		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(
				"MetaData", id, true, false);
		if (metaData != null) {
			// The inherited permissions are marked through setUsingMetaDataPermissions(true) on
			// whatever object the merged meta data returns.
			result = metaData.getPermissions();
			if (result != null) {
				result.setUsingMetaDataPermissions(true);
			}
		}
		return result;
	}
	
	/**
	 * Returns only this object's own permissions, without the ignore flag or the fallback that
	 * getPermissions applies.
	 */
	public ModuleMemberPermissions getSelfPermissions() {
		return permissions;
	}

	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}

	public boolean isTransientMetaData() {
		return transientMetaData;
	}

	public void setTransientMetaData(boolean transientMetaData) {
		this.transientMetaData = transientMetaData;
	}

	public PopupMenues getPopupMenues() {
		return popupMenues;
	}

	public void setPopupMenues(PopupMenues popupMenues) {
		this.popupMenues = popupMenues;
	}

	/**
	 * Returns the live list, so edits change this object and what getConfiguration writes.
	 */
	public List getChildren() {
		return children;
	}

	public void setChildren(List children) {
		this.children = children;
	}

	public HashSet<String> getSources() {
		return sources;
	}

	public void setSources(HashSet<String> sources) {
		this.sources = sources;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public String getLogsSourcesQuery() {
		return logsSourcesQuery;
	}

	public void setLogsSourcesQuery(String logsSourcesQuery) {
		this.logsSourcesQuery = logsSourcesQuery;
	}
	
}
