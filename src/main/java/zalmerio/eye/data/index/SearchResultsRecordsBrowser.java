/*
 * Merges the records behind search results from several logs into one table model that can be
 * paged forward and backward. The constructor flattens the results, and optionally their inner
 * data sources, into an array sorted by block start time, builds a data filter from the search
 * string, then runs initResultModels on a shared thread pool, which gives each log a browsing
 * manager positioned at its result plus a small record buffer. The get methods poll until that
 * background work clears lockFlag. BuildMergedModel then fills each log's buffer, merges all
 * buffers by date and hands out one page, keeping the rest buffered.
 */
package zalmerio.eye.data.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.logic.MultiRecordsMaskTableModel;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.util.BlockingStack;

public class SearchResultsRecordsBrowser
{
	protected LogSearchResults results=null;
	/**
	 * Results in ascending block start time; every loop over logs walks this order, so the first
	 * result seen for a log decides where its manager starts.
	 */
	protected LogSearchResult[] resultSortedTimeArr=null;
	/**
	 * When true, each result's data sources are added to the browse list next to the result
	 * itself.
	 */
	protected boolean sortInnerResult=true;
	
	
	protected UserSearch userSearch=null;
	protected FilterCollection timeRules=null;
	protected FilterCollection dataFilter=null;
	/**
	 * Either the same object as dataFilter, when there are no time rules, or a collection holding
	 * one AND of dataFilter and timeRules.
	 */
	protected FilterCollection dataAndTimeFilter=null;
	
	
	/**
	 * Default page size: records prefetched per log on init and records returned per getNext or
	 * getPrev call.
	 */
	public static final int REC_LEAP=5;
	public static final int DEF_NUM_WINDOWS_RESULT=1;
	protected int defLeap=REC_LEAP;
	protected int defNumWindowsResult=DEF_NUM_WINDOWS_RESULT;
	
	protected MultiRecordsMaskTableModel currentModel;
	protected BlockingStack nextModelsQ;
	protected BlockingStack prevModelsQ;
	
	/**
	 * Filled by initResultModels under each manager's id, and read by result log id in the paging
	 * code.
	 */
	protected HashMap resultsAndLbms;
	
	protected BuildMergedModel builder=new BuildMergedModel();
	
    protected static Logger log=Logger.getLogger(SearchResultsRecordsBrowser.class);
    
    /**
     * Starts true so get calls made before the pool task runs still wait; the task sets it false
     * when it ends, whether or not initResultModels threw.
     */
    protected boolean lockFlag=true;

    /**
     * @param _results
     * @param _userSearch is used also as a filter
     * 
     */
	public SearchResultsRecordsBrowser(LogSearchResults _results, UserSearch _userSearch)
	{
		this(_results, _userSearch,true);
	}
	
	public SearchResultsRecordsBrowser(LogSearchResults _results, UserSearch _userSearch,boolean _sortInnerResult)
	{
		results=_results;
		sortInnerResult=_sortInnerResult;
		userSearch=_userSearch;
        nextModelsQ=new BlockingStack();
        prevModelsQ=new BlockingStack();
        
        resultsAndLbms=new HashMap();   
        
		try
		{
			initResultBrowser();
		}
		catch(Exception e)
		{
			log.error("Failed to init result browser",e);
			// Clearing the flag here keeps the get methods from polling forever when init throws
			// before the background task is submitted.
			lockFlag=false;
		}
	}
	
	
	protected void initResultBrowser()
	{
		ArrayList list = new ArrayList();
		// Keeps only non-null results; a null result also skips its data sources.
		for (int i = 0; i < results.length(); i++)
		{
			if(results.getResult(i)!=null)
				list.add((results.getResult(i)));
			if(sortInnerResult && results.getResult(i)!=null)
			{
				LogSearchResult res=(LogSearchResult)results.getResult(i);
				
				LogSearchResult [] moreResults=res.getDataSources();
				if(moreResults!=null && moreResults.length>0)
				{
					for(int j=0;j<moreResults.length;j++)
					{
						if(moreResults[j]!=null) 
							list.add(moreResults[j]);
					}
				}
			}
		}
		LogSearchResultTimeComparator comp=new LogSearchResultTimeComparator();
		resultSortedTimeArr=(LogSearchResult[])list.toArray(new LogSearchResult[list.size()]);
		if(resultSortedTimeArr==null) resultSortedTimeArr=new LogSearchResult[0];		
		// Arrays.sort on objects is stable, so results with equal start times keep their
		// collection order.
		Arrays.sort(resultSortedTimeArr,comp);	
		
		initDataAndTimeRules();
		
		// Runs on another thread so the constructor returns at once; callers reach the models only
		// through the get methods, which wait on lockFlag.
		Configuration.generalCacheThreadPool.submit(new Runnable(){
			public void run()
			{
				lockFlag=true;
				try
				{
					initResultModels();
				}
				catch(Exception e)
				{
                    log.error("Failed to run init result models",e);
				} 
				lockFlag=false;
			}
		});
	}
	
	public MultiRecordsMaskTableModel getNextRecords()
	{
		// Polls every 350 ms; an interrupt is swallowed and the wait goes on, so the thread stays
		// blocked until the flag clears.
		while(lockFlag)
		{
	        try
	        {
				Thread.sleep(350);
			}
	        catch (InterruptedException e){}	
		}
		updateNextModel();
		return currentModel;
	}
	
	public MultiRecordsMaskTableModel getPrevRecords()
	{
		while(lockFlag)
		{
	        try
	        {
				Thread.sleep(250);
			}
	        catch (InterruptedException e){}	
		}
		updatePrevModel();
		return currentModel;
	}
	
	public MultiRecordsMaskTableModel getCurrentRecords()
	{
		// Same wait as getNextRecords but without paging, so it returns the last built page, or
		// null before the first getNext or getPrev call.
		while(lockFlag)
		{
	        try
	        {
				Thread.sleep(250);
			}
	        catch (InterruptedException e)
	        {
                log.error("Failed to get current records",e);
	        }	
		}
		return currentModel;
	}	
	
	public void updateNextModel()
	{
		// Replaces the current page with the next defLeap records; called directly it does not
		// wait on lockFlag.
		currentModel=builder.getNext(defLeap);
	}
	
	public void updatePrevModel()
	{
		currentModel=builder.getPrev(defLeap);
	}
	

/**
 * 
 * The user search string is used as a data filter, combined
 * with the time rules when they are set
 *
 */
	
	public void initDataAndTimeRules()
	{
		dataAndTimeFilter = new FilterCollection();
		dataAndTimeFilter.setId("dataAndTimeFilter");		
		
		dataFilter=new FilterCollection();
		dataFilter.setId("dataFilter");	
		
		
		StringFilter strf=new StringFilter();
		// The whole search string is one field of a single string filter.
		FilterField fld=new FilterField(userSearch.getSearchString(),false,false);

		strf.addField(fld);
		dataFilter.addFilter(strf);
		
		
		if(timeRules==null)
		{
			// Without time rules both fields point to one collection, so initResultModels adds two
			// clones of it to each manager.
			dataAndTimeFilter=dataFilter;
		}
		else		
		{
			timeRules.setId("timeRules");
			MultiFilter time=new MultiFilter();
			// The MultiFilter refers to its parts by id, so the ids set on dataFilter and
			// timeRules are what link them.
			time.addFilteCollection(dataFilter.getId());
			time.addFilteCollection(timeRules.getId());
			time.setBooleanOpAsAND();
			
			
			dataAndTimeFilter.addFilter(time);
		}		
	}
	
	
	
	public void initResultModels()
	{
		String logId;
		// Each failure is logged and only that result is skipped, so one failing log leaves the
		// others browsable.
		for(int i=0;i<resultSortedTimeArr.length;i++)
		{
			try
			{
				InnerMergeStruct nmrg=null;
				
				logId=resultSortedTimeArr[i].getLogId();
				nmrg=(InnerMergeStruct)resultsAndLbms.get(logId);
				LogBrowsingManager lbm=null;
				// A result whose log id already maps to an entry with a manager does nothing more,
				// so with matching ids only the first result per log, in time order, sets the
				// start position.
				if(nmrg!=null) lbm=nmrg.lbm;
				if(lbm==null )
				{
					lbm=SiteManagment.getInstance().getLogBrowserManager(logId);
					lbm.setUsingProxy(false);
					nmrg=new InnerMergeStruct(lbm,resultSortedTimeArr[i]);
					resultsAndLbms.put(nmrg.getId(),nmrg);
				
					// Each manager gets its own clones, so filter state is not shared between logs
					// or with these fields.
					if(timeRules!=null) lbm.getFilterManager().addFilterCollection((FilterCollection)timeRules.clone());
					if(dataFilter!=null) lbm.getFilterManager().addFilterCollection((FilterCollection)dataFilter.clone());
					if(dataAndTimeFilter!=null) lbm.getFilterManager().addFilterCollection((FilterCollection)dataAndTimeFilter.clone());				
							
					// Moves the manager's read position to where this result's block starts before
					// the first fetch.
					lbm.getLinearDataBuilder().getLinearDataSource().goToByRef(resultSortedTimeArr[i].getStartRef());
										
					if(nmrg!=null)
					{
						// Prefetches one page; these records stay in the buffer until paging hands
						// them out.
						RecordsMaskTableModel model=lbm.getNextEntries(defLeap);
						for(int j=0;j<model.getRowCount();j++)
						{
							nmrg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j),
																resultSortedTimeArr[i]));
						}
					}
				}
				
			 }
			 catch(Exception e)
			 {
                log.error("Failed to init resault models",e);
			 }
		}
	}
	
	public static class LogSearchResultTimeComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			LogSearchResult ls1= (LogSearchResult)o1;
			LogSearchResult ls2= (LogSearchResult)o2;
			
			// Ascending by block start time; equal times compare as 0.
			long l1=ls1.getStartTimeOfBlockLong();
			long l2=ls2.getStartTimeOfBlockLong();
			
			Long ln1=new Long(l1);
			Long ln2=new Long(l2);
			
			return ln1.compareTo(ln2); 
		}
	}
	
	public class InnerMergeStruct
	{
		public LogBrowsingManager lbm;
		public LogSearchResult result;
		/**
		 * Records fetched from this log but not yet handed out; buildModelFromAll removes each
		 * record it returns.
		 */
		public ArrayList records=new ArrayList();
		
		public InnerMergeStruct(LogBrowsingManager _lbm, LogSearchResult _result)
		{
			result=_result;
			lbm=_lbm;
			
		}
		
		public String getId()
		{
			if(lbm!=null) return lbm.getId();
			return "";
		}
	}
	
	public class BuildMergedModel
	{
		/**
		 * Direction of the last page move; it is set only inside the loop, so it stays unchanged
		 * when no log has an entry.
		 */
		public boolean lastMoveNext=true;
		
		
		public BuildMergedModel()
        {}
		
		public MultiRecordsMaskTableModel getNext(int number)
		{
			String logId;
			InnerMergeStruct mg=null;
			ArrayList records=new ArrayList();
			ArrayList seen=new ArrayList();
			// A turn means the last move was backward, so the buffer was filled going the other
			// way.
			boolean turn=!lastMoveNext;
			//Next movement - go to right
			for(int i=0;i<resultSortedTimeArr.length;i++)
			{
				logId=resultSortedTimeArr[i].getLogId();
				mg=(InnerMergeStruct)resultsAndLbms.get(logId);
				
				// Several results can share one log; seen makes each entry count once per call.
				if(mg==null||seen.contains(mg)) continue;
				seen.add(mg);
				if(turn)
				{
					// After a turn it reads inRecords+number rows, drops the first inRecords and
					// replaces the buffer with the rest: with 3 buffered and a page of 5, 8 rows
					// are read and rows 3 to 7 kept.
					int inRecords=mg.records.size();
					RecordsMaskTableModel model=mg.lbm.getNextEntries(inRecords+number);
					mg.records.clear();
					int dateIndex=mg.lbm.getRecordMask().getDateColumnIndex();
					for(int j=inRecords;j<model.getRowCount();j++)
						mg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j),
								                           mg.result,dateIndex));					
					lastMoveNext=true;
				}
				else
				{
					// Same direction: only the shortfall is fetched, e.g. 2 buffered and a page of
					// 5 reads 3 more; a full buffer reads nothing.
					int num=number-mg.records.size();
					if(num>0)
					{
						RecordsMaskTableModel model=mg.lbm.getNextEntries(num);
						int dateIndex=mg.lbm.getRecordMask().getDateColumnIndex();
						for(int j=0;j<model.getRowCount();j++)
							mg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j),
    								                         mg.result,dateIndex));					
					}
					
				}
				records.addAll(mg.records);
			}
			LogSearchRecord[] recArr=(LogSearchRecord[])records.toArray(new LogSearchRecord[records.size()]);
			// Descending by date, so the page takes the records at the top of that order across
			// all logs together.
			Arrays.sort(recArr,LogSearchRecord.getLogSearchRecordDateDecendingComparator());			
			return buildModelFromAll(number,recArr);
		}
		
		public MultiRecordsMaskTableModel getPrev(int number)
		{
			String logId;
			InnerMergeStruct mg=null;
			ArrayList records=new ArrayList();
			ArrayList seen=new ArrayList();
			// Mirror of getNext: here a turn means the last move was forward.
			boolean turn=lastMoveNext;
			//Previous movement - go to left
			for(int i=0;i<resultSortedTimeArr.length;i++)
			{
				logId=resultSortedTimeArr[i].getLogId();
				mg=(InnerMergeStruct)resultsAndLbms.get(logId);
				
				if(mg==null||seen.contains(mg)) continue;
				seen.add(mg);
				if(turn)
				{
					int inRecords=mg.records.size();
					RecordsMaskTableModel model=mg.lbm.getPrevEntries(inRecords+number);
					mg.records.clear();
					int dateIndex=mg.lbm.getRecordMask().getDateColumnIndex();
					for(int j=inRecords;j<model.getRowCount();j++)
						mg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j),
								                           mg.result,dateIndex));					
					lastMoveNext=false;
				}
				else
				{
					int num=number-mg.records.size();
					if(num>0)
					{
						RecordsMaskTableModel model=mg.lbm.getPrevEntries(num);
						int dateIndex=mg.lbm.getRecordMask().getDateColumnIndex();
						for(int j=0;j<model.getRowCount();j++)
							mg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j),
    								                         mg.result,dateIndex));					
					}
					
				}
				records.addAll(mg.records);
			}
			LogSearchRecord[] recArr=(LogSearchRecord[])records.toArray(new LogSearchRecord[records.size()]);
			// Ascending by date for backward moves; the page takes the first number records of
			// this order.
			Arrays.sort(recArr,LogSearchRecord.getLogSearchRecordDateAscendingComparator());			
			return buildModelFromAll(number,recArr);
		}		
		
		private MultiRecordsMaskTableModel buildModelFromAll(int number, LogSearchRecord[] records)
		{
			if(records==null) return null;
			
			HashMap masks=new HashMap();
			HashMap custom=new HashMap();
			HashMap filterMgr=new HashMap();
			// Passed on empty; no colors are set here.
			HashMap bgcColors= new HashMap();
			ArrayList recList=new ArrayList();
			RecordsResult result=new RecordsResult();		
			
			InnerMergeStruct mg=null; 
			// Takes at most number records, fewer when the buffers hold fewer, none for an empty
			// array.
			for(int i=0;i<number&&i<records.length;i++)
			{
				mg=(InnerMergeStruct)resultsAndLbms.get(records[i].getLogId());
				recList.add(records[i]);	
				// Keyed by source id, so records from one source share a single mask, filter and
				// customization entry.
				masks.put(records[i].getSourceID(), mg.lbm.getRecordMask());
				filterMgr.put(records[i].getSourceID(),mg.lbm.getFilterManager());
				custom.put(records[i].getSourceID(),mg.lbm.getCustomizationManager());
				// Removing the record from its buffer means later calls only see records not yet
				// returned.
				mg.records.remove(records[i]);
				
			}			
			result.setRecords(recList);
			
			return new MultiRecordsMaskTableModel(
					result, masks,custom,filterMgr,bgcColors);
		}
	}
}
