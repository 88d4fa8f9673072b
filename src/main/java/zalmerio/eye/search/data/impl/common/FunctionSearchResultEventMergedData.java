/*
 * Collects named values into one map and returns them through getData as a single JSON object
 * string, built with a new Jackson ObjectMapper on each call.
 */
package zalmerio.eye.search.data.impl.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.search.data.SearchResultEventMergedData;

public class FunctionSearchResultEventMergedData implements SearchResultEventMergedData
{
	protected static Logger log = Logger.getLogger(FunctionSearchResultEventMergedData.class);
	
	private static final long serialVersionUID = 7047914889894723902L;

	protected Map<String, Object> dataMap = new HashMap<String, Object>();

	public Map<String, Object> getDataMap()
	{
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap)
	{
		this.dataMap = dataMap;
	}
	
	/**
	 * Entries of map overwrite any values already held under the same keys.
	 */
	public void addDataMap( Map map )
	{
		dataMap.putAll( map );
	}
	
	public void addData( String key, Object value )
	{
		this.dataMap.put(key, value);
	}

	@Override
	@JsonIgnore
	public Object getData()
	{
		ObjectMapper objectMapper = new ObjectMapper();
		try
		{
			return objectMapper.writeValueAsString(dataMap);
		} 
		catch (JsonProcessingException e)
		{
			log.error( "Failed to parse merge Data "+dataMap, e );
			return null;
		}
	}
}
