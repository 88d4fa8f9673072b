/*
 * Runs a queued job that indexes one log with a LogIndexerRunner, configuring a LogIndexingRequest
 * from the job's indexing type. execute validates the log id, the type and the host. For the delta
 * type it first asks the default index adapter for the log's index status and indexes only if
 * there is work. That check is registered as a stoppable system process and is timed, and a slow
 * check disables indexing for the log. Every other recognised type always runs. The runner is kept
 * in a field so that stop can halt it and getRunnerStatus can report its adapter's status, and
 * dispose in execute's finally releases it.
 */
package zalmerio.eye.jobs.executers;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexerRunner;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.CPULimitation;

public class ZalmeRioIndexingJobExecuter extends ZalmeRioQueueJobExecuter
{
	/**
	 * Values of INDEXING_TYPE_ATT, compared with equals in execute. Any other value configures
	 * nothing, and the job returns code 1 without indexing.
	 */
	public static final String DELTA_INDEXING_TYPE = "delta";
	public static final String GLOBAL_INDEXING_TYPE = "global";
	public static final String MANUAL_INDEXING_TYPE = "manual";
	public static final String UPGRADE_INDEXING_TYPE = "upgrade";
	public static final String STORE_COLLECTION_INITIATED_INDEXING_TYPE = "store";
	public static final String STORE_COLLECTION_COMMIT_INITIATED_INDEXING_TYPE = "storeCommit";
	public static final String STORE_MAINTENANCE_INITIATED_INDEXING_TYPE = "storeMaintenance";
	public static final String GENERAL_MAINTENANCE_INITIATED_INDEXING_TYPE = "generalMaintenance";
	
	/**
	 * Detail keys: CPU_LIMIT_ATT must hold a Double and DATA_LAST_ID_ATT a Long. A wrong type
	 * fails the cast inside the try of execute and yields code 2.
	 */
	public static final String LOG_ID_ATT = "logId";
	public static final String INDEXING_TYPE_ATT = "indexingType";
	public static final String DELETE_DOCS_ATT = "deleteDocs";
	public static final String CPU_LIMIT_ATT = "cpuLimit";
	public static final String DATA_LAST_ID_ATT = "dataLasId";
	
	/**
	 * Set only when a run starts. It is read by stop, dispose and getRunnerStatus, and
	 * getRunnerStatus copies it to a local before use.
	 */
	protected LogIndexerRunner indexerRunner = null;

	public ZalmeRioIndexingJobExecuter()
	{
		super();
	}
	
	@Override
	public void initTask( ZalmeRioJobTaskRequest req ) throws Exception
	{
		super.initTask( req );
	}

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		String logId = (String)getDetailsData( LOG_ID_ATT );
		String deleteDocsStr = (String)getDetailsData( DELETE_DOCS_ATT );
		String type = (String)getDetailsData( INDEXING_TYPE_ATT );
		
		// Only the exact string "true" enables deletion, so "TRUE" or a missing value leaves it
		// false; the manual type overrides this below.
		boolean deleteDocs = deleteDocsStr == null ? false : deleteDocsStr.equals( "true" );
		if( logId == null || logId.length() == 0 )
			return new ZalmeRioJobTaskResponse( 2, "No log id was supplied" );
		
		if( type == null || type.length() == 0 )
			return new ZalmeRioJobTaskResponse( 2, "No indexing type was supplied" );
		
		// The host check happens before any index access. A skipped run is written to the audit
		// log and answered with createHostFailureResponse.
		if( !checkForHostValidation() )
		{
			AuditManager.getInstance().write( new LogSystemAuditEvent( AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
					"IGNORE JOB", "Index", "SEARCH_ENGINE",  "Indexing of log " + logId + " was skipped - because host " + getHost() + " is disable or not able to be connect" ) );
			return createHostFailureResponse();
		}
		
		try
		{
			boolean needToRun = false;
			LogIndexingRequest indReq = new LogIndexingRequest( logId, false );
			
			Double cpuLimit = (Double)getDetailsData( CPU_LIMIT_ATT );
			// A missing limit is passed on as -1.0.
			indReq.setCpuLimit( cpuLimit == null ? -1.0 : cpuLimit );
			
			int minDocsToForceOptimize = -1;
			Long dataLastMod = (Long)getDetailsData( DATA_LAST_ID_ATT );
			if( dataLastMod != null )
				indReq.setDataLastBlockId( dataLastMod );
			
			if( type.equals( DELTA_INDEXING_TYPE ) )
			{
				ZalmeRioSystemProcessInfo processInfo = null ;
				// The same flag is passed when the process is added and when it is removed, so
				// both steps are audited alike.
				boolean auditInitProcess = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "jobs.process.auditInit", false );
				
				try
				{
					final IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
					
					ModuleMember member = SiteManagment.getInstance().getModuleMember( logId );
					
					String name = member != null ? member.getName() : logId;
					// Stopping this process marks the job status failed and cancels the adapter.
					// Because the run below also tests status.isFailed, a stop during the status
					// check prevents indexing.
					ZalmeRioSystemProcess process = new ZalmeRioSystemProcess () 
					{
						@Override
						public void stop() 
						{
							try 
							{
								status.setFailed( true );
								indexer.cancel();
							} 
							catch (Exception e1) 
							{
							}
						}
					};
					
					UserContext context = null;
					
					// Registered so the status check can be seen and stopped while it runs; the
					// finally below removes it even after the early return for a slow check.
					processInfo = ZalmeRioSystemProcessInfo.createProcessInfo( "SEARCH_ENGINE", logId, name, "delta indexing check information for log" + name + "(" + logId + ")" , process, context, indexer.getStatus(), (CPULimitation)null, "Log", logId, name, getJob().getHost() );
				
					if( processInfo != null )
						ZalmeRioSystemMnager.getInstance().addSystemProcess( processInfo, auditInitProcess );
					
					IndexingRequest request = new IndexingRequest();
					// A fresh IndexingRequest is set on the adapter before its status is queried.
					indexer.setIndexingRequest( request );
					
					PerformanceValidationManager performanceValidationManager = PerformanceValidationManager.getInstance();
					PerformanceValidationUnit performanceValidationUnit = null;
					long maxAllowedTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "performance.validation.index.getIndexStatus",
							300000L );

					// Any negative setting disables timing, while 0 still creates a validation
					// unit. Unset, the limit is 300000.
					if( maxAllowedTime > -1 )
					{
						PerformanceValidationRequest performanceValidationRequest = performanceValidationManager.createPerformanceValidationRequest( "index", 
								"getIndexStatus", "Log", logId, name, "performance.validation.index.getIndexStatus", maxAllowedTime );
						
						performanceValidationUnit = performanceValidationManager.createPerformanceValidationUnit( performanceValidationRequest );
						performanceValidationUnit.start();
					}
					
					IndexStatus indexStatus = indexer.getIndexStatus( new IndexedObject( logId ) );
					
					if( performanceValidationUnit != null )
					{
						performanceValidationUnit.stop();
						
						// When the check exceeds the limit, the failure is handled and audited,
						// indexing is switched off for this log only (a map of logId to false),
						// and code 2 is returned.
						if( !performanceValidationUnit.isValidated() )
						{
							performanceValidationManager.handleValidationFailure( performanceValidationUnit );
							
							AuditManager.getInstance().write( new LogSystemAuditEvent( AuditConstants.BASIC_AUDIT_LEVEL, 
																															  		 SystemUserConext.getSystemUserContext(), 
																																	 "CHANGE", 
																																	 "Index", 
																																	 "SEARCH_ENGINE",  
																																	 "disable indexing of log " + logId 
																																	 + " because getIndexStatus took too long (" + performanceValidationUnit.getRunningTime() + " instead of " + maxAllowedTime + ")" ) );
							
							// disable the logs indexing
							HashMap logIdToUseIndexing = new HashMap();
							logIdToUseIndexing.put( logId, new Boolean( false ));
							SiteManagment.getAdminInstance().updateLogsUseIndexing( logIdToUseIndexing, null, false );
							
							return new ZalmeRioJobTaskResponse( 2, "Indexing was disabled because getIndexStatus took too long (" + performanceValidationUnit.getRunningTime() + " instead of " + maxAllowedTime + ")" );
						}
					}
					
					if( indexStatus != null )
					{
						boolean checkSizeToIndex = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "index.task.checkSizeToIndex", true );
						
						// Indexing runs when the status is NEED_TO_INDEX or AUTO_INDEX, when any
						// size is pending, or when the size check is turned off by configuration.
						// A null status means no run and code 1.
						if( indexStatus.getStatus() == IndexStatus.NEED_TO_INDEX || indexStatus.getStatus() == IndexStatus.AUTO_INDEX ||
								indexStatus.getSizeToIndex() > 0 || !checkSizeToIndex )
						{
							indReq.setDoOptimization( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "index.adapters.defaultadapter.optimizeDuringDeltaIndexing", true ));
							minDocsToForceOptimize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "index.adapters.defaultadapter.minDocsToForceOptimizationDuringDeltaIndexing", -1 );
							indReq.setMinDocsToForceOptimization( minDocsToForceOptimize );
							indReq.setInitiator( "Delta indexing" );
							indReq.setWaitIfIndexing( false );
							needToRun = true;
						}
					}
				} 
				finally
				{
					if( processInfo != null )
						ZalmeRioSystemMnager.getInstance().removedSystemProcess( processInfo, auditInitProcess );
				}
			}
			else if( type.equals( GLOBAL_INDEXING_TYPE ) )
			{
				// Refreshes the stored average and maximum index data sizes first. Errors there
				// are only logged, so global indexing still proceeds.
				this.updateIndexLogInfo( logId, type );
				indReq.setDoOptimization( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "index.adapters.defaultadapter.optimizeDuringGlobalIndexing", true ));
				minDocsToForceOptimize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "index.adapters.defaultadapter.minDocsToForceOptimizationDuringGlobalIndexing", -1 );
				indReq.setMinDocsToForceOptimization( minDocsToForceOptimize );
				// Full reindexing during global indexing is off unless configured.
				indReq.setReIndex( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "index.adapters.defaultadapter.reindexByGlobalIndexing", false ));
				indReq.setInitiator( "Global indexing" );
				needToRun = true;
			}
			else if( type.equals( MANUAL_INDEXING_TYPE ) )
			{
				indReq.setDoOptimization( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "index.adapters.defaultadapter.optimizeDuringManualIndexing", true ));
				minDocsToForceOptimize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "index.adapters.defaultadapter.minDocsToForceOptimizationDuringManualIndexing", -1 );
				indReq.setMinDocsToForceOptimization( minDocsToForceOptimize );
				indReq.setInitiator( "Manual indexing" );
				needToRun = true;
				// Manual indexing always deletes documents, whatever DELETE_DOCS_ATT holds.
				deleteDocs = true;
			}
			else if( type.equals( UPGRADE_INDEXING_TYPE ) )
			{
				// Upgrade indexing never optimizes and keeps the default minimum document count.
				indReq.setDoOptimization( false );
				indReq.setInitiator( "Upgrade indexing" );
				needToRun = true;
			}
			else if( type.equals( STORE_COLLECTION_INITIATED_INDEXING_TYPE ) || type.equals( STORE_MAINTENANCE_INITIATED_INDEXING_TYPE ) || type.equals( GENERAL_MAINTENANCE_INITIATED_INDEXING_TYPE ) )
			{
				// The store and maintenance types reuse the delta optimization settings and differ
				// only in the initiator text.
				indReq.setDoOptimization( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "index.adapters.defaultadapter.optimizeDuringDeltaIndexing", true ));
				minDocsToForceOptimize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "index.adapters.defaultadapter.minDocsToForceOptimizationDuringDeltaIndexing", -1 );
				indReq.setMinDocsToForceOptimization( minDocsToForceOptimize );
				
				if( type.equals( STORE_COLLECTION_INITIATED_INDEXING_TYPE ) )
					indReq.setInitiator( "Store collection initiated indexing" );
				else if( type.equals( STORE_MAINTENANCE_INITIATED_INDEXING_TYPE ) )
					indReq.setInitiator( "Store maintenance initiated indexing" );
				else if( type.equals( GENERAL_MAINTENANCE_INITIATED_INDEXING_TYPE ) )
					indReq.setInitiator( "General maintenance initiated indexing" );
				
				needToRun = true;
			}
			else if( type.equals( STORE_COLLECTION_COMMIT_INITIATED_INDEXING_TYPE ) )
			{
				indReq.setDoOptimization( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "index.adapters.defaultadapter.optimizeDuringDeltaIndexing", true ));
				minDocsToForceOptimize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "index.adapters.defaultadapter.minDocsToForceOptimizationDuringDeltaIndexing", -1 );
				indReq.setMinDocsToForceOptimization( minDocsToForceOptimize );
				indReq.setInitiator( "Store collection commit initiated indexing" );
				// Only the commit-initiated type asks for data validation.
				indReq.setValidateData( true );
				needToRun = true;
			}
			
			// Applied for every type, including unknown ones that will not run.
			indReq.setDoDelete( deleteDocs );
			// The status handler is attached to the job status before the runner starts, and
			// dispose detaches it again. The response is built only after run returns.
			if( needToRun && !this.status.isFailed() )
			{
				indexerRunner = new LogIndexerRunner();
				indexerRunner.setRequest( indReq );
				ZalmeRioQueueJobExecuter.ExceuterStatusHandler handler = new ZalmeRioQueueJobExecuter.ExceuterStatusHandler();
				
				status.setStatusHandler( handler );
				
				indexerRunner.run( null );
			}
			
			return new ZalmeRioJobTaskResponse( 1 );
		}
		catch( Throwable e )
		{
			// Any throwable, including one from the delta status check, is logged and returned as
			// code 2. dispose still runs in the finally.
			log.error( "Failed to execute " + type + " indexing job for log " + ( logId == null ? "N/A" : logId ), e );
			return new ZalmeRioJobTaskResponse( 2, "Failed to execute " + type + " indexing job for log " + logId );
		}
		finally
		{
			this.dispose();
		}
	}
	
	/**
	 * Recomputes the stored size figures for a log from its default searcher. A missing searcher
	 * returns without work, any error is only logged, and an obtained searcher is always released
	 * in the finally.
	 */
	protected void updateIndexLogInfo( String lbmId, String logType )
	{
		SearcherWrapper searcherWrapper = null;
		
		try
		{
			searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper( lbmId );
			if( searcherWrapper == null )
				return;
			
			DefaultIndexingHelper.getAverageAndMaxIndexDataSizes( lbmId, logType, searcherWrapper, true );
		}
		catch( Throwable e )
		{
			log.error( "Failed to update index log info for " + lbmId, e );
		}
		finally
		{
			try  
			{
				if( searcherWrapper != null )
					SearchEngineManager.getInstance().releaseDefaultSearcherWrapper( searcherWrapper );
			}
			catch( Exception e )
			{
				log.error( "Failed to close searcher for " + lbmId, e );
			}
		}
	}
	
	/**
	 * Does nothing when no run has started or after dispose has cleared the runner.
	 */
	@Override
	public void stop() throws Exception
	{
		if( indexerRunner != null )
			indexerRunner.stop();
	}
	
	/**
	 * Detaches the handler set in execute and disposes the runner. Nulling it makes a later stop
	 * or getRunnerStatus a no-op.
	 */
	@Override
	public void dispose() throws Exception
	{
		if( status != null )
			status.setStatusHandler( null );
		
		if( indexerRunner != null )
		{
			indexerRunner.dispose();
			indexerRunner = null;
		}
	}

	/**
	 * Returns null before a run starts, after dispose, or when the runner has no adapter.
	 */
	@Override
	protected JobStatus getRunnerStatus()
	{
		LogIndexerRunner runner = indexerRunner;
		IndexAdapter adapter = runner == null ? null : runner.getIndexer();
		
		return adapter == null ? null : adapter.getStatus();
	}
}
