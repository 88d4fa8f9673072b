/*
 * Each call to getRequest wraps the current worker message as request data, tagged with the worker
 * id. When the reply arrives, the inherited error handling runs first. The master's reply data is
 * then kept as a ZalmeRioJobMasterMessage. The master side of this exchange is
 * ZalmeRioJobsWorkingConsumerHandler.
 */
package zalmerio.eye.jobs.workers.com.client.producers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;
import zalmerio.eye.jobs.workers.com.server.messaging.ZalmeRioJobMasterMessage;

/**
 * Sends the worker's job state on "zalmerio.jobs.working.request" and keeps the master's reply.
 */
public class ZalmeRioJobsWorkingProducerHandler extends ZalmeRioJobsProducerHandler
{
	protected ZalmeRioJobWorkerMessage workerMessage = null;
	/**
	 * Last master reply; a null response leaves the previous value in place.
	 */
	protected ZalmeRioJobMasterMessage workerResponse = null;
	
	public ZalmeRioJobsWorkingProducerHandler(String workerId, ZalmeRioJobWorkerMessage workerMessage) 
	{
		super(workerId);
		
		this.workerMessage = workerMessage;
	}

	@Override
	protected ZalmeRioMessage getRequest() 
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("zalmerio.jobs.working.request");
		if(workerId != null)
		{
			msg.setProperty("workerId", workerId);
		}
		
		// Without data, the master's working consumer replies with a "No client message" error.
		if(workerMessage != null)
		{
			msg.setData(workerMessage);
		}
		
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) 
	{
		// Called before the null check, so a missing response reaches updateError as well.
		updateError(response);
		
		if(response != null)
		{
			// The reply data is expected to be an ZalmeRioJobMasterMessage; any other type fails
			// with ClassCastException.
			workerResponse = (ZalmeRioJobMasterMessage) response.getData();
		}
	}

	public ZalmeRioJobWorkerMessage getWorkerMessage() {
		return workerMessage;
	}

	public void setWorkerMessage(ZalmeRioJobWorkerMessage workerMessage) {
		this.workerMessage = workerMessage;
	}

	public ZalmeRioJobMasterMessage getWorkerResponse() {
		return workerResponse;
	}

	public void setWorkerResponse(ZalmeRioJobMasterMessage workerResponse) {
		this.workerResponse = workerResponse;
	}
}
