/*
 * Looks up the sender's working unit in ZalmeRioJobsManager by the "workerId" property. The result
 * is stored even when it is null, and an unknown worker is reported as an error in the response.
 */
package zalmerio.eye.jobs.workers.com.server.consumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.workers.ZalmeRioJobMasterAbstractWorkingUnit;

public class ZalmeRioJobsRequestsConsumerHandler extends ZalmeRioJobMessageConsumerHandler
{

	@Override
	public void messageArrived(ZalmeRioMessage message) 
	{
		String workerId = message.getPropertyStr("workerId", null);
		
		// With no worker id, the working unit and the response are left unchanged.
		if(workerId != null)
		{
			ZalmeRioJobMasterAbstractWorkingUnit unit = (ZalmeRioJobMasterAbstractWorkingUnit)ZalmeRioJobsManager.getInstance().getWorker(workerId);
			setWorkingUnit(unit);
			
			if(unit == null)
			{
				responseMessage.setError("No working unit is found for worker " + workerId);		
			}
		}
	}

}
