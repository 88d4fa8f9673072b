/*
 * Caches the rendered forms of one search hit: four HTML variants, full or short, each with and
 * without analytics, plus a date string, a risk level and display flags, with a new instance
 * starting collapsed. clearRecordDisplayHtml sets only the four HTML strings back to null, so they
 * can be rebuilt while the date, risk level and flags are kept.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;

public class SearchResultUIData implements Cloneable, Serializable
{

	private static final long serialVersionUID = 2602063635185444741L;
	/**
	 * All four HTML fields start null and are set back to null together by clearRecordDisplayHtml.
	 */
	protected String recordDisplayHtml;
	protected String recordDisplayHtmlWithoutAnalytics;
	protected String recordDisplayHtmlShort;
	protected String recordDisplayHtmlShortWithoutAnalytics;
	protected String recordsDateStr;
	protected int riskLevel;
	protected boolean longRecord = false;
	protected boolean collapsed = true;
	protected boolean containsDashboardAnalysis = false;
	
	/**
	 * Field-by-field copy; because strings are immutable, changing a field on the copy leaves the
	 * original as it was. On any exception null is returned.
	 */
	public Object clone()
	{
		SearchResultUIData result = null;
		try
		{
			result = (SearchResultUIData)super.clone();
		}
		catch(Exception e)
		{}
		return result;
	}
	
	public String getRecordDisplayHtml()
	{
		return recordDisplayHtml;
	}
	public void setRecordDisplayHtml(String recordDisplayHtml)
	{
		this.recordDisplayHtml = recordDisplayHtml;
	}
	public String getRecordDisplayHtmlWithoutAnalytics()
	{
		return recordDisplayHtmlWithoutAnalytics;
	}
	public void setRecordDisplayHtmlWithoutAnalytics(String recordDisplayHtmlWithoutAnalytics)
	{
		this.recordDisplayHtmlWithoutAnalytics = recordDisplayHtmlWithoutAnalytics;
	}
	public String getRecordDisplayHtmlShort()
	{
		return recordDisplayHtmlShort;
	}
	public void setRecordDisplayHtmlShort(String recordDisplayHtmlShort)
	{
		this.recordDisplayHtmlShort = recordDisplayHtmlShort;
	}
	public String getRecordDisplayHtmlShortWithoutAnalytics()
	{
		return recordDisplayHtmlShortWithoutAnalytics;
	}
	public void setRecordDisplayHtmlShortWithoutAnalytics(String recordDisplayHtmlShortWithoutAnalytics)
	{
		this.recordDisplayHtmlShortWithoutAnalytics = recordDisplayHtmlShortWithoutAnalytics;
	}
	
	public void clearRecordDisplayHtml()
	{
		recordDisplayHtml = null;
		recordDisplayHtmlWithoutAnalytics = null;
		recordDisplayHtmlShort = null;
		recordDisplayHtmlShortWithoutAnalytics = null;
	}
	
	public String getRecordsDateStr()
	{
		return recordsDateStr;
	}
	public void setRecordsDateStr(String recordsDateStr)
	{
		this.recordsDateStr = recordsDateStr;
	}
	public int getRiskLevel()
	{
		return riskLevel;
	}
	public void setRiskLevel(int riskLevel)
	{
		this.riskLevel = riskLevel;
	}
	public boolean isLongRecord()
	{
		return longRecord;
	}
	public void setLongRecord(boolean longRecord)
	{
		this.longRecord = longRecord;
	}
	public boolean isCollapsed()
	{
		return collapsed;
	}
	public void setCollapsed(boolean collapsed)
	{
		this.collapsed = collapsed;
	}

	public boolean isContainsDashboardAnalysis()
	{
		return containsDashboardAnalysis;
	}
	public void setContainsDashboardAnalysis(boolean containsDashboardAnalysis)
	{
		this.containsDashboardAnalysis = containsDashboardAnalysis;
	}

	
	
}
