/*
 * Holds one saved search and can be serialized. A non-empty visibility string switches off the
 * computation units: their getters then give false, null or an empty map and their setters do
 * nothing, so units must be set before the visibility. Equality and hashing go by id alone, and
 * the static comparator and helpers order searches by name and build or strip the "(public)" or
 * "(private - ...)" suffix from a visibility string.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.DateFilter;

public class SavedSearch implements Serializable 
{
	private static final long serialVersionUID = -5110540764975749080L;
	public static SavedSearchNameComparator savedSearchNameComparator = new SavedSearchNameComparator();
	/**
	 * A visibility string lists units joined by VISIBILITY_UNITS_SEPARATOR; in each unit, the text
	 * after VISIBILITY_SEPARATOR is the name shown.
	 */
	public static final String VISIBILITY_UNITS_SEPARATOR = "VISIBILITY_UNITS_SEPARATOR";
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
	protected DateFilter timeFilter;
	/**
	 * Raw map from a type key to a FilterComputationDefUnit; the getters cast its values to that
	 * class.
	 */
	protected HashMap defUnits = new HashMap();
	protected long lastRiskUpdate = -1;
	protected String visibility;
	
	public SavedSearch()
	{
		
	}
	
	public SavedSearch(SavedSearch other)
	{
		this.setId(other.getId());
		this.setName(other.getName());
		this.setOrigName(other.getOrigName());
		this.setSearchTerm(other.getSearchTerm());
		this.setDescription(other.getDescription());
		this.setFixedInterval(other.getFixedInterval());
		this.setTimeFilter(other.getTimeFilter());
		// Runs before setVisibility, while this search has none yet, so the map is taken; if other
		// has visibility, getDefUnitsMap hands over a new empty map. The maps and the time filter
		// are shared with other, not copied.
		this.setDefUnits(other.getDefUnitsMap());
		this.setLastRiskUpdate(other.getLastRiskUpdate());
		this.setVisibility(other.getVisibility());
		this.setSeverity(other.getSeverity());
	}
	
	public String getId() 
	{
		return id;
	}
	
	public void setId(String id) 
	{
		this.id = id;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public String getOrigName() 
	{
		return origName;
	}
	
	public void setOrigName(String origName) 
	{
		this.origName = origName;
	}
	
	public String getSearchTerm() 
	{
		return searchTerm;
	}
	
	public void setSearchTerm(String searchTerm) 
	{
		this.searchTerm = searchTerm;
	}
	
	public String getDescription() 
	{
		return description;
	}
	public void setDescription(String description) 
	{
		this.description = description;
	}
	
	public String getFixedInterval() 
	{
		return fixedInterval;
	}
	
	public void setFixedInterval(String fixedInterval) 
	{
		this.fixedInterval = fixedInterval;
	}

	public DateFilter getTimeFilter() {
		return timeFilter;
	}

	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
	
	public boolean haveDefUnits()
	{
		if (hasVisibility())
		{
			return false;
		}
		return defUnits != null && defUnits.size() > 0;
	}
	
	public FilterComputationDefUnit getDefUnit(String type)
	{
		if (defUnits != null && !hasVisibility())
		{
			return (FilterComputationDefUnit)defUnits.get(type);
		}
		return null;
	}
	
	/**
	 * Ignored when visibility is set or the map is null; an entry for the same type is replaced.
	 */
	public void setDefUnit(String type, FilterComputationDefUnit defUnit)
	{
		if (defUnits != null && !hasVisibility())
		{
			defUnits.put(type, defUnit);
		}
	}

	/**
	 * Ignored once visibility is set. A null map is accepted; getDefUnit, getDefUnits and
	 * getDefUnitsMap then return null.
	 */
	public void setDefUnits(HashMap defUnits) {
		if (!hasVisibility())
		{
			this.defUnits = defUnits;
		}
	}
	
	/**
	 * Ignores visibility and empties the map in place, so every holder of the same map sees it
	 * emptied.
	 */
	public void clear()
	{	
		if (defUnits != null)
		{
			defUnits.clear();
		}
	}
	
	/**
	 * The array follows HashMap iteration order, which is not defined.
	 */
	public FilterComputationDefUnit[] getDefUnits() 
	{
		if (defUnits != null && !hasVisibility())
		{
			Collection collection = defUnits.values();
			return (FilterComputationDefUnit[])collection.toArray(new FilterComputationDefUnit[collection.size()]);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Without visibility this is the live map, so edits change this search; with visibility, edits
	 * to the new map are lost.
	 */
	public HashMap getDefUnitsMap() 
	{
		if (hasVisibility())
		{
			return new HashMap();
		}
		else
		{
			return defUnits;
		}
	}

	public long getLastRiskUpdate() {
		return lastRiskUpdate;
	}

	public void setLastRiskUpdate(long lastRiskUpdate) {
		this.lastRiskUpdate = lastRiskUpdate;
	}

	public String getVisibility() 
	{
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}
	
	public boolean hasVisibility()
	{
		return this.visibility != null && this.visibility.length() > 0;
	}
	
	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	/**
	 * Equal only when this id is non-null and equals the other's id, so a search without an id
	 * equals nothing, not even itself.
	 */
	public boolean equals(Object o)
	{
		if(o == null)
		{
			return false;
		}
		
		SavedSearch other = (SavedSearch)o;
		return id != null && id.equals(other.getId());
	}
	
	public int hashCode()
	{
		return id.hashCode();
	}
	
	/**
	 * Unset description, fixedInterval, timeFilter and visibility print as nothing, but a null id,
	 * name, origName, searchTerm or severity prints as "null"; units are omitted when empty or
	 * hidden by visibility.
	 */
	public String toString() 
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("id=");
		buffer.append(id);
		
		buffer.append(", name=");
		buffer.append(name);
		
		buffer.append(", origName=");
		buffer.append(origName);
		
		buffer.append(", searchTerm=");
		buffer.append(searchTerm);
		
		buffer.append(", severity=");
		buffer.append(severity);
		
		buffer.append(", description=");
		if (description != null)
		{
			buffer.append(description);
		}
		
		buffer.append(", fixedInterval=");
		if (fixedInterval != null)
		{
			buffer.append(fixedInterval);
		}
		
		buffer.append(", timeFilter=");
		if (timeFilter != null)
		{
			buffer.append(timeFilter);
		}
		
		buffer.append(", defUnits=");
		if (defUnits != null && defUnits.size() > 0 && !hasVisibility())
		{
			buffer.append(defUnits);
		}
		
		buffer.append(", visibility=");
		if (visibility != null && visibility.length() > 0)
		{
			buffer.append(visibility);
		}

		return buffer.toString();
	}
	
	static class SavedSearchNameComparator implements Comparator
	{
		/**
		 * Nulls sort last, and names must be non-null. Names compare ignoring case; on a tie, a
		 * search with visibility comes first, and two with visibility compare those strings
		 * ignoring case. "Alpha" without visibility against "alpha" with visibility "x" gives 1.
		 */
		public int compare(Object arg0, Object arg1)
		{
			if(arg0 == null  && arg1 == null)
			{
				return 0;
			}
			else if(arg0 == null)
			{
				return 1;
			}
			else if(arg1 == null)
			{
				return -1;
			}
			
			int result = 0;

			SavedSearch s0 = (SavedSearch)arg0;
			SavedSearch s1 = (SavedSearch)arg1;
			String n0 = s0.getName();
			String n1 = s1.getName();
			result = n0.toLowerCase().compareTo(n1.toLowerCase());
			if(result == 0)
			{
				String v0 = s0.getVisibility();
				String v1 = s1.getVisibility();
				boolean vis0 = (v0 == null || v0.length() == 0);
				boolean vis1 = (v1 == null || v1.length() == 0);

				if (vis0 && vis1)
				{
					result = 0;
				}
				else if (vis0)
				{
					result = 1;
				}
				else if (vis1)
				{
					result = -1;
				}
				else
				{
					result = v0.toLowerCase().compareTo(v1.toLowerCase());
				}
			}

			return result;
		}
	}
	
	/**
	 * Null or empty gives "(public)"; "aVISIBILITY_SEPARATORTeam" gives "(private - Team)".
	 */
	public static String getSavedSearchSuffix(String visibility)
	{
		StringBuffer suffix = new StringBuffer();
		if (visibility == null || visibility.length() == 0)
		{
			suffix.append("(");
			suffix.append(VISIBILITY_SUFFIX_PUBLIC);
			suffix.append(")");
		}
		else
		{
			suffix.append("(");
			suffix.append(VISIBILITY_SUFFIX_PRIVATE);
			suffix.append(" - ");
			suffix.append(getVisibilityDisplay(visibility));
			suffix.append(")");
		}
		
		return suffix.toString();
	}

	/**
	 * Cuts at the first "(public", or else at the first "(private", then trims: "Errors (public)"
	 * becomes "Errors". name must be non-null.
	 */
	public static String removeSavedSearchSuffix(String name)
	{
		String result = name;
		
		int index = result.indexOf("(" + VISIBILITY_SUFFIX_PUBLIC);
		if (index == -1)
		{
			index = result.indexOf("(" + VISIBILITY_SUFFIX_PRIVATE);
		}
		
		if (index != -1)
		{
			result = result.substring(0, index);
		}
		
		result = result.trim();
		
		return result;
	}

	public static String getVisibilityDisplay(String visibility)
	{
		String visibilityStr = "";
		if (visibility != null && visibility.length() > 0)
		{
			// split takes a regex; the separator has only letters and underscores, so it matches
			// literally.
			String[] visibilityArr = visibility.split(VISIBILITY_UNITS_SEPARATOR);
			String currentVisibilityUnit = null;
			String currentVisibilityUnitName = null;
			int index = 0;

			for (int j=0; j<visibilityArr.length; j++)
			{
				if(j > 0)
				{
					visibilityStr += ", ";
				}

				currentVisibilityUnit = visibilityArr[j];

				index = currentVisibilityUnit.indexOf(VISIBILITY_SEPARATOR);
				
				// A unit without the separator shows whole: "g1VISIBILITY_SEPARATOROps" and "Dev"
				// joined by the units separator give "Ops, Dev".
				if (index == -1)
				{
					currentVisibilityUnitName = currentVisibilityUnit;
				}
				else
				{
					currentVisibilityUnitName = currentVisibilityUnit.substring(index + VISIBILITY_SEPARATOR.length());
				}
				
				visibilityStr += currentVisibilityUnitName;
			}
		}
		
		return visibilityStr;
	}
	
	public ModuleMemberPermissions getPermissions()
	{
		// Fetched anew on each call under the "SavedSearches" name and this id; nothing is cached
		// here.
		return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("SavedSearches", this.id, true, false);
	}
}
