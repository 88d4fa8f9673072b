/*
 * Holds one search hit for display: the record, its log id, its date and date column, a data
 * reference, link wrappers and UI state that is created lazily. clone copies the UI state, so each
 * copy can be rendered and collapsed on its own, while the record and the other references stay
 * shared.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;
import java.util.Date;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchResultRecord implements Cloneable, Serializable
{

	private static final long serialVersionUID = 1397583328181186196L;
	
	protected String logId;
	protected zalmerio.eye.data.Record record;
	/**
	 * Transient, so a deserialized copy has no manager until setLbm is called again.
	 */
	protected transient LogBrowsingManager lbm; 
	protected Date recordDate;
	protected int dateColumnIndex;
	protected DataReference dataReference;
	protected GridValueWrapper linkWrapper;
	protected GridValueWrapper[] linkWrappers = null;
	protected SearchResultUIData uiData = null;

	public String getLogId()
	{
		return logId;
	}
	public void setLogId(String logId)
	{
		this.logId = logId;
	}
	public zalmerio.eye.data.Record getRecord()
	{
		return record;
	}
	public void setRecord(zalmerio.eye.data.Record record)
	{
		this.record = record;
	}
	public LogBrowsingManager getLbm()
	{
		return lbm;
	}
	public void setLbm(LogBrowsingManager lbm)
	{
		this.lbm = lbm;
	}
	public Date getRecordDate()
	{
		return recordDate;
	}
	public void setRecordDate(Date recordDate)
	{
		this.recordDate = recordDate;
	}
	public int getDateColumnIndex()
	{
		return dateColumnIndex;
	}
	public void setDateColumnIndex(int dateColumnIndex)
	{
		this.dateColumnIndex = dateColumnIndex;
	}
	public DataReference getDataReference()
	{
		return dataReference;
	}
	public void setDataReference(DataReference dataReference)
	{
		this.dataReference = dataReference;
	}
	
	public GridValueWrapper getLinkWrapper()
	{
		return linkWrapper;
	}
	public void setLinkWrapper(GridValueWrapper linkWrapper)
	{
		this.linkWrapper = linkWrapper;
	}
	/**
	 * Any exception is swallowed, leaving null as the result.
	 */
	public Object clone()
	{
		SearchResultRecord result = null;
		try
		{
			result = (SearchResultRecord)super.clone();
			if (uiData!=null)
				result.uiData = (SearchResultUIData)uiData.clone();
		}
		catch(Exception e)
		{}
		
		return result;
	}
	public void setLinkWrappers(GridValueWrapper[] linkWrappers)
	{
		this.linkWrappers = linkWrappers;
	}
	
	/**
	 * Returns null for a negative or too-large index, or when no wrappers were set.
	 */
	public GridValueWrapper getLinkWrapperAt(int index)
	{
		if (linkWrappers!=null && index>=0 && index<=linkWrappers.length-1)
			return linkWrappers[index];
		return null;
	}
	/**
	 * The second null check inside the lock keeps two threads that both saw null from each
	 * creating an instance.
	 */
	public SearchResultUIData getUiData()
	{
		if (uiData==null)
		{
			synchronized(this)
			{
				if (uiData==null)
					uiData = new SearchResultUIData();
			}
		}
		return uiData;
	}
	/**
	 * Drops the cached HTML only if UI data already exists, and never creates it.
	 */
	public void clearUIDisplayData()
	{
		if (uiData!=null)
			uiData.clearRecordDisplayHtml();
	}
	public void setUiData(SearchResultUIData uiData)
	{
		this.uiData = uiData;
	}
	
}
