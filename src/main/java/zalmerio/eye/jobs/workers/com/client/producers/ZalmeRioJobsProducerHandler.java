package zalmerio.eye.jobs.workers.com.client.producers;

import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/**
 * Base for the producer handlers a job worker sends to the master; it carries the id of the
 * sending worker.
 */
public abstract class ZalmeRioJobsProducerHandler extends ZalmerioMessageProducerHandler
{
	protected String workerId = null;
	
	public ZalmeRioJobsProducerHandler(String workerId) 
	{
		this.workerId = workerId;
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}
}
