/*
 * Mutable carrier passed to processEvent and getFunctionGroupByKeys, bundling the current event,
 * its model, a name-to-value map, group-by keys, a group representative and an optional map of
 * cached values. Every field starts as null or false and changes only through its setter, so a
 * caller must fill whatever a function reads.
 */
package zalmerio.eye.search.computation.function;

import java.util.HashMap;

import zalmerio.eye.search.data.GroupRepresentative;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchDataComputationFunctionQuery
{
	protected SearchDataModelEvent event = null;
	protected SearchResultDataModel model = null;
	protected HashMap namesToValues = null;
	protected Object[] groupByKeys = null;
	
	/**
	 * A flag kept beside cacheValues; adding values does not turn it on.
	 */
	protected boolean useCacheValues = false;
	protected HashMap<String,Object> cacheValues = null;
	protected GroupRepresentative groupRepresentative = null;
	
	public SearchDataModelEvent getEvent()
	{
		return event;
	}
	public void setEvent(SearchDataModelEvent event)
	{
		this.event = event;
	}
	public SearchResultDataModel getModel()
	{
		return model;
	}
	public void setModel(SearchResultDataModel model)
	{
		this.model = model;
	}
	public HashMap getNamesToValues()
	{
		return namesToValues;
	}
	public void setNamesToValues(HashMap namesToValues)
	{
		this.namesToValues = namesToValues;
	}
	public Object[] getGroupByKeys()
	{
		return groupByKeys;
	}
	public void setGroupByKeys(Object[] groupByKeys)
	{
		this.groupByKeys = groupByKeys;
	}
	public boolean isUseCacheValues()
	{
		return useCacheValues;
	}
	public void setUseCacheValues(boolean useCacheValues)
	{
		this.useCacheValues = useCacheValues;
	}
	public HashMap<String,Object> getCacheValues()
	{
		return cacheValues;
	}
	public void setCacheValues(HashMap<String,Object> cacheValues)
	{
		this.cacheValues = cacheValues;
	}
	public void addCacheValue(String key,Object value)
	{
		// The map is created on the first added value, so getCacheValues returns null until then,
		// and a repeated key replaces its earlier value.
		if (cacheValues == null)
		{
			cacheValues = new HashMap<String,Object>();
		}
		cacheValues.put(key,value);
	}
	
	public GroupRepresentative getGroupRepresentative()
	{
		return groupRepresentative;
	}
	public void setGroupRepresentative(GroupRepresentative groupRepresentative)
	{
		this.groupRepresentative = groupRepresentative;
	}
	
	
	
	
}
