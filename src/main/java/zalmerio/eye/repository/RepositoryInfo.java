/*
 * Holds the descriptive attributes of one repository object (id, type, name, versions, build,
 * times, matching level) plus an optional data payload, and converts them to and from an XML
 * element. setConfiguration reads the attributes and, for objects of type "Log", builds a log
 * browsing manager from the nested element and stores it as data. getConfiguration writes the
 * attributes back and embeds that manager's configuration only while saveData is true. Clones
 * share the data payload with their source, so repository code can attach a copy of an info
 * without carrying the payload into saved XML.
 */
package zalmerio.eye.repository;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.util.XMLUtil;

/**
 * Class contains information about object in data repository.
 *
 */
public class RepositoryInfo implements Cloneable {		
	/**
	 * These element and attribute names are used by both setConfiguration and getConfiguration, so
	 * renaming one changes the XML format that is read back.
	 */
	public final static String REPOSITORY_INFO_TAG = "RepositoryInfo";
	public final static String ID_ATT = "id";
	public final static String XPLG_OBJ_TYPE_ATT = "xplgObjectType";
	public final static String NAME_ATT = "infoName";
	public final static String DESC_ATT = "description";
	public final static String ZALMERIO_VERSION_ATT = "version";
	public final static String REP_VERSION_ATT = "repVersion";
	public final static String BUILD_ATT = "build";
	public final static String CREATION_TIME_ATT = "creationTime";
	public final static String MATCHING_LEVEL_TAG = "matchingLevel";
	
	/**
	 * id can hold several ids joined by commas when SimpleDataRepository merges all saved entries.
	 * id and xplgObjectType stay null unless set, and getConfiguration omits them while null.
	 */
	protected String id;
	protected String xplgObjectType;
	protected String name = "";
	protected String desc = "";
	protected String version = "";
	protected String repVersion = "";
	protected int build = 0;
	protected long creationTime = 0; //creation time in millis
	protected int matchingLevel = 0; //represents the matchiing level when finding this repository object
	/**
	 * For "Log" objects data holds a LogBrowsingManager, and getConfiguration casts it to that
	 * type.
	 */
	protected Object data;
	protected MetaData metaData;
	/**
	 * Decides whether getConfiguration embeds the data. SimpleDataRepository turns it off on the
	 * copy it links to a manager.
	 */
	protected boolean saveData = true;
	
	protected static Logger log = Logger.getLogger(RepositoryInfo.class);
	
	public RepositoryInfo() {
		
	}

	/**
	 * With this constructor, repVersion, creationTime and metaData keep their defaults of "", 0
	 * and null.
	 */
	public RepositoryInfo(String id, String xplgObjectType, String name,
			String desc, String version, int build, int matchingLevel, Object data) {
		this();
		this.id = id;
		this.xplgObjectType = xplgObjectType;		
		this.name = name;
		this.desc = desc;
		this.version = version;
		this.build = build;
		this.matchingLevel = matchingLevel;
		this.data = data;
	}
	
	/**
	 * Reads repository information from the element.
	 * For "Log" objects the contained log browsing manager is loaded as data.
	 * @param elem represents repository information object
	 */
	public void setConfiguration(Element elem) {
		id = XMLUtil.getAttribute(elem, ID_ATT, null);
		xplgObjectType = XMLUtil.getAttribute(elem, XPLG_OBJ_TYPE_ATT, null);
		name = XMLUtil.getAttribute(elem, NAME_ATT, "");
		desc = XMLUtil.getAttribute(elem, DESC_ATT, "");
		version = XMLUtil.getAttribute(elem, ZALMERIO_VERSION_ATT, "");
		repVersion = XMLUtil.getAttribute(elem, REP_VERSION_ATT, "");
		// Missing numeric attributes fall back to 0. A missing creation time leaves the field
		// unchanged, while a non-numeric one makes parseLong throw NumberFormatException out of
		// this method.
		build = XMLUtil.getAttribute(elem, BUILD_ATT, 0);		
		String creationTimeStr = XMLUtil.getAttribute(elem, CREATION_TIME_ATT, null);
		if(creationTimeStr != null) creationTime = Long.parseLong(creationTimeStr);
		matchingLevel = XMLUtil.getAttribute(elem, MATCHING_LEVEL_TAG, 0);
		
		// Objects without a type never get a data payload.
		if(xplgObjectType == null) return;
		
		if(xplgObjectType.equals("Log")) {
			LogBrowsingManager lbm = null;
			// The manager is read from a nested DataBrowsingManager element, the one
			// getConfiguration appends. A failed conversion is only logged, and data keeps its
			// previous value.
			Element lbmElem = XMLUtil.getFirstElementByTagName(elem, "DataBrowsingManager");
			try {
				lbm = (LogBrowsingManager)SiteManagment.getInstance().
					getDataBrowserFromElement(lbmElem);
				setData(lbm);
			} catch (Exception e) {
				log.error("Failed to get log browsing manager from repository info", e);
			}							
		}		
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPOSITORY_INFO_TAG);
		if(id != null) elem.setAttribute(ID_ATT, id);
		if(xplgObjectType != null) elem.setAttribute(XPLG_OBJ_TYPE_ATT, xplgObjectType);
		elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(DESC_ATT, desc);
		elem.setAttribute(ZALMERIO_VERSION_ATT, version);
		elem.setAttribute(REP_VERSION_ATT, repVersion);
		elem.setAttribute(BUILD_ATT, String.valueOf(build));		
		// The saved creation time is the moment of saving rather than the creationTime field, so
		// each save restamps it.
		elem.setAttribute(CREATION_TIME_ATT, String.valueOf(System.currentTimeMillis()));
		elem.setAttribute(MATCHING_LEVEL_TAG, String.valueOf(matchingLevel));
		
		// The payload is embedded only when all three conditions hold. With saveData off, the
		// element carries the attributes alone.
		if(xplgObjectType != null && xplgObjectType.equals("Log")
				&& data != null
				&& saveData) {				
			Element e = ((LogBrowsingManager)data).getConfiguration(doc);
			if(e != null) elem.appendChild(e);
		}
		
		return elem;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the clone refers to the same data and metaData
		// objects as the original.
		RepositoryInfo result = (RepositoryInfo)super.clone();
		//do not clone data field
		return result;
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMatchingLevel() {
		return matchingLevel;
	}

	public void setMatchingLevel(int matchingLevel) {
		this.matchingLevel = matchingLevel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRepVersion() {
		return repVersion;
	}

	public void setRepVersion(String repVersion) {
		this.repVersion = repVersion;
	}

	public String getXplgObjectType() {
		return xplgObjectType;
	}

	public void setXplgObjectType(String xplgObjectType) {
		this.xplgObjectType = xplgObjectType;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public boolean isSaveData() {
		return saveData;
	}

	public void setSaveData(boolean saveData) {
		this.saveData = saveData;
	}	
}
