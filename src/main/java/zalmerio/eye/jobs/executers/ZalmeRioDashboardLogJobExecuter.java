/*
 * Runs dashboard computation for one log in one of two modes. When the log is used in the
 * dashboard and the dashboard is valid, the log's computation unit runs on a copy of the job's
 * query. Otherwise a data-only computation may run, with run flags taken from properties. It is
 * skipped when the dashboard does not need to run, when the log is not indexed, or when the log is
 * on a lazily built exclusion list shared by all instances. The unit in progress is kept in a
 * field for stop(), and dispose() in finally cancels and clears it. Every failure path gives code
 * 2.
 */
package zalmerio.eye.jobs.executers;

import java.util.HashSet;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioDashboardLogJobExecuter extends ZalmeRioQueueJobExecuter
{

	public static final String LOG_ID_ATT = "logId" ;
	public static final String DASHBOARD_QUERY_ATT = "query" ;
	public static final String DATA_LAST_ID_ATT = "dataLasId" ;
	/**
	 * Built once by updateExcludeDataOnlyLogs. Once it is non-null, later jobs reuse it as is, so
	 * changes to its query properties are not picked up.
	 */
	protected static Set<String> execludeDataOnlyLogs = null;

	protected LogComputationUnit unit = null ; 

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		String logId = (String) getDetailsData(LOG_ID_ATT) ;
		if(logId == null || logId.length() == 0)
		{
			return new ZalmeRioJobTaskResponse(2, "No dashboard log id was supplied");

		}

		// Checked before the log lookup without auditing. The check is repeated after the lookup,
		// where a skip is written to the audit log.
		if(!checkForHostValidation())
		{
			return createHostFailureResponse() ;
		}

		ModuleMember mm = null ;
		try
		{
			 mm = SiteManagment.getInstance().getModuleMember(logId) ;
			if(mm == null)
			{
				log.error("Can not run job since log does not exists - " + logId );
				return new ZalmeRioJobTaskResponse(2, "No dashboard log was found " + logId);
			}
			if(!checkForHostValidation())
			{
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "IGNORE JOB", "Log computation","COMPUTATION", "Computation of log " + logId + " was skipped - because host " + getHost() + " is disable or not able to be connect"));
				return createHostFailureResponse() ;
			}

			// Either condition sends the job to the data-only path below; both must hold for the
			// full computation further down.
			if(!mm.isUseInDashboard() || !SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists())
			{
				// Returns code 1 without computing when the dashboard does not need to run or the
				// log is not indexed.
				if(!SiteManagment.getInstance().getZalmerioManagment().isDashboardNeedToRun() || !mm.isUseIndexing())
					return new ZalmeRioJobTaskResponse(1); 

				if(execludeDataOnlyLogs == null)
					updateExcludeDataOnlyLogs() ;

				if(execludeDataOnlyLogs != null && execludeDataOnlyLogs.contains(logId))
					return new ZalmeRioJobTaskResponse(1); 

				ComputationQuery query = (ComputationQuery) getDetailsData(DASHBOARD_QUERY_ATT) ;
				if(query == null)
				{
					log.error("Can not run job since dashboard query does not exists for log - " + logId );
					return new ZalmeRioJobTaskResponse(2, "No dashboard query was found for log " + logId);
				}
				// The query is cloned before its flags are changed, so the query kept in the job
				// details keeps its own settings.
				query = (ComputationQuery) query.clone() ;
				PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager() ;
				// Each flag defaults to false when its property is missing. By default,
				// computation, statistics, knowledge and analytics are all off, and only the
				// data-only flag is set.
				query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation.dataOnly", false)) ;
				query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics.dataOnly", false)) ;
				query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge.dataOnly", false)) ;
				query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics.dataOnly", false)) ;
				query.setRunDataOnly(true);

				// The unit is created with a null argument and cast to LogComputationUnit. A unit
				// of another type fails the cast and is reported by the catch as code 2.
				unit = (LogComputationUnit) mm.createComputationUnit(null);


				if(unit == null)
				{
					log.error("Can not run job since computation unit does not exists for log - " + logId );
					return new ZalmeRioJobTaskResponse(2, "No dashboard unit was found for log " + logId);
				}

				unit.setQuery(query);
				unit.compute(query,status);
				return new ZalmeRioJobTaskResponse(1);

			}

			ComputationQuery query = (ComputationQuery) getDetailsData(DASHBOARD_QUERY_ATT) ;
			if(query == null)
			{
				log.error("Can not run job since dashboard query does not exists for log - " + logId );
				return new ZalmeRioJobTaskResponse(2, "No dashboard query was found for log " + logId);
			}
			query = (ComputationQuery) query.clone() ;

			unit = (LogComputationUnit) mm.createComputationUnit(null);

			if(unit == null)
			{
				log.error("Can not run job since computation unit does not exists for log - " + logId );
				return new ZalmeRioJobTaskResponse(2, "No dashboard unit was found for log " + logId);
			}

			unit.setQuery(query);
			unit.compute(query,status);
			return new ZalmeRioJobTaskResponse(1); 
		}
		catch (Throwable e)
		{
			log.error("Failed to execute dashboard log job " + (mm == null? "" : mm.getName()) + "(" +  logId + ")", e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute dashboard log job " + (mm == null? "" : mm.getName()) +  "(" +  logId + ")");
		}
		finally
		{
			dispose();
		}
	}

	@Override
	public void stop() throws Exception
	{
		if(unit != null)
			unit.cancel();
	}

	@Override
	public void dispose() throws Exception
	{
		if(unit != null)
			unit.cancel();
		unit = null ;
	}


	protected void updateExcludeDataOnlyLogs()
	{
		// Locking on the class object and rechecking the field inside means concurrent first calls
		// build the set only once. After that, the unsynchronized null check in execute keeps
		// later jobs from entering here.
		synchronized(ZalmeRioDashboardLogJobExecuter.class)
		{
			try
			{
				if(execludeDataOnlyLogs == null)
				{
					Set<String> execludeLogs = new HashSet<>();
					String includeQuery = Configuration.getInstance().getPropertiesManager().getProperty("computation.runComputation.dataOnly.exclude.includeQuery", "") ;
					String excludeQuery = Configuration.getInstance().getPropertiesManager().getProperty("computation.runComputation.dataOnly.exclude.excludeQuery", "") ;
					// With both queries empty, as under the empty defaults, no search runs and the
					// set stays empty, so no log is excluded.
					if(StringUtil.isNotEmpty(includeQuery) || StringUtil.isNotEmpty(excludeQuery))
					{
						try
						{
							Set<String> logsIds = SearchUtil.getLogsIds(includeQuery, excludeQuery);
							execludeLogs.addAll(logsIds);
						}
						catch(Exception e)
						{
							// A failed search is only logged. The empty set is still stored below,
							// and later jobs do not retry the search.
							log.error("Failed to updateExcludeDataOnlyLogs with includeQuery = " + includeQuery + " and exclude query = " + excludeQuery, e);
						}
					}
					execludeDataOnlyLogs = execludeLogs ;
				}
			}
			finally
			{
				// Guarantees a non-null set even if reading the properties throws, so execute does
				// not call this method again after the first attempt.
				if(execludeDataOnlyLogs == null)
					execludeDataOnlyLogs = new HashSet<>()  ;
			}
		}
	}
}
