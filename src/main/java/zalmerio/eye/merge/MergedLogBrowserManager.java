/*
 * Runs a merged log view on top of several per-log browsing managers, kept in logsArr and shared
 * through the MergeBrowsingInfo. Configuration first copies the member managers from the
 * MultiLogBrowsingDataSource into the info and refreshes logsArr, then builds the legend from each
 * member's name, ID and color, then turns off indexing on merged columns that some member does not
 * index. The legend and the mask update both read logsArr, so the list must be refreshed before
 * them. The members also supply the charset and indexing state, and they receive the masking flag.
 */
package zalmerio.eye.merge;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.logview.LogViewLegend;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

/***
 * Manages the Merged files log browser. Every log is being managed by a superimposed LogBrowserManager.
 */
public class MergedLogBrowserManager extends LogBrowsingManager
{
	final static String EMPTY_STR = "";

	public final static String MERGE_LOG_BROWSER_TAG = "MergeLogBrowser";
	
	static Logger log = Logger.getLogger(MergedLogBrowserManager.class);
	
	/**
	 * Superimposed log browser managers.  
	 */
	protected LogBrowsingManager[] logsArr = null;
	
	public MergedLogBrowserManager()
	{
		super();
		this.filtermang = new FilterManager();
	}
	
	public void setConfiguration(Element elem, LbmRequest lbmRequest) 
	{
		super.setConfiguration(elem, lbmRequest);
		// Order matters: updateLegend dereferences logsArr, so the browser list has to be loaded
		// first.
		updateLogBrowserList();
		updateLegend();
		updateIndexedMask();
	}

	/**
	 * A merged column stays indexed only if every member using ignore-column indexing also indexes
	 * its matching column. MergeIndexing is fetched once, from the first such member, and maps
	 * merged descriptor j to that log's real column index. If the data source is not a
	 * MultiLogBrowsingDataSource, the method returns and leaves the merged mask unchanged.
	 */
	protected void updateIndexedMask()
	{
		if (this.logsArr != null)
		{
			MergeIndexing mergeIndexing = null;
			LinearDataBuilder builder;
			LinearDataSource ds;
			
			RecordMask mergeMask = this.getRecordMask();
			for (int i = 0; i < this.logsArr.length; i++) 
			{
				RecordMask mask = this.logsArr[i].getRecordMask();
				
				if (mask.isUseIgnoreColIndex())
				{
					if (mergeIndexing == null)
					{
						builder = this.getLinearDataBuilder();
						ds = builder == null ? null : builder.getLinearDataSource();
						
						if (ds != null)
						{
							if (ds instanceof MultiLogBrowsingDataSource)
							{
								mergeIndexing = ((MultiLogBrowsingDataSource)ds).getMergeIndexing();
							}
						}
					}
					
					if (mergeIndexing == null)
					{
						return;
					}
					
					MaskColumn col;
					int num = mergeIndexing.getDescriptorCount();
					for (int j = 0; j < num; j++)
					{
						int index = mergeIndexing.getRealIndex(this.logsArr[i].getId(), j);
						// Only non-negative real indexes are looked up in this log's mask; other
						// descriptors are skipped for this log.
						if (index >= 0)
						{
							col = mask.getMaskColumn(index);
							if (col != null && col.isUseIndex() == false)
							{
								MaskColumn mergeCol = mergeMask.getMaskColumn(j);
								if (mergeCol != null)
								{
									mergeCol.setUseIndex(false);
								}
							}
						}
					}
				}
			}
		}
	}
	
	public void updateLegend()
	{
		// The cast relies on initCustomizationManager having installed a
		// MergeCustomizationManager. The three arrays are parallel, one slot per member log in
		// logsArr order.
		MergeCustomizationManager cum = (MergeCustomizationManager)getCustomizationManager();
		
		String[] names = new String[logsArr.length];
		String[] ids = new String[logsArr.length];
		String[] colors = new String[logsArr.length];
		
		for (int i=0; i<logsArr.length; i++)
		{
			names[i] = logsArr[i].getName();
			ids[i] = logsArr[i].getId();
			colors[i] = cum.getLogColor(logsArr[i].getId());
		}
		
		legend = new LogViewLegend(names, ids, colors);
	}
	


	protected void initCustomizationManager(Element e) 
	{
		// Without a CustomizationManager element, cusmang is not replaced here.
		Element elem = getElementByTag(e, "CustomizationManager");
		if (elem != null)
		{
			cusmang = new MergeCustomizationManager();
			cusmang.setConfiguration(elem);
		}
	}

	public Element getConfiguration(Document doc) 
	{
		Element elem = super.getConfiguration(doc);
		// The legend is rebuilt after serializing, so it reflects the colors currently held by the
		// customization manager.
		updateLegend();

		return elem;
	}
	
	protected RecordsMaskTableModel createTableModel(RecordsResult records, RecordMask masker, CustomizationManager cusmang, FilterManager filterman)
	{
		// Each table created for this view colors its rows per source log; the cast needs the
		// merge customization manager.
		return new MergeRecordsMaskTableModel(records, masker, (MergeCustomizationManager)cusmang, filterman);
	}
	
	public void setLogBrowsersIds(String[] browsersIdArr)
	{
		// Null or fewer than two IDs leave the current list untouched.
		if (browsersIdArr == null || browsersIdArr.length < 2)
		{
			return;
		}
		
		getMergeBrowserInfo().setLogBrowsingIds(browsersIdArr);

		refreshLogBrowserList();
	}

	/**
	 * Used to set the merge browser from an existing external array of log browsers. 
	 */
	public void setExternalLogBrowsers(LogBrowsingManager[] lbms)
	{
		// Null or fewer than two managers are ignored, as in setLogBrowsersIds.
		if (lbms == null || lbms.length < 2)
		{
			return;
		}
		
		String[] browsersIdArr = new String[lbms.length];
		for (int i = 0; i < browsersIdArr.length; i++) 
		{
			browsersIdArr[i] = lbms[i].getId();
		}
		
		// Both the IDs and the managers go into the info before the refresh, so logsArr picks up
		// these external managers directly.
		getMergeBrowserInfo().setLogBrowsingIds(browsersIdArr);
		getMergeBrowserInfo().setLogBrowsingManagers(lbms);

		refreshLogBrowserList();
	}

	
	protected void updateLogBrowserList()
	{
		LinearDataBuilder builder = this.getDefaultLinearDataBuilder(); 
		MergeBrowsingInfo info = null;
		
		if (builder != null)
		{
			// The cast assumes the default builder's source is a MultiLogBrowsingDataSource; any
			// other type throws ClassCastException.
			MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)builder.getLinearDataSource();
			if (ds != null)
			{
				info = ds.getMergeBrowsingInfo();
				
				getMergeBrowserInfo().setLogBrowsingManagers(info.getLogBrowsingManagers());
			}
		}
			
		// The refresh runs even without a builder, so logsArr mirrors whatever the info already
		// holds.
		refreshLogBrowserList();
	}
	
	public void refreshLogBrowserList()
	{
		this.logsArr = getMergeBrowserInfo().getLogBrowsingManagers();
	}

	public String[] getLogBrowsersIds()
	{
		String[] logids = new String[logsArr.length];
		
		for (int i=0; i<logids.length; i++)
			logids[i] = logsArr[i].getId();
		
		return logids;
	}

	public LogBrowsingManager[] getLogBrowsers()
	{
		return logsArr;
	}

	/**
	 * Returns the charset shared by all members, ignoring nulls; as soon as two differ, it returns
	 * UTF-8. Example: {ISO-8859-1, null, ISO-8859-1} gives ISO-8859-1, and {ISO-8859-1, UTF-16}
	 * gives UTF-8. The result is null when there are no members or all charsets are null.
	 */
	public String getLogBrowsersCharset()
	{
		if (this.logsArr == null)
		{
			return null;
		}
		
		String charset = null;
		String current = null;
		for (int i = 0; i < logsArr.length; i++) 
		{
			current = logsArr[i].getCharset();
			if (current != null)
			{
				if (charset == null)
				{
					charset = current;
				}
				else if (!charset.equals(current))
				{
					charset = "UTF-8";
					return charset;
				}
			}
		}
		
		return charset;
	}

	
	public MergeBrowsingInfo getMergeBrowserInfo()
	{
		// The cast holds because createDataBrowsingInfo always creates a MergeBrowsingInfo.
		return (MergeBrowsingInfo)(super.getDataBrowserInfo());
	}
	
	protected DataBrowsingInfo createDataBrowsingInfo()
	{
		return new MergeBrowsingInfo();
	}
	
	
	public boolean isUseIndexing()
	{
		LogBrowsingManager[] lbms = getLogBrowsers();
		
		// The merged view counts as indexed as soon as any single member uses indexing.
		for (int i = 0; lbms != null && i < lbms.length; i++) 
		{
			if (lbms[i].isUseIndexing() == true)
			{
				return true;
			}
		}
		
		return false;
	}

	public boolean isTextIndexed()
	{
		return true;
	}
	
	
	protected void setInformationConfiguration(Element elem)
	{
		super.setInformationConfiguration(elem);
		initInfoConfiguration(elem);
	}

	
	public void dispose() 
	{
		super.dispose();
		
		// The null check is needed because getMergeBrowserInfo would return null and the dispose
		// call would fail.
		if (getDataBrowserInfo() != null)
			getMergeBrowserInfo().dispose();
	}

	
	public void setMaskData(boolean maskData)
	{
		this.maskData = maskData;
		LogBrowsingManager[] lbms = getLogBrowsers();
		// The flag is stored locally and pushed to each non-null member, so masking stays
		// consistent across the merged logs.
		for (int i = 0; i < lbms.length; i++) 
		{
			if (lbms[i] != null)
			{
				lbms[i].setMaskData(maskData);
			}
		}
	}


	@Override
	public LogManagerInfoCache getLogInfoCache()
	{
		return null;
	}


}
