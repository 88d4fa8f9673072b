/*
 * Runs a queued dashboard-monitor job. It reads a computation query from the job details and
 * builds a health view model limited to the query's time window. Once the model's data loads, it
 * runs the global verifier and then the verifier of each monitored key against the model's
 * results. It then deletes the serialized result files that the computation execution left for
 * each dashboard log and host. One isCancel flag, set by stop and by dispose, is checked between
 * these steps, and execute calls dispose in its finally block, so the flag is true once a run
 * ends.
 */
package zalmerio.eye.jobs.executers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResultElement;
import zalmerio.eye.site.statistics.computation.ComputationExecutionTaskHelper;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;

public class ZalmeRioDashboardMonitorJobExecuter extends ZalmeRioQueueJobExecuter {

	public static final String DASHBOARD_QUERY_ATT = "query";
	/**
	 * Cancellation flag read between steps; in this class only the constructor sets it to false,
	 * so an instance is cancelled after its first execute returns.
	 */
	protected boolean isCancel;

	public ZalmeRioDashboardMonitorJobExecuter() {
		super();
		isCancel = false;
	}

	public ZalmeRioJobTaskResponse execute() throws Exception {

		try {

			// The query must be stored under "query" in the job details; without it the job ends
			// with code 2 before the dashboard cache is touched.
			ComputationQuery dashboardQuery = ((ComputationQuery) getDetailsData(DASHBOARD_QUERY_ATT));
			if (dashboardQuery == null) {
				log.error("Can not run job since dashboard monitor query does not exists ");
				return new ZalmeRioJobTaskResponse(2,
						"No dashboard monitor query was found");
			}

			long startTime = dashboardQuery.getStartTime();
			long endTime = dashboardQuery.getEndTime();

			DateFilter ddf = null;
			// A start or end time of zero or less means no bound on that side, and with both unset
			// no filter is built. Example: start 1000 and end 0 give a filter with only a minimum
			// date.
			if (startTime > 0 || endTime > 0) {
				ddf = new DateFilter();
				if (startTime > 0) {
					ddf.setMinDate(new Date(startTime));
				}

				if (endTime > 0) {
					ddf.setMaxDate(new Date(endTime));
				}
			}

			String computationExecutionId = dashboardQuery
					.getComputationExecutionId();
			DashboardDataManager.getInstance().updateCache();

			HealthViewModel model = initModel(ddf);
			model.setComputationExecutionId(computationExecutionId);
			// Everything after this depends on the load result: if loading fails or the job was
			// cancelled, no verifier runs and no file is deleted, yet the job still returns code
			// 1.
			boolean loaded = model.updateModel("loadData", null, null, true);
			if (loaded && !isCancel) {
				runMonitorVerifiers(model);
				if(!isCancel) {
					// Cleanup happens only after the verifiers finished without cancellation; a
					// cancelled run leaves the serialized files in place.
					deleteComputationExecutionSearlizedResults(computationExecutionId);

				}
			}
			return new ZalmeRioJobTaskResponse(1);

		} catch (Throwable e) {
			// Any throwable, including errors from loading or cleanup, becomes a code-2 response
			// rather than escaping the job.
			log.error("Failed to execute dashboard monitor job ", e);
			return new ZalmeRioJobTaskResponse(2,
					"Failed to execute dashboard monitor");
		} finally {
			dispose(); 
		}

	}

	/**
	 * The global verifier runs first, under type "ROOT" and id "rootNode", and only when it has
	 * internal verifiers. Each monitored key, of the form type-id, then gets its own verifier
	 * while the job is not cancelled.
	 */
	protected void runMonitorVerifiers(HealthViewModel model) {
		ComputationConfiguration computationConf = ComputationConfiguration
				.getInstance();

		MultiComputationVerifier ver = computationConf.getGlobalVerifier();
		if (ver != null && ver.hasInternalVerifiers()) {
			ver.setComputationExecutionId(model.getComputationExecutionId());
			if(isCancel) {
				return;
			}
			executeNonLogVerifier(ver, "ROOT", "rootNode", model);
			if(isCancel) {
				return;
			}
		}

		HashSet monitoredKeys = computationConf.getMonitoredKeys();
		if (monitoredKeys != null) {
			Iterator it = monitoredKeys.iterator();
			String key = null;
			String type = null;
			String id = null;
			int ind = -1;

			ver = null;
			while (it.hasNext() && !isCancel) {
				key = (String) it.next();
				ver = computationConf.getVerifierByKey(key, false, null);
				// The key is split at its first hyphen. For example, "Log-12" gives type "Log" and
				// id "12", and "Host-a-b" gives type "Host" and id "a-b".
				ind = key.indexOf("-");
				if (ind != -1) {
					type = key.substring(0, ind);
					id = key.substring(ind + 1);
				}

				if (ver != null && type != null && id != null) {
					ver.setComputationExecutionId(model.getComputationExecutionId());
					// Non-log keys go through executeNonLogVerifier, which may split the run by
					// groups of logs. A Log key runs once against all log results unless its
					// module member is marked not for dashboard use. An IOException during that
					// lookup keeps useInDashboard true, so the verifier still runs.
					if (!type.equals("Log")) {
						executeNonLogVerifier(ver, type, id, model);
					} else {
						boolean useInDashboard = true;
						try {
							ModuleMember member = SiteManagment.getInstance()
									.getModuleMember(id);
							if (member != null && !member.isUseInDashboard()) {
								useInDashboard = false;
							}
						} catch (IOException e) {
						}
						if (useInDashboard) {
							executeVerifier(ver, type, id, model);
						}
					}
				}
			}
		}
	}

	/**
	 * The helper returns a map from a comma-joined list of log ids, or NONE, to a comma-joined
	 * list of internal verifier ids. If the map is null, the whole verifier runs on all log
	 * results. Otherwise each entry runs only its listed internal verifiers on the log results
	 * whose ids are not in its key. Example: entry "L1,L2" to "v3,v5", with results for L1, L2 and
	 * L3, runs v3 and v5 on L3 alone.
	 */
	protected void executeNonLogVerifier(MultiComputationVerifier ver, String type, String id, HealthViewModel model) {

		String SEPARATOR = ",";
		String NONE = "NONE";
		HashMap logsToInternalVerifiers = new HashMap();

		
		HashMap logIdsToVerifiers = ComputationExecutionTaskHelper.updateLogsToInternalVerifiers(ver, type, id, logsToInternalVerifiers, SEPARATOR, NONE);
		
		if(logIdsToVerifiers == null) {
			executeVerifier(ver, type, id, model);
		} else {
			Iterator it1 = logIdsToVerifiers.entrySet().iterator();
			while (it1.hasNext() && !isCancel) {
				// The list of log results is read again for each entry before its ids are removed.
				List logsComputationResults = model.getAllLogsComputationResults();
				Map.Entry entry1 = (Map.Entry) it1.next();
				String logsKey = (String) entry1.getKey();

				// A NONE key excludes no logs, so that entry's verifiers see every log result.
				if (!logsKey.equals(NONE)) {
					String logsArr[] = logsKey.split(SEPARATOR);
					for (int i = 0; i < logsArr.length && !isCancel; i++) {
						String logIdToRemove = logsArr[i];
						// Walks backwards so that removing index j does not shift entries not yet
						// visited.
						for (int j = (logsComputationResults.size() - 1); j >= 0; j--) {
							ComputationResults cr = (ComputationResults) logsComputationResults
									.get(j);
							if (cr.getId().equals(logIdToRemove)) {
								logsComputationResults.remove(j);
							}
						}
					}
				}

				// An entry whose exclusions remove every log result is skipped.
				if (logsComputationResults.size() > 0) {
					String verifierIdsKey = (String) entry1.getValue();
					String verifierIdsArr[] = verifierIdsKey.split(SEPARATOR);
					HashSet internalVerifiersSet = new HashSet();
					for (int i = 0; i < verifierIdsArr.length; i++) {
						internalVerifiersSet.add(verifierIdsArr[i]);
					}

					// The set of internal verifiers to run is replaced for each entry before the
					// verifier runs.
					ver.setInternalVerifiersToExecute(internalVerifiersSet);
					executeVerifier(ver, type, id, model, logsComputationResults);
				}
			}
		}
	}
	

	protected void executeVerifier(MultiComputationVerifier ver, String type,
			String id, HealthViewModel model) {
		// Convenience overload that verifies against every log result of the model.
		List logsComputationResults = model.getAllLogsComputationResults();
		executeVerifier(ver, type, id, model, logsComputationResults);
	}

	protected void executeVerifier(MultiComputationVerifier ver, String type,
			String id, HealthViewModel model, List logsComputationResults) {
		// A verifier with only external verifiers skips the model lookup and does nothing here.
		// Otherwise nothing runs unless an element matches type and id within the given results.
		if (!ver.hasOnlyExternalVerifiers()) {
			HealthViewResultElement element = model
					.getHealthViewResultElementByTypeAndId(type, id,
							logsComputationResults);
			if (element != null) {
				ComputationResults cr = element.getComputationResults();
				cr.setClearTopResultParentOnSeralization(false);

				executeVerifier(ver, cr,
						element.getMultiHostComputationResultsList(), type, id);
			}
		}
	}

	/**
	 * Null results are skipped. A verifier exception is logged with its type-id key and swallowed,
	 * so the remaining keys still run.
	 */
	protected void executeVerifier(MultiComputationVerifier ver,
			ComputationResults cr, List hostsResults, String type, String id) {
		if (cr != null) {
			ver.setCompResults(cr);
			ver.setHostsResults(hostsResults);
			try {
				ver.execute(null, true);
			} catch (Exception e) {
				log.error("Failed to execute verifier for key " + type + "-"
						+ id, e);
			}
		}
	}

	protected HealthViewModel initModel(DateFilter df) {

		HealthViewModel model = new HealthViewModel();

		if (df != null) {
			// The filter gets the model's rounding before it is attached to the model.
			df.setRoundMilliseconds(model.getMsToRound());
			model.setTimeFilter(df);
		}
		return model;
	}

	/**
	 * Deletes the file named executionId + "Ser.gz" (for "E7", "E7Ser.gz"). It looks in the
	 * computationExecutions folder of each dashboard log's base directory, then in each dashboard
	 * host's measurementType/health/computationExecutions folder. A failure is logged per log or
	 * host and does not stop the other deletions.
	 */
	protected void deleteComputationExecutionSearlizedResults(String computationExecutionId) {
		ModuleMember logs[] = null;
		try {
			// If listing the logs fails, logs stays null and only the host cleanup below runs.
			logs = SiteManagment.getInstance().getAllLogBrowsersIds();
		} catch (Exception e) {
			log.error(
					"Failed to getAllLogBrowsersIds for deleteComputationExecutionSearlizedResults of computation execution "
							+ computationExecutionId, e);
		}
		
		if (logs != null) {
			ModuleMember logMember = null;

			// Cancellation is checked before each log.
			for (int i = 0; i < logs.length && !isCancel; i++) {
				logMember = logs[i];
				if (logMember.isUseInDashboard()) {
					try {
						File resultBaseDir = new File(
								ComputationExecutionManager.getInstance()
										.getBaseDir(1,
												logMember.getId()),
								"computationExecutions");
						if (resultBaseDir.exists()) {
							String resultFileName = computationExecutionId
									+ "Ser.gz";
							File resultFile = new File(resultBaseDir,
									resultFileName);
							if (resultFile.exists()) {
								if (!resultFile.delete()) {
									log.error("Failed to delete searlized results of computation execution "
											+ computationExecutionId
											+ " and log "
											+ logMember.getName()
											+ "("
											+ logMember.getId() + ")");
								}
							}

						}
					} catch (Exception e) {
						log.error(
								"Failed to delete searlized results of computation execution "
										+ computationExecutionId
										+ " and log "
										+ logMember.getName()
										+ "(" + logMember.getId() + ")", e);
					}

				}
			}
		}

		// remove host searlized results
		HostsManager hostsManager = HostsManager.getInstance();
		HostInfo hostInfos[] = hostsManager.getAllHostInfos();
		String measurementTypes[] = HostMeasurement.getMeasurementTypes();
		ComputationExecutionManager computationExecutionManager = ComputationExecutionManager
				.getInstance();
		if (hostInfos != null && measurementTypes != null) {
			HostInfo hostInfo = null;

			for (int i = 0; i < hostInfos.length; i++) {
				hostInfo = hostInfos[i];
				if (hostsManager.isUseInDashboard(hostInfo)) {
					try {

						// The query describes this host so that the manager can resolve its base
						// directory; a null or missing directory is skipped.
						ComputationExecutionQuery query = new ComputationExecutionQuery(
								-1, "Host",
								hostInfo.getId(), null);
						File hostDir = computationExecutionManager
								.getBaseDir(query);
						if (hostDir != null && hostDir.exists()) {
							for (int j = 0; j < measurementTypes.length; j++) {
								File computationExecutionsDir = new File(
										hostDir,
										measurementTypes[j]
												+ "/health/computationExecutions");
								if (computationExecutionsDir.exists()) {
									String resultFileName = computationExecutionId
											+ "Ser.gz";
									File resultFile = new File(
											computationExecutionsDir,
											resultFileName);
									if (resultFile.exists()) {
										if (!resultFile.delete()) {
											log.error("Failed to delete searlized results of computation execution "
													+ computationExecutionId
													+ " from folder "
													+ computationExecutionsDir);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						log.error(
								"Failed to delete searlized results of computation execution "
										+ computationExecutionId
										+ " and host "
										+ hostInfo.getName()
										+ "("
										+ hostInfo.getId() + ")", e);
					}

				}
			}
		}

	}
	
	/**
	 * Both stop and dispose only raise the flag; a verifier already running is not interrupted,
	 * and the job halts at the next check.
	 */
	public void stop() throws Exception {
		isCancel = true;
	}

	public void dispose() throws Exception {
		isCancel = true;
	}
}
