/*
 * Base class for computation functions that fold a stream of search events into a result held in a
 * result model. Almost every hook here is an empty or constant default, so a subclass supplies the
 * real state: processEvent is the only abstract step. Counters such as start time, end time, event
 * count and instance count are kept only when a subclass overrides their getters and setters.
 * Per-event bookkeeping goes through updateEventData, partial results from other instances are
 * combined with mergeEventData and mergeFunction, and doFinal runs at the end to copy column names
 * into their meta queries. Settings shared with copies live in the info object, which is created
 * on first write.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesFunction;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdater;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;

public abstract class SearchDataComputationFunction implements Cloneable,Serializable
{
	
	private static final long serialVersionUID = 6285605788571793889L;
	protected static Logger log = Logger.getLogger(SearchDataComputationFunction.class);
	/**
	 * Not serialized, so after deserialization it is null until setResultModel is called, and
	 * getMeta returns null meanwhile.
	 */
	protected transient SearchResultDataModel resultModel = null;
	/**
	 * Holds the reusable and ignore-empty flags; it stays null until a setter creates it, and both
	 * flags read as false while it is null.
	 */
	protected SearchDataComputationFunctionInfo info = null;
	
	public void init()
	{
		
	}
	
	public void localInit()
	{
		
	}
	
	public void doFinal()
	{
		// The base doFinal does not read its request, so passing null is harmless here.
		doFinal(null);
	}
	
	public void doFinal(SearchDataDoFinalRequest request)
	{
		try
		{
			// Each link is checked because a model may exist before its metadata or column list
			// does.
			if (resultModel != null && resultModel.getMetaData() != null && resultModel.getMetaData().getColumns() != null)
			{
				for (SearchDataMetaColumnInfo column: resultModel.getMetaData().getColumns())
				{
					// A column with a null name keeps whatever name its meta query already has.
					if (column.getColumnName() != null)
					{
						column.getMetaQuery().setColumnName(column.getColumnName());
					}
				}
			}
		} catch (Exception e)
		{
			// Any exception, such as from a column without a meta query, ends the loop and is only
			// logged, so later columns are left as they were.
			log.error("could not update column name of metaQuery ",e);
		}
	}
	
	public void doFinalOutput(SearchDataDoFinalRequest request)
	{
		
	}
	
	protected void updateEventData (SearchDataModelEvent event)
	{
		if (event != null)
		{
			// Timing is updated before the count; both calls do nothing unless a subclass keeps
			// those values.
			updateFunctionTime(event);
			updateEventsCount(event);
		}
	}
	
	protected void updateEventsCount(SearchDataModelEvent event)
	{
		// An event reporting a count of 0 still counts as one event; otherwise its own count is
		// added. Example: a total of 10 plus an event with count 0 gives 11, and with count 4
		// gives 14.
		setNumberOfEvents(getNumberOfEvents() + (event.getEventsCount()==0 ? 1: event.getEventsCount()) );
	}
	
	protected void updateFunctionTime(SearchDataModelEvent event)
	{
		if (event != null)
		{
			long time = event.getTime();
			// A time of -1 marks an event with no time and is skipped for both bounds.
			if (time > -1)
			{
				// The start takes the first timed event, then only earlier positive times, so a
				// time of 0 can become the start only while the start is unset. Example: start 500
				// and event 300 gives 300, but event 0 leaves 500.
				if (getStartTime() == -1 || (time > 0 && time < getStartTime()))
				{
					setStartTime(event.getTime());
				}
			}
			// The end only moves forward, so events may arrive in any order.
			if (time > -1 && time > getEndTime())
			{
				setEndTime(time);
			}			
		}
	}
	
	public void mergeEventData(SearchDataComputationFunction func) throws Exception
	{
		if (func != null)
		{
			// An own start of -1 means unset, so the other start is taken whatever it is, even -1;
			// otherwise only an earlier positive start replaces it. The end follows the same rule
			// in the other direction.
			if (getStartTime() == -1 || (func.getStartTime() > 0 && func.getStartTime() < getStartTime()) )
			{
				setStartTime(func.getStartTime());
			}			
			if (getEndTime() == -1 || ( func.getEndTime() > 0 && func.getEndTime() > getEndTime()) )
			{
				setEndTime(func.getEndTime());
			}			
			// Instance counts add up with -1 meaning unset on either side: own -1 and other 5
			// gives 5, own 3 and other 5 gives 8, other -1 leaves own unchanged.
			if (func.getNumberOfInstances() >= 0)
			{
				if (getNumberOfInstances() == -1)
				{
					setNumberOfInstances(func.getNumberOfInstances());
				}
				else
				{
					setNumberOfInstances(getNumberOfInstances() + func.getNumberOfInstances());
				}
			}
		}
	}
	
	
	public abstract void processEvent(SearchDataComputationFunctionQuery query) throws Exception;
	
	public Object clone() throws CloneNotSupportedException 
	{
		// The shallow copy shares resultModel, and when the function is reusable it also shares
		// the info object, so a flag change through either instance affects both; otherwise the
		// copy gets its own info.
		SearchDataComputationFunction result = (SearchDataComputationFunction)super.clone();
		if (info != null && !isReusable())
		{
			result.info = (SearchDataComputationFunctionInfo)info.clone(); 
		}
		return result;
	}
	
	public void resume()
	{
		
	}
	
	public void truncate(SearchDataTruncateRequest truncateRequest)
	{
		
	}
	
	public long getNumberOfInstances()
	{
		// The base keeps no count, so setNumberOfInstances ignores its value and the sum in
		// mergeEventData has no effect unless a subclass overrides both.
		return 0;
	}

	public void setNumberOfInstances(long numberOfInstances) 
	{

	}
	
	
	public long getMemorySize()
	{
		return 8;
	}
	
	public long getMemoryFlushSize()
	{
		return getMemorySize();
	}
	
	public void setMemorySize(long size)
	{
		
	}
	
	public SearchDataModelMeta getMeta()
	{
		return (resultModel == null ? null : resultModel.getMetaData());
	}
	
	public SearchResultDataModel getResultModel()
	{
		return resultModel;
	}
	
	public void clearResultModel()
	{
		setResultModel(null);
	}
	
	public void setResultModel(SearchResultDataModel resultModel)
	{
		this.resultModel = resultModel;
	}
	
	public SearchDataComputationFunction getDelegateFunction()
	{
		return null;
	}
	
	public void setDelegateFunction(SearchDataComputationFunction delegateFunction)
	{
		
	}
	
	public SearchDataResult getDataResult()
	{
		return null;
	}
	
	public void setDataResult(SearchDataResult dataResult)
	{
		
	}
	
	public boolean processAllEvents()
	{
		return true;
	}
	
	public SearchResultDataModel getInputModel() 
	{
		return null;
	}

	public void setInputModel(SearchResultDataModel inputModel)
	{

	}
	
	public long getStartTime()
	{
		return -1;
	}
	
	public void setStartTime(long startTime)
	{
		
	}

	public long getEndTime()
	{
		return -1;
	}
	
	public void setEndTime(long endTime)
	{
		
	}	
	
	public double getCpuLimit()
	{
		return -1;
	}
	
	public void setCpuLimit(double cpuLimit)
	{
		
	}
	
	public boolean isIgnoreEmptyData()
	{
		// Read as false while no info exists, so reading needs no allocation.
		return (info == null ? false : info.isIgnoreEmptyData());
	}

	public void setIgnoreEmptyData(boolean ignoreEmptyData)
	{
		// Creates the info on first write, so the value set is always stored.
		checkForCreateInfo();
		info.setIgnoreEmptyData(ignoreEmptyData);
	}
	
	protected Serializable getDelegateFunctionSerialiaze() throws Exception
	{
		return null;
	}
	
	protected void updateDelegateFromFunctionSerialiaze(Serializable ser) throws Exception
	{

	}
	
	public boolean isAllowCache()
	{
		return true;
	}
	
	public boolean isHandleOverTime()
	{
		return false;
	}
	
	public boolean isMultiSourcesMergeFunction()
	{
		// Defaults to the plain merge flag, so a merge function also counts as a multi-source
		// merge unless a subclass overrides this.
		return isMergeFunction();
	}
	
	public boolean isMergeFunction()
	{
		return false;
	}
	
	public void mergeFunction(SearchDataComputationFunction func) throws Exception
	{
		
	}
	
	public Serializable getFunctionSerialiaze() throws Exception
	{
		// The function itself is its serialized form, and the output and commit forms default to
		// this same object.
		return this;
	}
	
	public Serializable getParentFunctionSerialiaze() throws Exception
	{
		return null;
	}
	
	public Serializable getOutputFunctionSerialiaze() throws Exception
	{
		return getFunctionSerialiaze();
	}	
	
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception
	{
		
	}

	/**
	 * The state written by a commit made in the middle of a run; by default the same as the full
	 * serialized form.
	 */
	public Serializable getCommitFunctionSerialiaze() throws Exception
	{
		return getFunctionSerialiaze();
	}

	/**
	 * Drops stored state after the input could not be resumed from its reference. A function keeps
	 * no store of its own, so this passes the reset on to its delegate.
	 */
	public void resetFunctionSerialiaze()
	{
		SearchDataComputationFunction delegate = getDelegateFunction();
		if (delegate != null)
		{
			delegate.resetFunctionSerialiaze();
		}
	}

	/**
	 * Only functions that keep a store of their own support commits in the middle of a run.
	 */
	public boolean isSupportCommitVerification()
	{
		return false;
	}

	public boolean isNeedToCommit()
	{
		return false;
	}
	
	public boolean isDataChanged()
	{
		return true;
	}
	
	public boolean isAllowToFlush()
	{
		return false;
	}

	public void clearAfterDump()
	{
		
	}
	
	public int getNumberOfEvents()
	{
		// Returns 0, and setNumberOfEvents discards its value, so updateEventsCount has no lasting
		// effect until a subclass overrides both.
		return 0;
	}

	public void setNumberOfEvents(int numberOfEvents)
	{
		
	}
	
	public void setOutgoingUseColumns(List columnsList)
	{
		if (columnsList == null)
		{
			columnsList = new ArrayList();
		}
		
		// Null from getOutgoingUseColumns, the base default, adds nothing.
		SearchComputationColumnInfo[] columns = getOutgoingUseColumns();
		updateOutgoingUseColumns(columnsList,columns);
	}
	
	protected SearchComputationColumnInfo[] getOutgoingUseColumns()
	{
		return null;
	}
	
	protected void updateOutgoingUseColumns(List columnsList , SearchComputationColumnInfo[] columns)
	{
		if (columns != null)
		{
			for (int i=0;i<columns.length;i++)
			{
				// Only columns the list lacks by equals are appended, so the list holds each
				// column once across calls from several functions.
				if (!columnsList.contains(columns[i]))
				{
					columnsList.add(columns[i]);
				}
			}
		}
	}
	
	public void setCacheBaseDirectory(String baseDirectory)
	{
		
	}
	
	public String getCacheBaseDirectory()
	{
		return null;
	}
	
	public boolean isReusable()
	{
		// False while no info exists; when true, clone shares info instead of copying it.
		return (info == null ? false: info.isReusable());
	}
	
	public void setReusable(boolean reusable)
	{
		checkForCreateInfo();
		info.setReusable(reusable);
	}
	
	public SearchDataComputationFunctionInfo getInfo()
	{
		return info;
	}
	
	public void setInfo(SearchDataComputationFunctionInfo info)
	{
		this.info = info;
	}
	
	public void checkForCreateInfo()
	{
		// Creates info only when absent, so an info given through setInfo or made by an earlier
		// setter is kept.
		if (info == null)
		{
			createInfo();
		}
	}
	
	public void createInfo()
	{
		info = new SearchDataComputationFunctionInfo();
	}
	
	public void updateFromParentFunction(SearchDataComputationFunction parent)
	{
		// Walks this function's delegate chain and the parent's in step, stopping where either
		// chain ends; parent must not be null.
		SearchDataComputationFunction delFunc = getDelegateFunction();
		SearchDataComputationFunction parentDelFunc = parent.getDelegateFunction();
		if (delFunc != null && parentDelFunc != null)
		{
			delFunc.updateFromParentFunction(parentDelFunc);
		}
	}
	
	public boolean isMultiEvents()
	{
		return false;
	}
	
	public void dispose()
	{
		
	}
	
	public boolean isUsingExternalResources()
	{
		return false;
	}
	
	public ExternalResourcesFunction getExternalFunction()
	{
		return null;
	}

	public boolean isAllowToSplitPerLog()
	{
		return true;
	}
	
	public boolean isTotalUsed()
	{
		return false;
	}

	public boolean isImpactCache()
	{
		return true;
	}
	
	public boolean isMultiRowsFunction()
	{
		return false;
	}
	
	public void printData(StringBuffer buffer,String prefix)
	{

	}
	
	public boolean isSupportStatistics()
	{
		return false;
	}
	
	public void processEmptyEvent(SearchDataComputationFunctionQuery query) throws Exception
	{
		
	}
	
	public StatisticsComputationFunctionUpdater getStatisticsUpdater()
	{
		return null;
	}
	
	public int getFunctionGroupByKeyCount()
	{
		return 0;
	}
	
	public Object[] getFunctionGroupByKeys(SearchDataComputationFunctionQuery query) throws Exception
	{
		return null;
	}
	
	public boolean isFunction()
	{
		return false;
	}
	
	public void setReuseLocalOnMerging(boolean reuseLocal)
	{
		
	}
	
	public Serializable getLastRefCacheSer() throws Exception
	{
		return null;
	}
	
	public Serializable getMergeCacheSer() throws Exception
	{
		return null;
	}
	
	
}
