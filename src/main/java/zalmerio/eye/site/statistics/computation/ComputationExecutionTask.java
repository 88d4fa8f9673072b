/*
 * Queues one dashboard multi-job for the monitored log members and for those monitored hosts that
 * this node runs, covering the default execution time range rounded to five minutes. A static
 * flag, read and changed only in synchronized methods, lets one execute at a time per class loader
 * get past the check; a concurrent call writes an audit event and returns. Separately, the
 * verifier methods run the global verifier and then each monitored key's verifier against a
 * HealthViewModel, and a non-log verifier can be narrowed to subsets of log results. Other helpers
 * build a model for a date filter and delete one computation execution's serialized results for
 * each dashboard log.
 */
package zalmerio.eye.site.statistics.computation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorExecutionManager;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardMultiJobBuilder;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResultElement;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.resource.ResourceManager;

/*
 * Schedules the dashboard computation job for the monitored logs and hosts
 * of the default execution time range, and runs the monitor verifiers
 * (global, host and member verifiers) over a HealthViewModel.
 */

public class ComputationExecutionTask extends XpoTask {

	/**
	 * Static, so it is shared by all instances; startRunning checks and sets it under one lock, so
	 * two threads can never both see false.
	 */
	private static boolean running = false;
	/**
	 * 300000 ms is five minutes, used as the rounding step of the cloned date filter.
	 */
	public static final long MS_TO_ROUND = 300000L;
	
	/**
	 * Passed to the ResourceManager both to ask whether this machine is a runner node and to get
	 * the hosts it runs.
	 */
	protected final String RESOURCE_MANAGER_KEY = "THREADS*;*dashboard";
		
	/**
	 * In agent mode the answer comes only from isAgentMode(); otherwise the task runs on the
	 * master or on a machine the ResourceManager lists as a runner for this key.
	 */
	public boolean shouldBeExecuted() {
		if (Configuration.getInstance().isAgentMode()) {
			return isAgentMode();
		}
		
		boolean isMaster = Configuration.getInstance().isMaster();
		
			return isMaster || ResourceManager.getInstance().isRunnerNode(Configuration.getMachineNameUid(), RESOURCE_MANAGER_KEY);
	}

	public void execute() {
		
		if (isDisabled()) {
			return;
		}
		
		SiteManagment sm = SiteManagment.getInstance();
		if (!sm.getZalmerioManagment().isDashboardValidAndComponentExists()) {
			return;
		}

		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		FilterCollection dfc = computationConf.getDefaultExecutionTimeRule();
		DateFilter ddf = null;
		if (dfc != null) {
			// The rule is cloned, so setting the rounding and updating the minimum time does not
			// change the collection held by the configuration.
			dfc = (FilterCollection) dfc.clone();
			List filters = dfc.getByName("DateFilter");
			if (filters != null) {
				// Only the first DateFilter is used; an empty non-null list would make get(0)
				// throw IndexOutOfBoundsException.
				ddf = (DateFilter) filters.get(0);
				if (ddf != null) {
					ddf.setRoundMilliseconds(MS_TO_ROUND);
					ddf.updateMinTime();
				}
			}
		}
		
		if (ddf != null && ddf.getMaxDate() != null) {
			ddf.getMaxDate().getTime();
		}
		
		Date start = null;
		Date end = null;
		String startStr = "NA";
		String endStr = "NA";
		// The format is read from the htmlInputDateFormat property, falling back to MM/dd/yyyy
		// HH:mm:ss; it only formats the audit text, and a missing date prints as "NA".
		SimpleDateFormat sdf = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
		if (ddf != null) {
			start = ddf.getMinDate();
			if (start != null) {
				startStr = sdf.format(start);
			}
			
			end = ddf.getMaxDate();
			if (end != null) {
				endStr = sdf.format(end); 
			}
		}
		
		// The flag is taken before the try block, so a call that could not take it returns without
		// calling stopRunning and cannot clear the flag held by the running call.
		boolean canRun = startRunning();
		if (!canRun) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					SystemUserConext.getSystemUserContext(), "CHANGE",
					"Computation Execution Task","TASKS",
					"Already running - skip computation for " + startStr + " - " + endStr);
			return;
		}
			
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

			try {
				
				ComputationMonitorExecutionManager compMonitorExeMgr = ComputationMonitorExecutionManager.getInstance();
				compMonitorExeMgr.setRunning();
				
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
						SystemUserConext.getSystemUserContext(), "CHANGE",
						"Computation Execution Task","TASKS",
						"start running computation for " + startStr + " - " + endStr);
					// plan dashboard view
				ZalmeRioDashboardMultiJobBuilder builder = new ZalmeRioDashboardMultiJobBuilder();
				// The start and end times are set only when the filter has them; otherwise the
				// builder keeps its own values.
				if (ddf != null && ddf.getMinDate() != null) {
					builder.setStartTime(ddf.getMinDate().getTime());
				}
				
				if (ddf != null && ddf.getMaxDate() != null) {
					builder.setEndTime(ddf.getMaxDate().getTime());
				}
				
					HashSet members = compExecMgr.getMonitoredMembers(computationConf);
					HashSet hosts = compExecMgr.getMonitoredHosts(computationConf);
					
					String machineNameUid = Configuration.getMachineNameUid();				
					HashSet hostsSet = ResourceManager.getInstance().getRunnerHostsSet(machineNameUid, RESOURCE_MANAGER_KEY);
					//keep only the hosts this node runs, when such a set is defined
					if (hosts != null && hostsSet != null) {
						hosts.retainAll(hostsSet);
					}
					
					// Members are not narrowed by node; only the host set is.
					builder.setMembersOnly(members);
					builder.setHostsOnly(hosts);
					
					try {
						// A failure to queue is logged, and the method still writes the finished
						// audit event and clears the flag.
						ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
					}catch(Exception e) {
						log.error("Failed to add dashboard monitor job",e);
					}
					
					
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
							SystemUserConext.getSystemUserContext(), "CHANGE",
							"Computation Execution Task","TASKS",
							"finished running computation for " + startStr + " - " + endStr);
			} finally {
				// The flag is cleared even when an audit write or the builder throws, so a later
				// run is not blocked forever.
				stopRunning();
			}
	}
	
	protected static synchronized boolean isRunning() {
		return running;
	}
	
	protected static synchronized boolean startRunning() {
		if (running) {
			return false;
		}
		
		running = true;
		return true;
	}
	
	protected static synchronized void stopRunning() {
		running = false;
	}
	
	/**
	 * Does nothing when there are no monitored keys. The global verifier runs first, as type
	 * "ROOT" with id "rootNode", and only when it has internal verifiers; then each key's verifier
	 * runs. One objectToAlertsText map is shared by every key lookup in this call.
	 */
	protected void runMonitorVerifiers(HealthViewModel model) {
		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		
		HashSet monitoredKeys = computationConf.getMonitoredKeys();
		if (monitoredKeys != null) {
			MultiComputationVerifier ver = computationConf.getGlobalVerifier();
			if (ver != null && ver.hasInternalVerifiers()) {
				ver.setComputationExecutionId(model.getComputationExecutionId());
				executeNonLogVerifier(ver, "ROOT","rootNode", model);
			}
			
			Iterator it = monitoredKeys.iterator();
			String type = null;
			String id = null;
			ver = null;
			ModuleMember member = null;
			HashMap objectToAlertsText = new HashMap();
			while (it.hasNext()) {
				String key = (String) it.next();
				ver = computationConf.getVerifierByKey(key, false, objectToAlertsText);
				// The key is split at its first "-": "Host-web1" gives type "Host" and id "web1",
				// and "Log-a-b" gives id "a-b".
				int ind = key.indexOf("-");
				if (ind != -1) {
					type = key.substring(0, ind);
					id = key.substring(ind + 1);
				}

				if (ver != null && type != null && id != null) {
					ver.setComputationExecutionId(model.getComputationExecutionId());
					
					// A non-Log key goes through executeNonLogVerifier, which may restrict log
					// results per internal verifier; a Log key runs directly on all log results.
					if (!type.equals("Log")) {
						executeNonLogVerifier(ver, type, id, model);
					} else {
						try {
							member = SiteManagment.getInstance().getModuleMember(id);
							// A member marked as not used in the dashboard is skipped; when the
							// lookup returns null or throws IOException, the verifier still runs.
							if (member != null && !member.isUseInDashboard()) {
								continue;
							}
						} catch (IOException e) {
							//ignored, the verifier is still executed
						}
						executeVerifier(ver, type, id, model);
					}
				}
			}
		}
	}
	
	/**
	 * The helper returns a map from a comma-joined list of log ids, or NONE, to a comma-joined
	 * list of internal verifier ids; a null map means the whole verifier runs on all log results.
	 * For each entry, results whose id appears in the key are removed, and if any remain, only
	 * that entry's internal verifiers run on them. Example: the entry "L1,L2" to "v1,v3" drops the
	 * results of L1 and L2 and runs v1 and v3 on the rest.
	 */
	protected void executeNonLogVerifier(MultiComputationVerifier ver, String type,
			 String id, HealthViewModel model) {
		String SEPARATOR = ",";
		String NONE = "NONE";
		HashMap logsToInternalVerifiers = new HashMap();
		HashMap logIdsToVerifiers = ComputationExecutionTaskHelper.updateLogsToInternalVerifiers(ver, type, id, logsToInternalVerifiers, SEPARATOR, NONE);
		if (logIdsToVerifiers == null) {
			executeVerifier(ver, type, id, model);
		} else {
			Iterator it1 = logIdsToVerifiers.entrySet().iterator();
			while (it1.hasNext()) {
				// The result list is fetched again for each entry, before that entry's removals.
				List logsComputationResults = model.getAllLogsComputationResults();
				Map.Entry entry1 = (Map.Entry) it1.next();
				
				String logsKey = (String) entry1.getKey();
				if (!logsKey.equals(NONE)) {
					String[] logsArr = logsKey.split(SEPARATOR);
					for (int i = 0; i < logsArr.length; i++) {
						String logIdToRemove = logsArr[i];
						// Walks backward so that removing by index does not skip the element after
						// each removed one.
						for (int j=logsComputationResults.size()-1;j>=0;j--) {
							ComputationResults cr = (ComputationResults) logsComputationResults.get(j);
							if (cr.getId().equals(logIdToRemove)) {
								logsComputationResults.remove(j);
							}
						}
					}
				}
				// When every result was removed, that entry's internal verifiers do not run.
				if(logsComputationResults.size() > 0) {
					String verifierIdsKey = (String) entry1.getValue();
					String[] verifierIdsArr = verifierIdsKey.split(SEPARATOR);
					HashSet internalVerifiersSet = new HashSet();
					for (int i = 0; i < verifierIdsArr.length; i++) {
						internalVerifiersSet.add(verifierIdsArr[i]);
					}
					// This sets state on the shared verifier, so each entry replaces the set of
					// the previous entry before it executes.
					ver.setInternalVerifiersToExecute(internalVerifiersSet);
					executeVerifier(ver, type, id, model, logsComputationResults);
				}
			}
		}
	}
	
	protected void executeVerifier(MultiComputationVerifier ver, String type,
			String id, HealthViewModel model) {
		List logsComputationResults = model.getAllLogsComputationResults();
		executeVerifier(ver, type, id, model, logsComputationResults);
	}
	
	/**
	 * Verifiers that have only external verifiers are skipped here; otherwise the element for type
	 * and id is looked up among the given results, and nothing runs if it is not found.
	 */
	protected void executeVerifier(MultiComputationVerifier ver, String type,
			String id, HealthViewModel model, List logsComputationResults) {
		if (!ver.hasOnlyExternalVerifiers()) {
			HealthViewResultElement element = model.getHealthViewResultElementByTypeAndId(type,id, logsComputationResults);
			
			if (element != null) {
				ComputationResults cr = element.getComputationResults();
				cr.setClearTopResultParentOnSeralization(false);
				executeVerifier(ver, cr, element.getMultiHostComputationResultsList(), type, id);
			}
		}
	}
	
	/**
	 * Sets the computation results and host results on the verifier before running it; a null cr
	 * means nothing runs, and an exception is logged with the key, for example "Host-web1", and
	 * not rethrown.
	 */
	protected void executeVerifier(MultiComputationVerifier ver, ComputationResults cr, List hostsResults, String type, String id) {
		if (cr != null) {
			ver.setCompResults(cr);
			ver.setHostsResults(hostsResults);
			try {
				ver.execute(null, true);
			} catch (Exception e) {
				log.error("Failed to execute verifier for key " + type + "-" + id,e);
			}
		}
	}
	
	/**
	 * Sets the filter's rounding from the model's own step and then gives the filter to the model,
	 * so the caller's filter is changed; a null filter leaves the model without a time filter.
	 */
	protected HealthViewModel initModel(DateFilter df) {
		HealthViewModel model = new HealthViewModel();
		
		if (df != null) {
			df.setRoundMilliseconds(model.getMsToRound());
			model.setTimeFilter(df);
		}

		return model;
	}

	/**
	 * For each log member used in the dashboard, deletes
	 * <baseDir>/computationExecutions/<id>Ser.gz if it exists; for id "abc" that is "abcSer.gz". A
	 * failed delete is logged and the loop goes on, but any exception ends the loop and is logged
	 * once.
	 */
	protected void deleteComputationExecutionSearlizedResults(String computationExecutionId) {

		try {

			ModuleMember logs[] = SiteManagment.getInstance()
					.getAllLogBrowsersIds();
			if (logs != null) {
				ModuleMember logMember = null;
				for (int i = 0; i < logs.length; i++) {
					logMember = logs[i];
					
					if (logMember.isUseInDashboard()) {
						
						File resultBaseDir = new File(ComputationExecutionManager.getInstance().getBaseDir(1,logMember.getId()),
								"computationExecutions");
						
						if (resultBaseDir.exists()) {
							String resultFileName = computationExecutionId + "Ser.gz";
							File resultFile = new File(resultBaseDir,resultFileName);
							if (resultFile.exists()) {
								if (!resultFile.delete()) {
									log.error("Failed to delete searlized results of computation execution "
											+ computationExecutionId);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to delete searlized results of computation execution "
					+ computationExecutionId,e);
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		// Uses the runtime class name, so a subclass records its own name, not this one.
		elem.setAttribute("classKey",this.getClass().getName());
		
		return elem;
	}
	
	/**
	 * Runs one execute outside any scheduler, prints the elapsed milliseconds, and always exits
	 * with status 0, even after an exception.
	 */
	public static void main(String[] args) {
		
		long start = System.currentTimeMillis();
		try {
			ComputationExecutionTask task = new ComputationExecutionTask();
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("end in " + (System.currentTimeMillis() - start));
		System.exit(0);
	}

}
