/*
 * Holds the retention rules for collected log files, which say when to archive and when to delete.
 * Each rule is an age plus a unit code, and the class also keeps LocationInfo objects grouped by
 * action. setConfiguration reads these from an XML element, builds each LocationInfo through
 * Configurator, then caps both ages by the site-wide data retention. getConfiguration writes the
 * same attributes and children back. Callers pass a file timestamp to needToArchive, needToDelete
 * or needToDeleteArchive, which compare the elapsed wall-clock time with the ages converted to
 * milliseconds. clone(true) gives a copy whose location lists are independent of the original.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.locations.LocationInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class StoragePolicy implements Cloneable {

	public static final String STORAGE_POLICY_TAG 			= "StoragePolicy";
	public static final String ID_ATT             			= "id";
	public static final String NAME_ATT             		= "name";
	public static final String ENABLE_ARCHIVING_ATT         = "enableArchiving";
	public static final String ENABLE_ARCHIVE_MOVING_ATT    = "enableArchiveMoving";
	public static final String ARCHIVE_ALL_DATA_ATT         = "archiveAllData";
	public static final String ARCHIVE_FILES_AGE_ATT        = "archiveFilesAge";
	public static final String ARCHIVE_FILES_TIME_UNIT_ATT  = "archiveFilesTimeUnit";
	public static final String DELETE_FILES_AGE_ATT         = "deleteFilesAge";
	public static final String DELETE_FILES_TIME_UNIT_ATT   = "deleteFilesTimeUnit";


	protected static final Logger log                   	= Logger.getLogger(StoragePolicy.class);

	
	protected String  id                                    = null;
	protected String  name                                  = null;
	protected boolean enableArchiving                       = false;
	protected boolean enableArchiveMoving                   = true;
    protected boolean archiveAllData                        = false;
	/**
	 * An age of -1 turns that rule off: the need checks return false whatever the timestamp. The
	 * unit codes are those read by getAgeInMS.
	 */
	protected long    archiveFilesAge                       = -1;
	protected int     archiveFilesTimeUnitType              = 0;

	protected long    deleteFilesAge                        = -1;
	protected int     deleteFilesTimeUnitType               = 0;
	

	/**
	 * Maps an action string to a LinkedList of LocationInfo. addLocationInfo casts the stored
	 * value to LinkedList, so any list put here by other means must be one.
	 */
	protected HashMap  locationInfos                          = new HashMap();
	

	public StoragePolicy() {}


	/**
	 * Calls init on every stored LocationInfo. It returns true even when the map is empty, and
	 * false only if the map reference has been set to null.
	 */
	public boolean init() {
		if(locationInfos != null){
			LocationInfo info = null;
			for(Iterator it = locationInfos.values().iterator(); it.hasNext();){
				List list =(List) it.next();
				for(int i = 0; list != null && i < list.size(); i++){
					info = (LocationInfo)list.get(i);
					info.init();
				}
			}
			return true;
		} else {
			if(log.isDebugEnabled()) log.debug("location infos map is null");
			return false;
		}
	}
	
	public boolean needToArchive(long time) {
		// Elapsed time is measured from the current clock. For example, with a 30-day age, a
		// timestamp 31 days old gives true and one 29 days old gives false.
		return ((archiveFilesAge != -1) && ((System.currentTimeMillis() - time) >= getArchiveFilesAgeInMs()));
	}

	public boolean needToDelete(long time) {
		return ((deleteFilesAge != -1) && ((System.currentTimeMillis() - time) >= getDeleteFilesAgeInMs()));
	}
	
	public long getArchiveFilesAgeInMs() {
		return getAgeInMS(archiveFilesTimeUnitType, archiveFilesAge);
	}
	
	public long getDeleteFilesAgeInMs() {
		return getAgeInMS(deleteFilesTimeUnitType, deleteFilesAge);
	}
	
	public long getDeleteArchivedFilesAgeInMs() {
		return getAgeInMS(archiveFilesTimeUnitType, archiveFilesAge);
	}

	/**
	 * A time of -1 marks an entry with no archive timestamp, so it is never due. Otherwise the
	 * threshold is the archive age, the same value getDeleteArchivedFilesAgeInMs returns.
	 */
	public boolean needToDeleteArchive(long time) {
		if(time == -1) {
			return false;
		}
		return ((archiveFilesAge != -1) && ((System.currentTimeMillis() - time) >= getDeleteArchivedFilesAgeInMs()));
	}

	// unit types: 2 seconds, 3 minutes, 4 hours, 5 days, 6 weeks, 7 months, 8 years; lower types leave the age as milliseconds
	protected long getAgeInMS(int type, long age) {
		long result = age;
		if (type >= 2) {
			result = result * 1000;
		}
		if (type >= 3) {
			result = result * 60;
		}
		if (type >= 4) {
			result = result * 60;
		}
		if (type >= 5) {
			result = result * 24;
		}
		if (type >= 7) {
			// This is an else-if, so a type of 7 or higher takes the 30-day month factor and never
			// also the 7-day week factor.
			result = result * 30;
		} else if (type >= 6) {
			result = result * 7;
		}
		if (type >= 8) {
			result = result * 12;
		}
		return result;
	}


	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		// Absent attributes take these defaults: archive after 30 of unit 5 (30 days), and delete
		// after 12 of unit 7 (360 days). A missing archiveAllData reads as true here, although the
		// field starts as false.
		setEnableArchiving(XMLUtil.getAttribute(elem, ENABLE_ARCHIVING_ATT,false));
		setEnableArchiveMoving(XMLUtil.getAttribute(elem, ENABLE_ARCHIVE_MOVING_ATT,true));
		setArchiveAllData(XMLUtil.getAttribute(elem, ARCHIVE_ALL_DATA_ATT,true));
		setArchiveFilesAge(XMLUtil.getAttribute(elem, ARCHIVE_FILES_AGE_ATT, 30L));
		setArchiveFilesTimeUnitType(XMLUtil.getAttribute(elem, ARCHIVE_FILES_TIME_UNIT_ATT, 5));
		setDeleteFilesAge(XMLUtil.getAttribute(elem, DELETE_FILES_AGE_ATT, 12L));
		setDeleteFilesTimeUnitType(XMLUtil.getAttribute(elem, DELETE_FILES_TIME_UNIT_ATT, 7));
		
		
		List locationInfoElements = XMLUtil.getChildsElementsByTagName(elem, "LocationInfo");
		LocationInfo info = null;
		Element e = null;
		if(locationInfoElements != null){
			for(int i = 0; i < locationInfoElements.size(); i++){
				e =(Element) locationInfoElements.get(i);
				// Configurator picks the LocationInfo implementation from the element, and a null
				// result is skipped. New entries are added to any lists already present, so call
				// clearLocationInfos first to replace rather than append.
				info = (LocationInfo)Configurator.createInstance(e);
				if(info != null){
					info.setConfiguration(e);
					addLocationInfo(info);
				}
			}

		}
		
		// Runs after all ages are set, so the limit applies to the configured values and not the
		// field defaults.
		updateValidRetantion();

	}
	
	/**
	 * Shortens the delete and archive ages to the site's data retention when it is smaller, stores
	 * both in days (unit 5), and returns false if either was lowered. The retention value is
	 * compared directly with millisecond ages. For example, with 90 days of retention and the
	 * default 360-day delete age, the delete age becomes 90 days. The 30-day archive age is under
	 * the limit, so it stays, and the method returns false.
	 */
	public boolean updateValidRetantion() {
		boolean result = true;
		String dataRetention = SiteManagment.getInstance().getZalmerioManagment().getDataRetention();
		long licenseRetention;
		long age;
		if(dataRetention != null && dataRetention.length() > 0) {
			licenseRetention = DateUtil.getDescriptiveTimeInterval(dataRetention);
			if (licenseRetention < getDeleteFilesAgeInMs()) {
				// Integer division truncates, so a retention shorter than one day gives an age of
				// 0.
				age = (licenseRetention / (1000l * 60 * 60 * 24));
				this.setDeleteFilesAge(age);
				this.setDeleteFilesTimeUnitType(5);
				result = false;
			}
			if (licenseRetention < getDeleteArchivedFilesAgeInMs()) {
				age = (licenseRetention / (1000l * 60 * 60 * 24));
				this.setArchiveFilesAge(age);
				this.setArchiveFilesTimeUnitType(5);
				result = false;
			}
		}
		return result;
	}

	
	
	public void addLocationInfo(LocationInfo info){
		if(info != null) {
			String action = info.getAction();
			// A null or empty action is stored under "read", so getInfosByType("read") returns
			// these entries too.
			if(action == null || action.length() == 0) {
				action = "read";
			}
			List infos = (LinkedList)locationInfos.get(action);
			if(infos == null) {
				infos = new LinkedList();
				locationInfos.put(action, infos);
			}
			infos.add(info);
		}
	}

	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STORAGE_POLICY_TAG);
		if(id != null){
			elem.setAttribute(ID_ATT, id);
		}
		if(name != null){
			elem.setAttribute(NAME_ATT, name);
		}
		elem.setAttribute(ENABLE_ARCHIVING_ATT, String.valueOf(enableArchiving));
		elem.setAttribute(ENABLE_ARCHIVE_MOVING_ATT, String.valueOf(enableArchiveMoving));
		elem.setAttribute(ARCHIVE_ALL_DATA_ATT, String.valueOf(archiveAllData));

		elem.setAttribute(ARCHIVE_FILES_AGE_ATT, String.valueOf(archiveFilesAge));
		elem.setAttribute(ARCHIVE_FILES_TIME_UNIT_ATT, String.valueOf(archiveFilesTimeUnitType));
		elem.setAttribute(DELETE_FILES_AGE_ATT, String.valueOf(deleteFilesAge));
		elem.setAttribute(DELETE_FILES_TIME_UNIT_ATT, String.valueOf(deleteFilesTimeUnitType));

		
		List list = null;
		LocationInfo info = null;
		Element e = null;
		
		// Children come out grouped by action in HashMap iteration order, which need not match
		// insertion order.
		for (Iterator it = locationInfos.values().iterator(); it.hasNext();) {
			list = (List)it.next();
			if(list != null) {
				for(int i =0; i < list.size(); i++){
					info = (LocationInfo)list.get(i);
					e = info.getConfiguration(doc);
					if(e != null){
						elem.appendChild(e);
					}
				}				
			}
		}
		return elem;
	}

	public Object clone() {
		return clone(false);
	}
	
	/**
	 * The shallow form shares the locationInfos map with the original, so adding to one affects
	 * both. The deep form rebuilds the map and lists and clones each LocationInfo. If cloning
	 * fails, the error is logged and null is returned.
	 */
	public Object clone(boolean deepClone) {
		StoragePolicy policy = null;
		try {
			policy = (StoragePolicy) super.clone();
			if(deepClone) {
				if(policy.locationInfos != null){
					HashMap newLocationInfos = new HashMap();
					Iterator it = policy.locationInfos.entrySet().iterator();
					Map.Entry entry = null;
					String key;
					List list;
					List newList;
					LocationInfo info;
					while(it.hasNext()) {
						entry = (Map.Entry)it.next();
						key = (String)entry.getKey();
						list = (List)entry.getValue();
						newList = new LinkedList();
						for (int i = 0; list != null && i < list.size(); i++) {
							info = (LocationInfo) ((LocationInfo)list.get(i)).clone();
							newList.add(info);
						}
						newLocationInfos.put(key, newList);
					}
					policy.locationInfos = newLocationInfos;
				}
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone policy" ,e);
		}

		return policy;		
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
	
	public boolean isEnableArchiving() {
		return enableArchiving;
	}
	
	public void setEnableArchiving(boolean enableArchiving) {
		this.enableArchiving = enableArchiving;
	}

    public boolean isArchiveAllData() {
        return archiveAllData;
    }

    public void setArchiveAllData(boolean archiveAllData) {
        this.archiveAllData = archiveAllData;
    }

    public long getArchiveFilesAge() {
		return archiveFilesAge;
	}
	
	public void setArchiveFilesAge(long archiveFilesAge) {
		this.archiveFilesAge = archiveFilesAge;
	}
	
	public int getArchiveFilesTimeUnitType() {
		return archiveFilesTimeUnitType;
	}

	public void setArchiveFilesTimeUnitType(int archiveFilesTimeUnitType) {
		this.archiveFilesTimeUnitType = archiveFilesTimeUnitType;
	}
	
	public long getDeleteFilesAge() {
		return deleteFilesAge;
	}
	
	public void setDeleteFilesAge(long deleteFilesAge) {
		this.deleteFilesAge = deleteFilesAge;
	}
	
	public int getDeleteFilesTimeUnitType() {
		return deleteFilesTimeUnitType;
	}
	
	public void setDeleteFilesTimeUnitType(int deleteFilesTimeUnitType) {
		this.deleteFilesTimeUnitType = deleteFilesTimeUnitType;
	}
	
	
	/**
	 * Returns a new array built from the list for that action, so changing the array leaves the
	 * policy unchanged. An action with no entries gives null rather than an empty array.
	 */
	public LocationInfo[] getInfosByType(String action) {
		List list = (List) locationInfos.get(action);
				
		if(list == null){
			return null;
		}
		return (LocationInfo[])list.toArray(new LocationInfo[list.size()]);
	}
	
	public void clearLocationInfos(){
		locationInfos.clear();
	}


    public boolean isEnableArchiveMoving() {
        return enableArchiveMoving;
    }

    public void setEnableArchiveMoving(boolean enableArchiveMoving) {
        this.enableArchiveMoving = enableArchiveMoving;
    }
	
}
