/*
 * Holds one dashboard alert row: the identity and display text of an object, a numeric risk with
 * its text, and three times kept as strings. getStartTime, getEndTime and getExecutionTime each
 * turn their string into epoch milliseconds using the pattern in dateFormatStr. Until
 * setDateFormatStr is given a pattern, those getters return -1. toString joins the display type,
 * name, risk text and execution time with spaces.
 */
package zalmerio.eye.reports.health.ui;

import java.text.SimpleDateFormat;

public class DashboardAlert
{
	protected String zalmerioObjectId;
	protected String zalmerioObjectType;
	protected String zalmerioObjectTypeDisplay;
	protected String zalmerioObjectName;
	
	protected double risk;
	protected String riskText;
	
	protected String startTimeStr;
	protected String endTimeStr;
	protected String executionTimeStr;

	/**
	 * Pattern shared by all three time getters when they build a SimpleDateFormat. While it is
	 * null, each of them returns -1.
	 */
	protected String dateFormatStr;

	public DashboardAlert()
	{
		
	}

	public String getZalmerioObjectId()
	{
		return zalmerioObjectId;
	}

	public void setZalmerioObjectId(String zalmerioObjectId)
	{
		this.zalmerioObjectId = zalmerioObjectId;
	}

	public String getZalmerioObjectType()
	{
		return zalmerioObjectType;
	}

	public void setZalmerioObjectType(String zalmerioObjectType)
	{
		this.zalmerioObjectType = zalmerioObjectType;
	}

	public String getZalmerioObjectTypeDisplay()
	{
		return zalmerioObjectTypeDisplay;
	}

	public void setZalmerioObjectTypeDisplay(String zalmerioObjectTypeDisplay)
	{
		this.zalmerioObjectTypeDisplay = zalmerioObjectTypeDisplay;
	}

	public String getZalmerioObjectName()
	{
		return zalmerioObjectName;
	}

	public void setZalmerioObjectName(String zalmerioObjectName)
	{
		this.zalmerioObjectName = zalmerioObjectName;
	}

	public double getRisk()
	{
		return risk;
	}

	public void setRisk(double risk)
	{
		this.risk = risk;
	}

	public String getRiskText()
	{
		return riskText;
	}

	public void setRiskText(String riskText)
	{
		this.riskText = riskText;
	}

	public String getStartTimeStr()
	{
		return startTimeStr;
	}
	/**
	 * Parses startTimeStr with the current pattern. A null pattern, a null string, an invalid
	 * pattern or a parse failure all yield -1. The exception is swallowed, so the caller sees only
	 * -1.
	 */
	public long getStartTime()
	{	
		String dateFormatStr = getDateFormatStr();
		String startTimeStr = getStartTimeStr();

		if(dateFormatStr != null && startTimeStr != null) 
		{
			try
			{
				long result = -1;
				// A new formatter is created on each call, so no SimpleDateFormat instance is
				// shared between calls or threads.
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);
				result = sdf.parse(startTimeStr).getTime();
				return result;
			}
			catch(Exception e)
			{
			}
		}

		return -1;
	}

	public void setStartTimeStr(String startTimeStr)
	{
		this.startTimeStr = startTimeStr;
	}

	public String getEndTimeStr()
	{
		return endTimeStr;
	}
	/**
	 * Same parse rules as getStartTime, applied to endTimeStr.
	 */
	public long getEndTime()
	{
		
		String dateFormatStr = getDateFormatStr();
		String endTimeStr = getEndTimeStr();

		if(dateFormatStr != null && endTimeStr != null) 
		{
			try
			{
				long result = -1;
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);
				result = sdf.parse(endTimeStr).getTime();
				return result;
			}
			catch(Exception e)
			{
			}
		}

		return -1;
	}

	public void setEndTimeStr(String endTimeStr)
	{
		this.endTimeStr = endTimeStr;
	}

	public String getExecutionTimeStr()
	{
		return executionTimeStr;
	}

	/**
	 * Same parse rules as getStartTime, applied to executionTimeStr.
	 */
	public long getExecutionTime()
	{	
		String dateFormatStr = getDateFormatStr();
		String executionTimeStr = getExecutionTimeStr();

		if(dateFormatStr != null && executionTimeStr != null) 
		{
			try
			{
				long result = -1;
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);
				result = sdf.parse(executionTimeStr).getTime();
				return result;
			}
			catch(Exception e)
			{
			}
		}

		return -1;
	}

	public void setExecutionTimeStr(String executionTimeStr)
	{
		this.executionTimeStr = executionTimeStr;
	}

	public String getDateFormatStr()
	{
		return dateFormatStr;
	}

	public void setDateFormatStr(String dateFormatStr)
	{
		this.dateFormatStr = dateFormatStr;
	}
	
	/**
	 * StringBuffer appends a null field as the text "null". An alert with type display "Host",
	 * name "web1" and no risk text reads "Host web1 null" followed by the execution time.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(zalmerioObjectTypeDisplay);
		buffer.append(" ");
		buffer.append(zalmerioObjectName);
		buffer.append(" ");
		buffer.append(riskText);
		buffer.append(" ");
		buffer.append(executionTimeStr);
		
		return buffer.toString();
	}
}
