/*
 * Answers a working request. After the base lookup it takes the unit's waiting jobs and pending
 * actions, then applies the worker's report. It replies with a master message holding the jobs,
 * the actions and the unit's worker timestamp.
 */
package zalmerio.eye.jobs.workers.com.server.consumers;

import java.util.ArrayList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;
import zalmerio.eye.jobs.workers.com.server.messaging.ZalmeRioJobMasterMessage;

public class ZalmeRioJobsWorkingConsumerHandler extends ZalmeRioJobsRequestsConsumerHandler
{

	@Override
	public void messageArrived(ZalmeRioMessage message) 
	{
		super.messageArrived(message);
		
		if(workingUnit != null)
		{
			if(message.getData() != null)
			{
				// Both lists are read before updateClientJobs runs, and the actions list is
				// cleared as it is read, so those actions are not returned again.
				ArrayList responseJobs = workingUnit.getWaitingJobs();
				ArrayList actionsList = workingUnit.getAndClearJobsActionsList();
				
				// Data of any other type fails here with ClassCastException.
				ZalmeRioJobWorkerMessage clientMessage = (ZalmeRioJobWorkerMessage)message.getData();
				workingUnit.updateClientJobs(clientMessage);
				
				ZalmeRioJobMasterMessage masterMessage = new ZalmeRioJobMasterMessage();
				masterMessage.setWorkerTimestamp(workingUnit.getWorkerTimestamp());			
				masterMessage.setJobsList(responseJobs);
				masterMessage.setJobsActionsList(actionsList);
								
				responseMessage.setData(masterMessage);
			}
			else
			{
				// The request carried no worker report, so the reply is an error instead of a
				// master message.
				log.error("No client message was arrived for worker " + workingUnit.getId());
				responseMessage.setError("No client message was arrived for worker " + workingUnit.getId());
			}
		}
	}

}
