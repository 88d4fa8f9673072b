/*
 * Runs dashboard computations for one host. It checks the host id, the host record and the query
 * from the job details. It then builds one host computation unit per enabled measurement
 * configuration and computes each in turn against its own query derived from the job's query.
 * Without a measurement type in the job details, every configuration of the host is processed;
 * with one, only that configuration. The unit being computed is held in a field so stop() can
 * cancel it, and dispose() runs in finally to cancel and clear it. Failures at any step give code
 * 2; otherwise code 1.
 */
package zalmerio.eye.jobs.executers;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.impl.HostComputationUnit;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationQuery;

public class ZalmeRioDashboardHostJobExecuter extends ZalmeRioQueueJobExecuter
{

	public static final String HOST_ID_ATT = "hostId" ;
	/**
	 * Optional key; when it is absent, the job covers all measurement configurations of the host.
	 */
	public static final String MEASURMENT_TYPE_ATT = "measurmentType" ;

	public static final String DASHBOARD_QUERY_ATT = "query" ;
	protected HostComputationUnit unit = null ; 

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		String hostId = (String) getDetailsData(HOST_ID_ATT) ;
		if(hostId == null || hostId.length() == 0)
		{
			return new ZalmeRioJobTaskResponse(2, "No dashboard host id was supplied");

		}
		String measurmentType = (String) getDetailsData(MEASURMENT_TYPE_ATT) ;
		try
		{
			HostsManager hostsMgr = HostsManager.getInstance() ;
			HostInfo hostInfo = hostsMgr.getHostInfo(hostId);
			if(hostInfo == null)
			{
				log.error("Can not run job since host info does not exists - " + hostId );
				return new ZalmeRioJobTaskResponse(2, "No dashboard host was found " + hostId);
			}

			ComputationQuery query = (ComputationQuery) getDetailsData(DASHBOARD_QUERY_ATT) ;
			if(query == null)
			{
				log.error("Can not run job since dashboard query does not exists for log - " + hostId );
				return new ZalmeRioJobTaskResponse(2, "No dashboard query was found for host " + hostId);
			}

			if(!checkForHostValidation())
			{
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "IGNORE JOB", "Host computation","COMPUTATION", "Computation of host " + hostId + " was skipped - because host " + getHost() + " is disable or not able to be connect"));
				return createHostFailureResponse() ;
			}

			// Stays null when a named measurement type has no configuration. In that case nothing
			// is computed and the job still returns code 1.
			HashMap hostMeasurementConfigurations = null ;
			if(measurmentType == null)
				hostMeasurementConfigurations = hostsMgr.getHostMeasurementConfigurations(hostId);
			else 
			{
				HostMeasurementConfiguration config = hostsMgr.getHostMeasurementConfiguration(hostId, measurmentType, true) ;
				if(config != null)
				{
					hostMeasurementConfigurations = new HashMap<>() ;
					hostMeasurementConfigurations.put(measurmentType, config) ;
				}
			}

			if(hostMeasurementConfigurations != null)
			{
				Iterator it = hostMeasurementConfigurations.values().iterator();
				HostMeasurementConfiguration measurementConfiguration = null;
				HostMeasurementComputationLogic measurementComputationLogic = null ;
				while(it.hasNext())
				{
					measurementConfiguration = (HostMeasurementConfiguration)it.next();
					// Null or disabled configurations are skipped, and so are configurations
					// without computation logic. For example, a map holding an enabled
					// configuration A and a disabled configuration B yields exactly one computed
					// unit.
					if(measurementConfiguration == null || !measurementConfiguration.isEnabled())
					{
						continue ;
					}
					measurementComputationLogic = measurementConfiguration.getMeasurementComputationLogic();
					if(measurementComputationLogic == null)
						continue ;
					// The logic is cloned before it is placed in the per-run query, so the object
					// held by the stored configuration is not the one handed to the computation.
					measurementComputationLogic = (HostMeasurementComputationLogic) measurementComputationLogic.clone() ;

					HostComputationUnit hostCompUnit = new HostComputationUnit() ;
					HostMeasurementComputationQuery hostMeasurementCompQuery = new HostMeasurementComputationQuery() ;
					// Each iteration builds a fresh query from the job's query, so the logic set
					// for one measurement does not carry into the next.
					hostMeasurementCompQuery.updateFromComputationQuery(query);
					hostMeasurementCompQuery.setHostMeasurementComputationLogic(measurementComputationLogic);
					hostCompUnit.setQuery(hostMeasurementCompQuery);
					hostCompUnit.setJobStatus(status);
					hostCompUnit.setHost(hostInfo.getHost());
					hostCompUnit.setMeasurementType(measurementComputationLogic.getMeasurementType());
					// The field is overwritten on each iteration, so stop() and dispose() reach
					// only the unit of the latest measurement.
					unit = hostCompUnit ;
					unit.compute(hostMeasurementCompQuery, status);
				}
			}

			return new ZalmeRioJobTaskResponse(1); 
		}
		catch (Throwable e)
		{
			log.error("Failed to execute dashboard host job " + hostId + " with measurment " + (measurmentType == null? "all" : measurmentType), e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute dashboard log job " +  hostId + " with measurment " + (measurmentType == null? "all" : measurmentType));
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

}
