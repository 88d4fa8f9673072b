/*
 * Runs a log search for an API caller and writes the results to a temp file as XML, CSV or JSON,
 * optionally split into pages tied to a session token. A request without a token builds and runs a
 * search model through createSearchModel, which sets the row limit, the time filter and the query
 * or saved search. executeSearchData then picks a transformer for the format, checks the abort
 * threshold and transforms the result into the file. With paginate=true it registers a session
 * whose token later requests pass back to fetch further pages with the stored transformer. The
 * timed executeAction runs the same flow on a worker thread and polls it, sharing the response,
 * the finished flag and the search model field with that thread; the handle* and updateRows
 * helpers turn record or table events into rows written to a PrintWriter.
 */
package zalmerio.eye.site.widgets.actions.tasks.api;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineConfigurationHelper;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.messaging.server.ZalmeRioServerSessionManager;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchModelRequest;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.site.widgets.actions.WidgetActionResponse;
import zalmerio.eye.site.widgets.actions.tasks.WidgetFlowAction;

/**
 * Instances keep per-run state in fields (the response, the finished flag, the search model and
 * the transformer cache), and the timed path shares that state with its worker thread.
 */
public class WidgetSearchAPIAction extends WidgetFlowAction{
	/**
	 * Maps a log id to the transformer built for that log's records in updateRows, so later
	 * records of the same log reuse it; records with a null log id share one entry under the null
	 * key.
	 */
	protected HashMap logIdToTransformer = new HashMap();
	/**
	 * Written by ExecutionRunnable on the worker thread and returned by the timed executeAction
	 * once the finished flag reads true.
	 */
	protected WidgetActionResponse widgetActionResponse = null;
	/**
	 * Worker thread started by the timed executeAction; the timeout path returns without joining
	 * it and only asks the model to stop its search.
	 */
	protected Thread executionThread;
	/**
	 * Set to true by the worker only after widgetActionResponse is assigned; the atomic write and
	 * read order those steps, so the polling loop sees the response once it sees true. Nothing
	 * here sets it back to false.
	 */
	private AtomicBoolean finishedExecution;
	public WidgetSearchAPIAction(){
		super();
		finishedExecution = new AtomicBoolean(false);
	}
	@Override
	public WidgetActionResponse executeAction(WidgetActionRequest request, long timeout) {
		if(timeout == -1){
			return this.executeAction(request);
		}
		
		ExecutionRunnable runnable = new ExecutionRunnable(request);
		
		executionThread = new Thread(runnable);
		long startTime = System.currentTimeMillis();
		executionThread.start();
		
		while(!isCancel && !finishedExecution.get()){
			if((System.currentTimeMillis() - startTime) > timeout && !finishedExecution.get()){
				// Uses the field model that createSearchModel assigns on the worker; it is still
				// null if the worker has not reached that assignment, and then nothing is stopped.
				if(model!=null)
					this.model.stopCurrentSearch(true);
				String msg = "Request timeout";
				log.error(msg);
				WidgetActionResponse widgetActionResponse = new WidgetActionResponse();
				widgetActionResponse.setError(msg);
				widgetActionResponse.setErrorCode(XplgApiErrorCode.CODE_3_TIMEOUT);
				return widgetActionResponse;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.error("Search API action: could not sleep. execute action with timeout",e);
			}
		}
		
		// A cancel wins over a finished run: when isCancel is set, the worker's response is
		// discarded even if it completed.
		if(this.isCancel){
			WidgetActionResponse widgetActionResponse = new WidgetActionResponse();
			widgetActionResponse.setError("Search API action was canceled");
			widgetActionResponse.setErrorCode(XplgApiErrorCode.CODE_4_CANCELED);
			return widgetActionResponse;
		}
		
		return widgetActionResponse;
	}
	
	
	@Override
	public WidgetActionResponse executeAction(WidgetActionRequest request) {
		WidgetActionResponse response = new WidgetActionResponse();
		// Local variable that shadows the field model; it stays null on the token path, where the
		// transformer stored in the session is used instead.
		SearchModel model = null;
		try{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS",
						"execute widget search task", "WIDGETS", "start execute search API action");
			
			// A non-empty token marks a follow-up page request for an earlier paginated search, so
			// no new search is run.
			String token = (String) request.getAttribute("token");
			if(token != null && token.length() > 0){
				executeSearchData(model, request, response);
			}
			else{
				model = createSearchModel(request);
				if(model != null)
					executeSearchData(model, request, response);
				else{
					response.setError("code 1 Internal Error: Failed to create search model");
					response.setErrorCode(XplgApiErrorCode.CODE_1_INTERNAL_ERROR);
				}
			}
			
		}catch (Throwable e) {
			if(e != null && e instanceof OutOfMemoryError){
				response.setError("Failed to preform search due to limited resources");
				response.setErrorCode(XplgApiErrorCode.CODE_5_RESOURCES_EXCEED);
			}
			else{
				response.setError("code 1 Internal Error: Failed to execute search flow action: " + e.getMessage());
				response.setErrorCode(XplgApiErrorCode.CODE_1_INTERNAL_ERROR);
			}
			log.error("Failed to execute search flow action",e);
		}finally{
			// A response carrying a token has a live paginated session that still holds this
			// model, so only token-less runs dispose it here.
			if(model!=null && (response.getToken() == null || response.getToken().length() == 0))
				model.dispose();
		}
		
		return response;
	}
	
	/**
	 * Returns a model that has already finished running when a query was given, or null after
	 * logging if anything throws; the caller maps null to error code 1.
	 */
	protected SearchModel createSearchModel(WidgetActionRequest request){
		try{
			
			// The first key is read first, and the second key, defaulting to 1000, only when the
			// first is unset (-1).
			int rowsNumber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt
					("widgets.searchPI.maxNumOfRecords", -1);
			if(rowsNumber == -1){
				rowsNumber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt
						("widgets.searchAPI.maxNumOfRecords", 1000);
			}
			
			// A requested limit can only lower the configured one, or replace it when the
			// configured value is zero or negative: with 1000 configured, 50 gives 50 and 5000
			// keeps 1000; with 0 configured, 5000 gives 5000. Non-numeric text is ignored.
			String numStr = (String) request.getAttribute("maxNumOfRecords");
			if(numStr!=null&& numStr.trim().length()>0){
				try{
					int requestedRows = Integer.parseInt(numStr.trim());
					if(requestedRows > 0 && (rowsNumber <= 0 || requestedRows < rowsNumber)){
						rowsNumber = requestedRows;
					}
				}catch(Exception e){}
			}
			
			
			// Assigns the field, not a local, so the timed executeAction can stop this search on
			// timeout.
			model = SearchModel.createBuilder().addToSearchHistory(false).build();
			model.setMaxRecordsToFetch(rowsNumber);
			SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager.getInstance().getConfiguration();
			
			DateFilter defaultDisplayDateFilter = SearchEngineConfigurationHelper.getDefaultDisplayDateFilter(model, searchEngineConfiguration);
			boolean timeInitialized = false;
			
			// Time range precedence: a fixedInterval attribute, else a date filter built from the
			// request parameters, else the engine's default display filter.
			String fixedInterval = (String) request.getAttribute("fixedInterval");
			
			if(fixedInterval != null && fixedInterval.trim().length() > 0){
				model.setFixedInterval(fixedInterval.trim(),true);
				timeInitialized = true;
			}else{
			
				DateFilter df = DateFilterHelper.createDataFilter(request.getParams(),null);
			
				if (df != null) {
					model.updateDefaultCustomTimeFilter(df.getMinDate(), df.getMaxDate());
					timeInitialized = true;
				}
			}
			
			if(!timeInitialized){
				model.setTimeFilter(defaultDisplayDateFilter);
			}
			
            model.setRequesterType(SearchDataRequest.REQUESTER_TYPE_API);
			model.setUserContext(request.getContext());
			
			String searchQuery = (String) request.getAttribute("searchQuery");
			
			if(searchQuery != null){
				searchQuery = searchQuery.trim();
			}
			
			// An empty query leaves the model configured but never run, so no search result is
			// computed for it here.
			boolean isEmptySearchTerm = false;
			if(searchQuery == null || searchQuery.length() == 0){
				isEmptySearchTerm = true;
			}else{
				// The query may name a saved search; when one is found its settings are applied to
				// the model and its stored term replaces the query text.
				SavedSearch savedSearch = SearchViewHelper.updateModelBySavedSearch(searchQuery,request.getContext(),model);
				if(savedSearch !=null){
					searchQuery = savedSearch.getSearchTerm();
				}
				model.setSearchTerm(searchQuery);
			}
			
			if(!isEmptySearchTerm){
			
				String datesString = "";
				// The audit text shows the time filter as min and max dates in htmlInputDateFormat
				// joined by a hyphen, or "all data" when the model has no time filter.
				if (model.getTimeFilter() != null) {
					String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty(
							"htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					String minDateStr = sdf.format(model.getTimeFilter().getMinDate());
					String maxDateStr = sdf.format(model.getTimeFilter().getMaxDate());
					datesString = minDateStr + "-" + maxDateStr;
	
				} else {
					datesString = "all data";
				}
				StringBuffer auditMessage = new StringBuffer();
				auditMessage.append(", search term is " + searchQuery);
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
						request.getContext(), "VIEW", "start update API search model", "WIDGETS","search model was updated, dates range is " + datesString + auditMessage.toString());
				
				SearchModelRequest req = new SearchModelRequest(null,request.getContext());
				// An abortOn of -1 means no limit; any other value tells the search to return once
				// that many results are reached.
				if(request.getAbortOn() != -1){
					req.setReturnOnMaxResults(request.getAbortOn());
				}
				model.updateModel(req);
			
				// wait until the search finishes or the action is canceled
				while(!isCancel && model.getRunningMode() != 0)
					Thread.sleep(100);
				
				// Reached only after the search stops running (mode 0) or the action is canceled,
				// which the loop above polls every 100 ms.
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
						request.getContext(), "VIEW", "end update API search model", "WIDGETS","search model was updated, dates range is " + datesString + auditMessage.toString());
			}
			return model;
		}catch (Exception e) {
			log.error("Search API failed to create search model with attributes " + request.getParams(),e);
			
			return null;
		}
		
	}
	
	
	
	
	/**
	 * Writes one page or the whole result through a transformer into a temp file and fills result
	 * with the file, redirect, token and event count; each failure sets an error code on result
	 * and returns early. For a token request model is null, and the transformer and format come
	 * from the stored session.
	 */
	protected void executeSearchData(SearchModel model, WidgetActionRequest request, WidgetActionResponse result){
		TextTransformer trans = null;
		Integer type = null;
		WidgetSearchAPISession apiSes = null;
		
		String token = (String) request.getAttribute("token");
		String paginateStr = (String) request.getAttribute("paginate");
		// Only the text true, in any letter case, enables pagination.
		boolean paginate = paginateStr!= null&&paginateStr.equalsIgnoreCase("true");
		
		if(token != null&& token.length() > 0){
			// A follow-up request never opens a new session; it reuses the existing token, which
			// is echoed back further down.
			paginate = false;
			ZalmeRioServerSessionManager sessionManager = ZalmeRioServerSessionManager.getInstance();
			ZalmeRioSearchAPIMessageSession session = (ZalmeRioSearchAPIMessageSession)sessionManager.getSession(token);
			if(session != null){
				
				String keepAliveStr = (String) request.getAttribute("keepAlive");
				boolean keepAlive = keepAliveStr!= null&&keepAliveStr.equalsIgnoreCase("true");
				// A keep-alive request returns after the session lookup with result left
				// unchanged.
				if(keepAlive){
					return;
				}
				
				apiSes = session.getSearchAPISession();
				if(apiSes != null){
					trans = apiSes.getTransformer();
					type = apiSes.getType();
				}
				

			}
			// Covers both an unknown token and a session with no search session or transformer,
			// all reported as an expired query with user error code 6.
			if(trans == null){
				String message = "Query for token " + token + " expired";
				result.setErrorCode(XplgApiErrorCode.CODE_6_USER_ERROR);
				result.setError(message);
				log.error(message);
				return;
			}
		}
		
		File outputFile = null;
		// A file is made only when a format is requested or a session supplies one; otherwise
		// outputFile stays null.
		if(request.getResultFormat()!=null||type!=null){
			File outputDir = getOutputDir();
			if(!outputDir.exists()){
				String message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
				result.setErrorCode(XplgApiErrorCode.CODE_1_INTERNAL_ERROR);
				result.setError(message);
				return;
			}
			
			// && binds tighter than ||, so each test reads (session type matches) or (requested
			// format matches); branches are tried in the order xml, csv, json, and an unrecognised
			// format leaves type null, which later fails transformer creation on a fresh search.
			if(type!=null && type == TransformationFactory.TRAN_TYPE_XML|| "xml".equals(request.getResultFormat())){
				type = TransformationFactory.TRAN_TYPE_XML;
				try {
					outputFile = File.createTempFile( "apiQuery",".xml", outputDir);
				} catch (IOException e) {
					log.error("Failed to create temp file " + outputFile, e);
					
				}
			}else if(type!=null && type == TransformationFactory.TRAN_TYPE_CSV|| "csv".equals(request.getResultFormat())){
				type = TransformationFactory.TRAN_TYPE_CSV;
				try {
					outputFile = File.createTempFile( "apiQuery",".csv", outputDir);
				} catch (IOException e) {
					log.error("Failed to create temp file " + outputFile, e);
				}
				
			}else if(type!=null && type == TransformationFactory.TRAN_TYPE_JSON|| "json".equals(request.getResultFormat())){
				type = TransformationFactory.TRAN_TYPE_JSON;
				try {
					outputFile = File.createTempFile( "apiQuery",".json", outputDir);
				} catch (IOException e) {
					log.error("Failed to create temp file " + outputFile, e);
				}
				
			}
		}
		
		if(outputFile != null&& !outputFile.exists()){
			String message = "Failed to create temp file " + outputFile + " for log " + model.getSearchTerm() + " for result type " + request.getResultType();
			log.error(message);
			message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
			result.setErrorCode(XplgApiErrorCode.CODE_1_INTERNAL_ERROR);
			result.setError(message);
			return;
		}
		
		// Captured before trans is assigned below: true for an explicit paginate request or for a
		// token follow-up, whose transformer already exists.
		boolean usingPagination = paginate || trans != null;
		if(trans == null){
			SearchResult currentResult = model.getCurrentResult();
			if(currentResult == null || currentResult.getTableDataModel() == null){
				String message = "no result for model " + model.getSearchTerm() + " for result type " + request.getParams();
				log.error(message);
				message = "No result was found for " + model.getSearchTerm();
				result.setErrorCode(XplgApiErrorCode.CODE_1_INTERNAL_ERROR);
				result.setError(message);
				return;
			}
			
			
			
			
			trans = (type == null?null:(TextTransformer)TransformationFactory.getTransformaerByType(type));
			if(trans == null){
				String message = "Failed to create transformer " + model.getSearchTerm() + " for result type " + request.getResultType();
				log.error(message);
				message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
				result.setErrorCode(XplgApiErrorCode.CODE_1_INTERNAL_ERROR);
				result.setError(message);
				return;
			}
			trans.setAddSourceAttributes(true);
			SearchResultDataModel searchResultDataModel = currentResult.getTableDataModel().getDataModel();
			
			if(model.getCurrentResult()!=null&&model.getCurrentResult().getTableDataModel() != null){
				searchResultDataModel = model.getCurrentResult().getTableDataModel().getDataModel();
			
				// The Log root element's term frequency is the total event count; above abortOn
				// the request fails with code 2, so abortOn 500 with 800 events fails while
				// exactly 500 passes.
				if(request.getAbortOn()!=-1&&model.getCurrentResult().getRootNodeResultElement("Log")!= null){  
					long eventsCount = model.getCurrentResult().getRootNodeResultElement("Log").getSearchTermFrequency();   
					if(request.getAbortOn()<eventsCount){
						String message = "Result's events count (" + eventsCount + ") is larger than given limit (" + request.getAbortOn() + ")";
						log.error(message);
						result.setError(message);
						result.setErrorCode(XplgApiErrorCode.CODE_2_RESULT_EXCEED_MAX_ALLOWED_THRESHOLD);
						return;
					}
				}
				trans.setSearchResultDataModel(searchResultDataModel);
				trans.setPaginate(paginate);
				// Caps transformed events at the same limit used when fetching records.
				trans.setMaxEventsToTransform(model.getMaxRecordsToFetch());
			}
		}
		
		
		
		
		// Page size is the maxRecordsPerPage attribute when present (or the configured default,
		// 100 if unset, when it does not parse), else the configured default only for a new
		// paginated search; a follow-up without the attribute keeps the size its transformer
		// already has.
		if(usingPagination){
			long maxRecordsPerPage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt
					("widgets.searchAPI.maxRecordsPerPage", 100);
			String numStr = (String) request.getAttribute("maxRecordsPerPage");
			if(numStr!=null&& numStr.trim().length()>0){
				try{
					maxRecordsPerPage = Integer.parseInt(numStr.trim());
				}catch(Exception e){}
				trans.setMaxEventsPerPage(maxRecordsPerPage);
			}
			else if(paginate){
				trans.setMaxEventsPerPage(maxRecordsPerPage);
			}
		}
		
		
		trans.setExtraData(request.getParams());		
		
		trans.setTransformTargetFile(outputFile);
		trans.transformAllDataFile();
		result.setRedirectPage(getRedirectUrl(request, outputFile));
		result.setData(outputFile);
		
		// The session keeps the transformer, model and type so later token requests can continue
		// from them, which is why executeAction skips disposing the model when a token is
		// returned.
		if(paginate){
			apiSes = new WidgetSearchAPISession();
			apiSes.setTransformer(trans);
			apiSes.setModel(model);
			apiSes.setType(type);
			ZalmeRioServerSessionManager sessionManager = ZalmeRioServerSessionManager.getInstance();
			ZalmeRioSearchAPIMessageSession ses = new ZalmeRioSearchAPIMessageSession();
			
			
			// A positive timeout attribute sets the session timeout; zero, negative or unparsable
			// values leave the session's own default.
			String timeoutStr = (String) request.getAttribute("timeout");
			long timeout = -1;
			if(timeoutStr !=null&& timeoutStr.length()>0){
				try{
					timeout = Long.parseLong(timeoutStr);
				}catch (Exception e) {
					log.error("Failed to parse timeout in search api " + timeoutStr,e);
				}
			}
			
			if(timeout>0){
				ses.setTimeout(timeout);
			}
			
			ses.registerSearchAPISession(apiSes);
			token = sessionManager.registerSession(ses);
		}
		
		// Set for both a newly registered session and a follow-up token.
		if(token != null&& token.length()>0){
			result.setToken(token);
		}
		
		result.setNumberOfResults(trans.getNumEvents());
		
		
		// A page with no events ends the session, for a new paginated search as well as a
		// follow-up: the search session is disposed and the token unregistered, though result
		// still carries the token.
		if(apiSes != null && result.getNumberOfResults() == 0){
			apiSes.dispose();
			ZalmeRioServerSessionManager sessionManager = ZalmeRioServerSessionManager.getInstance();
			sessionManager.unregisterSession(token);
		}
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
				request.getContext(), "WIDGETS", 
				"execute widget search task", "WIDGETS","finish execute search API action " + (model==null?"":model.getSearchTerm())+ " and token " + token + " , number of results " + result.getNumberOfResults());
	}
	
	/**
	 * Writes each record event in list through updateRows and flushes after each one, stopping
	 * early once isCancel is set; items that are not record-event wrappers are skipped. Returns
	 * how many records were written; with useGlobalTransformer false each record uses the
	 * transformer cached for its log id.
	 */
	protected long handleRecords(SearchDataModelRecordsMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans, WidgetActionRequest request, WidgetActionResponse result){
		long count = 0;
		for(int i=0; i<list.size()&&!isCancel ;i++){
			UISearchDataModelEventWrapper listItem = list!=null&&list.size()>=1?list.get(i):null;
		
			if(listItem != null){
				SearchResultRecord record = null;
				
				if(listItem instanceof UISearchDataModelRecordEventWrapper){
					record = ((SearchDataModelRecordEvent)listItem.getEvent()).getRecResult();
				}
				if(record != null){
					updateRows(record,request,result,(useGlobalTransformer?trans:null),writer,type);
					
					writer.flush();
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Builds a table model from the first list item only, to give trans the column layout for the
	 * header; returns false without writing when the list is null or empty or its first item is
	 * not a record event. trans is used here whatever useGlobalTransformer says.
	 */
	protected boolean handleRecordsHeader(SearchDataModelRecordsMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans, WidgetActionRequest request, WidgetActionResponse result){
		
		RecordsMaskTableModel tableModel = null;
		UISearchDataModelEventWrapper listItem = list!=null&&list.size()>=1?list.get(0):null;
	
		if(listItem != null){
			if(listItem instanceof UISearchDataModelRecordEventWrapper){
				tableModel = createTableModel(((SearchDataModelRecordEvent)listItem.getEvent()).getRecResult());
			}
			
			if(tableModel != null){
				trans.writeHeaderToFile(writer,tableModel);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The table model is built only to confirm that the first item is a record event; it is not
	 * passed to writeFooterToFile.
	 */
	protected boolean handleRecordsFooter(SearchDataModelRecordsMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans, WidgetActionRequest request, WidgetActionResponse result){
		RecordsMaskTableModel tableModel = null;
		UISearchDataModelEventWrapper listItem = list!=null&&list.size()>=1?list.get(0):null;
	
		if(listItem != null){
			
			
			if(listItem instanceof UISearchDataModelRecordEventWrapper){
				tableModel = createTableModel(((SearchDataModelRecordEvent)listItem.getEvent()).getRecResult());
			}
			
			if(tableModel != null){
				trans.writeFooterToFile(writer);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Wraps one record in a single-row RecordsResult and masks it with the record mask,
	 * customization and filter managers of the record's own LogBrowsingManager.
	 */
	protected RecordsMaskTableModel createTableModel(SearchResultRecord rec){
		List list = new ArrayList();
		list.add(rec.getRecord());
		RecordsResult result = new RecordsResult();
		result.setRecords(list);
		
		
		LogBrowsingManager lbm = rec.getLbm();
		
		return new RecordsMaskTableModel(result, lbm.getRecordMask(), lbm.getCustomizationManager(), lbm.getFilterManager());
	}
	
	/**
	 * Without a shared transformer, reuses the one cached for the record's log id, else creates
	 * one for type and caches it; with type null nothing is written. Each item from transformModel
	 * is printed as one line of writer.
	 */
	protected void updateRows(SearchResultRecord rec, WidgetActionRequest request, WidgetActionResponse result, TextTransformer trans, PrintWriter writer, Integer type){
		RecordsMaskTableModel model = createTableModel(rec);
	
		if(model != null){
			if(trans == null){
				String logId = rec.getLogId();
				if(logId != null){
					trans = (TextTransformer) logIdToTransformer.get(logId);
				}
				
				if(trans == null){
				
					trans = (type == null?null:(TextTransformer)TransformationFactory.getTransformaerByType(type));
					if(trans == null){
						return;
					}
					
				}
				trans.setLogBrowsingManager(rec.getLbm());
				trans.setAddSourceAttributes(true);
				logIdToTransformer.put(logId, trans);
				
			}
			else{
				// A shared transformer serves records from several logs, so it is pointed at this
				// record's manager on every call.
				trans.setLogBrowsingManager(rec.getLbm());
			}
		
			List list =  trans.transformModel(model);
			if(list != null){
				
			
				for(int i=0; i<list.size();i++){
					writer.println(list.get(i));
					
				}
			}
		}
	}
	
	
	
	protected long handleTable(SearchDataModelTableMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans, WidgetActionRequest request, WidgetActionResponse result){
		long count = 0;
		for(int i=0; i<list.size()&&!isCancel ;i++){
			Object listItem = (list!=null&&list.size()>=1?list.get(i):null);		
			if(listItem != null){
				SearchResultTableDataRow row = null;
				
				if(listItem instanceof UISearchDataModelTableRowEventWrapper){
					row = (SearchResultTableDataRow) ((UISearchDataModelTableRowEventWrapper) listItem).getEvent();
				}
				if(row != null){
					updateRows(meta,row,request,result,(useGlobalTransformer?trans:null),writer,type);
					
					writer.flush();
					count++;
				}
			}
		}
		return count;
	}
	
	protected boolean handleTableHeader(SearchDataModelTableMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans, WidgetActionRequest request, WidgetActionResponse result){
		GridTableModel tableModel = null;
		Object listItem = (list!=null&&list.size()>=1?list.get(0):null);
	
		if(listItem != null){
			if(listItem instanceof UISearchDataModelTableRowEventWrapper){
				tableModel = createTableModel(meta,(SearchResultTableDataRow)((UISearchDataModelTableRowEventWrapper)listItem).getEvent());
			}
			
			if(tableModel != null){
				trans.writeHeaderToFile(writer,tableModel);
				
				return true;
			}
		}
		return false;
	}
	
	protected boolean handleTableFooter(SearchDataModelTableMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans, WidgetActionRequest request, WidgetActionResponse result){
		GridTableModel tableModel = null;
		Object listItem = (list!=null&&list.size()>=1?list.get(0):null);
	
		if(listItem != null){
			if(listItem instanceof UISearchDataModelTableRowEventWrapper){
				tableModel = createTableModel(meta,(SearchResultTableDataRow)((UISearchDataModelTableRowEventWrapper)listItem).getEvent());
			}
			
			if(tableModel != null){
				trans.writeFooterToFile(writer);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a one-row grid whose columns are named from meta and whose cells are the string forms
	 * of the row's values at the same index, so the row needs at least as many values as meta has
	 * columns. Returns null when meta is null.
	 */
	protected GridTableModel createTableModel(SearchDataModelTableMeta meta,SearchResultTableDataRow row){
		if(meta == null)
			return null;
		GridTableModel model = new GridTableModel();
		
		SearchDataMetaColumnInfo[] columns = meta.getColumns();
		GridColumn[] gridColumns = new GridColumn[columns.length];
		
		for(int i=0;i<columns.length;i++){
			gridColumns[i] = GridTableHelper.createGridColumn(1,columns[i].getColumnName(),-1);
		}
		
		model.setColumns(gridColumns);
		
		GridValue[][] data = new GridValue[1][gridColumns.length];
		
		GridRow[] rows = new GridRow[data.length];
		// The row id is the current time in milliseconds as text.
		rows[0] = new GridRow(String.valueOf(System.currentTimeMillis()));
		
		for(int i=0;i<columns.length;i++){
			data[0][i] = new GridValue(row.getValueAt(i).toString());
		}
		model.setData(data);
		model.setRows(rows);
		
		return model;
	}
	
	/**
	 * Table variant of updateRows with no per-log cache: without a shared transformer a new one is
	 * created for type on every row, and with type null the row is dropped.
	 */
	protected void updateRows(SearchDataModelTableMeta meta,SearchResultTableDataRow row, WidgetActionRequest request, WidgetActionResponse result, TextTransformer trans, PrintWriter writer, Integer type){
		GridTableModel model = createTableModel(meta,row);
	
		if(model != null){
			if(trans == null){
				if(trans == null){
				
					trans = (type == null?null:(TextTransformer)TransformationFactory.getTransformaerByType(type));
					if(trans == null){
						return;
					}
					
				}
				trans.setAddSourceAttributes(true);
				
			}
		
			List list =  trans.transformModel(model);
			if(list != null){
				
			
				for(int i=0; i<list.size();i++){
					writer.println(list.get(i));
					
				}
			}
		}
	}
	
	
	/**
	 * Runs the synchronous executeAction on the worker thread and publishes its response to the
	 * outer fields.
	 */
	private class ExecutionRunnable implements Runnable{
		private WidgetActionRequest request;
		
		public ExecutionRunnable(WidgetActionRequest widgetActionRequest){
			this.request = widgetActionRequest;
		}
		
		@Override
		public void run() {
			
			try{
				widgetActionResponse = WidgetSearchAPIAction.this.executeAction(request);
			}finally{
				// Ensures the poller never receives a null response, whatever happened inside
				// executeAction.
				if(widgetActionResponse == null){
					widgetActionResponse = new WidgetActionResponse();
					widgetActionResponse.setError("Unable to complete search");
					widgetActionResponse.setErrorCode(XplgApiErrorCode.CODE_1_INTERNAL_ERROR);
				}
				
				// Set last, after the response is stored, so the polling loop never sees true
				// while the response is missing.
				finishedExecution.set(true);
				
			}
			
		}
		
	}
	/**
	 * Shared between the worker, which assigns it in createSearchModel, and the timed
	 * executeAction, which stops its search on timeout; the synchronous executeAction holds the
	 * same model in a local variable.
	 */
	private SearchModel model = null;
}
