/*
 * Runs a gadget's search query and turns the resulting data model into a UI search result.
 * executeProcess calls executeSearch, which builds a request from dataLink, picks a local or job
 * executer and runs it. If the local run reports CHANGE_TO_REMOTE_STATUS, it reruns the search as
 * a job, then passes the model to processResultModel; updateResult shapes the final value.
 * Subclasses steer the flow through the hooks allowRunInJob, isChangeToTable, getMaxResults and
 * isForward. The executer field is set only while executeSearch runs, and isCancel can be set to
 * skip the execute steps.
 */
package zalmerio.middleware.bl.applications.gadgets.common.executers;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.execute.JobSearchQueryExecuter;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.ui.model.UISearchDataModelCEPEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelSlotEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTransactionEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTransactionsDataResult;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilderFactory;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.js.ZalmeRioChartJSView;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.gadgets.common.pojo.GadgetSearchDataLink;

public class GadgetSearchBEExecuter extends GadgetBEExecuter
{
	/**
	 * Source of the query text, time range and step; it must be set through setDataLink before
	 * executeProcess, because createSearchDataRequest reads it without a null check.
	 */
	protected GadgetSearchDataLink dataLink;
	/**
	 * Executer currently in use; it is replaced when the search switches to a job, and it is
	 * disposed and cleared in executeSearch's finally block.
	 */
	protected SearchQueryExecuter executer;
	/**
	 * Checked before each execute call; when true, the executer is still initialised and disposed
	 * but never executed, so the search yields null.
	 */
	protected boolean isCancel = false;
	
	@Override
	protected Object executeProcess() throws Exception
	{
		UISearchDataResult result = executeSearch();
		
		// The search result is null for an empty query, a cancelled run or a failure, and it is
		// passed to updateResult unchanged.
		return updateResult(result);
	}
	
	/**
	 * Subclass hook that turns the UI result into the executer's output; this base version returns
	 * null, so executeProcess returns null unless this is overridden.
	 */
	protected Object updateResult(UISearchDataResult searchResult) throws Exception
	{
		return null;
	}

	/**
	 * With the default false, a complex query never goes to a job up front, though a local run
	 * that reports CHANGE_TO_REMOTE_STATUS is still rerun as a job.
	 */
	protected boolean allowRunInJob()
	{
		return false;
	}
	
	protected UISearchDataResult executeSearch()
	{
		executer = new SearchQueryExecuter();
		
		SearchDataRequest request = createSearchDataRequest();
		
		// An empty query returns null before any executer is initialised or disposed.
		if (StringUtil.isEmpty(request.getQuery()))
		{
			return null;
		}
		
		SearchDataRequest jobRequest = null;
		if (allowRunInJob() && request!=null && request.getComplexQuery()!=null && request.getComplexQuery().isComplexQuery())
		{
			// Job routing applies only under dynamic allocation, on a node that is not allowed to
			// act as master or processor.
			if (Configuration.getInstance().isDynamicAllocation()==true
					&& Configuration.getInstance().isAllowedMasterOrProcessor() == false)
			{
				// If the cache check is enabled (default true) and the complex query is
				// optimized-cached, the search stays local but is asked to switch to remote when
				// there is no cache. Otherwise it goes straight to a job executer.
				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.gadgets.search.useDynamicJobAllocation.checkForCache", true)
						&& request.getComplexQuery().isComplexOptimizedCached())
				{
					try
					{
						// The clone is taken before setChangeToRemoteIfNoCache, so a later job
						// rerun uses a request without that flag; if cloning fails, jobRequest
						// stays null and the rerun falls back to the original request.
						jobRequest = (SearchDataRequest)request.clone();
					}
					catch (CloneNotSupportedException e)
					{
					}
					
					request.setChangeToRemoteIfNoCache(true);
				}
				else
				{
					executer = new JobSearchQueryExecuter();
				}
			}
		}
		
		UISearchDataResult dataResult = null;
		
		try
		{
			SearchDataResult executerResult = null;

			// Request and UI mode must be set before init, and init must run before execute.
			executer.setDataRequest(request);
			executer.setUI(true);
			executer.init();

			if (isCancel() == false)
			{
				executer.execute();
				executerResult = executer.getDataResult();

				// status 3: the search was suspended, rerun it as a job
				if (executerResult != null && executerResult.getStatus() == SearchDataResult.CHANGE_TO_REMOTE_STATUS)
				{
					// Cleared so that a cancel before the job runs leaves no result, and
					// executeSearch then returns null.
					executerResult = null;

					// The old executer is kept until the new job executer is initialised and is
					// disposed only after that.
					SearchQueryExecuter prevExecuter = executer;

					executer = new JobSearchQueryExecuter();
					executer.setUI(true);

					if (jobRequest == null)
					{
						// The original request is reused for the job, so its switch-to-remote flag
						// is cleared to keep the job from asking to switch again, and read-only is
						// lifted.
						request.setChangeToRemoteIfNoCache(false);
						request.setReadOnly(false);
						jobRequest = request;
					}

					executer.setDataRequest(jobRequest);
					executer.init();

					if (prevExecuter != null)
					{
						prevExecuter.dispose();
					}

					if (isCancel() == false)
					{
						executer.execute();

						executerResult = executer.getDataResult();
					}
				}
			}

			if (executerResult != null)
			{
				int numOfEvents = -1;

				SearchResultDataModel resultModel = executerResult.getResultModel();

				// No time zone is passed, and getMaxResults gives -1 by default, which
				// processResultModel treats as no limit for over-time and table models.
				dataResult = processResultModel(null, getMaxResults(), resultModel);
			}
		}
		catch (Throwable t)
		{
			log.error("Failed to generate widget ui data for query " + request, t);
		}
		finally
		{
			// Runs on every path, including after errors, so each executer that reaches this block
			// is disposed.
			executer.dispose();
			executer = null;
		}
		
		return dataResult;
	}
	
	protected boolean isChangeToTable()
	{
		return false;
	}
	
	protected int getMaxResults()
	{
		return -1;
	}
	
	protected boolean isForward()
	{
		return true;
	}
	
	/**
	 * Picks a UI result type from the model's class, reads up to numOfEvents events from the start
	 * or the end, wraps each event by its class and copies totals and metadata. For example, with
	 * isChangeToTable true, a table flagged over-time becomes an over-time model and then a table
	 * again, with timeZoneId applied, and ends as a UISearchTableDataResult reading all rows when
	 * numOfEvents is -1.
	 */
	protected UISearchDataResult processResultModel(String timeZoneId, int numOfEvents, SearchResultDataModel resultModel)
	{
		UISearchDataResult dataResult = null;
		
		if (resultModel != null)
		{
			// Read before any conversion, so the original model's UI preferences are applied to
			// whatever model results.
			JSONObject uiPrefsJson = resultModel.getUiPrefs();
			
			if (resultModel instanceof SearchResultTableDataModel)
			{
				SearchResultTableDataModel tableModel = (SearchResultTableDataModel) resultModel;
				if (tableModel.isOverTime() == true)
				{
					// Over-time tables are converted first so that they reach the over-time branch
					// below.
					resultModel = tableModel.convertTableToOverTimeModel();
				}
			}

			if (resultModel instanceof SearchResultOverTimeDataModel)
			{
				if (isChangeToTable())
				{
					SearchResultOverTimeDataModel overTimeModel = (SearchResultOverTimeDataModel) resultModel;
					overTimeModel.setTimeZoneId(timeZoneId);

					resultModel = overTimeModel.convertOverTimeToTableDataModel();
				}
				else
				{
					dataResult = new UISearchOverTimeDataResult();

					// -1 becomes Integer.MAX_VALUE only for over-time and table results; other
					// types pass -1 to the operation request unchanged.
					if (numOfEvents == -1)
					{
						numOfEvents = Integer.MAX_VALUE;
					}
				}
			}

			if (resultModel instanceof SearchResultRecordsModel)
			{
                dataResult = new UISearchRecordsDataResult();
			}
			else if (resultModel instanceof SearchResultTableDataModel)
			{
				dataResult = new UISearchTableDataResult();

				if (numOfEvents == -1)
				{
					numOfEvents = Integer.MAX_VALUE;
				}
			}
			else if (resultModel instanceof SearchResultTransactionsModel)
			{
				dataResult = new UISearchTransactionsDataResult();
			}
			else if (resultModel instanceof SearchResultGraphDataModel)
			{
				dataResult = new UISearchGraphDataResult();
			}
			
			if (dataResult!=null && uiPrefsJson!=null)
			{
				dataResult.addUIPrefs(uiPrefsJson, true);
			}

			dataResult.setTotalEvent(resultModel.getTotalEvent());

			// The same hook picks both the start position and the read direction: goStart pairs
			// with next, and goEnd with prev.
			if (isForward())
			{
				resultModel.goStart();
			}
			else
			{
				resultModel.goEnd();
			}
			
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(numOfEvents);

			SearchDataModelOperationResponse response;

			if (isForward())
			{
				response = resultModel.next(opRequest);
			}
			else
			{
				response = resultModel.prev(opRequest);
			}

			SearchDataModelEvent[] dataEvents = response.getDataEvents();

			if (dataEvents != null && dataEvents.length > 0)
			{
				for (int i = 0; i < dataEvents.length; i++)
				{
					UISearchDataModelEventWrapper eventWrapper = null;

					if (dataEvents[i] instanceof SearchDataModelRecordEvent)
					{
						eventWrapper = new UISearchDataModelRecordEventWrapper();
					}
					else if (dataEvents[i] instanceof SearchResultTableDataRow)
					{
						eventWrapper = new UISearchDataModelTableRowEventWrapper();
					}
					else if (dataEvents[i] instanceof SearchDataModelSlotEvent)
					{
						eventWrapper = new UISearchDataModelSlotEventWrapper();
					}
					else if (dataEvents[i] instanceof SearchDataModelComplexEvent)
					{
						eventWrapper = new UISearchDataModelCEPEventWrapper();
					}
					else if (dataEvents[i] instanceof SearchDataModelTransactionEvent)
					{
						eventWrapper = new UISearchDataModelTransactionEventWrapper();
					}

					// Events of any other class get no wrapper and are left out of the result.
					if (eventWrapper != null)
					{
						eventWrapper.setEvent(dataEvents[i]);

						dataResult.addSearchResultEventWrapper(eventWrapper);
					}
				}
			}

			resultModel.dispose();
			
			dataResult.setSearchDataModelMeta(resultModel.getMetaData());
			
			return dataResult;
		}
		
		return null;
	}
	
	/**
	 * Copies query, times and step from dataLink and sets a fixed interval only when the start
	 * time is positive; for example, start 1000 and end 2000 give "usr__custom#1000-2000".
	 * updateComplexQuery runs last, and executeSearch then reads getComplexQuery from this
	 * request.
	 */
	protected SearchDataRequest createSearchDataRequest()
	{
		SearchDataRequest request = new SearchDataRequest();

		String searchQuery = dataLink.getSearchQuery();

		request.setQuery(searchQuery);
		request.setStartTime(dataLink.getStartTime());
		request.setEndTime(dataLink.getEndTime());
		request.setStep(dataLink.getStep());
		request.setRequesterType(1);
		request.setExecuteMode(1);

		if (dataLink.getStartTime() > 0)
		{
			request.setFixedInterval("usr__custom#" + dataLink.getStartTime() + "-" + dataLink.getEndTime());
		}
		
		request.setForceUpdateDataModel(true);

		request.updateComplexQuery();
		
		return request;
	}

	public GadgetSearchDataLink getDataLink()
	{
		return dataLink;
	}

	public void setDataLink(GadgetSearchDataLink dataLink)
	{
		this.dataLink = dataLink;
	}
	
	public boolean isCancel()
	{
		return isCancel;
	}

	public void setCancel(boolean cancel)
	{
		isCancel = cancel;
	}
	
	/**
	 * Builds a chart view from the query's view type and returns its JSON. It returns null when no
	 * builder exists, when the view is not a JS view, or when an exception is thrown, which is
	 * logged.
	 */
	protected Object createChartJson(ZalmeRioChartQuery query)
	{
		ZalmeRioChartView view = null;

		try
		{
			ZalmeRioChartBuilder builder = ZalmeRioChartBuilderFactory.createChartBuilder(query.getChartViewType());

			if (builder == null)
			{
				return null;
			}

			view = builder.createChartView(query, true);

			JSONObject result = getChartAsJson(view);

			return result;
		}
		catch (Exception e)
		{
			log.error("Failed to create chart view", e);
		}

		return null;
	}

	public JSONObject getChartAsJson(ZalmeRioChartView view)
	{
		// Only chart views of type ZalmeRioChartJSView have JSON output; any other view, or null,
		// gives null.
		if (view instanceof ZalmeRioChartJSView chartJSView)
		{
			return chartJSView.getJson();
		}

		return null;
	}
}
