/*
 * Models a saved search: its query text, naming, time settings, generation flags and a map of
 * computation units keyed by type. A non-empty visibility string marks the search as private. It
 * makes the defUnits getters and setters hide or ignore the map, though clear still empties it.
 * Static helpers turn that string into display text, and into a name suffix that can later be
 * stripped. equals and hashCode depend on the id alone, and a shared comparator orders searches by
 * name, then visibility. Aggregation time frames are parsed from configuration on each call rather
 * than stored.
 */
package zalmerio.eye.search;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearch implements Serializable, Cloneable {

	private static final long serialVersionUID = -5110540764975749080L;
	
	
	/**
	 * Shared, replaceable instance returned by getSavedSearchNameComparator; replacing it through
	 * the setter affects every later reader.
	 */
	public static SavedSearchNameComparator savedSearchNameComparator = new SavedSearchNameComparator();
	

	/**
	 * Marker placed between visibility units in the visibility string. It is passed to
	 * String.split as a regex, which matches it literally because it holds only letters and
	 * underscores.
	 */
	public static final String VISIBILITY_UNITS_SEPARATOR = "VISIBILITY_UNITS_SEPARATOR";
	public static final String VISIBILITY_ALL = "Everyone";
	/**
	 * Marker inside one visibility unit; getVisibilityDisplay keeps only the text after it.
	 */
	public static final String VISIBILITY_SEPARATOR = "VISIBILITY_SEPARATOR";
	
	public static final String VISIBILITY_SUFFIX_PRIVATE = "private";
	public static final String VISIBILITY_SUFFIX_PUBLIC = "public";
	
	
	
	protected String id;
	protected String name;
	protected String origName;
	protected String searchTerm;
	protected String description;
	protected String fixedInterval;
	protected String severity;
	
	protected String appContext;
	
	protected DateFilter timeFilter;
	
	protected String type;
	
	protected String user;
	
	protected String collectionPolicy;
	
	protected boolean enabled;
	
	protected boolean generateData;
	protected boolean generateResults;
	protected boolean generateAggregations;
	protected String dataGenerationInterval;
	
	protected List<String> selectedTimeIntervals;
	
	/**
	 * Raw map from a type string to a FilterComputationDefUnit; getDefUnit casts each value to
	 * that type.
	 */
	protected HashMap defUnits = new HashMap();
	
	/**
	 * -1 until a risk update time is set.
	 */
	protected long lastRiskUpdate = -1;
	
	/**
	 * Null or empty means public; any other value means private and hides defUnits from the
	 * accessors.
	 */
	protected String visibility;

	public SavedSearch()
	{
		
	}
	
	/**
	 * Copies only the listed fields, so type, user, appContext, collectionPolicy, enabled, the
	 * generation flags and the selected intervals keep their defaults. The defUnits map is shared,
	 * not copied. setDefUnits runs before setVisibility, so it always assigns here. If other is
	 * private, other's getDefUnitsMap hands over a fresh empty map.
	 */
	public SavedSearch(SavedSearch other)
	{
		this.setId(other.getId());
		this.setName(other.getName());
		this.setOrigName(other.getOrigName());
		this.setSearchTerm(other.getSearchTerm());
		this.setDescription(other.getDescription());
		this.setFixedInterval(other.getFixedInterval());
		this.setTimeFilter(other.getTimeFilter());
		this.setDefUnits(other.getDefUnitsMap());
		this.setLastRiskUpdate(other.getLastRiskUpdate());
		this.setVisibility(other.getVisibility());
		this.setSeverity(other.getSeverity());
	}

	@Override
	public SavedSearch clone() {
		try {
			return (SavedSearch)super.clone();
		} catch (CloneNotSupportedException cne) {
			return null;
		}
	}
	
	/**
	 * Round-trips the object through Java serialization so nested objects are copied too. It
	 * returns null if writing or reading fails, for example when a field holds a value that is not
	 * serializable.
	 */
	public SavedSearch deepClone() {
		try
	    {
	        // Write the object out to a byte array
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        ObjectOutputStream out = new ObjectOutputStream(bos);
	        out.writeObject(this);
	        
	        // Make an input stream from the byte array and read
	        // a copy of the object back in.
	        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
	        ObjectInputStream in=null;
	        in = new ObjectInputStream(bis);
	        return (SavedSearch)in.readObject();
	    }
	    catch(IOException e)
	    {
	       return null;
	    }
	    catch(ClassNotFoundException cnfe)
	    {
	        return null;
	    }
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
	public String getOrigName() {
		return origName;
	}
	public void setOrigName(String origName) {
		this.origName = origName;
	}
	public String getSearchTerm() {
		return searchTerm;
	}
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getFixedInterval() {
		return fixedInterval;
	}
	public void setFixedInterval(String fixedInterval) {
		this.fixedInterval = fixedInterval;
	}
	public DateFilter getTimeFilter() {
		return timeFilter;
	}
	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
	
	public String getCollectionPolicy() {
		return collectionPolicy;
	}
	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}
	/**
	 * False whenever visibility is set, even if the map holds entries.
	 */
	public boolean haveDefUnits() {
		if (hasVisibility()) {
			return false;
		}
		return defUnits != null && defUnits.size() > 0;
	}
	public FilterComputationDefUnit getDefUnit(String type) {
		if (defUnits != null && !hasVisibility()) {
			return (FilterComputationDefUnit)defUnits.get(type);
		}
		
		return null;
		
	}
	/**
	 * Silently does nothing when the map is null or visibility is set.
	 */
	public void setDefUnit(String type, FilterComputationDefUnit defUnit) {
		if (defUnits != null && !hasVisibility()) {
			defUnits.put(type, defUnit);
		}
	}
	/**
	 * Ignored once visibility is set, so units must be assigned before the visibility; the copy
	 * constructor relies on this order.
	 */
	public void setDefUnits(HashMap defUnits) {
		if (!hasVisibility()) {
			this.defUnits = defUnits;
		}
	}
	
	/**
	 * Empties the map in place whatever the visibility. Any search sharing the same map, such as
	 * one made by clone or the copy constructor, is emptied too.
	 */
	public void clear() {
		if (defUnits != null) {
			defUnits.clear();
		}
	}
	
	/**
	 * Returns null, not an empty array, when the map is null or visibility is set.
	 */
	public FilterComputationDefUnit [] getDefUnits() {
		if (defUnits != null && !hasVisibility()) {
			Collection collection = defUnits.values();
			return (FilterComputationDefUnit [])collection.toArray(new FilterComputationDefUnit[collection.size()]);
		}
		
		return null;
	}
	
	/**
	 * Returns the live map, so a caller's changes show up here. With visibility set, a fresh empty
	 * map is returned and changes to it are lost.
	 */
	public HashMap getDefUnitsMap() {
		
		if (hasVisibility()) {
			return new HashMap();
		}
		
		return defUnits;
	}
	
	public long getLastRiskUpdate() {
		return lastRiskUpdate;
	}
	public void setLastRiskUpdate(long lastRiskUpdate) {
		this.lastRiskUpdate = lastRiskUpdate;
	}
	public String getVisibility() {
		return visibility;
	}
	
	/**
	 * Falls back to Everyone when visibility is null or empty. Otherwise it gives the unit names
	 * as getVisibilityDisplay joins them.
	 */
	public String getUserDisplayVisibility() {
		String res = getVisibilityDisplay(visibility);
		if (StringUtil.isEmpty(res)) {
			return VISIBILITY_ALL;
		}
		
		return res;
	}
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}
	
	public boolean hasVisibility() {
		return visibility != null && visibility.length() > 0;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public static SavedSearchNameComparator getSavedSearchNameComparator() {
		return savedSearchNameComparator;
	}

	public static void setSavedSearchNameComparator(SavedSearchNameComparator savedSearchNameComparator) {
		SavedSearch.savedSearchNameComparator = savedSearchNameComparator;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		SavedSearch other = (SavedSearch)o;
		return id != null && id.equals(other.getId());
	}
	
	@Override
	public int hashCode() {
		// Matches equals: a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		// A null description, fixedInterval or timeFilter leaves its label empty. A null id, name,
		// origName, searchTerm or severity prints as null.
		StringBuffer buffer = new StringBuffer();
		buffer.append("id=");
		buffer.append(this.id);
		
		buffer.append(", name=");
		buffer.append(this.name);
		
		buffer.append(", origName=");
		buffer.append(this.origName);
		
		buffer.append(", searchTerm=");
		buffer.append(this.searchTerm);
		
		buffer.append(", severity=");
		buffer.append(this.severity);
		
		buffer.append(", description=");
		if (this.description != null) {
			buffer.append(this.description);
		}
		
		buffer.append(", fixedInterval=");
		if (this.fixedInterval != null) {
			buffer.append(this.fixedInterval);
		}
		
		buffer.append(", timeFilter=");
		if (this.timeFilter != null) {
			buffer.append(this.timeFilter);
		}
		
		buffer.append(", defUnits=");
		// Units are left out for private searches, as the accessors do.
		if (this.defUnits != null && this.defUnits.size() > 0 && !hasVisibility()) {
			buffer.append(this.defUnits);
		}
		
		buffer.append(", visibility=");
		if (visibility != null && visibility.length() > 0) {
			buffer.append(this.visibility);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Orders searches by name, then by visibility. Null entries sort after all others.
	 */
	static class SavedSearchNameComparator implements Comparator<SavedSearch> {

		@Override
		public int compare(SavedSearch arg0, SavedSearch arg1) {
			
			if (arg0 == null && arg1 == null) {
				return 0;
			}
			
			if (arg0 == null) {
				return 1;
			}
			
			if (arg1 == null) {
				return -1;
			}
			int result;
			SavedSearch s0 = arg0;
			SavedSearch s1 = arg1;
			
			
			// Names are compared case-insensitively and must be non-null.
			result = s0.getName().toLowerCase().compareTo(s1.getName().toLowerCase());
			if (result == 0) {
				String v0 = s0.getVisibility();
				String v1 = s1.getVisibility();
				// Null or empty visibility counts as public. On equal names, private searches sort
				// before public ones, and two private ones compare their visibility strings
				// case-insensitively.
				boolean public0 = v0 == null || v0.length() == 0;
				boolean public1 = v1 == null || v1.length() == 0;
				if (public0 && public1) {
					result = 0;
				} else if (public0) {
					result = 1;
				} else if (public1) {
					result = -1;
				} else {
					result = v0.toLowerCase().compareTo(v1.toLowerCase());
				}
			}
			return result;
		}

	}
	
	public boolean shouldBeCalculatedByShredderAndGlobalCaches() {
		return true;
	}
	
	/**
	 * Parses the configured list on every call, using the three-frame default when the property is
	 * absent. An entry is skipped unless it splits into exactly two parts on #_#, and its text
	 * into exactly two parts on a single space. A multiplier that is not a number throws
	 * NumberFormatException.
	 */
	public List<ResolutionInfo> getSelectedAggregationTimeFrames() {
		String savedSearchResolutionInfoProp = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.aggregationTimeFrames", "5_minutes#_#5 minutes,1_hours#_#1 hours,1_days#_#1 days");
		String [] resInfos = savedSearchResolutionInfoProp.split(",");
		List<ResolutionInfo> ret = new ArrayList<>();
		for (String resInfo : resInfos) {
			// each entry is "<key>#_#<multiplier> <time unit>"
			String [] resInfoParts = resInfo.split("#_#");
			if (resInfoParts.length == 2) {
				ResolutionInfo resolutionInfo = new ResolutionInfo();
				resolutionInfo.setTimeFrameKey(resInfoParts[0]);
				resolutionInfo.setTimeFrameStr(resInfoParts[1]);
				String [] multiplierAndTimeUnit = resInfoParts[1].split(" ");
				if (multiplierAndTimeUnit.length == 2) {
					// For 1_hours#_#1 hours: key 1_hours, text 1 hours, millis = 1 times
					// DateUtil's value for hours.
					long multiplier = Long.parseLong(multiplierAndTimeUnit[0]);
					long timeUnitByDesc = DateUtil.getTimeUnitByDesc(multiplierAndTimeUnit[1]);
					resolutionInfo.setTimeFrameInMillis(timeUnitByDesc * multiplier);
					ret.add(resolutionInfo);
				}
			}
		}
		return ret;
	}
	
	/**
	 * A null or empty visibility gives (public). AVISIBILITY_SEPARATORAdmins gives (private -
	 * Admins).
	 */
	public static String getSavedSearchSuffix(String visibility) {
		StringBuffer suffix = new StringBuffer();
		if (visibility == null || visibility.length() == 0) {
			
			suffix.append("(");
			suffix.append(VISIBILITY_SUFFIX_PUBLIC);
			suffix.append(")");
		} else {
			
			suffix.append("(");
			suffix.append(VISIBILITY_SUFFIX_PRIVATE);
			suffix.append(" - ");
			suffix.append(getVisibilityDisplay(visibility));
			suffix.append(")");
		}
		
		return suffix.toString();
	}
	/**
	 * Cuts at the first "(public", or failing that the first "(private", then trims, so "Logins
	 * (private - Admins)" becomes "Logins". The name must be non-null, and a name that itself
	 * contains either marker is cut there too.
	 */
	public static String removeSavedSearchSuffix(String name) {
		String result = name;
		int index = result.indexOf("("+VISIBILITY_SUFFIX_PUBLIC);
		if (index == -1) {
			index = result.indexOf("("+VISIBILITY_SUFFIX_PRIVATE);
		}
		
		if (index != -1) {
			result = result.substring(0, index);
		}
		
		result = result.trim();
		return result;
	}
	
	
	/**
	 * Splits the string into units and keeps, for each, the text after its first
	 * VISIBILITY_SEPARATOR, or the whole unit if there is none. The pieces are joined by a comma
	 * and a space. For example,
	 * g1VISIBILITY_SEPARATORAdminsVISIBILITY_UNITS_SEPARATORg2VISIBILITY_SEPARATOROps gives
	 * "Admins, Ops". Null or empty gives an empty string.
	 */
	public static String getVisibilityDisplay(String visibility) {
		String visibilityStr = "";
		if (visibility != null && visibility.length() > 0) {
			String [] visibilityArr = visibility.split(VISIBILITY_UNITS_SEPARATOR);
			String currentVisibilityUnit = null;
			String currentVisibilityUnitName = null;
			
			for (int j = 0; j < visibilityArr.length; j++) {
				if (j > 0) {
					visibilityStr += ", ";
				}
				currentVisibilityUnit = visibilityArr[j];
				int index = currentVisibilityUnit.indexOf(VISIBILITY_SEPARATOR);
				if (index == -1) {
					currentVisibilityUnitName = currentVisibilityUnit;
				} else {
					currentVisibilityUnitName = currentVisibilityUnit.substring(index + VISIBILITY_SEPARATOR.length());
				}
				
				visibilityStr += currentVisibilityUnitName;
			}
			
		} 
		
		
		return visibilityStr;
		
	}
	/**
	 * Looks up permissions for this search's id under the SavedSearches module through the site's
	 * metadata manager.
	 */
	public ModuleMemberPermissions getPermissions() {
		return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("SavedSearches", this.id, true, false);
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	
	public boolean isGenerateData() {
		return generateData;
	}
	public void setGenerateData(boolean generateData) {
		this.generateData = generateData;
	}
	public boolean isGenerateResults() {
		return generateResults;
	}
	public void setGenerateResults(boolean generateResults) {
		this.generateResults = generateResults;
	}
	public boolean isGenerateAggregations() {
		return generateAggregations;
	}
	public void setGenerateAggregations(boolean generateAggregations) {
		this.generateAggregations = generateAggregations;
	}
	
	public String getDataGenerationInterval() {
		return dataGenerationInterval;
	}
	public void setDataGenerationInterval(String dataGenerationInterval) {
		this.dataGenerationInterval = dataGenerationInterval;
	}
	public List<String> getSelectedTimeIntervals() {
		return selectedTimeIntervals;
	}
	public void setSelectedTimeIntervals(List<String> selectedTimeIntervals) {
		this.selectedTimeIntervals = selectedTimeIntervals;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setAppContext(String appContext) {
		this.appContext = appContext;
	}
	
	public String getAppContext() {
		return appContext;
	}

	/**
	 * With no selected list, returns an unmodifiable one-element list of fixedInterval, or null if
	 * fixedInterval is empty. Otherwise returns a new modifiable copy with fixedInterval appended
	 * last when non-empty, keeping duplicates: [1h] with 1d gives [1h, 1d].
	 */
	public List<String> getSelectedTimeIntervalsIncludingDefault() {
		if (selectedTimeIntervals == null) {
			if (StringUtil.isNotEmpty(fixedInterval)) {
				return List.of(fixedInterval);
			} else {
				return null;
			}
		}
		ArrayList<String> strings = new ArrayList<>(selectedTimeIntervals);
		if (StringUtil.isNotEmpty(fixedInterval)) {
			strings.add(fixedInterval);
		}
		return strings;
	}
	
	
	
	
}
