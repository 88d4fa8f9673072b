/*
 * Runs a stored search query as a scheduled monitor and turns what it returns into a pass or fail
 * result, alert properties and writer output. The three-argument execute checks the license volume
 * and registration, then calls the synchronized single-argument execute. That method builds a
 * SearchDataRequest with createSearchDataRequest, or reuses a prepared one, runs it through a
 * SearchQueryExecuter and compares the number of events read against recordsAmount according to
 * ruleType. executeResult then fires verifier events, runs fail tasks per event and writes monitor
 * data. The executer and resultModel fields carry one run's state between these steps and are
 * disposed when the outer execute finishes.
 */
package zalmerio.eye.verifiers;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.logcollection.util.constants.Constants;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.scheduler.ui.MultiJobBuilder;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.events.SearchDataComputationEventsWrapper;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.eye.verifiers.writers.AlertMonitorWriter;
import zalmerio.eye.verifiers.writers.ExecuterMonitorWriter;
import zalmerio.eye.verifiers.writers.SearchMonitorWriterTask;

/**
 * Search-based monitor. The query, owner, link and time-delay settings are persisted through
 * getConfiguration and setConfiguration. executer and resultModel hold the state of the current
 * run. logsToPaths and statistcsTimeFrame are caches that live as long as the instance.
 */
public class SearchVerifier extends LogBasedVerifier
{
	/**
	 * Shared formatter for every numeric cell placed in properties or HTML tables; "#.##" keeps at
	 * most two decimals and drops trailing zeros, so 3.14159 becomes "3.14" and 2.0 becomes "2".
	 */
	public static final DecimalFormat DEFAULT_NUMBER_FORMAT  = new DecimalFormat("#.##");
	
	/**
	 * Name of the marker file under the verifier's temp directory; a non-forced run creates it
	 * before querying, and if it has disappeared by the time the query returns, the whole run is
	 * discarded.
	 */
	public static final String IS_STATE_OK_TMP                     = "isStateOk.tmp";
	
	private static final long serialVersionUID = -3802187440671731359L;
	
	/**
	 * Type key returned by getType.
	 */
	public static final String SEARCH_TYPE        = "SearchVerifier";
	
	/**
	 * Attribute names used in the configuration element; getConfiguration and setConfiguration
	 * also use the literals "searchQuery" and "showLink", which hold the same text as
	 * SEARCH_QUERY_ATT and SHOW_LINK_ATT.
	 */
	public static final String SEARCH_QUERY_ATT   = "searchQuery";
	/**
	 * Holds either a fixed time of day containing ':' or a plain number, as parsed by
	 * setPredefinedTimeDelayText.
	 */
	public static final String TIME_DELAY_ATT     = "timeDelay";
	
	public static final String OWNER_ATT          = "owner";
	public static final String OWNER_DISPLAY_ATT  = "ownerDisplay";
	public static final String SHOW_LINK_ATT      = "showLink";
	
	public static final String REPOSITORY_GROUP   = "monitor";
	public static final String REPOSITORY_KEY     = "obj";
	
	/**
	 * Row cap for the HTML tables built for mail summaries; -1 removes the cap. Like the other
	 * configuration-backed fields below, it is read once when the instance is created, so property
	 * changes apply only to new instances.
	 */
	private final int MAX_NUMBER_OF_ROWS = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsInt("monitor.search.mail.maxHtmlTableRows", 100);

	/**
	 * Global switch for the link back to the full result in mail bodies; when off, no link is
	 * added whatever the per-monitor settings are.
	 */
	private final boolean SHOW_LINK_FOR_ALL = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsBoolean("monitor.search.mail.showLink", true);

	/**
	 * With this flag on, the monitor's own showLink also has to be true. Example: global on,
	 * per-monitor on, showLink false gives no link; global on, per-monitor off gives a link for
	 * every monitor.
	 */
	private final boolean SHOW_LINK_PER_MONITOR = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsBoolean("monitor.search.mail.showLink.perMonitor", true);

	/**
	 * Cap on distinct values kept per entity column in prepareAlertEntetiesData; once a column's
	 * set reaches it, further distinct values are dropped without notice.
	 */
	private final int MAX_ENTETIES_PER_COLUMN = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.maxEntetiesPerColumn",10);
	
	/**
	 * Minutes of delay getTimeDelay gives statistics queries that have no predefined delay; the
	 * default 5 yields 5 * DateUtil.MINUTE.
	 */
	private final int TIME_DELAY_FOR_STATISTICS = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsInt("monitor.search.statistics.timeDelayInMinutes",5);

	
	/**
	 * Static map from verifier id to one canonical String per id, used as the lock object that
	 * serializes executeResult for forced runs of the same id. Reads and writes of the map itself
	 * are guarded by synchronizing on the map.
	 */
	protected static final Map<String,String> lockFinalResultsRunning=new HashMap<String,String>() ;
	

	protected String          searchQuery;
	protected String          owner;
	protected String          ownerDisplay=null;
	protected UserContext     userContext;
	/**
	 * Executer of the current run, created in the single-argument execute and disposed in the
	 * finally block of the three-argument execute.
	 */
	protected SearchQueryExecuter executer=null;
	/**
	 * Model returned by the current search. executeEventsBasedFailTasks may replace it with a
	 * converted table model, and the replacement is what gets disposed.
	 */
	protected SearchResultDataModel resultModel=null;
	/**
	 * Lazily created cache from log browser id to display path. It is filled by
	 * getRecordEventAsProperties and never cleared in this class, so a path is resolved once per
	 * log for the instance's lifetime.
	 */
	protected HashMap<String,String>       logsToPaths=null;
	
	/**
	 * Cached result of getStatisticsTimeFrame; it is only kept once it is non-null, so a schedule
	 * that yields no frame is evaluated again on each call.
	 */
	protected String statistcsTimeFrame=null;
	
	/**
	 * Request prepared in advance. When set, the single-argument execute uses it as is instead of
	 * building a new one from the current query.
	 */
	protected SearchDataRequest prepparedSearchDataRequest=null;
	protected boolean showLink=true;
	/**
	 * Plain delay returned by getTimeDelay when no fixed time of day is set; 0 means none.
	 * setPredefinedTimeDelayText keeps it and predefinedFixTimeDelay mutually exclusive.
	 */
	protected long predefinedTimeDelay=0;
	/**
	 * Fixed time of day such as "02:30" or "02:30:15"; only a value containing ':' counts as set
	 * for hasPredefinedFixTimeDelay.
	 */
	protected String predefinedFixTimeDelay=null;
	
	protected static final Logger log= Logger.getLogger(SearchVerifier.class);
	
	/**
	 * Delegates to createSearchEmptyResult, so callers of the base API receive a
	 * SearchVerifierResult.
	 */
	@Override
	public VerifierResult createEmptyResult(UserContext userContext) throws Exception 
	{
		return createSearchEmptyResult(userContext);
	}
	
	/**
	 * Fresh result whose source is this monitor; the single-argument execute fills in status,
	 * counts and time window.
	 */
	public SearchVerifierResult createSearchEmptyResult(UserContext userContext) throws Exception 
	{
		SearchVerifierResult result=new SearchVerifierResult();
		result.setSource(this);
		
		return result;
	}
	
	/**
	 * Same as the three-argument form with childrenFireEvents false.
	 */
	@Override
	public VerifierResult execute(UserContext userContext,boolean fireEvents)  throws Exception
	{
		return execute(userContext,fireEvents,false);
	}
	
	/**
	 * Entry point used for scheduled runs. It returns null whenever the run is skipped or
	 * discarded, and it guarantees disposal of the per-run executer and model and unregistration
	 * on every path after registration.
	 */
	@Override
	public VerifierResult execute(UserContext userContext,boolean fireEvents,boolean childrenFireEvents)  throws Exception
	{
		// On a limited license, an exceeded data volume cancels the run with an audit entry. This
		// happens before process info is added, so nothing needs cleaning up.
		if (ZalmerioLicenseManager.getInstance().isLimitedLicense())
		{
			if (SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded())
			{
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Monitor", "MONITORS", "Cancel excution of monitor " + this.getName() +" (" + this.getId() + ") - slot data size limitation has been exceeded");
				return null;
			}	
		}

		
		VerifierResult result=null;
		try
		{
			// Paired with removeProcessInfo in the outer finally, so every exit after this point
			// clears the process entry.
			addProcessInfo(SystemUserConext.getSystemUserContext(),status,"Executing search monitor");
			
			// Runs scheduled at a fixed time of day skip register entirely; they are serialized
			// per id through lockFinalResultsRunning further down instead.
			boolean forceRun = hasPredefinedFixTimeDelay();
			boolean canRun = forceRun || this.register(this.isWaitForFinishExecting());
			
			// Registration failed and the monitor is not configured to wait, so the run is
			// dropped.
			if (!canRun && !this.isWaitForFinishExecting())
			{
				return null;
			}
			
			// Registration failed but waiting is configured: the thread waits on this object for
			// up to monitor.registerWait ms (default 600000) and then returns getExternalResult()
			// instead of running the query itself.
			if (!canRun)
			{
				synchronized (this) 
				{
					this.wait(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.registerWait", 600000));
				}
				
				return getExternalResult();
			}

			try
			{
				// Forced runs neither create nor check the marker, so only they survive a failure
				// event arriving while the query runs.
				File successFile = new File(VerifierManager.VERIFIERS_TEMP_DIR + getId(),SearchVerifier.IS_STATE_OK_TMP);
				if (!forceRun)
				{
					FileUtil.createFileAndPathIfDoesntExist(successFile); //later on the system will check if this file was removed, which indicates that a failure event has been received
				}
				
				// Synchronized on this instance, so two runs of the same monitor object never
				// query at the same time.
				result = this.execute(userContext);
				if (!forceRun  && !successFile.exists())
				{
					SiteManagment.getInstance().getVerifierManager().removeVerifierTempDir(getId());
					return null; //a failure event has occurred - don't execute this one as well
				}
				
				// A null result, such as when the query stream is not loaded yet, skips
				// executeResult; the finally block still disposes and unregisters.
				if (result==null)
				{
					return null;
				}
				
				if (forceRun)
				{
					// Looking up the stored instance gives every forced run for the same id one
					// shared object to lock on, even if getId() returns equal but distinct String
					// objects.
					String lockId = getId();
					synchronized (lockFinalResultsRunning)  // get a lock
					{
						lockId = lockFinalResultsRunning.get(lockId);
						if (lockId == null)
						{
							lockId = getId();
							lockFinalResultsRunning.put(lockId, lockId);
						}
					}
					
					synchronized (lockId)  // get a lock
					{
						executeResult(userContext,fireEvents, childrenFireEvents, result);
					}
					
				}
				else
				{
					executeResult(userContext,fireEvents, childrenFireEvents, result);
				}
			}
			finally
			{
				// Disposal happens only after executeResult, because event tasks and writers read
				// resultModel while they run.
				if (executer!=null)
				{
					executer.dispose();
				}
				
				if (resultModel!=null)
				{
					resultModel.dispose();
				}
				
				// Receives the final result, which may be null, after the model is disposed.
				this.unRegister(result);
			}
			
			
			return result;
		}
		finally
		{
			removeProcessInfo();
		}	
	}
	
	/**
	 * Post-processing of a finished run: it fills the time window, fires the summary and per-event
	 * notifications, stores data, and writes the monitor record. The order matters because the
	 * alert summary and fail tasks read resultModel, which the caller disposes right after.
	 */
	protected void executeResult(UserContext userContext,boolean fireEvents, boolean childrenFireEvents, VerifierResult result) throws Exception
	{
		if (result instanceof SearchVerifierResult)
		{
			updateSerchVerifierResult((SearchVerifierResult)result);
		}
		
		// Notifications need failure mode and a result that is not external, not an error, and not
		// merely initialized; an initialized result comes from the first run that only created its
		// repository.
		if (fireEvents && useFailureMode() && !result.isExternal() && !result.isError() && !result.isInitialized())
		{
			// When the helper says the model must be stored, it is persisted; otherwise the live
			// model is attached to the result for the listeners to read.
			if (VerifiersHelper.needToStoreModel(this))
			{
				VerifiersHelper.storeModel(this,(SearchVerifierResult)result);
			}
			else
			{
				((SearchVerifierResult)result).setResultModel(resultModel);
			}

			VerifiersHelper.removeOldStoredModels(this);
			
			// Failure handling by fireEvent itself is requested only for a failure under fail-task
			// policy 0; other policies rely on executeEventsBasedFailTasks below.
			boolean handleFailure = result.isFailure() && getFailTaskExecPolicy() == 0;
			
			if (result.isFailure() && writerConfiguration!=null && 
 				writerConfiguration.isAlertsEnabled())
			{
				// The alerts model is stored only for failures with alerts enabled, and only if
				// monitor.alerts.writer.storeData is not false (default true).
				boolean storeData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.alerts.writer.storeData", true);
				
				if (storeData)
				{
					VerifiersHelper.storeAlertsModel(this,(SearchVerifierResult)result);
				}
				
			}
			
			Properties prop              = getBaseProperties(result,null);
			VerifierEvent            event = new VerifierEvent(this, result,prop);
			// Under positive alert policy 2 the event gets a properties directory;
			// executeEventForDataEvent also writes each event's properties under the same policy.
			if (getPositiveAlertPolicy()==2)
			{
				event.setPropertiesDir(new File(VerifierManager.VERIFIERS_TEMP_DIR + getId(),"props"));
			}
			
			this.fireEvent(event,handleFailure);
			
			// Per-event tasks run after the summary event, using the same resultModel.
			executeEventsBasedFailTasks((SearchVerifierResult)result);
			
			if (!handleFailure && getFailTaskExecPolicy() == 2)
			{
				// The flag is set on the same Properties object passed to the event before the
				// final event fires; it applies only to policy 2 when failure handling was not
				// requested.
				prop.setProperty("[FINAL_EXECUTION]", "true");
				this.fireFinalEvent(event);
			}
		}
		
		// Non-error results in failure mode are saved; errors go to checkForError; external
		// results are neither saved nor written.
		if (useFailureMode() && !result.isExternal() && !result.isError())
		{
			saveVerifierData(userContext,result);
		}
		else if (!result.isExternal() && result.isError())
		{
			checkForError(result);
		}
		
		// The monitor writer receives errors as well as successes and failures, but never external
		// results.
		if (!result.isExternal())
		{
			writeMonitor(result);
		}
		
	}
	
	
	/**
	 * Writes the result through an ExecuterMonitorWriter only when the writer is enabled globally
	 * and in this monitor's configuration. Write failures are logged, not thrown, and the writer
	 * is closed in every case.
	 */
	protected void writeMonitor(VerifierResult result) 
	{
		if (!VerifierManager.getInstance().isMonitorWriterEnabled())
		{
			return;
		}
		
		if (this.writerConfiguration==null || !this.writerConfiguration.isMonitorEnabled())
		{
			return;
		}
		
		ExecuterMonitorWriter monitorWriter = new ExecuterMonitorWriter(this);
		try
		{
			monitorWriter.writeResult(result);
		}
		catch (Exception e)
		{
			log.error("Failed to write monitor writer for monitor " + this.getId() + " , " + this.getName(),e);
		}
		finally
		{
			monitorWriter.close();
		}
	}

	/**
	 * Gives a result without a start time the model's start time and the current time as end.
	 * Example: model started at 1000 and result start 0 give start 1000 and end equal to now; a
	 * result that already has a start time is left untouched.
	 */
	protected void updateSerchVerifierResult(SearchVerifierResult result) 
	{
		if (resultModel!=null && result!=null && result.getStartTime() <=0)
		{
			result.setStartTime(resultModel.getStartTime());
			result.setEndTime(System.currentTimeMillis());
		}
		
	}
	
	/**
	 * Builds the request for one run. The query is expanded, and plain record searches are bounded
	 * with "| first N". A repository is then chosen and, when a time frame applies, a start, end
	 * and step are set. execute, getPreparedExecutionData and getCacheSearchDataRequest all build
	 * on this method.
	 */
	public SearchDataRequest createSearchDataRequest(UserContext userContext)
	{
		SearchDataRequest request = new SearchDataRequest();
		
		String searchQuery = this.getSearchQuery();
		
		//replace all environment variables
		searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
		
		//if this is a saved search - get the full query and not just the name
		searchQuery = SearchViewHelper.getSavedSearchSearchTerm(searchQuery, userContext);
		
		//update search query to work with data source
		searchQuery = updateSearchQueryWithDataSources(searchQuery);
		
		// Monitor runs bypass the index, keep only references unless a time window is set below,
		// and are tagged with the monitor execute mode and requester type; updateComplexQuery
		// parses the query text set here.
		request.setQuery(searchQuery);
		request.setUserContext(userContext);
		request.setUseIndex(false);
		request.setForceSaveRefOnly(true);
		request.setUseSearchEngineResultsOnly(false);
		request.setExecuteMode(SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR);
		request.setRequesterType(SearchDataRequest.REQUESTER_TYPE_MONITOR);
		request.updateComplexQuery();
		
		ComplexSearchQuery complexQuery = request.getComplexQuery();
		// A parse error returns the request unbounded; execute reads the error from the complex
		// query and marks the result as an error.
		if (complexQuery!=null && complexQuery.getErrorMessage()!=null && complexQuery.getErrorMessage().length() > 0 )
		{
			return request;
		}
		
		if (complexQuery!=null)
		{
			// With no computation stage the query returns raw records, so a "first" limit bounds
			// how many are read.
			List computationQueries = complexQuery.getComputationQueries();
			if (computationQueries==null || computationQueries.size()==0)
			{
				// One more than the threshold is enough to decide both rule types. With
				// recordsAmount 5 the query reads 6 records, and 6 proves the count is above 5.
				int recordsAmount = getRecordsAmount() + 1;
				
				// Under fail-task policy 2 the limit grows to min(100, maxFailTasks), or 100 when
				// maxFailTasks is -1. Example: maxFailTasks 30 and recordsAmount 6 give "first
				// 30"; maxFailTasks 3 keeps "first 6".
				if (this.failTaskExecPolicy == 2)
				{
					int maxFailTasks = VerifiersHelper.getMaxFailTaskExecutions(this);
					int numOfRecordsToRead = 100;
					if (maxFailTasks!=-1)
					{
						if (maxFailTasks < numOfRecordsToRead)
						{				
							numOfRecordsToRead = maxFailTasks;
						}
					}		
					
					if (numOfRecordsToRead>recordsAmount)
					{
						recordsAmount=numOfRecordsToRead;
					}
					
				}
				else
				{
					// Otherwise the alert writer's event cap plus one wins if larger. Example:
					// getMaxNumberOfEvents 20 and recordsAmount 6 give "first 21"; a cap of -1
					// leaves 6.
					int maxNumberOfEventsToRead = getMaxNumberOfEvents();
					if (maxNumberOfEventsToRead>0 && maxNumberOfEventsToRead > recordsAmount)
					{
						recordsAmount = maxNumberOfEventsToRead + 1;
					}
				}
				
				// Example: "error in log.x" with limit 6 becomes "error in log.x | first 6"; the
				// request is reparsed so complexQuery reflects the limit.
				searchQuery = searchQuery + " | first " +  (recordsAmount) ;
				
				request.setQuery(searchQuery);
				request.updateComplexQuery();
				complexQuery = request.getComplexQuery();
			}
		}
		
		boolean onInit = false;

		
		// An explicit run time frame counts only when the monitor does not run from its last
		// location.
		boolean hasTimeFrame = !this.runFromLastLocation  && this.getRunTimeFrame()!=null && this.getRunTimeFrame().length() > 0;
		String timeFrame = this.getRunTimeFrame();
		boolean isStat = complexQuery.isStatisticsQuery();
		
		
		
		// Statistics queries without their own frame take one derived from the schedule, such as
		// "last#last15minutes".
		if (complexQuery.isStatisticsQuery() && !hasTimeFrame )
		{
			timeFrame = getStatisticsTimeFrame();
			hasTimeFrame = StringUtil.isNotEmpty(timeFrame);
		}
		
		if (this.runFromLastLocation || hasTimeFrame)
		{
			// Fixed time-of-day monitors get one repository folder per clock minute in HHmm form,
			// for example .../multirepository/1405 for a run at 14:05. A failed mkdirs is only
			// logged.
			if (hasPredefinedFixTimeDelay())
			{
				if (hasTimeFrame)
				{
					request.setFixedInterval("monitor_" + timeFrame);
				}
				
				SimpleDateFormat format = new SimpleDateFormat("HHmm");
				String repositoryPath = VerifierManager.VERIFIERS_TEMP_DIR + getId() +  "/multirepository/" + format.format(new Date());
				File repositoryDir = new File(repositoryPath);
				if (!repositoryDir.exists())
				{
					if (!repositoryDir.mkdirs())
					{
						log.error("Failed to create predefined monitor repository dir " + repositoryDir.getAbsolutePath());
					}
				}
				
				SearchDataRepository repository = new SearchDataRepository(repositoryDir);
				request.setRepository(repository);
				
			}
			else if (hasTimeFrame && VerifierManager.isMonitorMergeEnabled())
			{
				request.setFixedInterval("monitor_" + timeFrame);
				SearchDataRepository searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(request);
				request.setRepository(searchDataRepository);

			}
			else
			{
				// Default: one repository per verifier; a missing directory here is what marks the
				// first run, which execute detects again on its own.
				String repositoryPath = VerifierManager.VERIFIERS_TEMP_DIR + getId() +  "/repository";
				File repositoryDir = new File(repositoryPath);
				if (!repositoryDir.exists())
				{
					onInit=true;
					if (!repositoryDir.mkdirs())
					{
						log.error("Failed to create search monitor repository dir " + repositoryDir.getAbsolutePath());
					}
				}
				
				SearchDataRepository repository = new SearchDataRepository(repositoryDir);
				request.setRepository(repository);
			}
			
		}
		
		
		if (hasTimeFrame)
		{
			
			// Statistics windows round to minutes and other windows to seconds before the window
			// is computed.
			long msRound = isStat ? DateUtil.MINUTE : DateUtil.SECOND;
			DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(timeFrame, msRound, isStat, true);
			if (dateFilter!=null)
			{
				Date maxDate = dateFilter.getMaxDate();
				Date minDate = dateFilter.getMinDate();
				
				long startTime = minDate.getTime();
				long endTime = maxDate.getTime();
				
				long steps=DateUtil.getZeroDateSteps(startTime,endTime);
				
				
				if (isStat)
				{
					// For statistics the window length is trimmed to a whole multiple of the
					// rounding. Example: 150000 ms with minute rounding of 60000 becomes 120000.
					long l =  endTime - startTime;
					if (l > msRound && l % msRound!=0)
					{
						l = l - (l % msRound);
					}
					
					if (l > msRound)
					{
						// When the trimmed length still exceeds one rounding unit, the filter is
						// rebuilt using that length, or steps if smaller for frame-based runs, as
						// the rounding unit.
						if (!this.runFromLastLocation && steps < l)//for not run from last location we will allow only statistics steps
						{
							l = steps;
						}
						
						dateFilter = DateUtil.getDateFilterFromTimeFrameKey(timeFrame, l, true, true);
					}	
					
					maxDate = dateFilter.getMaxDate();
					minDate = dateFilter.getMinDate();
					
					startTime = minDate.getTime();
					endTime = maxDate.getTime();
					
					// With monitor.search.statistics.runFromLastLocation.useAllStep, a
					// last-location statistics run uses the whole window as its single step.
					if (this.runFromLastLocation && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.statistics.runFromLastLocation.useAllStep", false))
					{
						steps = l;
					}
				}
				
				// Only a positive step sets the time range and step and stops saving references
				// only; otherwise the request runs without an explicit window.
				if (steps>0)
				{

					request.setStartTime(startTime);
					request.setEndTime(endTime);
					
					
					request.setStep(steps);
					request.setForceSaveRefOnly(false);
				}
			}
			
		}
		
		return request;
	}
	
	/**
	 * Runs one query and decides success. The result is an error on a parse error or a failed
	 * search. It is initialized on a first run with no repository state. Otherwise it is a success
	 * or failure decided by comparing the events read with recordsAmount. Returns null only when
	 * the stream check says the query's data is not loaded.
	 */
	@Override
	public synchronized VerifierResult execute(UserContext userContext) throws Exception
	{
		SearchVerifierResult result=null;
		try
		{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),"CHANGE","Monitor","MONITORS","start executing monitor " + this.getName());
			
			result=createSearchEmptyResult(userContext);
			
			
			
			boolean suc=false;
			
			// A prepared request is used as is, so changes to the query after it was prepared do
			// not apply until it is replaced.
			SearchDataRequest request = prepparedSearchDataRequest != null ? prepparedSearchDataRequest : createSearchDataRequest(userContext);
			
			String searchQuery = request.getQuery();
			
			// With bridge.checkForLoading.monitors on, a query whose stream is not loaded yields
			// null, and the caller then skips all event processing.
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.checkForLoading.monitors", false))
			{
				if (!SearchQueryExecuter.checkForQueryStreamLoaded(searchQuery))
				{
					return null;
				}
			}
			
			ComplexSearchQuery complexQuery = request.getComplexQuery();
			if (complexQuery!=null && complexQuery.getErrorMessage()!=null && complexQuery.getErrorMessage().length() > 0 )
			{
				result.setStatus(VerifierResult.ERROR, complexQuery.getErrorMessage());
				result.setError();
				log.error("An error occured while executing monitor " + this.getName() +", error message is " + complexQuery.getErrorDescriptionString());
			}
			else
			{
				// The frame is derived again here with the same rules as in
				// createSearchDataRequest, because a prepared request does not carry these flags.
				boolean isStat = complexQuery.isStatisticsQuery();
				
				String timeFrame = this.getRunTimeFrame();
				boolean hasTimeFrame = !this.runFromLastLocation  && timeFrame!=null && timeFrame.length() > 0;
				if (complexQuery.isStatisticsQuery() && !hasTimeFrame )
				{
					timeFrame = getStatisticsTimeFrame();
					hasTimeFrame = StringUtil.isNotEmpty(timeFrame);
				}
				
				
				boolean onInit = false;
				// First-run detection: a missing repository directory, or a missing sibling "conf"
				// directory when the verifier's own temp "conf" directory is also missing, marks
				// the result as initialized instead of judged.
				if (request.getRepository()!=null && request.getRepository().getPath()!=null)
				{
					File repositoryDir = request.getRepository().getPath();
					
					if (!repositoryDir.exists())
					{
						onInit=true;
					}
					else
					{
						
						repositoryDir=new File(repositoryDir.getParentFile(), "conf");
						if (!repositoryDir.exists())
						{
							String repositoryPath = VerifierManager.VERIFIERS_TEMP_DIR + getId() +  "/conf";
							repositoryDir = new File(repositoryPath);
							if (!repositoryDir.exists())
							{
								onInit=true;
							}
						}
					}
					
					
				}
				
				
				
				
				// Stored in the field so the outer execute disposes it. Any Throwable from init or
				// execute is logged, and the result then leaves this method as created, with
				// neither success nor error set.
				executer = new SearchQueryExecuter();
				SearchDataResult executerResult = null;
				try
				{
					executer.setDataRequest(request);
					executer.init();
					executer.execute();
					
					executerResult = executer.getDataResult();
				}
				catch (Throwable t)
				{
					log.error("Failed to execute search monitor for query " + request, t);
				}
				if (executerResult!=null )
				{
					// The request's window is copied to the result. Unless
					// monitor.alerts.writer.logtime.writeEndTime is false, the window end also
					// becomes the log time.
					if (request!=null && request.getStartTime() > 0)
					{
						result.setStartTime(request.getStartTime());
						result.setEndTime(request.getEndTime());
						
						if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.alerts.writer.logtime.writeEndTime", true))
						{
							result.setLogTime(request.getEndTime());
						}
						
					}
					
					// Any status other than 1 marks the result as an error without reading the
					// model.
					if (executerResult.getStatus()==1)
					{
						resultModel = executerResult.getResultModel();
						
						// No model counts as zero records and success whatever the rule type.
						if (resultModel==null)
						{
							suc=true;
							result.setSuccess(suc);
							result.setNumberOfRecords(0);
						}
						else
						{
							// Frame-based and last-location runs read from the start. A
							// last-event-only policy without them reads backwards from the end, so
							// the newest events are counted first.
							boolean forward = true;
							if (this.runFromLastLocation || hasTimeFrame)
							{
								resultModel.goStart();
							}
							else if (this.failTaskExecPolicy == LAST_EVENT_ONLY)
							{
								resultModel.goEnd();
								forward = false;
							}
							else
							{
								resultModel.goStart();	
							}
		
							SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
							
							// Reads recordsAmount + 1 events, which is enough to decide either
							// rule.
							opRequest.setNumberOfEvents(getRecordsAmount() + 1);
							SearchDataModelOperationResponse response = forward ?  resultModel.next(opRequest) :  resultModel.prev(opRequest);
							
							
							SearchDataModelEvent[] dataEvents = response.getDataEvents();
							
							
							int num = 0;
							if (dataEvents!=null)
							{
								num = dataEvents.length;
							}
							
							// Rule 0 passes when at most recordsAmount events exist and rule 1
							// when at least that many exist; any other rule type leaves suc false.
							// Example: threshold 5, rule 0, 6 events read gives failure.
							if (ruleType==0)
							{
								suc =  num <= recordsAmount ;
							}
							else if (ruleType==1)
							{	
								suc =  num >= recordsAmount;
							}
							
							// An initialized result records neither success nor a count, which
							// keeps executeResult from firing events on the first run.
							if (onInit)
							{
								result.setInitialized();
							}
							else
							{
								result.setSuccess(suc);
								result.setNumberOfRecords(num);
							}
						}
					}
					else
					{
						log.error("Cannot execute monitor " + this.getName() +" because the search has failed");
						result.setError();
					}
				}
			}
			

			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),"CHANGE","Monitor","MONITORS","finished executing monitor " + this.getName());
			
			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw e;
		}
	}

	
	/**
	 * Adapts the query to the data sources of enclosing multi-verifiers unless its first pipe
	 * segment targets one of the ignored parent sources. A null query skips the ignore check and
	 * is passed to the data sources as is.
	 */
	public String updateSearchQueryWithDataSources(String searchQuery) 
	{
		
		if (searchQuery!=null)
		{
			// Only the text before the first '|' is checked, so an ignored token that appears in a
			// later pipe stage does not stop the rewrite.
			int index=searchQuery.indexOf("|");
			
			String simpleQuery = searchQuery;
			if (index>=0)
			{
				//search only for the first query
				simpleQuery = searchQuery.substring(0,index);
			}
			
			// Default ignore list is logtype.monitor, logtype.executions and logtype.alerts; any
			// match returns the query untouched.
			String[] parentDataSourcesToIgnore = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("monitor.parentDataSourcesToIgnore","logtype.monitor,logtype.executions,logtype.alerts");
			if (ArrayUtils.isNotEmpty(parentDataSourcesToIgnore))
			{
				for (String parentDataSourceToIgnore : parentDataSourcesToIgnore)
				{
					if (StringUtil.isNotEmpty(parentDataSourceToIgnore))
					{
						if (simpleQuery.contains(parentDataSourceToIgnore))
						{
							return searchQuery;
						}
					}
				}
			}
			
		}
		
		VerifierManager mngr=VerifierManager.getInstance();
		Verifier parent=null;
		String verifierId=id;
		
		// Each MultiVerifier ancestor, nearest first, rewrites the query with its data sources, so
		// an outer parent sees the text already changed by inner ones.
		do
		{
			parent=mngr.getParentVerifier(verifierId);
			if (parent!=null && parent instanceof MultiVerifier)
			{
				MultiVerifier multiParent=(MultiVerifier)parent;
				ZalmerioDataSources zalmerioDataSources = multiParent.getDataSources();
				if (zalmerioDataSources!=null)
				{
					searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
				}
				
				verifierId=multiParent.getId();
			}
		}while(parent!=null);
		
		
		return searchQuery;
	}
	
	/**
	 * Merges the base class properties into the given object, or starts from them when none is
	 * given. It then adds the raw configured query, not the expanded one, and the result's start
	 * and end timestamps when they are positive.
	 */
	protected Properties getBaseProperties(VerifierResult result,Properties prop)
	{
		if (prop==null)
		{
			prop=super.getBaseProperties(result);
		}
		else
		{
			prop.putAll(super.getBaseProperties(result));
		}
		
		prop.setProperty("[SEARCH_QUERY]",searchQuery);		
		
		//monitor start and end times
		if  (result instanceof SearchVerifierResult)
		{
			SearchVerifierResult searchResult = (SearchVerifierResult)result;
			if (searchResult.getStartTime() > 0)
			{
				prop.setProperty("[MONITOR_START_TIMESTAMP]", String.valueOf(searchResult.getStartTime()));
			}
			
			if (searchResult.getEndTime() > 0)
			{
				prop.setProperty("[MONITOR_END_TIMESTAMP]", String.valueOf(searchResult.getEndTime()));
			}
		}
	
		return prop;
	}
	
	/**
	 * Runs fail tasks for the events of a failed run according to the fail-task policy and records
	 * how many ran. It also prepares the alert summary first, so every event's properties can
	 * carry the events count.
	 */
	protected void executeEventsBasedFailTasks(VerifierResult result)
	{
		SearchVerifierResult searchVerifierResult = (SearchVerifierResult)result;
		
		int currentNumberOfFailTasks=0;
		
		if (searchVerifierResult.isFailure() && resultModel!=null )
		{
			
			Properties prop=null;
			
			boolean writeAllToWriter = false;
			
			// The field itself is replaced, so the rest of this method, later readers of
			// resultModel and the disposal in execute all work on the converted table model.
			if (resultModel instanceof SearchResultOverTimeDataModel)
			{
				resultModel = ((SearchResultOverTimeDataModel)resultModel).convertOverTimeToTableDataModel();
			}
				
			
			// Summary properties depend on the model type. Table models also have all their events
			// sent to the alert writer. Record models start with null properties, so
			// getDataEventAsProperties creates fresh ones per event.
			if (resultModel instanceof SearchResultOverTimeDataModel)
			{
				prop = getOverTimeEventsProperties(searchVerifierResult,(SearchResultOverTimeDataModel)resultModel);
			}
			else if (resultModel instanceof SearchResultTableDataModel)
			{
				prop = getTableEventsProperties(searchVerifierResult,(SearchResultTableDataModel)resultModel);
				writeAllToWriter=true;
			}
			else if (resultModel instanceof SearchResultTransactionsModel)
			{
				prop = getTransactionEventsProperties(searchVerifierResult,(SearchResultTransactionsModel)resultModel);
			}
			
			prepareAlertSummaryData(searchVerifierResult);
			
			// Policy 1: only the first event runs tasks, without adding it to the summary entity
			// map.
			if (failTaskExecPolicy == 1)
			{
				
				resultModel.goStart();
				SearchDataModelEvent event = resultModel.nextEvent();
				if (event!=null)
				{
					executeEventForDataEventGlobal(searchVerifierResult, prop, event, false, false);
					currentNumberOfFailTasks=1;
				}
				
				if (writeAllToWriter)
				{
					writeAllEventsToWriter(searchVerifierResult, resultModel,prop,currentNumberOfFailTasks);
				}
			}
			else if (failTaskExecPolicy == 2 )
			{
				
				// Policy 2 runs tasks for each event, reading min(100, maxFailTasks) events first
				// and then batches of 100. The limit is checked only after a batch, so a batch
				// always runs in full. Example: maxFailTasks 150 runs 100, then 100 more, and
				// stops at 200.
				int maxFailTasks = VerifiersHelper.getMaxFailTaskExecutions(this);
				int numOfRecordsToRead = 100;
				if (maxFailTasks!=-1)
				{
					if (maxFailTasks < numOfRecordsToRead)
					{				
						numOfRecordsToRead = maxFailTasks;
					}
				}
				
				resultModel.goStart();
				
				SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
				opRequest.setNumberOfEvents(numOfRecordsToRead);
				SearchDataModelOperationResponse response = resultModel.next(opRequest);
				
				
				
				SearchDataModelEvent[] dataEvents = response.getDataEvents();
				while (dataEvents!=null && dataEvents.length > 0)
				{
					SearchDataModelEvent event=null;
					for (int i=0;i<dataEvents.length;i++)
					{
						event = dataEvents[i];
						
						// Each event is added to the summary entities and flagged as a
						// single-event execution.
						executeEventForDataEventGlobal(searchVerifierResult, prop, event, true, true);
						currentNumberOfFailTasks++;					
					}
					
					if (maxFailTasks!=-1 && currentNumberOfFailTasks >= maxFailTasks)
					{
						break;
					}
					
					opRequest.setNumberOfEvents(100);
					response = resultModel.next(opRequest);
					
					dataEvents = response.getDataEvents();
				}
			
				if (writeAllToWriter)
				{
					writeAllEventsToWriter(searchVerifierResult, resultModel,prop,currentNumberOfFailTasks);
				}
				
				
			} 
			else if (this.failTaskExecPolicy  == LAST_EVENT_ONLY)
			{
				// For record models the cursor is cleared and, when some logs have data,
				// restricted to those logs; the filter is removed again after the last event is
				// taken.
				if (resultModel instanceof SearchResultRecordsModel)
				{
					SearchResultRecordsModel recordsModel = ((SearchResultRecordsModel)resultModel);					
					HashSet<String> set = recordsModel.getLogsWithData();
					
					resultModel.clear();
					
					if (set!=null && set.size() > 0)
					{
						recordsModel.setFilterLogsIds(set);
					}
				}
				
				// Table models write all events before the cursor moves to the end, since the
				// writer rewinds to the start itself.
				if (writeAllToWriter)
				{
					writeAllEventsToWriter(searchVerifierResult, resultModel,prop,currentNumberOfFailTasks);
				}
				
				
				
				resultModel.goEnd();
				SearchDataModelEvent event = resultModel.prevEvent();
				if (event!=null || event == null && ruleType==1) //there is an event to execute, or there are no events and that is a candidate for failure
				{
					executeEventForDataEventGlobal(searchVerifierResult, prop, event, false, false);
					currentNumberOfFailTasks=1;
				}
				
				if (resultModel instanceof SearchResultRecordsModel)
				{
					SearchResultRecordsModel recordsModel = ((SearchResultRecordsModel)resultModel);
					recordsModel.setFilterLogsIds(null);
				}
			}
			
		}

		// Both counts are recorded even for successful runs, where the number of fail alerts is 0.
		result.addExtraData("numberOfFailAlerts", currentNumberOfFailTasks);
		result.addExtraData("numberOfEvents", searchVerifierResult.getEventsCount());
	}

	/**
	 * Runs tasks for one event with an entity map holding only that event's values. The summary
	 * map is set aside, replaced by a map built from this event alone, and restored afterwards.
	 * When prepareGlobalEntities is true the event is first added to the summary map.
	 */
	private void executeEventForDataEventGlobal(SearchVerifierResult searchVerifierResult, Properties prop,
			SearchDataModelEvent event, boolean prepareGlobalEntities, boolean forEach) 
	{
		if (prepareGlobalEntities)
		{
			prepareAlertEntetiesData(searchVerifierResult,event);
		}
		
		Map<String, Object> entetiesMap = searchVerifierResult.getEntetiesMap();
		searchVerifierResult.setEntetiesMap(null);
		prepareAlertEntetiesData(searchVerifierResult,event);
		executeEventForDataEvent(event,searchVerifierResult,forEach,prop);
		searchVerifierResult.setEntetiesMap(entetiesMap);
	}

	/**
	 * Streams every event of a failed run to a fresh AlertMonitorWriter in batches of 100 when
	 * alerts and write-all-data are enabled. Each event gets its own entity map, built the same
	 * way as in executeEventForDataEventGlobal, and the writer is closed on both exits.
	 */
	protected void writeAllEventsToWriter(SearchVerifierResult searchVerifierResult, SearchResultDataModel resultModel,
			Properties prop, int currentNumberOfFailTasks) 
	{
		if (searchVerifierResult.isFailure() && writerConfiguration!=null && 
				writerConfiguration.isAlertsEnabled() && 
				writerConfiguration.isComplexWriteAllData())
		{
			long maxCount = -1;
			resultModel.goStart();
			
			// Under last-event-only the final event is left out: with 10 events only the first 9
			// are written, matching the inline reason below.
			if (this.failTaskExecPolicy  == LAST_EVENT_ONLY)
			{
				maxCount = resultModel.eventsCount() -1 ;
			}
				
			
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(100);
			SearchDataModelOperationResponse response = resultModel.next(opRequest);
			
			SearchDataModelEvent[] dataEvents = response.getDataEvents();
			int count=0;

			SearchMonitorWriterTask task = new SearchMonitorWriterTask();
			AlertMonitorWriter alertMonitorWriter = new AlertMonitorWriter(this);
			task.setWriter(alertMonitorWriter);
			
			while (dataEvents!=null && dataEvents.length > 0)
			{
				SearchDataModelEvent event=null;
				
				for (int i=0;i<dataEvents.length;i++)
				{
					if (maxCount>=0 && count>=maxCount) //in order to avoid reading record with zero results
					{
						alertMonitorWriter.close();
						return;
					}
					
					event = dataEvents[i];
					
					prepareAlertEntetiesData(searchVerifierResult,event);
					Map<String, Object> entetiesMap = searchVerifierResult.getEntetiesMap();
					searchVerifierResult.setEntetiesMap(null);
					prepareAlertEntetiesData(searchVerifierResult,event);
					
					writeEventForDataEvent(task,event,searchVerifierResult,true,prop);
					
					searchVerifierResult.setEntetiesMap(entetiesMap);
					
					
					
					count++;
				}
				
				opRequest.setNumberOfEvents(100);
				response = resultModel.next(opRequest);
				
				dataEvents = response.getDataEvents();
			}
			
			alertMonitorWriter.close();
		
		}
	}
	
	/**
	 * Sends one event to a writer task. The result's current event is swapped in while the task
	 * runs and the original is put back afterwards. A null task is replaced by a new
	 * SearchMonitorWriterTask.
	 */
	protected void writeEventForDataEvent(SearchMonitorWriterTask task,SearchDataModelEvent event,SearchVerifierResult result ,boolean forEach,Properties prop)	
	{
		prop = getDataEventAsProperties(event,result,prop);
		SearchDataModelEvent orig = result.getEvent();
		result.setEvent(event);
		
		if (task==null)
		{
			task = new SearchMonitorWriterTask();	
		}
		
		task.setVerifier(this, result);
		
		task.setTaskData(new TaskData(prop));
		
		task.execute();
		
		result.setEvent(orig);	
	}

	/**
	 * Computes the events count and overflow flag, and for record models a combined data
	 * reference, that event properties show as [MONITOR_EVENTS_COUNT] and [MONITOR_DATA_REF]. It
	 * does nothing unless the result failed and alerts are enabled.
	 */
	protected void prepareAlertSummaryData(SearchVerifierResult result) 
	{
		if (result.isFailure() && writerConfiguration!=null && 
				writerConfiguration.isAlertsEnabled())
		{
			long currentNumberOfFailEvents=0;	
			
			if (resultModel instanceof SearchResultRecordsModel)
			{
				// A policy 2 record run reports a count of 1, because each event is handled on its
				// own.
				if (this.failTaskExecPolicy == 2)
				{
					result.setEventsCount(1);
					result.setEventsCountOverflow(false);
				}
				else if (this.failTaskExecPolicy == LAST_EVENT_ONLY)
				{
				
					boolean overflow = false;
					int numOfRecordsToRead = getMaxNumberOfEvents();
					// No event cap means the count is left unset and no reference is built.
					if (numOfRecordsToRead==-1)
					{
						return;
					}
					
					// Reads backwards from the newest event, up to cap + 1, to detect overflow.
					// Example: cap 20 and 25 events give count 20 with overflow, shown as "20+".
					resultModel.goEnd();
					SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
					opRequest.setNumberOfEvents(numOfRecordsToRead + 1);
					SearchDataModelOperationResponse response = resultModel.prev(opRequest);
					
					SearchDataModelEvent[] dataEvents = response.getDataEvents();
					
					List<String> logsIds=null;
					List<DataReference> refs=null;
					
					// A combined reference is built only when more than one event was read; for a
					// single event getRecordEventAsProperties builds a per-record reference
					// instead.
					if (dataEvents!=null && dataEvents.length > 1)
					{
						logsIds = new ArrayList<String>();
						refs = new ArrayList<DataReference>();
					}	
					
					// At most monitor.alerts.writer.maxEventsReferences (default 10) record
					// references go into the combined reference.
					int refsLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.maxEventsReferences", 10);
					while (dataEvents!=null && dataEvents.length > 0)
					{
						SearchDataModelEvent event=null;
						for (int i=0;i<dataEvents.length;i++)
						{
							if (currentNumberOfFailEvents>=numOfRecordsToRead)
							{
								overflow = true;
								break;
							}
							
							event = dataEvents[i];
							
							currentNumberOfFailEvents++;
							
							prepareAlertEntetiesData(result,event);
							
							if (logsIds!=null && logsIds.size() < refsLimit)
							{
								if (event instanceof SearchDataModelRecordEvent)
								{
									SearchResultRecord recResult = ((SearchDataModelRecordEvent) event).getRecResult();
									if (recResult!=null)
									{
										zalmerio.eye.data.Record rec = recResult.getRecord();
										if (rec instanceof LogRecord )
										{
											DataReference dataReference = ((LogRecord)rec).getDataReference();
											
											if (dataReference!=null)
											{
												logsIds.add(recResult.getLogId());
												refs.add(dataReference);
											}
										}
									}
								}
							}
							
						}
						
						
						if (dataEvents.length < opRequest.getNumberOfEvents())
						{
							break;
						}
							
		
						opRequest.setNumberOfEvents(100);
						response = resultModel.prev(opRequest);
						
						
						dataEvents = response.getDataEvents();
						
						
						
					}
					
				
					if (logsIds!=null && !logsIds.isEmpty())
					{
						MultiLogBrowingDataReference logDataReference = new MultiLogBrowingDataReference();
						// The ids and references are added in pairs, so the two arrays stay the
						// same length and aligned by index.
						logDataReference.setIDs(logsIds.toArray(new String[refs.size()]));
						logDataReference.setDataReferences(refs.toArray(new DataReference[refs.size()]));
						result.setEventsDataReference(logDataReference.getKey());
					}
					
					
					
					result.setEventsCount(currentNumberOfFailEvents);
					result.setEventsCountOverflow(overflow);				
				}	
			}
			else //generic data model
			{
				// Generic models under last-event-only collect entities from up to
				// maxEventsEnteties events. When no entity columns are configured, maxEventsCount
				// is used instead, and 0 skips the work. A negative cap reads in batches of 100
				// with no limit.
				if (this.failTaskExecPolicy == LAST_EVENT_ONLY)
				{
					int numOfRecordsToReadForCount = Configuration.getInstance()
												.getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.maxEventsCount", -1);
					
					if (this.writerConfiguration!=null && writerConfiguration.isAlertsEnabled())
					{
						String[] entetiesColumnsOrColumnsToCollect = writerConfiguration.getEntetiesColumnsOrColumnsToCollect();
						if ((entetiesColumnsOrColumnsToCollect!=null && entetiesColumnsOrColumnsToCollect.length > 0) || numOfRecordsToReadForCount!=0)
						{
							int numOfRecordsToRead = Configuration.getInstance()
							.getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.maxEventsEnteties",-1);
							if (entetiesColumnsOrColumnsToCollect==null || entetiesColumnsOrColumnsToCollect.length==0)
							{
								numOfRecordsToRead = numOfRecordsToReadForCount;
							}
							
							if (numOfRecordsToRead ==0) 
							{
								return;
							}
							
							
							resultModel.goStart();
							SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
							opRequest.setNumberOfEvents(numOfRecordsToRead > 0 ? (numOfRecordsToRead + 1) : 100);
							SearchDataModelOperationResponse response = resultModel.next(opRequest);
							
							SearchDataModelEvent[] dataEvents = response.getDataEvents();
							
							int refsLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.maxEventsReferences", 10);
							boolean overflow = false;
							
							while (dataEvents!=null && dataEvents.length > 0)
							{
								SearchDataModelEvent event=null;
								for (int i=0;i<dataEvents.length;i++)
								{
									if (numOfRecordsToRead > 0 && currentNumberOfFailEvents>=numOfRecordsToRead)
									{
										overflow = true;
										break;
									}
									
									event = dataEvents[i];
									
									currentNumberOfFailEvents++;
									
									prepareAlertEntetiesData(result,event);
									
								}
								
								if (dataEvents.length < opRequest.getNumberOfEvents())
								{
									break;
								}
									
				
								opRequest.setNumberOfEvents(100);
								response = resultModel.next(opRequest);
								
								
								dataEvents = response.getDataEvents();
							}
							
							// The reported count comes from the model, not from the loop. Example:
							// 250 events give count 250 with overflow, shown as "250+".
							currentNumberOfFailEvents = resultModel.eventsCount();
							
							result.setEventsCount(currentNumberOfFailEvents);
							result.setEventsCountOverflow(currentNumberOfFailEvents > 100);
						}
					}
				}
				else if (this.failTaskExecPolicy == 2)
				{
					// Policy 2 on a generic model reports at most 100. Example: 250 events give
					// 100 with overflow, shown as "100+".
					long eventsCount = resultModel.eventsCount();
					result.setEventsCount(Math.min(eventsCount, 100));
					result.setEventsCountOverflow(eventsCount > 100);
					System.out.println();
				}
			}
		}
		
	}

	/**
	 * Returns the alert writer's event cap, or -1 when alerts are off or no positive cap is
	 * configured. When both are positive, maxFailTasks replaces the property value even if it is
	 * larger. Example: maxFailTasks 50 and property 20 give 50; property -1 gives -1 whatever
	 * maxFailTasks is.
	 */
	protected int getMaxNumberOfEvents() 
	{
		if (this.writerConfiguration==null || !this.writerConfiguration.isAlertsEnabled())
		{
			return -1;
		}
		
		int maxFailTasks = VerifiersHelper.getMaxFailTaskExecutions(this);
		
		int numOfRecordsToRead = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.maxEventsCount", -1);
		
		if (maxFailTasks>0 && numOfRecordsToRead>0)
		{
			numOfRecordsToRead = maxFailTasks;
		}
		
		if (numOfRecordsToRead <=0)
		{
			numOfRecordsToRead=-1;
		}
		
		return numOfRecordsToRead;
		
	}

	/**
	 * Mirrors the read limit of createSearchDataRequest without the records-amount baseline.
	 * Policy 2 gives min(100, maxFailTasks), or 100 when maxFailTasks is -1; other policies give
	 * the event cap plus one, or -1 when there is no cap.
	 */
	public int getMaxNumberOfFailureEvents() 
	{
		int failTaskExecPolicy = this.getFailTaskExecPolicy();
		
		int recordsAmount = -1;
		if (failTaskExecPolicy == 2)
		{
			int maxFailTasks = VerifiersHelper.getMaxFailTaskExecutions(this);
			int numOfRecordsToRead = 100;
			if (maxFailTasks!=-1)
			{
				if (maxFailTasks < numOfRecordsToRead)
				{				
					numOfRecordsToRead = maxFailTasks;
				}
			}		
			
			if (numOfRecordsToRead>recordsAmount)
			{
				recordsAmount=numOfRecordsToRead;
			}
			
		}
		else
		{
			int maxNumberOfEventsToRead = getMaxNumberOfEvents();
			if (maxNumberOfEventsToRead>0 && maxNumberOfEventsToRead > recordsAmount)
			{
				recordsAmount = maxNumberOfEventsToRead + 1;
			}
		}
		
		
		return recordsAmount;
	}

	/**
	 * Adds one event's values for the configured entity columns to the result's entity map. It
	 * creates the map and the per-column sets on demand. Values are trimmed, and empty ones are
	 * ignored.
	 */
	protected void prepareAlertEntetiesData(SearchVerifierResult  result,SearchDataModelEvent event)
	{
		
		if (event==null || this.writerConfiguration==null || !writerConfiguration.isAlertsEnabled())
		{
			return;
		}
		
		//check for entities
		String[] entetiesColumns = writerConfiguration.getEntetiesColumnsOrColumnsToCollect();
		if (entetiesColumns!=null && entetiesColumns.length > 0)
		{
			Map<String, Object> entetiesMap = result.getEntetiesMap();
			if (entetiesMap==null)
			{
				entetiesMap = new HashMap<String, Object>();
				result.setEntetiesMap(entetiesMap);
			}
			
			for (String entetiesColumn : entetiesColumns)
			{
				Object dataByMeta = event.getDataByMeta(new SearchDataMetaQuery(entetiesColumn));
				if (dataByMeta!=null)
				{
					String str = dataByMeta.toString().trim();
					if (str.length() > 0)
					{
						Set<String> set = null;
						// A non-Set value under the column key is replaced by a new set, which
						// drops the old value.
						Object obj = entetiesMap.get(entetiesColumn);
						if (obj instanceof Set)
						{
							set = (Set<String>)obj;
						}
						else
						{
							set = new HashSet<String>();
							entetiesMap.put(entetiesColumn, set);
						}
						
						// Example: with the default cap of 10, an eleventh distinct host name is
						// not added, but repeats of already stored names do not use up the cap.
						if (set.size() < MAX_ENTETIES_PER_COLUMN)
						{
							set.add(str);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the configured event tasks for one event with that event set on the result, then
	 * restores the previous event. Under positive alert policy 2 it also writes the properties
	 * out.
	 */
	protected void executeEventForDataEvent(SearchDataModelEvent event,SearchVerifierResult result ,boolean forEach,Properties prop)
	{
		prop = getDataEventAsProperties(event,result,prop);
		if (forEach)
		{
			prop.setProperty("[SINGLE_EVENT_EXECUTION]", "true");
		}
		
		SearchDataModelEvent orig = result.getEvent();
		result.setEvent(event);
		executeEventTasks(prop,result);
		result.setEvent(orig);
		
		if (getPositiveAlertPolicy()==2)
		{
			writeProperties(prop);
		}
	}
	
	/**
	 * Starts from the base properties and adds the fields for the event's type. It then appends
	 * the events count, with "+" on overflow (20 with overflow becomes "20+"), and the stored
	 * model key when present. A null event or null meta yields the base properties plus these two.
	 */
	protected Properties getDataEventAsProperties(SearchDataModelEvent event,SearchVerifierResult result ,Properties prop)
	{
		prop = getBaseProperties(result,prop);
		
		if (event!=null)
		{
			SearchDataModelMeta meta = event.getMeta();
			if (meta!=null)
			{
				if (event instanceof SearchDataModelRecordEvent)
				{
					prop = getRecordEventAsProperties(prop,(SearchDataModelRecordEvent)event,meta,result);
				}
				else if (event instanceof SearchResultTableDataRow)
				{
					prop = getTableEventAsProperties(prop,(SearchResultTableDataRow)event,meta);
				}
				else if (event instanceof SearchDataModelSlotEvent)
				{
					prop = getSlotEventAsProperties(prop,(SearchDataModelSlotEvent)event,meta);
				}
				else if (event instanceof SearchDataModelTransactionEvent)
				{
					prop = getTransactionEventAsProperties(prop,(SearchDataModelTransactionEvent)event,meta);
				}
			}
		}
		
		// An events count already present, such as one set from a table events column, is kept.
		if (result.getEventsCount() >=0 && !prop.containsKey("[MONITOR_EVENTS_COUNT]"))
		{
			String eventsCount = String.valueOf(result.getEventsCount());
			if (result.isEventsCountOverflow())
			{
				eventsCount+= "+";
			}
			prop.setProperty("[MONITOR_EVENTS_COUNT]", eventsCount);

		}
		
		if (result.getResultModelDataRepositoryKey()!=null)
		{
			prop.setProperty("[MONITOR_RESULT_KEY]", result.getResultModelDataRepositoryKey());
		}

		return prop;
	}
	
	/**
	 * Turns one log record into properties. Each column becomes "[name]" and dates also get a
	 * "_timestamp" entry. The record is also rendered as one text line, HTML when the link is on,
	 * and as a raw text line. Log name, id, host, apps, folder, path and time are added, then the
	 * event's extra data.
	 */
	protected Properties getRecordEventAsProperties(Properties properties,SearchDataModelRecordEvent event,SearchDataModelMeta meta,SearchVerifierResult verifierResult)
	{		
		Properties result = properties;
		if (result==null)
		{
			result = new Properties();
		}
		
		if (event!=null)
		{
			SearchResultRecord recResult = null;
			zalmerio.eye.data.Record rec = null;
			LogBrowsingManager lbm = null;
			RecordMask mask = null;
			StringBuilder allRecordColumnsAsString = new StringBuilder();
			StringBuilder allRecordColumnsRawAsString = new StringBuilder();
			boolean isUnparsed = false; 
			if (event instanceof SearchDataModelRecordEvent)
			{
				recResult = event.getRecResult();
				if (recResult!=null)
				{
					rec = recResult.getRecord();
					// Records of special type 2 take the joined-fields branch below without column
					// names, and get no [LOG_TIME].
					if (rec!=null && rec.isSpecialType(2))
					{
						isUnparsed=true;
					}
				}
			}
			
			// A summary reference from prepareAlertSummaryData takes priority; a single-record
			// reference is built only when none exists and a writer configuration is present.
			if (verifierResult.getEventsDataReference()!=null)
			{
				result.setProperty("[MONITOR_DATA_REF]",verifierResult.getEventsDataReference());
			}
			
			if (recResult!=null && rec!=null)
			{

				if (writerConfiguration!=null && verifierResult.getEventsDataReference()==null)
				{
					
					if (rec instanceof LogRecord )
					{
						DataReference dataRef = ((LogRecord)rec).getDataReference();
						if (dataRef!=null)
						{
							MultiLogBrowingDataReference logDataReeference = new MultiLogBrowingDataReference();
							logDataReeference.setIDs(new String[]{recResult.getLogId()});
							logDataReeference.setDataReferences(new DataReference[]{dataRef});
							
							result.setProperty("[MONITOR_DATA_REF]",logDataReeference.getKey());
						}
					}								
				}
				
				
				lbm = recResult.getLbm();
				if (lbm!=null)
				{
					mask = lbm.getRecordMask();
					if (mask!=null)
					{
						MaskColumn col = null;
						Object[] fields = rec.getAllFields();
						if (isUnparsed)
						{
							
							// Non-null fields are joined with three spaces; null fields are
							// skipped without leaving a separator.
							for (int i=0;i<fields.length;i++)
							{						
								if (fields[i]!=null)
								{
									if (allRecordColumnsAsString.length()>0)
									{
										allRecordColumnsAsString.append("   ");
										allRecordColumnsRawAsString.append("   ");
									}
									allRecordColumnsAsString.append(fields[i]);
									
									allRecordColumnsRawAsString.append(fields[i]);
								}
							}
						}
						else
						{
							// Only fields that have a mask column appear. Example: level ERROR and
							// msg x give "[ level ] ERROR   [ msg ] x" in both strings, plus
							// [level] and [msg] properties.
							for (int i=0;i<fields.length;i++)
							{						
								col = mask.getMaskColumn(i);
								
								if (col!=null)
								{
									Object obj = col.format(rec.getFieldAt(i));
																		
									result.setProperty("[" + col.getName() + "]",obj==null ? "" : obj.toString());
									
									if (i>0)
									{
										allRecordColumnsAsString.append("   ");
										allRecordColumnsRawAsString.append("   ");
									}
									
									allRecordColumnsAsString.append("[ ").append(col.getName()).append(" ] ").append(col.format(rec.getFieldAt(i)));
									
									allRecordColumnsRawAsString.append("[ ").append(col.getName()).append(" ] ").append(col.format(rec.getFieldAt(i)));
									
									if (col.getType().equals("date") && rec.getFieldAt(i)!=null && rec.getFieldAt(i) instanceof Date)
									{
										result.setProperty("[" + col.getName() + "_timestamp]",String.valueOf(((Date)rec.getFieldAt(i)).getTime()));
									}
								}
							
							}
						}
						
						
						// Each of these keys is always present, as an empty string when the event
						// has no such value.
						updateEventExt(result,event,"[LOG_NAME]", SearchConstants.LOG_EXT_QUERY);
						updateEventExt(result,event,"[LOG_ID]", SearchConstants.LOG_ID_EXT_QUERY);
						updateEventExt(result,event,"[HOST_NAME]", SearchConstants.HOST_EXT_QUERY);
						updateEventExt(result,event,"[APPS_NAME]", SearchConstants.APPS_EXT_QUERY);
						updateEventExt(result,event,"[FOLDER_NAME]", SearchConstants.FOLDER_EXT_QUERY);
						
						
						
						String logPath = logsToPaths == null ? null : logsToPaths.get(lbm.getId());
						
						// Path lookup falls back from the module path to the log's name; the value
						// found is cached per log id, and a null name ends up as an empty
						// [LOG_PATH].
						if (logPath==null)
						{
							logPath = ModuleMembersUtil.getPathToRoot(lbm.getId());
							if (logPath==null)
							{
								logPath=lbm.getName();
							}
				
							if (logsToPaths==null)
							{
								logsToPaths=new HashMap<String, String>();
							}
							
							logsToPaths.put(lbm.getId(), logPath);
						}				
						
						
						if (logPath==null)
						{
							logPath="";
						}
						result.setProperty("[LOG_PATH]", logPath);
						
						// Only the display string gets the context suffix, for example " (Log
						// Path:/apps/web ,Host: h1)". Host and apps are added only when non-empty.
						if (allRecordColumnsAsString.length()>0)
						{
							allRecordColumnsAsString.append(" (").append("Log Path").append(":").append(logPath);
							String host = result.getProperty("[HOST_NAME]", "");
							if (host!=null && host.length() > 0)
							{
								allRecordColumnsAsString.append(" ," + "Host" + ": ").append(host);
							}
							
							String apps = result.getProperty("[APPS_NAME]", "");
							if (apps!=null && apps.length() > 0)
							{
								allRecordColumnsAsString.append(" ," + "Apps" + ": ").append(apps);
							}
							

							allRecordColumnsAsString.append(")");
						}						
												
						String searchVerifierLinkStr = "";
						// With the link enabled, the display string is HTML-encoded and placed
						// after the link markup, and the body is flagged as HTML; the raw string
						// stays unencoded.
						if (this.SHOW_LINK_FOR_ALL && (!this.SHOW_LINK_PER_MONITOR || this.isShowLink()))
						{
							searchVerifierLinkStr = getMailLinkHtml(verifierResult);
							if (allRecordColumnsAsString.length()>0)
							{
								String encodedRecordColumns = WebUtil.doHTMLEncoding(allRecordColumnsAsString.toString());
								allRecordColumnsAsString.setLength(0);
								allRecordColumnsAsString.append(searchVerifierLinkStr).append("<br><br>").append(encodedRecordColumns);
								
								result.setProperty("[SEND_BODY_AS_HTML]", "true");
							}
						}						
						
						result.setProperty("[LOG_ALL_RECORD_COLUMNS]",allRecordColumnsAsString.toString());
						result.setProperty("[LOG_ALL_RECORD_COLUMNS_RAW]",allRecordColumnsRawAsString.toString());
						
						// The search link URL is always set, whatever the show-link settings are.
						result.setProperty("[SEARCH_LINK]",getMailLinkUrl(verifierResult,true));
						
						// [LOG_TIME] uses the mask's date column formatted by that column. The
						// timestamp variant assumes the field holds a Date.
						col = mask.getMaskColumn(mask.getDateColumnIndex());
						if (col!=null && col.getType().equals("date") && !isUnparsed)
						{
							Object obj = col.format(rec.getFieldAt(mask.getDateColumnIndex()));
							result.setProperty("[LOG_TIME]",obj==null ? "" : obj.toString());
							Date d = (Date)rec.getFieldAt(mask.getDateColumnIndex());
							if (d!=null)
							{
								result.setProperty("[LOG_TIME_timestamp]",String.valueOf(d.getTime()));
							}
						}
					}
				}
				
				//add all event extra data
				HashMap extData = event.getExtData();
				// Extra data is copied last, so its keys overwrite any property of the same name
				// set above.
				if (extData!=null && extData.size() > 0)
				{
					Iterator it = extData.entrySet().iterator();
					Map.Entry entry=null;
					Object entryKey=null;
					Object entryValue=null;
					
					while (it.hasNext())
					{
						entry=(Map.Entry)it.next();
						entryKey=entry.getKey();
						entryValue = entry.getValue();
						result.setProperty(entryKey.toString(),entryValue == null ? "" : entryValue.toString());
					}
				}
				
			}
		}
		
		return result;
	}

	/**
	 * Sets one property from an event query, using an empty string when there is no value so
	 * templates always find the key.
	 */
	protected void updateEventExt(Properties properties, SearchDataModelRecordEvent event, String propName, SearchDataMetaQuery metaQuery) 
	{
		Object obj = event.getDataByMeta(metaQuery);
		if (obj!=null)
		{
			properties.setProperty(propName,obj.toString());
		}
		else
		{
			properties.setProperty(propName, "");
		}
	}
	
	/**
	 * Turns one over-time slot into properties. Each column becomes "[name]" with numbers
	 * formatted to two decimals. A raw "[ name ] value" line is added, and [SLOT_START_TIME] is
	 * formatted with DateUtil.sdf.
	 */
	protected Properties getSlotEventAsProperties(Properties properties,SearchDataModelSlotEvent event,SearchDataModelMeta meta)
	{		
		Properties result = properties;
		if (result==null)
		{
			result = new Properties();
		}
		
		if (event!=null && meta!=null)
		{
			SearchDataMetaColumnInfo[] columns = meta.getColumns();
			if (columns!=null && columns.length > 0)
			{
				SearchDataMetaColumnInfo column=null;
				String value=null;
				String allRecordColumnsRawAsString="";
				for (int i=0;i<columns.length;i++)
				{
					column = columns[i];
					Object obj = event.getValueAt(i);
					if (obj instanceof Number)
					{
						obj = DEFAULT_NUMBER_FORMAT.format(((Number)obj).doubleValue());
					}
					
					value = obj.toString();
					
					result.setProperty("[" + column.getColumnName() + "]",value);
					
					if (i> 0)
					{
						allRecordColumnsRawAsString+="   ";
					}
					
					
					
					allRecordColumnsRawAsString+="[ " + column.getColumnName() + " ] " + value;
				}
				
				
				result.setProperty("[LOG_ALL_RECORD_COLUMNS_RAW]",allRecordColumnsRawAsString);
			}
			
			Date startDate = new Date(event.getStartTime());
			String startDateStr = DateUtil.sdf.format(startDate);
			result.setProperty("[SLOT_START_TIME]", startDateStr);
		}
		
		return result;
	}	
	
	/**
	 * Turns one table row into properties and appends the row to the [ALL_TABLE_CSV] text kept in
	 * the same Properties object. It also takes the data reference, events count and time range
	 * from the first "events" column, if any.
	 */
	protected Properties getTableEventAsProperties(Properties properties,SearchResultTableDataRow event,SearchDataModelMeta meta)
	{		
		Properties result = properties;
		if (result==null)
		{
			result = new Properties();
		}
		
		if (event!=null && meta!=null)
		{
			SearchDataMetaColumnInfo[] columns = meta.getColumns();
			if (columns!=null && columns.length > 0)
			{
				SearchDataMetaColumnInfo column=null;
				String value=null;
				StringBuilder allRecordColumnsRawAsString = new StringBuilder();
				
				// The first row seen writes the header. Example: columns host,count and rows a,3
				// then b,5 accumulate "host,count\na,3\nb,5\n" when the same Properties object is
				// passed for both rows.
				String originalCSVData = result.getProperty("[ALL_TABLE_CSV]"); 
				
				boolean hasOriginalCSVData = StringUtil.isNotEmpty(originalCSVData);
				
				StringJoiner columnValuesForCSV = new StringJoiner(",");
				StringJoiner columnNames = new StringJoiner(",");
				

				for (int i=0;i<columns.length;i++)
				{
					
					column = columns[i];
					Object obj = event.getValueAt(i);
					if (obj instanceof Number)
					{
						obj = DEFAULT_NUMBER_FORMAT.format(((Number)obj).doubleValue());
					}
					
					value = "";
					if (obj!=null)
					{
						value = obj.toString();	
					}
										
					result.setProperty("[" + column.getColumnName() + "]",value);
		
					if (i> 0)
					{
						allRecordColumnsRawAsString.append("   ");
					}
										
					allRecordColumnsRawAsString.append("[ ").append(column.getColumnName()).append(" ] ").append(value);
					
					if (!hasOriginalCSVData)
					{
						//create the headers for the CSV
						columnNames.add(column.getColumnName());
					}

					columnValuesForCSV.add(value);
					
						
				}
								
				if (!hasOriginalCSVData)
				{
					originalCSVData = columnNames.toString() + "\n";
				}
				
				result.setProperty("[LOG_ALL_RECORD_COLUMNS_RAW]",allRecordColumnsRawAsString.toString());
				result.setProperty("[ALL_TABLE_CSV]", originalCSVData + columnValuesForCSV.toString() + "\n");

			}
		}
		
		
		//handle events count storage
		if (meta!=null)
		{
			SearchDataMetaColumnInfo[] columns = meta.getColumns();
			if (columns!=null)
			{
				for (SearchDataMetaColumnInfo column : columns)
				{
					// Only the first column typed "events" (case-insensitive) is used, and the
					// method returns right after it. Its count set here is kept by
					// getDataEventAsProperties.
					if (column.getColumnType()!=null && column.getColumnType().equalsIgnoreCase("events"))
					{
						SearchDataMetaQuery metaQuery = column.getMetaQuery();
						Object dataByMeta = event.getDataByMeta(metaQuery);
						if (dataByMeta instanceof SearchDataComputationEventsWrapper)
						{
							SearchDataComputationEventsWrapper eventsWrapper = ((SearchDataComputationEventsWrapper)dataByMeta);
							DataReference multiReference = eventsWrapper.getMultiReference();
							
							if (multiReference != null)
							{
								result.setProperty("[MONITOR_DATA_REF]" , multiReference.getKey());
							}
					
							if (eventsWrapper.getEventsCount() >0)
							{
								result.setProperty("[MONITOR_EVENTS_COUNT]" , String.valueOf(eventsWrapper.getEventsCount()));
							}
							
							if (eventsWrapper.getStartTime() > 0)
							{
								// These two keys carry no brackets, unlike the other keys in this
								// method.
								result.setProperty("monitorStartTime" , String.valueOf(eventsWrapper.getStartTime()));
							}
							if (eventsWrapper.getEndTime() > 0)
							{
								result.setProperty("monitorEndTime" , String.valueOf(eventsWrapper.getEndTime()));
							}
							
	
						}
						
						return result;
					}
				}
			}
		}
		
		return result;
	}	
	
	/**
	 * Turns one transaction into properties. For each node it adds the start and end time, both
	 * formatted and in ms, and the events count. Each ordered pair of distinct nodes gets an edge
	 * time, for example "[login->pay_TIME]" and "[login->pay_TIME_MS]". Totals for the whole
	 * transaction follow.
	 */
	protected Properties getTransactionEventAsProperties(Properties properties,SearchDataModelTransactionEvent event,SearchDataModelMeta meta)
	{		
		Properties result = properties;
		if (result==null)
		{
			result = new Properties();
		}
		
		if (event!=null && meta!=null)
		{
			// The meta is assumed to be transaction meta; a SearchDataModelTransactionEvent is
			// expected to carry it.
			SearchDataModelTransactionsMeta transactionMeta = (SearchDataModelTransactionsMeta)meta;
			List nodesMetaList = transactionMeta.getNodesMetaList();
			if (nodesMetaList!=null)
			{
				SearchDataModelNodeMeta nodeMeta = null;
				String nodeName = null;
				SearchDataMetaQuery metaQuery = null;
				Object data = null;
				
				for (int i=0;i<nodesMetaList.size();i++)
				{
					nodeMeta = (SearchDataModelNodeMeta)nodesMetaList.get(i);
					nodeName = nodeMeta.getNodeName();
					
					//start time
					metaQuery = new SearchDataMetaQuery();
					// One query object is reused, with only its column name changed, for each
					// per-node and per-edge lookup.
					metaQuery.setColumnName(nodeName + " starttime");
					data = event.getDataByMeta(metaQuery);
					if (data!=null)
					{
						// A value of an unexpected type is skipped: the cast fails inside the try,
						// and the property is left out.
						try
						{
							long nodeStartTime = ((Long)data).longValue();
							String nodeStartTimeStr = DateUtil.sdf.format(new Date(nodeStartTime));
							result.setProperty("[" + nodeName + "_START_TIME" + "]", nodeStartTimeStr);
							result.setProperty("[" + nodeName + "_START_TIME_timestamp" + "]", String.valueOf(nodeStartTime));
						}
						catch (Exception e)
						{
						}
					}

					//end time
					metaQuery.setColumnName(nodeName + " endtime");
					data = event.getDataByMeta(metaQuery);
					if (data!=null)
					{
						try
						{
							long nodeEndTime = ((Long)data).longValue();
							String nodeEndTimeStr = DateUtil.sdf.format(new Date(nodeEndTime));
							result.setProperty("[" + nodeName + "_END_TIME" + "]", nodeEndTimeStr);
							result.setProperty("[" + nodeName + "_END_TIME_timestamp" + "]", String.valueOf(nodeEndTime));
						}
						catch (Exception e)
						{
						}
					}

					//events count
					metaQuery.setColumnName(nodeName + " eventscount");
					data = event.getDataByMeta(metaQuery);
					if (data!=null)
					{
						try
						{
							int nodeEventsCount = ((Integer)data).intValue();
							result.setProperty("[" + nodeName + "_EVENTS_COUNT" + "]", String.valueOf(nodeEventsCount));
						}
						catch (Exception e)
						{
						}
					}
					
					//edges time
					for (int j=0;j<nodesMetaList.size();j++)
					{
						if (j==i)
						{
							continue;
						}
						
						SearchDataModelNodeMeta targetNodeMeta = (SearchDataModelNodeMeta)nodesMetaList.get(j);
						String targetNodeName = targetNodeMeta.getNodeName();
						metaQuery.setColumnName(nodeName + "->" + targetNodeName + " time");
						data = event.getDataByMeta(metaQuery);
						if (data!=null)
						{
							try
							{
								long edgeTime = ((Long)data).longValue();
								String edgeTimeStr = DateUtil.formatTime(edgeTime);
								result.setProperty("[" + nodeName + "->" + targetNodeName + "_TIME" + "]", edgeTimeStr);
								result.setProperty("[" + nodeName + "->" + targetNodeName + "_TIME_MS" + "]", String.valueOf(edgeTime));
							}
							catch (Exception e)
							{
							}
						}
					}
					
				}
			}
			
			
			long  transactionTime = event.getTransactionTime();
			String transactionTimeStr =  DateUtil.formatTime(transactionTime);
			result.setProperty("[TRANSACTION_TIME" + "]", transactionTimeStr);
			result.setProperty("[TRANSACTION_TIME_MS" + "]", String.valueOf(transactionTime));
			
			
			long transactionStartTime = event.getStartTime();
			String transactionStartTimeStr = DateUtil.sdf.format(new Date(transactionStartTime));
			result.setProperty("[TRANSACTION_START_TIME" + "]", transactionStartTimeStr);
			result.setProperty("[TRANSACTION_START_TIME_timestamp" + "]", String.valueOf(transactionStartTime));
		
			long transactionEndTime = event.getEndTime();
			String transactionEndTimeStr = DateUtil.sdf.format(new Date(transactionEndTime));
			result.setProperty("[TRANSACTION_END_TIME" + "]", transactionEndTimeStr);
			result.setProperty("[TRANSACTION_END_TIME_timestamp" + "]", String.valueOf(transactionEndTime));
				
						
			// The average comes from the meta, that is the whole model, and is rounded to whole
			// ms.
			long transactionAverageTime = Math.round(transactionMeta.getAverageTime());
			String transactionAverageTimeStr =  DateUtil.formatTime(transactionAverageTime);
			result.setProperty("[TRANSACTION_AVERAGE_TIME" + "]", transactionAverageTimeStr);
			result.setProperty("[TRANSACTION_AVERAGE_TIME_MS" + "]", String.valueOf(transactionAverageTime));
			
			
			int eventsCount = event.getEventsCount();
			result.setProperty("[TRANSACTION_EVENTS_COUNT" + "]", String.valueOf(eventsCount));
		}
		
		return result;
	}
	
	/**
	 * Renders the over-time model as an HTML table with a Time column and substitutes it into the
	 * "SearchVerifierMailTaskOverTime" template, together with the optional link. A missing
	 * template or missing columns yields empty properties.
	 */
	protected Properties getOverTimeEventsProperties(SearchVerifierResult verifierResult,SearchResultOverTimeDataModel resultModel)
	{
		Properties prop = new Properties();
		
		SearchDataModelMeta meta = resultModel.getMetaData();
		if (meta!=null)
		{
			SearchDataMetaColumnInfo[] columns = meta.getColumns();
			if (columns!=null && columns.length > 0)
			{
							
				SearchDataMetaColumnInfo column=null;
				
				String tableUiTempalte = VerifiersHelper.getSearchVerifierUiTemplate("SearchVerifierMailTaskOverTime");
				if (tableUiTempalte!=null && tableUiTempalte.length() > 0)
				{
					StringBuffer tableHtml = new StringBuffer();
					tableHtml.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
					tableHtml.append("<tr>");				
					
					tableHtml.append("<td class=\"SEARCH_MAIN_TABLE_DATA_GENERAL_HEADER_CELL\">Time</td>");
					
					for (int i=0;i<columns.length;i++)
					{
						column = columns[i];
	
						String className = "SEARCH_MAIN_TABLE_DATA_GENERAL_HEADER_CELL";
						
						if (i == (columns.length-1))
						{
							className = "SEARCH_MAIN_TABLE_DATA_GENERAL_HEADER_RIGHT_CELL";
						}
						
						tableHtml.append("<td class=\"").append(className).append("\">").append(column.getColumnName()).append("</td>");
					}
					
					tableHtml.append("</tr>");				
					
					List slots = resultModel.getSlots();
					SearchDataModelSlotEvent slot=null;
					
					String rowClassName = null;
					
					// Rows stop at MAX_NUMBER_OF_ROWS unless it is -1. Even row indexes get the
					// colored style, so the first row is colored.
					for (int i=0;i<slots.size() && (MAX_NUMBER_OF_ROWS==-1 || i < MAX_NUMBER_OF_ROWS);i++)
					{
						slot = (SearchDataModelSlotEvent)slots.get(i);
						
						if ( i % 2 == 0 )
						{
							rowClassName = "SEARCH_MAIN_TABLE_DATA_COLORED_ROW";
						}
						else
						{
							rowClassName = "SEARCH_MAIN_TABLE_DATA_REGULAR_ROW";
						}
						
						tableHtml.append("<tr class=\"").append(rowClassName).append("\">");
						
						Date startDate = new Date(slot.getStartTime());	
						String startDateStr = DateUtil.sdf.format(startDate);
						
						
						String timeClassName = "";
						if (i == (slots.size()-1))
						{
							timeClassName = "SEARCH_MAIN_TABLE_DATA_GENERAL_BOTTOM_CELL";
						}
						else
						{
							timeClassName = "SEARCH_MAIN_TABLE_DATA_GENERAL_CELL";
						}
						
						tableHtml.append("<td class=\"").append(timeClassName).append("\">").append(startDateStr).append("</td>");

						for (int j=0;j<columns.length;j++)
						{							
							String value="";
							
							Object obj = slot.getValueAt(j);
							if (obj instanceof Number)
							{
								obj = DEFAULT_NUMBER_FORMAT.format(((Number)obj).doubleValue());
							}
							
							value = obj.toString();
							
							// Cell values are HTML-encoded; header cells use the column names as
							// they are.
							value = WebUtil.doHTMLEncoding(value);
							
							boolean isLastColumn = j==(columns.length-1);
							// The last rendered row gets bottom-edge styles. Example: with a cap
							// of 100 and 250 slots, index 99 is styled as the bottom row.
							boolean isLastRow = i == (slots.size()-1)  ||  i == (MAX_NUMBER_OF_ROWS-1);
							
							String className = "";							
							if (isLastColumn)
							{
								if (isLastRow)
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_BOTTOM_RIGHT_CELL";
								}
								else
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_RIGHT_CELL";
								}
								
							}
							else
							{
								if (isLastRow)
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_BOTTOM_CELL";
								}
								else
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_CELL";
								}
							}
							
												
							
								tableHtml.append("<td class=\"").append(className).append("\">").append(value).append("</td>");
						}
						
						tableHtml.append("</tr>");	
					}
					
					tableHtml.append("</table>");
	
					// The template placeholder is replaced by the table, then the link placeholder
					// by the link HTML or an empty string.
					tableUiTempalte = ZalmerioUtil.replaceAll(tableUiTempalte, "[SEARCH_VERIFIER_OVER_TIME]", tableHtml.toString());
					
					
					String searchVerifierLinkStr = "";
					if (this.SHOW_LINK_FOR_ALL && (!this.SHOW_LINK_PER_MONITOR || this.isShowLink()))
					{
						searchVerifierLinkStr = getMailLinkHtml(verifierResult);
					}
					
					tableUiTempalte = ZalmerioUtil.replaceAll(tableUiTempalte, "[SEARCH_VERIFIER_LINK]", searchVerifierLinkStr);
					
					
					prop.setProperty("[LOG_ALL_RECORD_COLUMNS]",tableUiTempalte);
					prop.setProperty("[SEND_BODY_AS_HTML]", "true");
				}
			}
			
		}
		
		return prop;
	}
	
	
	/**
	 * Same rendering as getOverTimeEventsProperties for table models, using the
	 * "SearchVerifierMailTaskTable" template. There is no Time column, and null cells become empty
	 * strings.
	 */
	protected Properties getTableEventsProperties(SearchVerifierResult verifierResult,SearchResultTableDataModel resultModel)
	{
		Properties prop = new Properties();
		
		SearchDataModelMeta meta = resultModel.getMetaData();
		if (meta!=null)
		{
			SearchDataMetaColumnInfo[] columns = meta.getColumns();
			if (columns!=null && columns.length > 0)
			{
							
				SearchDataMetaColumnInfo column=null;
				
				String tableUiTempalte = VerifiersHelper.getSearchVerifierUiTemplate("SearchVerifierMailTaskTable");
				if (tableUiTempalte!=null && tableUiTempalte.length() > 0)
				{
					StringBuffer tableHtml = new StringBuffer();
					tableHtml.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
					tableHtml.append("<tr>");				
					
					for (int i=0;i<columns.length;i++)
					{
						column = columns[i];
	
						String className = "SEARCH_MAIN_TABLE_DATA_GENERAL_HEADER_CELL";
						
						if (i == (columns.length-1))
						{
							className = "SEARCH_MAIN_TABLE_DATA_GENERAL_HEADER_RIGHT_CELL";
						}
						
						tableHtml.append("<td class=\"").append(className).append("\">").append(column.getColumnName()).append("</td>");
					}
					
					tableHtml.append("</tr>");				
					
					List rows = resultModel.getRows();
					SearchResultTableDataRow row=null;
					
					String rowClassName = null;
					
					for (int i=0;i<rows.size() && (MAX_NUMBER_OF_ROWS==-1 || i < MAX_NUMBER_OF_ROWS);i++)
					{
						row = (SearchResultTableDataRow)rows.get(i);
						
						if ( i % 2 == 0 )
						{
							rowClassName = "SEARCH_MAIN_TABLE_DATA_COLORED_ROW";
						}
						else
						{
							rowClassName = "SEARCH_MAIN_TABLE_DATA_REGULAR_ROW";
						}
						
						tableHtml.append("<tr class=\"").append(rowClassName).append("\">");

						for (int j=0;j<columns.length;j++)
						{
							String value="";
							
							Object obj = row.getValueAt(j);
							
							if (obj==null)
							{
								obj="";
							}
							
							if (obj instanceof Number)
							{
								obj = DEFAULT_NUMBER_FORMAT.format(((Number)obj).doubleValue());
							}
							
							value = obj.toString();
							
							value = WebUtil.doHTMLEncoding(value);
							
							boolean isLastColumn = j==(columns.length-1);
							boolean isLastRow = i == (rows.size()-1)  ||  i == (MAX_NUMBER_OF_ROWS-1);
							
							String className = "";							
							if (isLastColumn)
							{
								if (isLastRow)
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_BOTTOM_RIGHT_CELL";
								}
								else
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_RIGHT_CELL";
								}
								
							}
							else
							{
								if (isLastRow)
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_BOTTOM_CELL";
								}
								else
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_CELL";
								}
							}
							
												
							
								tableHtml.append("<td class=\"").append(className).append("\">").append(value).append("</td>");
						}
						
						tableHtml.append("</tr>");	
					}
					
					tableHtml.append("</table>");
	
					tableUiTempalte = ZalmerioUtil.replaceAll(tableUiTempalte, "[SEARCH_VERIFIER_TABLE]", tableHtml.toString());
					
					
					String searchVerifierLinkStr = "";
					if (this.SHOW_LINK_FOR_ALL && (!this.SHOW_LINK_PER_MONITOR || this.isShowLink()))
					{
						searchVerifierLinkStr = getMailLinkHtml(verifierResult);
					}
					
					tableUiTempalte = ZalmerioUtil.replaceAll(tableUiTempalte, "[SEARCH_VERIFIER_LINK]", searchVerifierLinkStr);
					
					
					prop.setProperty("[LOG_ALL_RECORD_COLUMNS]",tableUiTempalte);
					prop.setProperty("[SEND_BODY_AS_HTML]", "true");
				}
			}
			
		}
		
		return prop;
	}
	
	/**
	 * Same rendering for transaction models, using the "SearchVerifierMailTaskTransaction"
	 * template. It has five fixed columns: start, end, duration, key and events count.
	 */
	protected Properties getTransactionEventsProperties(SearchVerifierResult verifierResult,SearchResultTransactionsModel resultModel)
	{
		Properties prop = new Properties();
		
		SearchDataModelMeta meta = resultModel.getMetaData();
		SearchDataModelTransactionsMeta transactionMeta = null;
		if (meta instanceof SearchDataModelTransactionsMeta)
		{
			transactionMeta = (SearchDataModelTransactionsMeta)meta;
		}
		if (transactionMeta!=null)
		{
			String[] columns = new String [] {"Start Time","End Time","Duration","Key","Events Count"};
			if (columns!=null && columns.length > 0)
			{
							
				String column="";
				
				String tableUiTempalte = VerifiersHelper.getSearchVerifierUiTemplate("SearchVerifierMailTaskTransaction");
				if (tableUiTempalte!=null && tableUiTempalte.length() > 0)
				{
					StringBuffer tableHtml = new StringBuffer();
					tableHtml.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
					tableHtml.append("<tr>");				
					
					for (int i=0;i<columns.length;i++)
					{
						column = columns[i];
	
						String className = "SEARCH_MAIN_TABLE_DATA_GENERAL_HEADER_CELL";
						
						if (i == (columns.length-1))
						{
							className = "SEARCH_MAIN_TABLE_DATA_GENERAL_HEADER_RIGHT_CELL";
						}
						
						tableHtml.append("<td class=\"").append(className).append("\">").append(column).append("</td>");
					}
					
					tableHtml.append("</tr>");				
					
					List transactions = resultModel.getTransactions();
					SearchDataModelTransactionEvent transaction=null;
					
					String rowClassName = null;
					
					for (int i=0;i<transactions.size() && (MAX_NUMBER_OF_ROWS==-1 || i < MAX_NUMBER_OF_ROWS);i++)
					{
						transaction = (SearchDataModelTransactionEvent)transactions.get(i);
						
						if ( i % 2 == 0 )
						{
							rowClassName = "SEARCH_MAIN_TABLE_DATA_COLORED_ROW";
						}
						else
						{
							rowClassName = "SEARCH_MAIN_TABLE_DATA_REGULAR_ROW";
						}
						
						tableHtml.append("<tr class=\"").append(rowClassName).append("\">");
						
						for (int j=0;j<columns.length;j++)
						{
							String value="";
							Object obj=null;
							
							// The column index picks the field: times are formatted with
							// DateUtil.sdf and the duration with DateUtil.formatTime. The events
							// count goes through the number format, so 5 becomes "5".
							if (j==0)
							{
								//start time
								Date startTime = new Date(transaction.getStartTime()); 
								obj = DateUtil.sdf.format(startTime);
							}
							else if (j==1)
							{
								//end time
								Date endTime = new Date(transaction.getEndTime()); 
								obj = DateUtil.sdf.format(endTime);
							}
							else if (j==2)
							{
								//duration
								long duration = transaction.getTransactionTime();
								obj = DateUtil.formatTime(duration);
							}
							else if (j==3)
							{
								//key
								obj = transaction.getKey();
							}
							else if (j==4)
							{
								//events count
								obj = transaction.getEventsCount();
							}
							
							
							if (obj instanceof Number)
							{
								obj = DEFAULT_NUMBER_FORMAT.format(((Number)obj).doubleValue());
							}
							
							
							
							if (obj==null)
							{
								obj="";
							}
							
							
							value = obj.toString();
							
							value = WebUtil.doHTMLEncoding(value);
							
							boolean isLastColumn = j==(columns.length-1);
							boolean isLastRow = i == (transactions.size()-1)  ||  i == (MAX_NUMBER_OF_ROWS-1);
							
							String className = "";							
							if (isLastColumn)
							{
								if (isLastRow)
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_BOTTOM_RIGHT_CELL";
								}
								else
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_RIGHT_CELL";
								}
								
							}
							else
							{
								if (isLastRow)
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_BOTTOM_CELL";
								}
								else
								{
									className = "SEARCH_MAIN_TABLE_DATA_GENERAL_CELL";
								}
							}
							
												
							
								tableHtml.append("<td class=\"").append(className).append("\">").append(value).append("</td>");
						}
						
						tableHtml.append("</tr>");	
					}
					
					tableHtml.append("</table>");
	
					tableUiTempalte = ZalmerioUtil.replaceAll(tableUiTempalte, "[SEARCH_VERIFIER_TABLE]", tableHtml.toString());
					
					
					String searchVerifierLinkStr = "";
					if (this.SHOW_LINK_FOR_ALL && (!this.SHOW_LINK_PER_MONITOR || this.isShowLink()))
					{
						searchVerifierLinkStr = getMailLinkHtml(verifierResult);
					}
					
					tableUiTempalte = ZalmerioUtil.replaceAll(tableUiTempalte, "[SEARCH_VERIFIER_LINK]", searchVerifierLinkStr);
					
					
					prop.setProperty("[LOG_ALL_RECORD_COLUMNS]",tableUiTempalte);
					prop.setProperty("[SEND_BODY_AS_HTML]", "true");
				}
			}
			
		}
		
		return prop;
	}
	
	/**
	 * Wraps the result URL in two table rows of HTML for mail templates; an empty or null URL
	 * gives an empty string.
	 */
	protected String getMailLinkHtml(SearchVerifierResult verifierResult) 
	{
		StringBuffer searchVerifierLinkBuffer = new StringBuffer();
		
		String url = getMailLinkUrl(verifierResult,true);
		if (url==null || url.length()==0)
		{
			return "";
		}
		
		searchVerifierLinkBuffer.append("<tr height=\"10px\">");
		searchVerifierLinkBuffer.append("<td>");
		searchVerifierLinkBuffer.append("Please find below a summary of the monitor result, to view to the complete result in ZalmeRio, <a href=\"").append(url).append("\">click here</a>");
		searchVerifierLinkBuffer.append("</td>");
		searchVerifierLinkBuffer.append("</tr>");
		searchVerifierLinkBuffer.append("<tr><td>&nbsp;</td></tr>");
		
		return searchVerifierLinkBuffer.toString();
	}

	/**
	 * Example: id m1, start 1000, end 2000 produce
	 * "search/view/reLoadSearchModel.jsp?verifierId=m1&startTime=1000&endTime=2000&roundCustomDates=true&resultId=...".
	 * It has the mail base URL in front when requested. If either time is -1, only the verifierId
	 * parameter is added.
	 */
	public String getMailLinkUrl(SearchVerifierResult verifierResult,boolean addBaseUrl) 
	{
		String url = addBaseUrl ? WebUtil.getMailBaseUrl() : "";
		url+= "search/view/reLoadSearchModel.jsp?verifierId=" + this.getId();
		
		
		long startTime = verifierResult.getStartTime();
		long endTime = verifierResult.getEndTime();
		
		if (startTime != -1 && endTime != -1)
		{
			url+= ("&startTime=" + startTime);
			url+= ("&endTime=" + endTime);
			url+= "&roundCustomDates=true";
			
			url += "&resultId=" + verifierResult.getResultId();
		}
		
		return url;
	}
	
	/**
	 * Adds the search attributes to the base element. getOwnerDisplay falls back to the owner, so
	 * the display attribute is written whenever an owner exists. The time delay is written as the
	 * fixed text when set, otherwise as the numeric delay, 0 when unset.
	 */
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem=super.getConfiguration(doc);

		elem.setAttribute("searchQuery",this.getSearchQuery());
		elem.setAttribute(OWNER_ATT, this.getOwner());
		if (this.getOwnerDisplay()!=null)
		{
			elem.setAttribute(OWNER_DISPLAY_ATT, this.getOwnerDisplay());
		}
		elem.setAttribute("showLink", String.valueOf(this.isShowLink()));
		
		if (StringUtil.isNotEmpty(getPredefinedFixTimeDelay()))
		{
			elem.setAttribute(TIME_DELAY_ATT, getPredefinedFixTimeDelay());
		}
		else
		{
			elem.setAttribute(TIME_DELAY_ATT, String.valueOf(getPredefinedTimeDelay()));
		}
		
		return elem;
	}

	/**
	 * Reads the search attributes after the base configuration; a failure in the base part is
	 * logged and the rest still loads.
	 */
	@Override
	public void setConfiguration(Element elem)
	{
		try
		{
			super.setConfiguration(elem);
		}
		catch (Exception e)
		{
			log.error("unable to set configuration",e);
		}

		setSearchQuery(elem.getAttribute("searchQuery"));
		setOwner(elem.getAttribute(OWNER_ATT));
		setOwnerDisplay(elem.getAttribute(OWNER_DISPLAY_ATT));
		
		String showLinkStr = elem.getAttribute("showLink");
		// An absent or empty showLink, or exactly "true", enables the link; any other text
		// disables it.
		if (StringUtil.isEmpty(showLinkStr) || "true".equals(showLinkStr))
		{
			setShowLink(true);
		}
		else
		{
			setShowLink(false);
		}
		
		if (owner!=null)
		{
			// The owner's user context is loaded here and is later used to build requests and
			// parse queries.
			userContext = UserContextManager.getInstance().getUserContext(owner, true);
		}
		
		// When writer alerts are on, each tasks listener is given a new one-element list holding a
		// SearchMonitorWriterTask as its system fail tasks.
		if (VerifierManager.getInstance().isMonitorWriterEnabled() && 
				this.writerConfiguration!=null && 
				this.writerConfiguration.isAlertsEnabled() && this.listeners!=null && this.listeners.size() > 0)
		{
			for (Object listener : this.listeners)
			{
				if (listener instanceof VerifierTasksListener )
				{
					VerifierTasksListener taskListener = ((VerifierTasksListener)listener);
					ArrayList<XpoTask> list = new ArrayList<XpoTask>();
					SearchMonitorWriterTask task = new SearchMonitorWriterTask();
					list.add(task);
								
					taskListener.setSystemFailTasks(list);
				}
			}
		}
		
		String timeDelayStr = elem.getAttribute(TIME_DELAY_ATT);
		if (StringUtil.isNotEmpty(timeDelayStr))
		{
			try
			{
				// setPredefinedTimeDelayText clears both delay fields before parsing, so a number
				// that fails to parse leaves the monitor with no predefined delay.
				setPredefinedTimeDelayText(timeDelayStr);
			}
			catch (Exception e)
			{
				log.error("Failed to parse time delay for monitor " + this.getId() + " with time delay of " + timeDelayStr, e);
			}
		}
	}

	@Override
	public void update(Verifier verifier)
	{
		//nothing to do at this point...		
	}

	@Override
	public String getType()
	{
		return SEARCH_TYPE;
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
	}

	@Override
	protected void updateProcessInfo(ZalmeRioSystemProcessInfo info) 
	{
	}

	public String getSearchQuery()
	{
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery)
	{
		this.searchQuery = searchQuery;
	}

	public String getOwner() 
	{
		return owner;
	}

	public void setOwner(String owner) 
	{
		this.owner = owner;
	}

	/**
	 * Falls back to the owner name when no non-empty display name is set.
	 */
	public String getOwnerDisplay() 
	{
		if (ownerDisplay!=null && ownerDisplay.length() > 0)
		{
			return ownerDisplay;
		}
		else
		{
			return owner;
		}
	}

	public void setOwnerDisplay(String ownerDisplay) 
	{
		this.ownerDisplay = ownerDisplay;
	}

	public boolean isShowLink() 
	{
		return showLink;
	}

	public void setShowLink(boolean showLink) 
	{
		this.showLink = showLink;
	}

	public UserContext getUserContext() 
	{
		return userContext;
	}

	/**
	 * Setting a context whose user is known also overwrites the owner and display name with that
	 * user's name and display name.
	 */
	public void setUserContext(UserContext userContext) 
	{
		this.userContext = userContext;
		
		if (this.userContext!=null)
		{
			UserSecurity user = this.userContext.getUser();
			if (user!=null)
			{
				ZalmerioUser zalmerioUser = user.getUser();
				
				if (zalmerioUser!=null)
				{
					setOwner(zalmerioUser.getName());
					setOwnerDisplay(zalmerioUser.getDisplayName());
				}
			}	
		}
	}
	
	/**
	 * Standalone runner. It executes a fixed query, capped with "| first 100" when it has no
	 * computation stage, and exports up to 5000 events through the XML transformer. It prints the
	 * zip path and exits only when a model was returned.
	 */
	public static void main(String[] args)
	{
		SearchDataRequest request = new SearchDataRequest();
		
		String searchQuery = "* in log.access log | count | group by status | order by count desc";
		request.setQuery(searchQuery);
		request.setUseIndex(false);
		request.setForceSaveRefOnly(true);
		request.updateComplexQuery();
		
		ComplexSearchQuery complexQuery = request.getComplexQuery();
		if (complexQuery!=null)
		{
			List computationQueries = complexQuery.getComputationQueries();
			if (computationQueries==null || computationQueries.size()==0)
			{
				searchQuery = searchQuery + " | first " +  (100) ;
				request.setQuery(searchQuery);
				request.updateComplexQuery();
				complexQuery = request.getComplexQuery();
			}
		}
		
		SearchQueryExecuter executer = new SearchQueryExecuter();
		SearchDataResult executerResult = null;
		try
		{
			executer.setDataRequest(request);
			executer.init();
			executer.execute();
			
			executerResult = executer.getDataResult();
		}
		catch (Throwable t)
		{
			log.error("Failed to execute search monitor for query " + request, t);
		}
		if (executerResult!=null )
		{
			SearchResultDataModel resultModel = executerResult.getResultModel();
			
			if (resultModel!=null)
			{
				Transformer trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_XML);
				trans.setMaxEventsToTransform(5000);
				
				ExportFlow flow = new ExportFlow();
				flow.setSearchResultDataModel(resultModel);
				flow.setTransformer(trans);
				
				File zipFile=null;
				try
				{
					zipFile = flow.execute(false);
					
					System.out.println(zipFile.getAbsolutePath());
					
				}
				catch (Exception e)
				{
					log.error("Unable to create transformer",e);
				}
				
				
				System.exit(0);
			}
		}
	}
	
	/**
	 * Two monitors match when the base comparison passes and name, query, rule type,
	 * run-from-last-location, run time frame, records amount and risk are equal. Owner, link and
	 * time-delay settings are not compared, and a different verifier type never matches.
	 */
	@Override
	public boolean compareToVerifier(Verifier verifier) 
	{
		if (!super.compareToVerifier(verifier))
		{
			return false;
		}
		
		if (verifier instanceof SearchVerifier)
		{
			SearchVerifier searchVerifier=(SearchVerifier)verifier;
			
			if (!Objects.equals(this.name, searchVerifier.name))
			{
				return false;
			}
			
			if (!Objects.equals(this.searchQuery, searchVerifier.searchQuery))
			{
				return false;
			}
			
			if (this.ruleType != searchVerifier.ruleType)
			{
				return false;
			}
			
			if (this.runFromLastLocation != searchVerifier.runFromLastLocation)
			{
				return false;
			}
			
			if (!Objects.equals(this.runTimeFrame, searchVerifier.runTimeFrame))
			{
				return false;
			}
			
			if (this.recordsAmount != searchVerifier.recordsAmount)
			{
				return false;
			}
			
			if (this.risk!=searchVerifier.risk)
			{
				return false;
			}
			
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Copies the compared fields plus include-in-analytics from a search verifier; for other
	 * verifier types only the base update runs.
	 */
	@Override
	public void updateFromNewVerifier(Verifier verifier) 
	{
		super.updateFromNewVerifier(verifier);
		
		if (verifier instanceof SearchVerifier)
		{
			SearchVerifier searchVerifier=(SearchVerifier)verifier;
			setName(searchVerifier.name);
			setSearchQuery(searchVerifier.searchQuery);
			setRuleType(searchVerifier.ruleType);
			setRunFromLastLocation(searchVerifier.runFromLastLocation);
			setRunTimeFrame(searchVerifier.runTimeFrame);
			setRecordsAmount(searchVerifier.recordsAmount);
			setRisk(searchVerifier.risk);
			setIncludeInAnalytics(searchVerifier.isIncludeInAnalytics());
		}
	}

	/**
	 * Builds a request for a global-cache query derived from a statistics monitor. It has
	 * gadget-job mode, index use and engine-only results. Returns null when the query is not
	 * statistics, has no cache query, fails to parse, targets an empty source map, or ends with no
	 * usable time range.
	 */
	@Override
	public SearchDataRequest getCacheSearchDataRequest() 
	{
		if (getSchedOp()!=null || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitorsSearch.globalCache.notSchedule.enabled", true))
		{
			SearchDataRequest searchDataRequest = createSearchDataRequest(getUserContext());
			if (searchDataRequest!=null)
			{
				ComplexSearchQuery complexQuery = searchDataRequest.getComplexQuery();
				if (complexQuery!=null && (complexQuery.getErrorMessage()==null || complexQuery.getErrorMessage().length()==0) && complexQuery.isStatisticsQuery())
				{
					
					String query = complexQuery.getGlobalQueryCache();
					if (query!=null && query.length() > 0 )
					{
						searchDataRequest.setExecuteMode(SearchDataRequest.EXECUTE_MODE_GADGETS_JOB);
						searchDataRequest.setRequesterType(2);
						searchDataRequest.setGlobalCache(true);
						searchDataRequest.setQuery(query);
						searchDataRequest.setUseIndex(true);
						searchDataRequest.setForceSaveRefOnly(false);
						
						searchDataRequest.setUseSearchEngineResultsOnly(true);
						searchDataRequest.updateComplexQuery();
						
						
						// Example: with the default "auto" range, logs whose collection policies
						// keep 7 and 30 units take the shorter retention. Amount 7 with a unit
						// description of Days gives "last#last7days".
						String timeRange = Configuration.getInstance().getPropertiesManager().getProperty("monitors.statistics.globalCache.default.timePeriod", "auto");
						String origTimeRange = timeRange;
						if (timeRange!=null)
						{
							SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, query);
							if (response==null || (response.getErrorMessage() !=null && response.getErrorMessage().length()>0))
							{
								return null;
							}
							
							HashMap<String, String> logsMap = response.getSourcesToQueries();
							if (logsMap!=null && logsMap.isEmpty())
							{
								return null;
							}
							
							Set<String> logs = new HashSet<String>();
							// No source map, or a query that covers all sources, widens the search
							// to every log the user can browse; otherwise only the mapped sources
							// are used.
							if (logsMap==null)
							{
								//get all logs that match query
								try
								{
									logs.addAll(SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false));
								}
								catch (Exception e)
								{
									log.error("Failed to get data log for search query " 
											+ searchQuery + ", monitor name is " + this.getName(),e);

								}
							}
							else
							{
								String allQuery = response.getAllQuery();
								if (allQuery!=null && allQuery.length() >0)
								{
									//get all logs that match query
									try
									{
										logs.addAll(SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false));
									}
									catch (Exception e) 
									{
										log.error("Failed to get data log for search query " 
												+ searchQuery + ", monitor name is " + this.getName(),e);
									}									
								}
								else
								{
									logs.addAll(logsMap.keySet());
								}
							}
							
							if (logs!=null && !logs.isEmpty())
							{
								Set<String> policiesIds = new HashSet<String>();
								
								LogsManager mgr = LogsManager.getInstance();
								
								Iterator iterator = logs.iterator();
								while(iterator.hasNext())
								{
									String id = (String)iterator.next();
									
									LogInfo info = mgr.getLogInfo(id);
									if (info!=null)
									{
										String policyId = info.getLogCollectionPolicyId();
										if (policyId!=null)
										{
											policiesIds.add(policyId);
										}
									}
								}
								
								long minTime = 0;
								iterator = policiesIds.iterator();
								while(iterator.hasNext())
								{
									String policyId = (String)iterator.next();
									if (policyId.length() > 0)
									{
										LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(policyId);
										if (logCollectionPolicy!=null)
										{
											long ms = logCollectionPolicy.getStoragePolicy().getDeleteFilesAgeInMs();
											if (ms > 0)
											{
												// Only policies with a positive retention count, and
												// the shortest one wins as long as its unit has a
												// description.
												if (minTime==0 || ms <  minTime)
												{
													long amount = logCollectionPolicy.getStoragePolicy().getDeleteFilesAge();
													int type = logCollectionPolicy.getStoragePolicy().getDeleteFilesTimeUnitType();
													String desc = Constants.TimeUnits.getUnitDescription(type);
													if (desc!=null && desc.length() > 0)
													{
														desc = desc.toLowerCase();
														timeRange =  "last#"+"last"+amount+desc;
														minTime = ms;
													}
												}
											}
										}
									}
								}
								

							}
							
							// "auto" with no retention found means no range can be set, so no
							// cache request is made.
							if (origTimeRange.equalsIgnoreCase("auto") && timeRange.equalsIgnoreCase("auto"))
							{
								return null;
							}

							
							// A configured range other than "auto" always replaces the one derived
							// from retention.
							if (!origTimeRange.equalsIgnoreCase("auto"))
							{
								if (timeRange.equalsIgnoreCase("auto"))
								{
									timeRange = origTimeRange;
								}
								else
								{
									timeRange = origTimeRange;
								}
							}
						}
						searchDataRequest.setFixedInterval(timeRange);
						
						long msToRound = GadgetsHelper.MS_TO_ROUND;
						// Ranges starting with "range" round with the range constant; all others
						// use the default gadget rounding.
						if (timeRange.startsWith("range"))
						{
							msToRound = GadgetsHelper.MS_TO_ROUND_RANGE;
						}

						DateFilter filter = DateUtil.getDateFilterFromTimeFrameKey(timeRange, msToRound, true, true);
						if (filter==null)
						{
							return null;
						}
						
						filter.updateMinTime();
						
						if (filter.getMinDate()!=null && filter.getMaxDate()!=null)
						{
							searchDataRequest.setStartTime(filter.getMinDate().getTime());
							searchDataRequest.setEndTime(filter.getMaxDate().getTime());
						}
						
						return searchDataRequest;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Applies the same query expansion as createSearchDataRequest, without monitor flags, limits
	 * or time window. getTimeDelay, verifyError and getSimpleSearchOnly use it for parse checks.
	 */
	protected ComplexSearchQuery getSimpleComplexQuery(UserContext userContext)
	{
		SearchDataRequest request = new SearchDataRequest();
		
		String searchQuery = this.getSearchQuery();
		
		//replace all environment variables
		searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
		
		//if this is a saved search - get the full query and not just the name
		searchQuery = SearchViewHelper.getSavedSearchSearchTerm(searchQuery, userContext);
		
		//update search query to work with data source
		searchQuery = updateSearchQueryWithDataSources(searchQuery);
		
		request.setQuery(searchQuery);
		request.setUserContext(userContext);
		request.updateComplexQuery();
		
		return request.getComplexQuery();
	}
	
	/**
	 * Returns the search string of the query's search stage, or null on a parse error. It uses the
	 * monitor's own user context, not the argument.
	 */
	public String getSimpleSearchOnly(UserContext userContext)
	{
		ComplexSearchQuery complexQuery = getSimpleComplexQuery(this.getUserContext());
		if (complexQuery!=null && complexQuery.getErrorMessage()!=null && complexQuery.getErrorMessage().length() > 0 )
		{
			return null;
		}
		
		if (complexQuery!=null)
		{
			DataSearchQuery searchQuery = complexQuery.getSearchQuery();
			if (searchQuery!=null)
			{
				return searchQuery.getSearchString();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns ms until the next run. A fixed "HH:mm[:ss]" time gives the distance to its next
	 * occurrence plus a spread by time of day. Otherwise it uses the plain predefined delay, then
	 * TIME_DELAY_FOR_STATISTICS minutes for statistics queries, else -1.
	 */
	@Override
	public long getTimeDelay()
	{
		if (StringUtil.isNotEmpty(this.getPredefinedFixTimeDelay()))
		{
			String predefinedFixTimeDelay = this.getPredefinedFixTimeDelay();
			if (predefinedFixTimeDelay.contains(":"))
			{
				String[] arr = predefinedFixTimeDelay.split(":");
				if (arr.length >= 2)
				{
					try
					{
						Calendar calendar = Calendar.getInstance();
						
						// set the Hour of the predefined time 
						calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arr[0]));
						// set the Minute of predefined time 
						calendar.set(Calendar.MINUTE, Integer.parseInt(arr[1]));
						
						if (arr.length > 2)
						{
							calendar.set(Calendar.SECOND, Integer.parseInt(arr[2])); 
						}
						else
						{
							calendar.set(Calendar.SECOND, 0); 
						}
						
						calendar.set(Calendar.MILLISECOND, 0);
						long now = System.currentTimeMillis();
						// Now is floored to monitor.search.fixTimeDelay.mod, one minute by
						// default, so runs within the same minute compute the same target.
						now = now -  (now %  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.search.fixTimeDelay.mod",DateUtil.MINUTE));
						
						long time = calendar.getTime().getTime();
						// With monitor.search.fixTimeDelay.nextDay on (the default), the target is
						// always moved to the next day, even if today's time has not passed yet.
						if (time < now || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.fixTimeDelay.nextDay", true))
						{
							//means we need to run the next day
							calendar.add(Calendar.DAY_OF_YEAR, 1);
							time = calendar.getTime().getTime();
							
							if (time < now)
							{
								//means we need to run the next year
								calendar.set(Calendar.DAY_OF_YEAR, 1);
								calendar.add(Calendar.YEAR, 1);
								time = calendar.getTime().getTime();
							}
						}
						
						long diff = time - now;
						
						if (diff >=0 )
						{
							//spread the delay by the current time of day
							long extraTime= Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.search.fixTimeDelay.extraTime",DateUtil.HOUR); 
							if (extraTime > 0)
							{
								Calendar cal = Calendar.getInstance();
								
								// Example: at 06:30 with extraTime equal to HOUR and the default
								// unit of 1000, extra is 6.5 hours / 1 hour * 1000 = 6500 ms.
								// Later times of day therefore get slightly longer delays.
								long extra = (DateUtil.HOUR * cal.get(Calendar.HOUR_OF_DAY)) + (DateUtil.MINUTE * cal.get(Calendar.MINUTE));
								
								extra = (long)(( (double) extra / extraTime) * Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.search.fixTimeDelay.extraTime.unit", 1000));
								
								diff += extra;
							}
							return diff;
							
						}
						
					}
					catch (Exception e)
					{
						// A malformed fixed time is logged, and the plain and statistics fallbacks
						// below still apply.
						log.error("Failed to parse predefined fix time delay " + predefinedFixTimeDelay,e);
					}

				}
			}
		}
		
		
		long timeDelay = this.getPredefinedTimeDelay();
		if (timeDelay>0)
		{
			return timeDelay;
		}
		
		ComplexSearchQuery complexQuery = getSimpleComplexQuery(this.getUserContext());
		if (complexQuery!=null && complexQuery.getErrorMessage()!=null && complexQuery.getErrorMessage().length() > 0 )
		{
			return -1;
		}
		
		if (complexQuery!=null && complexQuery.isStatisticsQuery())
		{
			return DateUtil.MINUTE * TIME_DELAY_FOR_STATISTICS;
		}
		
		return -1;
	}
	
	@Override
	public boolean hasTimeDelay()
	{
		// A fixed time of day counts as a delay even when parsing it would fail.
		return StringUtil.isNotEmpty(this.getPredefinedFixTimeDelay()) || this.getTimeDelay() > 0;
	}

	/**
	 * Returns the query's parse error only when the results/error marker exists under the
	 * verifier's temp directory; otherwise null.
	 */
	public String verifyError() 
	{
		
		String file=VerifierManager.VERIFIERS_TEMP_DIR + getId() + "/results/error";
		File f = new File(file);
		boolean exists = f.exists();
		
		if (exists)
		{
			ComplexSearchQuery complexQuery = getSimpleComplexQuery(this.getUserContext());
			if (complexQuery!=null && complexQuery.getErrorMessage()!=null && complexQuery.getErrorMessage().length() > 0 )
			{
				return complexQuery.getErrorMessage();
			}
		}
		
		return null;
	}
	
	/**
	 * Derives a frame from the schedule and caches it once set. A non-repeating job gives
	 * "last#last1day". A repeating one uses the first positive interval among seconds, minutes and
	 * hours, so 15 minutes gives "last#last15minutes". With no schedule or no positive interval
	 * the result is null.
	 */
	protected String getStatisticsTimeFrame() 
	{
		if (statistcsTimeFrame!=null)
		{
			return statistcsTimeFrame;
		}
		
		XpoScheduledOperation schedOp = getSchedOp();
		if (schedOp!=null)
		{
			JobBuilder builder = null;
			if (schedOp instanceof MultiScheduledOperation)
			{
				builder = new MultiJobBuilder(schedOp);
			}
			else
			{
				builder = new JobBuilder(schedOp);
			}
			
			builder.updateFromOp();
			if (!builder.isRepeat())
			{
				statistcsTimeFrame="last#last1day";
			}
			else
			{
				String strSecIntrvl = builder.getSecondsInterval();
				String strMinIntrvl = builder.getMinutesInterval();
				String strHrIntrvl  = builder.getHoursInterval();
				
				if (strSecIntrvl!=null && Integer.valueOf(strSecIntrvl).intValue() > 0 )
				{
					statistcsTimeFrame="last#last" + strSecIntrvl + "seconds";
				}
				else if (strMinIntrvl!=null && Integer.valueOf(strMinIntrvl).intValue() > 0 )
				{
					statistcsTimeFrame="last#last" + strMinIntrvl + "minutes";
				}
				else if (strHrIntrvl!=null && Integer.valueOf(strHrIntrvl).intValue() > 0 )
				{
					statistcsTimeFrame="last#last" + strHrIntrvl + "hours";
				}
			}
		}
		
		return statistcsTimeFrame;	
	}

	/**
	 * Returns the prepared request, or builds a new one each call without storing it.
	 */
	@Override
	public Serializable getPreparedExecutionData() 
	{
		if (prepparedSearchDataRequest!=null)
		{
			return prepparedSearchDataRequest;
		}
		
		SearchDataRequest request = createSearchDataRequest(getUserContext());
		return request;
	}
	
	/**
	 * Only a SearchDataRequest is accepted; any other object leaves the prepared request
	 * unchanged.
	 */
	@Override
	public void updateFromPreparedExecutionData(Serializable obj) 
	{
		if (obj instanceof SearchDataRequest)
		{
			this.prepparedSearchDataRequest=(SearchDataRequest)obj;
		}

	}
	
	/**
	 * Like getPreparedExecutionData, but stores the request it builds so later runs reuse it.
	 */
	public Serializable getAnUpdatePreparedExecutionData()
	{
		if (prepparedSearchDataRequest!=null)
		{
			return prepparedSearchDataRequest;
		}
		
		this.prepparedSearchDataRequest = createSearchDataRequest(getUserContext());
		return prepparedSearchDataRequest;
	}

	public long getPredefinedTimeDelay() 
	{
		return predefinedTimeDelay;
	}

	public void setPredefinedTimeDelay(long timeDelay) 
	{
		this.predefinedTimeDelay = timeDelay;
	}
	
	public String getPredefinedFixTimeDelay() 
	{
		return predefinedFixTimeDelay;
	}

	public void setPredefinedFixTimeDelay(String predefinedFixTimeDelay) 
	{
		this.predefinedFixTimeDelay = predefinedFixTimeDelay;
	}
	
	/**
	 * Only text containing ':' counts, matching how setPredefinedTimeDelayText classifies its
	 * input.
	 */
	public boolean hasPredefinedFixTimeDelay() 
	{
		return StringUtil.isNotEmpty(predefinedFixTimeDelay) && predefinedFixTimeDelay.contains(":");
	}

	/**
	 * Resets both delays and then sets one of them. Example: "02:30" becomes the fixed time and
	 * "300000" becomes the plain delay. Non-numeric text without ':' throws NumberFormatException
	 * with both fields already cleared.
	 */
	public void setPredefinedTimeDelayText(String timeDelay) 
	{
		setPredefinedTimeDelay(0);
		setPredefinedFixTimeDelay(null);
		
		if (StringUtil.isNotEmpty(timeDelay))
		{
			if (timeDelay.contains(":"))
			{
				setPredefinedFixTimeDelay(timeDelay.trim());
			}
			else
			{
				setPredefinedTimeDelay(Long.parseLong(timeDelay));
			}
		}
	}
	
}
