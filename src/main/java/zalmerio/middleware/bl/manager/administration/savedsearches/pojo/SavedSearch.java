/*
 * Holds one saved search as a model for JSON: its query text, time range, visibility, cache and
 * collection policies, and the flags that drive data generation. Most members are plain getters
 * and setters. A few derive display values instead. Visibility is kept raw but shown only as one
 * of two labels. The date filter stays out of JSON, and the last-update colour is read from UI
 * mapping configuration.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.search.pojo.GetTimeAdvancedParams;

public class SavedSearch extends PlainModel
{
	private static final long serialVersionUID = -232772170994167911L;

	protected String searchTerm;
	protected String searchResultTerm;
	protected String searchNameTerm;
	protected String timeRange;
	protected String severity;
	protected String appContext;
	protected String visibility;
	protected String context;
	protected String cachePolicy;
	protected String lastUpdate;
	protected String saveSearchType;
	protected String saveSearchTypeDisplayName;
	protected String saveSearchTypeToolTip;
	protected String collectionPolicy;
	
	protected boolean enabled;
	protected boolean generateData;
	protected boolean generateResults;
	protected boolean generateAggregations;
	protected String dataGenerationInterval;
	
	/**
	 * The setter stores the caller's list itself, not a copy, so later changes to that list show
	 * through the getter.
	 */
	protected List<String> selectedTimeIntervals;
	protected String dataGenerationIntervalIconKey;
	protected String dataGenerationIntervalIconLabel;
	
	protected List<GetTimeAdvancedParams> timeMenu;
	
	/**
	 * The field is kept out of JSON, so a date filter is only set and read in code.
	 */
	@JsonIgnore
	private DateFilter dateFilter;
	
	public SavedSearch()
	{
	}

	/**
	 * Only these two fields are set here; every other field keeps its Java default (null or
	 * false).
	 */
	public SavedSearch(String searchTerm, String timeRange)
	{
		super();
		this.searchTerm = searchTerm;
		this.timeRange = timeRange;
	}

	
	public String getSearchTerm()
	{
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm)
	{
		this.searchTerm = searchTerm;
	}

	public String getSearchResultTerm()
	{
		return searchResultTerm;
	}

	public void setSearchResultTerm(String searchResultTerm)
	{
		this.searchResultTerm = searchResultTerm;
	}

	public String getSearchNameTerm()
	{
		return searchNameTerm;
	}

	public void setSearchNameTerm(String searchNameTerm)
	{
		this.searchNameTerm = searchNameTerm;
	}

	public String getTimeRange()
	{
		return timeRange;
	}

	public void setTimeRange(String timeRange)
	{
		this.timeRange = timeRange;
	}

	/**
	 * Returns the same fixed tag for every instance, whatever saveSearchType holds.
	 */
	public String getType()
	{
		return "SavedSearch";
	}

	public String getSaveSearchType()
	{
		return saveSearchType;
	}

	public void setSaveSearchType(String saveSearchType)
	{
		this.saveSearchType = saveSearchType;
	}

	public String getSaveSearchTypeDisplayName()
	{
		return saveSearchTypeDisplayName;
	}
	
	public void setSaveSearchTypeDisplayName(String saveSearchTypeDisplayName)
	{
		this.saveSearchTypeDisplayName = saveSearchTypeDisplayName;
	}
	
	/**
	 * Bundles display name and tooltip into one fixed-size two-element list, in that order, so
	 * they travel as a single value. Either element may be null.
	 */
	public Object getSavedSearchDisplayNameAndToolTip() 
	{
		return Arrays.asList(saveSearchTypeDisplayName,saveSearchTypeToolTip);
	}

	public String getSaveSearchTypeToolTip()
	{
		return saveSearchTypeToolTip;
	}

	public void setSaveSearchTypeToolTip(String saveSearchTypeToolTip)
	{
		this.saveSearchTypeToolTip = saveSearchTypeToolTip;
	}

	public String getSeverity()
	{
		return severity;
	}

	public void setSeverity(String severity)
	{
		this.severity = severity;
	}
	
	/**
	 * Pairs the inherited name and description as a two-element list, name first. Nulls are kept
	 * as elements.
	 */
	public Object getNameAndDescription() {
		return Arrays.asList(name,description);
	}

	public String getCollectionPolicy()
	{
		return collectionPolicy;
	}

	public void setCollectionPolicy(String collectionPolicy)
	{
		this.collectionPolicy = collectionPolicy;
	}

	/**
	 * Returns the raw stored value, which is null after "Everyone" was set. The annotation keeps
	 * it out of JSON, so only the label from getVisibility is serialized.
	 */
	@JsonIgnore
	public String getFullVisibility()
	{
		return visibility;
	}
	
	public String getVisibility()
	{
		// The other class has the same simple name as this one, so it is named in full here.
		String res = zalmerio.eye.search.SavedSearch.getVisibilityDisplay(visibility);
		// Only two labels come out: an empty display string gives "Everyone", and any non-empty
		// one gives "Admin", whatever its text.
		if(StringUtil.isEmpty(res))
			return "Everyone";
		return "Admin";
	}

	public void setVisibility(String visibility)
	{
		// "Everyone" is stored as no visibility restriction
		if(visibility!=null && visibility.equalsIgnoreCase("Everyone"))
			visibility=null;
		this.visibility = visibility;
	}

	public DateFilter getDateFilter()
	{
		return dateFilter;
	}

	public void setDateFilter(DateFilter dateFilter)
	{
		this.dateFilter = dateFilter;
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public String getCachePolicy()
	{
		return cachePolicy;
	}

	public void setCachePolicy(String cachePolicy)
	{
		this.cachePolicy = cachePolicy;
	}

	public String getLastUpdate()
	{
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	public boolean isGenerateData()
	{
		return generateData;
	}

	public void setGenerateData(boolean generateData)
	{
		this.generateData = generateData;
	}

	public boolean isGenerateResults()
	{
		return generateResults;
	}

	public void setGenerateResults(boolean generateResults)
	{
		this.generateResults = generateResults;
	}

	public boolean isGenerateAggregations()
	{
		return generateAggregations;
	}

	public void setGenerateAggregations(boolean generateAggregations)
	{
		this.generateAggregations = generateAggregations;
	}

	public String getDataGenerationInterval()
	{
		return dataGenerationInterval;
	}

	public void setDataGenerationInterval(String dataGenerationInterval)
	{
		this.dataGenerationInterval = dataGenerationInterval;
	}

	public List<String> getSelectedTimeIntervals()
	{
		return selectedTimeIntervals;
	}

	public void setSelectedTimeIntervals(List<String> selectedTimeIntervals)
	{
		this.selectedTimeIntervals = selectedTimeIntervals;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getAppContext()
	{
		return appContext;
	}

	public void setAppContext(String appContext)
	{
		this.appContext = appContext;
	}

	public String getDataGenerationIntervalIconKey()
	{
		return dataGenerationIntervalIconKey;
	}
	
	public void setDataGenerationIntervalIconKey(String dataGenerationIntervalIconKey)
	{
		this.dataGenerationIntervalIconKey = dataGenerationIntervalIconKey;
	}

	public String getDataGenerationIntervalIconLabel()
	{
		return dataGenerationIntervalIconLabel;
	}

	public void setDataGenerationIntervalIconLabel(String dataGenerationIntervalIconLabel)
	{
		this.dataGenerationIntervalIconLabel = dataGenerationIntervalIconLabel;
	}
	
	public List<GetTimeAdvancedParams> getTimeMenu()
	{
		return timeMenu;
	}
	
	public void setTimeMenu(List<GetTimeAdvancedParams> timeMenu)
	{
		this.timeMenu = timeMenu;
	}

	public String getLastUpdateForegroundColor() 
	{
		// The enabled key is used only when both flags are true. For example, enabled true with
		// generateData false picks the disabled key.
		String mapKeySuff = (enabled && generateData)?"last_update_fgcolor_enabled":"last_update_fgcolor_disabled";
		// The colour comes from the configuration singleton under the "saved_search_" prefix, so
		// this class holds no colour value itself.
		return ModelConfigurationManager.getInstance().getUIMappingValue("saved_search_",mapKeySuff);
	}
}
