/*
 * Removes computation executions for each monitored log member and for each enabled measurement
 * type of each monitored host, sending one request per object. Each request is cloned from a
 * single initialized template. Requests whose result is both not removed and locked are queued
 * with lock instruction 2 and retried once, after both passes end. A retry that still removes
 * nothing writes an audit event instead of another retry. A failure on one request is logged and
 * does not stop the others.
 */
package zalmerio.eye.site.statistics.computation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.computation.ComputationExecutionMaintenanceManager;
import zalmerio.eye.computation.ComputationExecutionMaintenanceRequest;
import zalmerio.eye.computation.ComputationExecutionMaintenanceResult;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

/*
 * Removes the computation executions of the monitored logs and hosts.
 * Executions that were locked are retried with a blocking lock.
 */

public class ComputationExecutionMaintenanceTask extends XpoTask {

	public void execute() {

		// Returns before any request is built when the task is disabled or the dashboard check
		// fails.
		if (isDisabled()) {
			return;
		}
		
		SiteManagment sm = SiteManagment.getInstance();
		
		if (!sm.getZalmerioManagment().isDashboardValidAndComponentExists()) {
			return;
		}

		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		
		// The template is initialized once and cloned per object, so each query is set on its own
		// copy and the retry list holds distinct requests.
		ComputationExecutionMaintenanceRequest maintenanceRequest = new ComputationExecutionMaintenanceRequest();
		maintenanceRequest.init();
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		HashSet members = compExecMgr.getMonitoredMembers(computationConf);
		ComputationExecutionMaintenanceRequest request = null;
		ComputationExecutionMaintenanceResult result = null;
		List retryRequests = new LinkedList();
		if (members != null) {
			Iterator it = members.iterator();
			while (it.hasNext()) {
				String logId = (String) it.next();
				
				// Example: "Log-17" becomes "17". The test uses indexOf, so the first four
				// characters are cut whenever "Log-" appears anywhere in the id.
				if (logId.indexOf("Log-") != -1) {
					logId = logId.substring(4);
				}
				
				ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, "Log",logId, null);
				request = (ComputationExecutionMaintenanceRequest) maintenanceRequest.clone();
				request.setCompExecutionQuery(compExecQuery);
				try {
					result = ComputationExecutionMaintenanceManager.removeExecutions(request);
					// A request is queued for retry only when both conditions hold; a result that
					// is not removed but not locked is dropped with no retry.
					if (result!= null && result.notRemoved() && result.executionLocked()) {
						// This changes only the clone held in request, not the template, so later
						// clones still start from the template's settings.
						request.setLockInstruction(2);
						retryRequests.add(request);
					}
				} catch (Throwable e) {
					log.error("Failed to remove executions for " + request.toString(), e);
				}
			}
		}
		
		HashSet hosts = compExecMgr.getMonitoredHosts(computationConf);
		if (hosts != null) {
			Iterator it = hosts.iterator();
			while (it.hasNext()) {
				String host = (String) it.next();
				// A host with no enabled measurement that has computation logic yields an empty
				// list and so gets no request.
				List hostMeasurements = getHostMeasurements(host);
				
				if (hostMeasurements != null && hostMeasurements.size() > 0) {
					
					for (int i = 0; i < hostMeasurements.size(); i++) {
						String measurementType = (String) hostMeasurements.get(i);
						// One query per host and measurement type, with the type set as the query
						// group.
						ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, "Host",host, null);
						compExecQuery.setGroup(measurementType);
						request = (ComputationExecutionMaintenanceRequest) maintenanceRequest.clone();
						request.setCompExecutionQuery(compExecQuery);
						try {
							result = ComputationExecutionMaintenanceManager.removeExecutions(request);
							if (result!= null && result.notRemoved() && result.executionLocked()) {
								request.setLockInstruction(2);
								retryRequests.add(request);
							}	
						} catch (Throwable e) {
							log.error("Failed to remove executions for " + request.toString(), e);
						}
					}
				}	
			}
		}
		
		// Retries run in the order they were queued: locked log requests first, then locked host
		// requests.
		for (int i = 0; i < retryRequests.size(); i++) {
			request = (ComputationExecutionMaintenanceRequest) retryRequests.get(i);
			try {
				result = ComputationExecutionMaintenanceManager.removeExecutions(request);
				// Only the not-removed check applies here, and the outcome goes to the audit log,
				// so each request is retried at most once.
				if (result!= null && result.notRemoved()) {
					AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, 
							SystemUserConext.getSystemUserContext(), "CHANGE",
							"Computation execution maintenance", "COMPUTATION",
							"Failed to remove executions for "+ request.toString()));
				}
			} catch (Throwable e) {
				log.error("Failed to remove executions for " + request.toString(), e);
			}
		}
	}
	
	/**
	 * Returns the measurement types of the host's enabled configurations that have computation
	 * logic. The result is never null, and it is empty when the host has no configurations. Order
	 * follows HashMap value iteration, and two configurations with the same type add that type
	 * twice.
	 */
	protected List getHostMeasurements(String host) {
		List measurementTypes = new LinkedList();
		HostsManager hostsMgr = HostsManager.getInstance();
		HashMap hostMeasurementConfigurations = hostsMgr.getHostMeasurementConfigurations(host);
		if (hostMeasurementConfigurations != null) {
			
			Iterator it = hostMeasurementConfigurations.values().iterator();
			HostMeasurementConfiguration measurementConfiguration = null;
			HostMeasurementComputationLogic measurementComputationLogic = null;
			while (it.hasNext()) {
				measurementConfiguration = (HostMeasurementConfiguration) it.next();
				if (measurementConfiguration != null && measurementConfiguration.isEnabled()) {
					measurementComputationLogic = measurementConfiguration.getMeasurementComputationLogic();
					if (measurementComputationLogic != null) {
						measurementComputationLogic = (HostMeasurementComputationLogic) measurementComputationLogic.clone();
						measurementTypes.add(measurementComputationLogic.getMeasurementType());
					}	
				}	
			}		
		}	
		return measurementTypes;
	}
}
