/*
 * Base class for widget data handlers that read one log and turn it into a UI result. The update
 * methods copy the log id and filter id parameters from the widget request onto the handler
 * request. getFilters turns the comma-separated filter ids into cloned filter collections and
 * caches them in the request's ext data, so getFilterCollection, doFinalTable and validateFilters
 * share one resolution per request. getFilterCollection merges those collections with the
 * request's time filter into one transient collection, which generateWidgetUIData passes with a
 * complex query to an ExtComputationUnit before wrapping the returned events. The link helpers
 * build a javascript call that reopens the same log, filters and date range in the log viewer.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ext.ExtComputationUnit;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelSlotEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.DateUtil;

public abstract class LogWidgetDataHandler extends WidgetDataHandler{


	/**
	 * Parameter names copied from the widget request onto the handler request, where getFilters,
	 * createLinkWrapper and getDataLogs read them back.
	 */
	public static final String PARAM_XPLG_LOG_ID             = "xplg_logId";
	public static final String PARAM_XPLG_FILTER_IDS         = "xplg_filterIds";
	public static final String PARAM_XPLG_MAX_NUM_OF_RECORDS = "xplg_maxNumOfRecords";

	/**
	 * Used when the max-records parameter is absent, empty or fails to parse, because the fallback
	 * is assigned before parsing is tried.
	 */
	public static final int DEFAULT_MAX_NUM_OF_RECORDS = 100;

	/**
	 * Ext-data keys: FILTERS caches the Filters built by getFilters, and FILTER_COLLECTION holds
	 * the merged collection from getFilterCollection.
	 */
	protected static final String FILTERS_KEY = "FILTERS";
	protected static final String FILTER_COLLECTION_KEY = "FILTER_COLLECTION";
	
	/**
	 * Read once when the class loads, with 10 as the default; validateFilters compares the number
	 * of resolved collections against it.
	 */
	public static final int MAX_NUMBER_OF_FILTERS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.log.maxNumberOfFilters", 10);

	/**
	 * Returns false when the log id is missing or empty, so the caller can tell that the handler
	 * request has no log to work on.
	 */
	protected boolean updateLogId(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest){
		
		String xplgLogId = widgetDataRequest.getParam(PARAM_XPLG_LOG_ID);
		if (xplgLogId != null && xplgLogId.length() > 0){
			widgetDataHandlerRequest.addParam(PARAM_XPLG_LOG_ID, xplgLogId, true);
			return true;
		}
		return false;
	}
	
	protected void addRequestCacheExecution(WidgetDataHandlerRequest widgetDataHandlerRequest){
        widgetDataHandlerRequest.addExtData("CacheExecutionFrequencyKey", new Long(-1L));
	}
	
	/**
	 * Filter ids are optional, so this returns true whether or not the parameter was copied,
	 * unlike updateLogId.
	 */
	protected boolean updateFilterIds(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest){
		
		String xplgFilterIds = widgetDataRequest.getParam(PARAM_XPLG_FILTER_IDS);
		
		if (xplgFilterIds != null && xplgFilterIds.length() > 0){
			widgetDataHandlerRequest.addParam(PARAM_XPLG_FILTER_IDS, xplgFilterIds, true);
		}
		return true;
	}

	/**
	 * Returns null when no filters resolve and the request has no time filter. Example: ids "a,b"
	 * give two collections, each gets the time filter and is registered in the cloned manager, and
	 * the result is a new collection holding one MultiFilter over ids a and b.
	 */
	protected FilterCollection getFilterCollection(WidgetDataHandlerRequest widgetDataHandlerRequest){

		FilterCollection fc = null;

		Filters filters = getFilters(widgetDataHandlerRequest);		

		if (filters != null){

			DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
			// Indexing is filled in only when unset, so a time filter that already has indexing
			// keeps it; the column index points the date filter at the mask's date column.
			if (timeFilter != null && timeFilter.getIndexing() == null){				
				timeFilter.setIndexing(filters.recordMask);
				if (filters.recordMask != null){
					timeFilter.setColInd(filters.recordMask.getDateColumnIndex());
				}
			}

			List filterCollections = filters.filterCollections;     

			FilterCollection currentFilterCollection = null;

			if (filterCollections.size() > 0){

				fc = new FilterCollection();

				// With a single collection, that collection becomes the result and the empty one
				// created above is dropped; the time filter is added into it directly.
				if (filterCollections.size() == 1){
					currentFilterCollection = (FilterCollection) filterCollections.get(0);
					if (timeFilter != null){
						currentFilterCollection.addFilter(timeFilter);
					}
					fc = currentFilterCollection;

				} else{

					// The MultiFilter holds only collection ids plus a filter manager, which is
					// why each collection is also added to that manager inside the loop.
					MultiFilter multiFilter = new MultiFilter();
					multiFilter.setKey("LogAndFilterGadgetMultiFilterKey");
					multiFilter.setFman(filters.filterManager);				

					for (int i = 0; i < filterCollections.size() ; i++){
						currentFilterCollection = (FilterCollection) filterCollections.get(i);
						if (timeFilter != null){
							// The time filter goes into every branch, so the date range limits
							// each filter's matches and not only the combined result.
							currentFilterCollection.addFilter(timeFilter);
						}
						filters.filterManager.addFilterCollection(currentFilterCollection);
						multiFilter.addFilteCollection(currentFilterCollection.getId());
					}

					fc.addFilter(multiFilter);					
				}
				fc.setTransientFilter(true);
			}

		} else{

			// Without filter ids, the record mask comes straight from the log through
			// getRecordMask, and the result holds only the time filter.
			DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();

			if (timeFilter != null){
				if (timeFilter.getIndexing() == null){
					RecordMask recordMask = getRecordMask(widgetDataHandlerRequest.getParam(PARAM_XPLG_LOG_ID));
					if (recordMask != null){
						timeFilter.setIndexing(recordMask);
						timeFilter.setColInd(recordMask.getDateColumnIndex());
					}
				}
				fc = new FilterCollection();
				fc.addFilter(timeFilter);
				fc.setTransientFilter(true);
			}
		}

		if (fc != null){
			widgetDataHandlerRequest.addExtData(FILTER_COLLECTION_KEY, fc);
		}

		return fc;
	}

	/**
	 * Returns an error result when the log's module member is not found; an exception during that
	 * check is only logged and the query still runs. When execution fails, resultModel stays null,
	 * no events are read, and null is returned after doFinal.
	 */
	protected UIDataResult generateWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest, GenerateLogUIDataQuery query){

		UISearchDataResult dataResult = null;
		
		try
		{
			ModuleMember moduleMember = SiteManagment.getInstance().getModuleMember(query.logId);
			if (moduleMember == null){
				dataResult = new UISearchDataResult();
				dataResult.setErrorTitle("[Sources Error]");
				dataResult.setErrorMessage("Selected log was not found");
				StringBuffer buffer = new StringBuffer();
				buffer.append("<br>Possible reasons:");
				buffer.append("<br>Log does not exist");
				buffer.append("<br>Permissions problem");
				dataResult.setErrorQuery(buffer.toString());
				return dataResult;
			}
		}catch (Exception e){
			log.error("Failed to check if log " + query.logId + " exists", e);
		}				

		//prepare records model
		SearchResultRecordsModel recordsModel = new SearchResultRecordsModel();
		// The records model takes an array of log ids, so the single log is wrapped in a
		// one-element array.
		String[] logIds = new String[1];
		logIds[0] = query.logId;	        
		recordsModel.setLogIds(logIds);
		// Ties the merged filter collection to this log so the records model applies it while
		// reading.
		recordsModel.addLogIdToFilterCollection(query.logId, query.filterCollection);
		SearchResultDataModel resultModel = null;		

		//prepare computation unit
		ExtComputationUnit computationUnit = new ExtComputationUnit(query.complexQuery, recordsModel);

		//set times: start, end and step
		long[] startEndTimes = getStartEndTimes(widgetDataHandlerRequest.getTimeFilter());		
		// The start, end and step come from the parent's getStartEndTimes for the request's time
		// filter, in that array order.
		computationUnit.setStartTime(startEndTimes[0]);
		computationUnit.setEndTime(startEndTimes[1]);
		computationUnit.setStep(startEndTimes[2]);
		
		SearchDataRequest request = new SearchDataRequest();
		computationUnit.setRequest(request);
		updateCacheRepository(request, widgetDataHandlerRequest);

		//now execute them
		try
		{
			computationUnit.execute();
			resultModel = computationUnit.getOutputModel();
		}catch (Exception e){
			log.error("Failed to execute ext computation unit, complexQuery=" + query.complexQuery + 
					", logIds=[" + String.join(",", logIds) + "]", e);
		}		

		if (resultModel != null){

			//set number of events to retrieve
			int numOfEvents = query.maxNumOfEvents;
			// -1 means the query did not set a limit, so the request parameter is used. Example:
			// "250" gives 250, while "abc" logs an error and leaves 100.
			if (numOfEvents == -1){
				numOfEvents = DEFAULT_MAX_NUM_OF_RECORDS;
				String numOfEventsStr = widgetDataHandlerRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);
				if (numOfEventsStr != null && numOfEventsStr.length() > 0){
					try{
						numOfEvents = Integer.parseInt(numOfEventsStr);
					}catch (Exception e){
						log.error("Failed to parse max number of records " + numOfEventsStr);
					}
				}
			}

			// An over-time model with no explicit limit asks for Integer.MAX_VALUE events, so the
			// records parameter caps only record and table results.
			if (resultModel instanceof SearchResultOverTimeDataModel){
				dataResult = new UISearchOverTimeDataResult();
				if (query.maxNumOfEvents == -1){
					numOfEvents = Integer.MAX_VALUE;
				}
			} else if (resultModel instanceof SearchResultRecordsModel){
				dataResult = new UISearchRecordsDataResult();
			} else if (resultModel instanceof SearchResultTableDataModel){
				dataResult = new UISearchTableDataResult();
			}

			dataResult.setTotalEvent(resultModel.getTotalEvent());								

			// Forward reads from the start with next, and backward reads from the end with prev;
			// with a limit of 100, backward returns the last 100 events.
			if (query.forward){
				resultModel.goStart();
			}else{
				resultModel.goEnd();				
			}

			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(numOfEvents);
			SearchDataModelOperationResponse response = (query.forward) ? resultModel.next(opRequest):resultModel.prev(opRequest);				
			SearchDataModelEvent[] dataEvents	 = response.getDataEvents();

			if (dataEvents != null && dataEvents.length > 0){

				for (int i = 0 ; i < dataEvents.length;i++){

					UISearchDataModelEventWrapper eventWrapper = null;

					// Events of any other type get no wrapper and are left out of the result.
					if (dataEvents[i] instanceof SearchDataModelRecordEvent){
						eventWrapper = new UISearchDataModelRecordEventWrapper();
					} else if (dataEvents[i] instanceof SearchResultTableDataRow){
						eventWrapper = new UISearchDataModelTableRowEventWrapper();
					} else if (dataEvents[i] instanceof SearchDataModelSlotEvent){
						eventWrapper = new UISearchDataModelSlotEventWrapper();
					}

					if (eventWrapper != null){
						eventWrapper.setEvent(dataEvents[i]);
						dataResult.addSearchResultEventWrapper(eventWrapper);						
					}
				}
			}

			resultModel.dispose();
			dataResult.setSearchDataModelMeta(resultModel.getMetaData());
		}

		// Called even when resultModel and dataResult are null, so overrides must handle that
		// case.
		doFinal(widgetDataHandlerRequest, resultModel, dataResult);

		return dataResult;
	}

	/**
	 * Empty hook that subclasses override to adjust the result after events are added.
	 */
	protected void doFinal(WidgetDataHandlerRequest widgetDataHandlerRequest, SearchResultDataModel resultModel, UISearchDataResult dataResult){
	}

	/**
	 * Pads a table result with zero-count rows for chosen filters that produced no row. Example:
	 * limit 100 with 3 rows for filters a and b, and filters a, b, c, d chosen, leaves room for
	 * 97, so c and d each get a row of their name and 0.
	 */
	protected void doFinalTable(WidgetDataHandlerRequest widgetDataHandlerRequest, SearchResultDataModel resultModel, UISearchDataResult dataResult){

		Filters filters = getFilters(widgetDataHandlerRequest);		
		if (filters != null){

			List filterCollections = filters.filterCollections;     

			if (filterCollections.size() > 0){			

				int maxNumOfEvents = DEFAULT_MAX_NUM_OF_RECORDS;
				String maxNumOfEventsStr = widgetDataHandlerRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);

				if (maxNumOfEventsStr != null && maxNumOfEventsStr.length() > 0){
					try{
						maxNumOfEvents = Integer.parseInt(maxNumOfEventsStr);
					}catch (Exception e){
						log.error("Failed to parse max number of records " + maxNumOfEventsStr);
					}
				}

				int numberOfEventsToComplete = maxNumOfEvents;

				HashSet presentFilterNames = new HashSet();
				List<UISearchDataModelEventWrapper> eventWrappers = dataResult.getSearchResultEventWrappers();
				if (eventWrappers != null){
					// Rows already in the result use up the limit; if they fill it,
					// numberOfEventsToComplete is zero or below and the loop adds no rows.
					numberOfEventsToComplete -= eventWrappers.size();
					for (int i = 0; i < eventWrappers.size() ; i++){ 
						if (eventWrappers.get(i) instanceof UISearchDataModelTableRowEventWrapper){
							SearchResultTableDataRow currentRow = (SearchResultTableDataRow) ((UISearchDataModelTableRowEventWrapper) eventWrappers.get(i)).getEvent();							
							Object obj = currentRow.getValueAt(0);							
							// Column 0 holds the filter key; an identity wrapper is reduced to its
							// id so it can be matched against collection ids below.
							if (obj instanceof SearchObjectIdentityWrapper){
								presentFilterNames.add(((SearchObjectIdentityWrapper)obj).getId());
							}else{
								presentFilterNames.add(obj);
							}
						}
					}
				}

				FilterCollection currentFilterCollection = null;
				String currentFilterId = null;
				String currentFilterName = null;
				List<SearchResultTableDataRow> emptyFilterRows = new ArrayList<SearchResultTableDataRow>();
				for (int i = 0; i < filterCollections.size() && emptyFilterRows.size() < numberOfEventsToComplete; i++){

					currentFilterCollection = (FilterCollection) filterCollections.get(i);
					currentFilterId = currentFilterCollection.getId();
					currentFilterName = currentFilterCollection.getName();

					// Matching is done by collection id, but the added row shows the collection's
					// name.
					if (!presentFilterNames.contains(currentFilterId)){
						SearchResultTableDataRow emptyFilterRow = new SearchResultTableDataRow();
						emptyFilterRow.setMeta(resultModel.getMetaData());
						Object[] data = new Object[2];
						data[0] = currentFilterName;
						data[1] = new Long(0);
						emptyFilterRow.setData(data);
						emptyFilterRows.add(emptyFilterRow);
					}
				}

				for (int i=0; i < emptyFilterRows.size();i++){
					UISearchDataModelTableRowEventWrapper tableRowEventWrapper = new UISearchDataModelTableRowEventWrapper();
					tableRowEventWrapper.setEvent(emptyFilterRows.get(i));
					dataResult.addSearchResultEventWrapper(tableRowEventWrapper);
				}		
			}
		}		
	}	

	/**
	 * Resolves filters only when both log id and filter ids are present, and caches them under
	 * FILTERS_KEY, so later calls in the same request reuse the same collections. The log browsing
	 * manager is disposed in the finally block once its filter manager and record mask have been
	 * read.
	 */
	protected Filters getFilters(WidgetDataHandlerRequest widgetDataHandlerRequest){

		Filters filters = (Filters) widgetDataHandlerRequest.getExtData(FILTERS_KEY);		

		if (filters == null){

			String logId = widgetDataHandlerRequest.getParam(PARAM_XPLG_LOG_ID);
			String filterIds = widgetDataHandlerRequest.getParam(PARAM_XPLG_FILTER_IDS);

			if (logId != null && filterIds != null){

				LogBrowsingManager lbm = null;
				if (logId != null && logId.length() > 0){
					try
					{
						lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
					}catch (Exception e){
					}
				}

				if (lbm != null){

					try{

						// Empty entries from input such as "a,,b" or a trailing comma are skipped
						// in the loop below.
						String filterIdsArr[] = filterIds.split(",");	

						if (filterIdsArr != null){

							// Later additions, the "all" collection here and the MultiFilter's
							// collections in getFilterCollection, go into this clone and not into
							// the manager held by the log.
							FilterManager filterManager = (FilterManager) lbm.getFilterManager().clone();

							if (filterManager != null){

								List filterCollections = new ArrayList();

								String currentFilterId = null;
								FilterCollection currentFilterCollection = null; 

								for (int i = 0; i < filterIdsArr.length; i++){

									currentFilterId = filterIdsArr[i];

									if (currentFilterId == null || currentFilterId.length() == 0){
										continue;
									}

									// The token "all" stands for a transient collection named "All
									// Events" with one DefaultAllFilter, added to the list and the
									// cloned manager.
									if (currentFilterId.equals("all")){										
										DefaultAllFilter allFilter = new DefaultAllFilter();
										FilterCollection fc = new FilterCollection();
										fc.setTransientFilter(true);
										fc.setName("All Events");
										fc.addFilter(allFilter);
										filterCollections.add(fc);
										filterManager.addFilterCollection(fc);
									} else{	
										// Ids not found in the manager are skipped without a
										// message.
										currentFilterCollection = filterManager.getFilterCollectionById(currentFilterId);				
										if (currentFilterCollection != null){
											FilterCollection fc = (FilterCollection) currentFilterCollection.clone();
											// Date filters are removed from the cloned collection
											// so the request's time filter sets the range; a
											// collection made only of date filters is then empty
											// and is dropped.
											List dateFilters = fc.getByName("DateFilter");
											if (dateFilters != null && dateFilters.size() > 0){
												DateFilter df = null;
												for (int j = 0; j < dateFilters.size(); j++){
													df = (DateFilter) dateFilters.get(j);
													fc.removeFilter(df);
												}
												if (fc.getFilters() != null && fc.getFilters().size() == 0){
													continue;
												}
											}
											filterCollections.add(fc);
										}
									} 
								}

								// Nothing is cached when no collection resolves, so each call then
								// tries the lookup again.
								if (filterCollections.size() > 0){
									filters = new Filters();
									filters.filterManager = filterManager;
									filters.filterCollections = filterCollections;
									filters.recordMask = lbm.getRecordMask();
									widgetDataHandlerRequest.addExtData(FILTERS_KEY, filters);
								}
							}
						}

					} finally {
						lbm.dispose();
					}
				}
			}
		}
		return filters;
	}	

	/**
	 * Returns null when the log has no browsing manager or the lookup throws; the manager is
	 * disposed after the mask is read.
	 */
	public static RecordMask getRecordMask(String lbmId){
		LogBrowsingManager lbm = null;
		RecordMask recordMask = null;
		try
		{
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			if (lbm != null){
				recordMask = lbm.getRecordMask();
			}

		}catch (Exception e){
		} finally {
			if (lbm != null){
				lbm.dispose();
			}
		}
		return recordMask;
	}	

	/**
	 * Returns null when the count is within the limit, otherwise a one-message list; for example
	 * 12 filters with a limit of 10 give "Only 10 filters can be selected".
	 */
	public List validateFilters(WidgetDataHandlerRequest widgetDataHandlerRequest){

		List validationMessages = null;

		Filters filters = getFilters(widgetDataHandlerRequest);		
		if (filters != null){			
			List filterCollections = filters.filterCollections;
			if (filterCollections != null && filterCollections.size() > MAX_NUMBER_OF_FILTERS){
				validationMessages = new ArrayList();
				validationMessages.add("Only " + MAX_NUMBER_OF_FILTERS + " filters can be selected"); 
			}
		}

		return validationMessages;
	}

	protected GridValueWrapper createGeneralLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest){
		return createGeneralLinkWrapper(widgetDataHandlerRequest, null);
	}	

	/**
	 * Uses the time filter's range as the link dates; with no time filter, both dates are null and
	 * become empty strings in the link.
	 */
	protected GridValueWrapper createGeneralLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, DataReference dataReference){

		DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
		
		Date minDate = null;
		Date maxDate = null;
		
		if (dateFilter != null){
			minDate = dateFilter.getMinDate();
			maxDate = dateFilter.getMaxDate();
		}
		
		return createLinkWrapper(widgetDataHandlerRequest, minDate, maxDate, dataReference);
	}
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, Date minDate, Date maxDate,
			                                     DataReference dataReference){
		
		String filterIds = widgetDataHandlerRequest.getParam(PARAM_XPLG_FILTER_IDS);
		
		return createLinkWrapper(widgetDataHandlerRequest, minDate, maxDate, dataReference, filterIds, false);	
	}
	
	/**
	 * Builds one link in a one-element array. A missing log id becomes the text "null" through
	 * String.valueOf, and a missing data reference passes an empty key.
	 */
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, Date minDate, Date maxDate,
            DataReference dataReference, String filterIds, boolean showAsImage){

		int numberOfLinks = 1;
		String[] links = new String[numberOfLinks];
		String logId = widgetDataHandlerRequest.getParam(LogWidgetDataHandler.PARAM_XPLG_LOG_ID);
		if (filterIds == null){
			filterIds = "";
		}
		
		String minDateString = "";
		String maxDateString = "";
		
		if (minDate != null){
			minDateString = DateUtil.transformDateToString(minDate);
		}
		
		if (maxDate != null){
			maxDateString = DateUtil.transformDateToString(maxDate);
		}
		
		// Log id, filter ids and reference key pass through escapeJavaScriptString before being
		// placed inside the single-quoted arguments.
		links[0] = "javascript:" + "openLogFromGadget('[BASE_DIRECTORY]'," + "'" + escapeJavaScriptString(String.valueOf(logId)) + "', '" + escapeJavaScriptString(filterIds) + "', 'true', null, false, '" + (dataReference == null ? "" : escapeJavaScriptString(String.valueOf(dataReference.getKey()))) + "', '" + minDateString + "', '" + maxDateString + "')";

		GridValueWrapper linkWrapper = null;
		
		// A plain text link is used only when there is no data reference and no image was asked
		// for; otherwise an image link with a tooltip is built.
		if(dataReference == null && !showAsImage) {
			linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("View in Log Viewer", links, null);
		} else {
		
			String[] tooltips = new String[numberOfLinks];
			String[] imagePaths = new String[numberOfLinks];
	
			tooltips[0] = "View in Log Viewer";
			imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";
	
			linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
		}
		
		linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
		linkWrapper.setTarget("");
		
		return linkWrapper;
	}	

	private static String escapeJavaScriptString(String value){
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '_' || c == ',' || c == '.' || c == '-'){
				sb.append(c);
			} else{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * The set holds just the request's log id, and holds null when the parameter is absent.
	 */
	@Override
	public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest){
		Set dataLogs = new HashSet();

		String xplgLogId = widgetDataHandlerRequest.getParam(PARAM_XPLG_LOG_ID);

		dataLogs.add(xplgLogId);

		return dataLogs; 
	}

	/**
	 * Inputs for generateWidgetUIData; maxNumOfEvents of -1 defers to the request parameter, and
	 * forward true reads from the start of the model.
	 */
	class GenerateLogUIDataQuery{
		String logId;
		FilterCollection filterCollection;
		String complexQuery;
		boolean forward = true;
		int maxNumOfEvents = -1;
	}

	/**
	 * Filters resolved for one request by getFilters: the cloned manager, the chosen collections
	 * and the log's record mask.
	 */
	class Filters{
		FilterManager filterManager;
		List filterCollections;
		RecordMask recordMask;
	}


}
