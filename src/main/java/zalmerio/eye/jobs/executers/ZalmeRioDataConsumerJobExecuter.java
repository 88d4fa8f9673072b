/*
 * Runs one data-consumer pass for a log. It reads the log id and maintenance flag from the job
 * details, and also turns maintenance on when the manager reports a maintenance file for the log.
 * It then runs a MultiDataConsumerRunner and deletes the maintenance file after a maintenance run
 * that did not throw. Any throwable yields code 2 naming the log id; stop and dispose are empty.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.eye.data.consumers.DataConsumerManager;
import zalmerio.eye.data.consumers.MultiDataConsumerRunner;
import zalmerio.eye.data.consumers.requests.MultiDataConsumerRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioDataConsumerJobExecuter extends ZalmeRioQueueJobExecuter {

	public static final String LOG_ID_ATT = "logId";
	public static final String MAINTENANCE_ATT = "maintenance";

	protected MultiDataConsumerRunner multiDataConsumerRunner;

	public ZalmeRioJobTaskResponse execute() throws Exception {
		String logId = (String) getDetailsData(LOG_ID_ATT);
		String maintenanceStr = (String) getDetailsData(MAINTENANCE_ATT);
		// Only the text "true", in any letter case, enables maintenance; null or other text leaves
		// it off.
		boolean maintenance = (maintenanceStr != null && maintenanceStr.equalsIgnoreCase("true") ? true : false);

		MultiDataConsumerRequest request = new MultiDataConsumerRequest(logId, false);
		request.setLogId(logId);
		if (!maintenance) {
			if (DataConsumerManager.getInstance().hasMaintenanceFile(logId)) {
				maintenance = true;
			}
		}
		request.setRunMaintenance(maintenance);
		try {
			multiDataConsumerRunner = new MultiDataConsumerRunner();
			multiDataConsumerRunner.setMultiDataConsumerRequest(request);

			multiDataConsumerRunner.run(null);

			// The file is deleted only when run returned without throwing, so after a failure the
			// next run enters maintenance again.
			if (maintenance) {
				DataConsumerManager.getInstance().deleteMaintenanceFile(logId);
			}

			return new ZalmeRioJobTaskResponse(1);
		} catch (Throwable t) {
			log.error("Error running data consumer job", t);
			return new ZalmeRioJobTaskResponse(2,
					"Failed to exnecute data consumer job, logId = " + logId);
		} finally {
			dispose();
		}
	}

	@Override
	public void dispose() throws Exception {
	}

	@Override
	public void stop() throws Exception {
	}

}
