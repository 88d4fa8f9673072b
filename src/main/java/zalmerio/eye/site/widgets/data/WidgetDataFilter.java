/*
 * Holds the filter settings of a widget data request: date filter, time range, query, UI inputs,
 * handler type and key. A text form and a JSON form include only the time range, query and UI
 * inputs that are non-empty. Cloning gives a shallow copy.
 */
package zalmerio.eye.site.widgets.data;

import org.json.simple.JSONObject;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;

public class WidgetDataFilter implements Cloneable
{
	/**
	 * A single shared instance. Every filter starts with it until setDateFilter replaces it.
	 */
	public static final DateFilter DEFAULT_DATE_FILTER = new DateFilter();

	protected DateFilter dateFilter = DEFAULT_DATE_FILTER;

	protected String timeRange = null;
	protected String query = "";
	protected WidgetsViewUIInputs uiInputs = null;
	protected String handlerType = null;
	protected String key = "";
	
	public WidgetDataFilter()
	{
	}
	
	public DateFilter getDateFilter()
	{
		return dateFilter;
	}

	public void setDateFilter(DateFilter dateFilter)
	{
		this.dateFilter = dateFilter;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	/**
	 * Compares by identity, so a separately built DateFilter counts as non-default even if it
	 * holds the same values.
	 */
	public boolean isDefaultDateFilter()
	{
		return dateFilter == DEFAULT_DATE_FILTER;
	}

	public WidgetsViewUIInputs getUiInputs()
	{
		return uiInputs;
	}

	public void setUiInputs(WidgetsViewUIInputs uiInputs)
	{
		this.uiInputs = uiInputs;
	}

	public String getHandlerType()
	{
		return handlerType;
	}

	public void setHandlerType(String handlerType)
	{
		this.handlerType = handlerType;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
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
	 * Joins the non-empty parts with ", ". The date filter, handler type and key are left out.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		if(timeRange != null && timeRange.length() > 0)
		{
			if(buffer.length() > 0)
			{
				buffer.append(", ");
			}
			buffer.append("timeRange=");
			buffer.append(timeRange);
		}

		if (query!=null && query.length()>0)
		{
			if (buffer.length()>0)
			{
				buffer.append(", ");
			}
			buffer.append("query=");
			buffer.append(query);
		}
		
		if(uiInputs!=null && uiInputs.hasInputs())
		{
			if (buffer.length()>0)
			{
				buffer.append(", ");
			}
			buffer.append("uiInputs=");
			buffer.append(uiInputs.toJsonObject(null));
		}
		
		return buffer.toString();
	}

	/**
	 * Uses the same inclusion rules as toString, so an all-empty filter gives an empty object.
	 */
	public JSONObject toJsonObject()
	{
		JSONObject result = new JSONObject();
		
		if(timeRange != null && timeRange.length() > 0)
		{
			result.put("timeRange", timeRange);
		}

		if (query!=null && query.length()>0)
		{
			result.put("query", query);
		}
		
		if(uiInputs!=null && uiInputs.hasInputs())
		{
			result.put("uiInputs", uiInputs.toJsonObject(null));
		}
		
		return result;
	}
	
	
	/**
	 * A shallow Object.clone: the copy shares the same DateFilter and UI inputs objects.
	 */
	public WidgetDataFilter clone() throws CloneNotSupportedException
	{
		return (WidgetDataFilter)super.clone();
	}
	
}
