/*
 * Describes a widget data global cache setting: a time range text, a step unit and a global-user
 * flag. It reads and writes these as attributes of one XML element and exports them to a JSON
 * object. In that JSON, a custom time range is split into an amount and a unit. Static helpers
 * give the default JSON, the system default range from configuration, and a display label for a
 * range.
 */
package zalmerio.eye.site.widgets.data;

import java.io.Serializable;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class WidgetDataGlobalCacheInfo implements Serializable, Cloneable
{
	public static final String WIDGETS_DATA_GLOBAL_CACHE_ELE = "WidgetsDataGlobalCacheInfo";
	public static final String ATT_TIME_RANGE = "timeRange";
	public static final String ATT_CUSTOM_TIME_AMOUNT = "customTimeAmount";
	public static final String ATT_CUSTOM_TIME_UNIT = "customTimeUnit";
	public static final String ATT_STEP_UNIT = "stepUnit";
	public static final String ATT_GLOBAL_USER = "globalUser";
	
	private static final long serialVersionUID = -6299055744463357961L;

	protected String timeRange = "";
	/**
	 * -1 is the value used when nothing is set, matching the default JSON.
	 */
	protected long stepUnit = -1;
	protected boolean globalUser = false;

	public WidgetDataGlobalCacheInfo()
	{
		
	}
	
	public WidgetDataGlobalCacheInfo(String timeRange, long stepUnit)
	{
		this.timeRange = timeRange;
		this.stepUnit = stepUnit;
	}
	
	/**
	 * Each attribute falls back to the current value, so absent attributes leave fields unchanged.
	 */
	public void setConfiguration(Element elem)
	{
		setTimeRange(XMLUtil.getAttribute(elem, ATT_TIME_RANGE, getTimeRange()));
		setStepUnit(XMLUtil.getAttribute(elem, ATT_STEP_UNIT, getStepUnit()));
		setGlobalUser(XMLUtil.getAttribute(elem, ATT_GLOBAL_USER, isGlobalUser()));
	}
	
	/**
	 * The time range is written only when non-null. The step unit and global-user attributes are
	 * always written.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(WIDGETS_DATA_GLOBAL_CACHE_ELE);
		if (getTimeRange()!=null)
		{
			elem.setAttribute(ATT_TIME_RANGE, getTimeRange());						
		}
		elem.setAttribute(ATT_STEP_UNIT, String.valueOf(getStepUnit()));
		elem.setAttribute(ATT_GLOBAL_USER, String.valueOf(isGlobalUser()));
		return elem;
	}
	
	
	public String getTimeRange()
	{
		return timeRange;
	}

	public void setTimeRange(String timeRange)
	{
		this.timeRange = timeRange;
	}

	public long getStepUnit()
	{
		return stepUnit;
	}

	public void setStepUnit(long stepUnit)
	{
		this.stepUnit = stepUnit;
	}
	
	/**
	 * A shallow copy is enough here, because the fields are a String and primitives.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public JSONObject toJsonObject()
	{
		JSONObject jsonObj = new JSONObject();
		
		String timeRange = getTimeRange();
		// A null or blank range is exported as "default".
		if (timeRange==null || timeRange.trim().length()==0)
		{
			timeRange = "default";
		}
		
		if (timeRange!=null && timeRange.trim().length()>0)
		{
			timeRange = timeRange.trim();
			// Keyword ranges keep their name, with an empty amount and "days" as the unit.
			if (timeRange.equals("default") || timeRange.equals("auto") || timeRange.equals("none"))
			{
				jsonObj.put(ATT_TIME_RANGE, timeRange);
				jsonObj.put(ATT_CUSTOM_TIME_AMOUNT, "");
				jsonObj.put(ATT_CUSTOM_TIME_UNIT, "days");
			}
			else
			{
				// Any other range is marked "custom". Amount and unit come from indexes 1 and 2 of
				// the parsed value, and both are left out when parsing returns null.
				jsonObj.put(ATT_TIME_RANGE, "custom");
				String[] parsedTimeRange = DateUtil.parseTimeFrameCustomValue(timeRange);
				if (parsedTimeRange!=null)
				{
					jsonObj.put(ATT_CUSTOM_TIME_AMOUNT, parsedTimeRange[1]);
					jsonObj.put(ATT_CUSTOM_TIME_UNIT, parsedTimeRange[2]);
				}
			}
		}
		
		jsonObj.put(ATT_STEP_UNIT, getStepUnit());
		jsonObj.put(ATT_GLOBAL_USER, isGlobalUser());
		
		return jsonObj;
	}

	
	/**
	 * Matches what toJsonObject gives for a default range, but has no global-user entry.
	 */
	public static JSONObject getDefaultJsonObject()
	{
		JSONObject jsonObj = new JSONObject();

		jsonObj.put(ATT_TIME_RANGE, "default");
		jsonObj.put(ATT_CUSTOM_TIME_AMOUNT, "");
		jsonObj.put(ATT_CUSTOM_TIME_UNIT, "days");
		jsonObj.put(ATT_STEP_UNIT, -1);
		
		return jsonObj;
	}
	
	public static final String getSystemDefaultCacheTimeRange()
	{
		// Falls back to "auto" when the property is unset.
		return Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.globalCache.default.timePeriod", "auto");
	}
	
	
	/**
	 * Returns null for a null range or one that cannot be parsed. Any range that is not a keyword
	 * and does not start with "last", including "default" and blank, shows as "Default".
	 */
	public static final String getCacheTimeRangeDisplayText(String timeRange)
	{
		if (timeRange!=null)
		{
			if (timeRange.equals("auto"))
			{
				return "Automatic";
			}
			
			if (timeRange.equals("none"))
			{
				return "None";
			}
			
			if (!timeRange.startsWith("last"))
			{
				return "Default";
			}
			
			String[] parsedTimeRange = DateUtil.parseTimeFrameCustomValue(timeRange);
			if (parsedTimeRange!=null)
			{
				String timeAmout = parsedTimeRange[1];
				String timeUnit = parsedTimeRange[2];
				
				//set first char to uppercase
				if (timeUnit.equals("days"))
				{
					timeUnit = "Days";					
				}
				else if (timeUnit.equals("weeks"))
				{
					timeUnit = "Weeks";					
				}
				else if (timeUnit.equals("months"))
				{
					timeUnit = "Months";					
				}
				else if (timeUnit.equals("years"))
				{
					timeUnit = "Years";					
				}
				
				// For example, a parse giving amount "3" and unit "weeks" yields "3 Weeks". Units
				// other than the four listed keep their case.
				timeRange = timeAmout + " " + timeUnit;
				return timeRange;
			}
		}
		return null;
	}
	
	

	public boolean isGlobalUser()
	{
		return globalUser;
	}

	public void setGlobalUser(boolean globalUser)
	{
		this.globalUser = globalUser;
	}

	
}
