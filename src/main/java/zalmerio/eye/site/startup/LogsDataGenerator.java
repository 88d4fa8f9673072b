/*
 * Runs up to three phases for each log id: indexing, dashboard (system health) data and a quick
 * aggregation report. Afterwards it posts system messages announcing that dashboard data or
 * reports are ready. Callers construct it with a LogsDataGeneratorQuery that selects the phases,
 * call init to create the JobStatus and default CPU limitation, then call run. run executes
 * generateData in a new thread or, when synchronic, in the caller's thread. Each per-log call
 * returns a bit mask of the phases that ran, and cancel sets a flag that is checked between
 * phases.
 */
package zalmerio.eye.site.startup;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.statistics.admin.StatisticsGenerationQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * 
 * Runs indexing, dashboard data generation and quick reports for logs.
 *
 */
public class LogsDataGenerator {

	/**
	 * Stored negated so it can be passed straight to Calendar.add: the default 1 becomes -1,
	 * meaning one day back.
	 */
	protected final int DEFAULT_REPORT_DAYS = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsInt("wizard.logsDataGeneratorReportDays",1) * -1;
	
	/**
	 * The default 7 becomes -7; only createDashboardFilterCollection uses it.
	 */
	protected final int DEFAULT_DASHBOARD_DAYS = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsInt("wizard.logsDataGeneratorDashboardDays",7) * -1;
	
	/**
	 * A value of 0 or less leaves useCpuLimit false, since that field is initialised from this
	 * one, which is declared earlier.
	 */
	protected final double CPU_LIMIT =  LogActionsConfiguration.getInstance().getCpuLimit();
	
	protected static final Logger log = Logger.getLogger(LogsDataGenerator.class);
	
	/**
	 * Phase bits combined in the mask returned by generateData(String): indexing 1, dashboard 2,
	 * reports 4, so all three together give 7.
	 */
	protected static final int EXECUTION_MASK_INDEXING = 1;
	
	protected static final int EXECUTION_MASK_DASHBOARD = 2;
	
	protected static final int EXECUTION_MASK_REPORTS = 4;
	
	/**
	 * Ids of the logs to process
	 */
	protected String[] lbmIds;
	
	/**
	 * If null and useCpuLimit is true, use default CPU limit
	 */
	protected CPULimitation cpuLimit;
	
	
	/**
	 * Determine whether to use cpu limit. Default - true when a CPU limit is configured.
	 */
	protected boolean useCpuLimit = CPU_LIMIT > 0;
	
	/**
	 * User context needed to construct reports
	 */
	protected UserContext userContext;
	
	
	protected LogsDataGeneratorQuery query = null;
	
	
	protected Thread thread;
	
	protected Object lock = new Object();
	
	//when true the generator runs in the calling thread
	protected boolean synchronic = false;
	
	
	/**
	 * Created by init. Status updates in this class are guarded by null checks, so running without
	 * init just skips them.
	 */
	protected JobStatus status ;
	
	/**
	 * Status indicating that is there a running job
	 * protected by lock object
	 */
	protected boolean isRunning = false;
	
	
	/**
	 * Status indicating that cancellation was requested
	 * protected by lock object
	 */
	protected boolean isCancel = false;
	
	
	public LogsDataGenerator(LogsDataGeneratorQuery query)
	{
		this.query = query;
	}
	
	/**
	 * Must be called before run. It creates the JobStatus and, only when limits are on and none
	 * was set through setCpuLimit, a CPULimitation built from CPU_LIMIT.
	 */
	public void init()
	{
		if( isUseCpuLimit() && cpuLimit == null )
		{
			cpuLimit = new CPULimitation(CPU_LIMIT);
		}
		status = new JobStatus();
	}

	public void run()
	{
		// The check and the set happen under lock, so concurrent calls start at most one job; a
		// call made while isRunning is true returns at once. isRunning is cleared only by reset.
		synchronized( lock )
		{
			if( isRunning )
			{
				return;
			}
			isRunning = true;
			isCancel = false;
		}
		if( !isSynchronic() )
		{
		thread = new Thread(){
			
			public void run()
			{
				
				// Finish is flagged after every log has been handled, including when cancellation
				// cut phases short.
				generateData();
				if( status != null )
				{
					status.setFinish(true);
				}
			}
			
		};
		thread.start();
		} else
		{
			generateData();
			if( status != null )
			{
				status.setFinish(true);
			}
		}
		
	}
	
	/**
	 * Processes the ids set through setLbmIds; null means nothing runs and no messages are posted.
	 */
	public void generateData()
	{
		generateData(getLbmIds());
	}
	
	public void generateData(String[] lbmIds)
	{
		// Keeps the largest per-log mask instead of OR-ing the masks: logs returning 1 and 7 give
		// 7, so dashboardReady and reportsAvailable are each posted once for the whole batch.
		int executionMask = 0;
		if( lbmIds != null )
		{
			int mask;
			for( int i = 0; i < lbmIds.length; i++ )
			{
				mask = generateData(lbmIds[i]);
				if( mask > executionMask )
				{
					executionMask = mask;
				}
			}
			if( executionMask >= EXECUTION_MASK_DASHBOARD )
			{
				ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(
						ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("dashboardReady", null, null, userContext));
			}
			if( executionMask >= EXECUTION_MASK_REPORTS )
			{
				ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(
						ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("reportsAvailable", null, null, userContext));
			}
		}
	}
	
	
	
	public int generateData(String lbmId)
	{
		
		if( !isCancel() && query != null )
		{
			boolean shouldRunReports = false;
			boolean shouldRunDashboard = false;
			LinearBrowsingManager lbm = null;
			// The log is opened only to learn whether its record mask has a date column, which
			// both dashboard and reports need and indexing does not. A load failure returns 0 and
			// skips indexing too.
			if( ( query.isRunReports() || query.isRunDashboard() ) && lbmId != null && lbmId.length() > 0 )
			{
				try
				{
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId,false,false,true);
					if( lbm != null )
					{
						RecordMask mask = lbm.getRecordMask();
						if( mask != null )
						{
							int dateColumnIndex = mask.getDateColumnIndex();
							if( dateColumnIndex != - 1 )
							{
								shouldRunReports = true;
								// Dashboard data also requires a valid dashboard component.
								shouldRunDashboard = SiteManagment.getInstance().getZalmerioManagment()
							.isDashboardValidAndComponentExists();
							}
						}
					}
				} catch( Exception e )
				{
					log.error("Failed to load log with id " + lbmId,e);
					return 0;
				} finally
				{
					if( lbm != null )
					{
						lbm.dispose();
					}
				}
			}
			// Cancellation is checked between phases, so the returned mask reflects only the
			// phases already finished.
			if( isCancel() )
			{
				return 0;
			}
			int mask = 0;
			if( query.isRunIndexing() )
			{
				// A null userContext runs with no permission checks. Otherwise each phase needs
				// its own permission, and reports need both executeReports and editReports.
				boolean canExecuteIndexing = userContext == null || userContext.isHavePermission("SearchEngineIndexing");
				if( canExecuteIndexing  )
				{
					
					runIndexing(lbmId);
					// Plain assignment works here because mask is still 0 at this point.
					mask = EXECUTION_MASK_INDEXING;
				}
			}
			
			if( isCancel() )
			{
				return mask;
			}
			
			
			if( shouldRunDashboard && query.isRunDashboard()  )
			{
				boolean canExecuteHealth = userContext == null || userContext.isHavePermission("systemHealthGenData");
				if( canExecuteHealth )
				{
					generateSystemHealth(lbmId,userContext);
					mask |= EXECUTION_MASK_DASHBOARD;
				}
			}
			
			if( isCancel() )
			{
				return mask;
			}
			
			if( shouldRunReports && query.isRunReports() )
			{
				boolean canExecuteReports = userContext == null || ( userContext.isHavePermission("executeReports") &&
						userContext.isHavePermission("editReports") );
				if( canExecuteReports )
				{
					generateReport(lbmId);
					mask |= EXECUTION_MASK_REPORTS;
				}
			}
			
		
			return mask;
			
		}
		return 0;
	}

	
	
	
	
	/**
	 * Generates the report under process info labelled for this generator. The removal sits in
	 * finally, so it happens even if generation throws. Data is saved only when a runtime comes
	 * back.
	 */
	public void generateReport(String lbmId)
	{
		
		Report report = createQuickReport(lbmId);
		if( report != null )
		{
			report.setCpuLimitation(cpuLimit);
			ReportGenerator gen = report.getGenerator();
			ReportRuntime reportRuntime = null;
			try
			{
				gen.addProcessInfo(userContext, getStatus(), "Log data generator");
				reportRuntime = gen.generateReport(null, getStatus());
			} finally
			{
				gen.removeProcessInfo();
			}
		
			if( reportRuntime != null )
			{
				reportRuntime.saveData();
			}
		}
	}
	
	/**
	 * Create report- if colIndex not defined, the default will used for each report
	 * 
	 */
	public Report createQuickReport(String lbmId)
	{
		return createQuickReport(lbmId,-1,true,true,true,false,null);
	}
	
	
	/**
	 * Builds or updates the log's aggregation report and registers it: addNewReport for a new
	 * builder, saveReport otherwise. It then links the report to each MetaData tied to the log and
	 * sets its time rule. Returns null when the log cannot be loaded or the builder fails.
	 */
	public Report createQuickReport(String lbmId,int colIndex,
			boolean addFilters,boolean addTotal,boolean addKnowledge
			,boolean addSimilarity,FilterCollection fc)
	{
		Report rep = null;
		LinearBrowsingManager lbm = null;
		if( lbmId != null && lbmId.length() > 0 )
		{
			try
			{
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			} catch( Exception e )
			{
				log.error("Failed to load log with id " + lbmId,e);
				return null;
			}
		}
		if( lbm != null )
		{
			if( status != null )
			{
				status.setCurrentStatus("Generating quick report for log " + lbm.getName());
			}
		
			try
			{
				
			ReportsManager reportMgr = ReportsManager.getInstance();
			AggReportBuilder builder = AggBuilderHelper.createAggReportForLog("Aggregation",lbm,addTotal
					,addFilters,colIndex,addKnowledge,addSimilarity);
			if( builder == null )
			{
				log.error("Failed to create aggregation report for log " + lbm.getName());
				return null;
			}
			rep = builder.buildReport();
			if( rep != null )
			{
			if( builder.isNew() )		
			{						
			reportMgr.addNewReport(rep.getTemplateId(),rep, userContext);
			} else
			{
				reportMgr.saveReport(rep);
			}
			// Reloads the report by id, so the metadata link and time rule below use the instance
			// the manager returns after registration.
			rep = ReportsManager.getInstance().getReportById(rep.getId());
			String[] appIds = null;
			String logId = lbmId;
			if( logId != null && logId.length() > 0 )
			{
			// Each MetaData with a non-null id that is linked to this log adds its id, so the
			// report joins the same metadata entries as the log.
			HashSet apps = SiteManagment.getInstance().getMetaDataMgr()
				.getMetaDatasByXplgObject("Log", logId,true);
			if( apps != null )
			{
				List list = new LinkedList();
				Iterator it = apps.iterator();
				MetaData md = null;
				while( it.hasNext() )
				{
					md = (MetaData)it.next();
					if( md != null && md.getId() != null )
					{
					list.add(md.getId());
					}
				}
				appIds = (String[])list.toArray(new String[list.size()]);
			}
			}
			if( appIds != null )
			{
			MetaDataHelper.addMetaData(appIds, "Report", rep.getId(), userContext);
			}
			// An explicit fc wins. Otherwise, when the query has neither a global collection nor
			// any per-log ones, a default last-days filter is built only if the query asks for it.
			// A global collection beats the per-log map, and failing both the entry for lbmId is
			// used, so fc may stay null.
			if( fc == null )
			{
				if( query.getReportsFilterCollection() == null && query.getReportsFitlerCollectionsByLbmId().size() == 0 )
				{
				if( query.isUseDefaultReportsFilterCollection() )
				{
					fc = createReportFilterCollection();
				}
				}
				else if( query.getReportsFilterCollection() != null )
				{
					fc = query.getReportsFilterCollection();
				} else
				{
					fc = query.getReportsFilterCollectionByLbmId(lbmId);
				}
			}
			rep.setTimeRule(fc);
		} 
			} finally
			{
				if( lbm != null )
				{
					lbm.dispose();
				}
			}
		} else
		{
			log.error("Cannot generate quick report for log " + lbmId);
		}
		return rep;
		
	}
	
	
	
	public void generateSystemHealth(String lbmId,UserContext userContext)
	{
		
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		
		
		LinearBrowsingManager lbm = null;
		if( lbmId != null && lbmId.length() > 0 )
		{
			try
			{
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId,true);
			} catch( Exception e )
			{
				log.error("Failed to load log with id " + lbmId,e);
				return;
			}
		}
		if( lbm != null )
		{
			try
			{
			
				// Statistics run only when the log is flagged for dashboard use; otherwise the log
				// is just disposed.
				if( lbm.isUseInDashboard() )
				{
				
					if( status != null )
					{
						status.setCurrentStatus("Generating dashboard data for log " + lbm.getName());
					}
					
					//get the StatisticsManager itself. 
					
					StatisticsManager statisticsManager = StatisticsManager.getInstance();
					
	
					HashSet statisticsMembers = new HashSet();
					
					// The member key is "Log-" followed by the id, for example "Log-42".
					statisticsMembers.add("Log-" + lbmId);
					
					String host = HostsManager.getInstance().getCachedHostForLog(lbmId);
					
					HashSet hosts = null;
					// Without a cached host, hosts stays null rather than becoming an empty set.
					if( host != null )
					{
						hosts = new HashSet();
						hosts.add(host);
					}
					FilterCollection fc = createDefaultDashboardFilterCollection();
					
					String runnerId = statisticsManager.createRunner();
					
					// This local query shadows the generator's LogsDataGeneratorQuery field for
					// the rest of the block.
					StatisticsGenerationQuery query = new StatisticsGenerationQuery();
					
					query.setUseResourceManager(true);
					query.setCpuLimitation(cpuLimit);
					// Each computation kind defaults to true when its property is missing.
					query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
					query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
					query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
					query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));
					// cpuLimit is null when limits are off, in which case the numeric limit is
					// left unset on the query.
					if( cpuLimit != null )
					{
						query.setCpuLimit(cpuLimit.getCpuLimit());
					}
					statisticsManager.generateData(runnerId,fc,statisticsMembers
							,hosts, getStatus(),query);
					
				}
			} finally
			{
				if( lbm != null )
				{
					lbm.dispose();
				}
			}
		} else
		{
			log.error("Cannot generate dashboard data for log " + lbmId);
		}
		

		
		
	}
	
	/**
	 * Indexing log
	 * @param lbmId
	 */
	public void runIndexing(String lbmId)
	{
			LinearBrowsingManager lbm = null;
			if( lbmId != null && lbmId.length() > 0 )
			{
				try
				{
					lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId,true);
				} catch( Exception e )
				{
					log.error("Failed to load log with id " + lbmId,e);
					return;
				}
			}
			if( lbm != null )
			{
				try
				{
					// The log is loaded only to check its indexing flag and is disposed in finally
					// whether or not indexing runs.
					if( lbm.isUseIndexing() )
					{
						if( status != null )
						{
							status.setCurrentStatus("Indexing log " + lbm.getName());
						}

						// The indexer is set to single-threaded and synchronic, and it receives
						// the raw CPU_LIMIT rather than the cpuLimit object.
						LogsIndexerRunner indexRunner = new LogsIndexerRunner();
						indexRunner.setCpuLimit(CPU_LIMIT);
						indexRunner.setMultiThreaded(false);
						indexRunner.setSynchronic(true);
						indexRunner.executeIndexing(new String[]{lbmId}, userContext, "Log data generator");
					}
				} finally
				{
					if( lbm != null )
					{
						lbm.dispose();
					}
				}
			} else
			{
				log.error("Cannot index log " + lbmId);
			}
	}
	
	
	/**
	 * Spans from now back DEFAULT_REPORT_DAYS days: with the default of 1, the maximum is now and
	 * the minimum is one calendar day earlier.
	 */
	protected FilterCollection createReportFilterCollection()
	{
		FilterCollection col = new FilterCollection();
		col.setId("reportsTimeFilterFc");
		col.setName("Date Filter");
		DateFilter dateFilter = new DateFilter();
		
		
		//from the configured number of days back until now
		
		Calendar calendar = Calendar.getInstance();
		dateFilter.setMaxDate(calendar.getTime());
		calendar.add(Calendar.DATE, DEFAULT_REPORT_DAYS);
		dateFilter.setMinDate(calendar.getTime());
		col.addFilter(dateFilter);
		return col;
	}
	
	
	/**
	 * Same as the report filter but over DEFAULT_DASHBOARD_DAYS, seven days by default.
	 */
	protected FilterCollection createDashboardFilterCollection()
	{
		FilterCollection col = new FilterCollection();
		col.setId("dashboardTimeFilterFc");
		col.setName("Date Filter");
		DateFilter dateFilter = new DateFilter();
		
		
		//from the configured number of days back until now
		
		Calendar calendar = Calendar.getInstance();
		dateFilter.setMaxDate(calendar.getTime());
		calendar.add(Calendar.DATE, DEFAULT_DASHBOARD_DAYS);
		dateFilter.setMinDate(calendar.getTime());
		col.addFilter(dateFilter);
		return col;
	}
	
	
	/**
	 * Returns null when no default execution time rule is configured.
	 */
	protected FilterCollection createDefaultDashboardFilterCollection()
	{
		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		FilterCollection col = computationConf.getDefaultExecutionTimeRule();
		//cloned so the shared default rule is not modified
		DateFilter ddf = null;
		if( col != null )
		{
			col = (FilterCollection)col.clone();
		//need to update the filter relative time
		List filters = col.getByName("DateFilter");
		
		if( filters != null )
		{
			// Only the first DateFilter in the clone is adjusted. Its rounding is set to 5 * 60 *
			// 1000 = 300000 ms, five minutes, before updateMinTime is called.
			ddf = (DateFilter)filters.get(0);
			if( ddf != null )
			{
				ddf.setRoundMilliseconds( 5 *  60 * 1000);
				ddf.updateMinTime();
			}
		}
		}
		return col;
	}

	public String[] getLbmIds() {
		return lbmIds;
	}

	public void setLbmIds(String[] lbmIds) {
		this.lbmIds = lbmIds;
	}

	public CPULimitation getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(CPULimitation cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	
	public boolean isUseCpuLimit() {
		return useCpuLimit;
	}

	public void setUseCpuLimit(boolean useCpuLimit) {
		this.useCpuLimit = useCpuLimit;
	}

	/**
	 * After clearing, a later init creates a fresh CPULimitation if useCpuLimit is still true.
	 */
	public void clearCpuLimit()
	{
		if( cpuLimit != null )
		{
			cpuLimit = null;
		}
	}
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	
	public JobStatus getStatus() {
		return status;
	}

	
	public boolean isSynchronic() {
		return synchronic;
	}

	public void setSynchronic(boolean synchronic) {
		this.synchronic = synchronic;
	}

	
	/**
	 * This is the only place isRunning goes back to false, which lets run start another job.
	 */
	protected void reset()
	{
		synchronized(lock)
		{
			isRunning = false;
		}
	}
	
	/**
	 * Phases already under way are not interrupted; the flag takes effect at the next isCancel
	 * check in generateData(String).
	 */
	public void cancel()
	{
		synchronized( lock )
		{
			isCancel = true;
		}
	}

	
	public boolean isCancel() {
		return isCancel;
	}
}
