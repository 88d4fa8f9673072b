/*
 * Registers a worker at init. Any unit already held under the same id is replaced by a new UI or
 * regular unit carrying the client's timestamp. It does not call the base lookup, so an unknown id
 * is not reported as an error.
 */
package zalmerio.eye.jobs.workers.com.server.consumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.workers.ZalmeRioJobMasterAbstractWorkingUnit;
import zalmerio.eye.jobs.workers.ZalmeRioJobMasterUIWorkingUnit;
import zalmerio.eye.jobs.workers.ZalmeRioJobMasterWorkingUnit;

public class ZalmeRioJobsConsumerInitHandler extends ZalmeRioJobsRequestsConsumerHandler
{

	@Override
	public void messageArrived(ZalmeRioMessage message) 
	{
		// A message without a worker id leaves both the response and the working unit unchanged.
		String workerId = message.getPropertyStr("workerId", null);
		
		if(workerId != null)
		{
			long workerTimestamp = message.getPropertyAsLong("workerTimestamp", -1);
			// The "ui" flag is false when missing, which selects a regular unit.
			boolean isUI = message.getProperty("ui", false);
			ZalmeRioJobMasterAbstractWorkingUnit unit = (ZalmeRioJobMasterAbstractWorkingUnit)ZalmeRioJobsManager.getInstance().getWorker(workerId);
			if(unit != null)
			{
				try 
				{
					// A failed removal is only logged, and the new unit is still added.
					ZalmeRioJobsManager.getInstance().removeWorker(workerId);
				} 
				catch (Exception e) 
				{
					log.error("Failed to remove worker " + workerId, e);	
				}
			}			
			
			unit = isUI ? new ZalmeRioJobMasterUIWorkingUnit() : new ZalmeRioJobMasterWorkingUnit();
			unit.setId(workerId);
			unit.setClientTimestamp(workerTimestamp);
			
			try 
			{
				ZalmeRioJobsManager.getInstance().addWorker(unit);
			} 
			catch (Exception e) 
			{
				// Clearing the unit here makes setWorkingUnit store null, so the error response
				// goes out with no unit.
				unit = null;
				log.error("Failed to add worker client unit for worker " + workerId, e);
				responseMessage.setError("Failed to add worker unit for worker id " + workerId, e);
			}
			setWorkingUnit(unit);
		}
	}

}
