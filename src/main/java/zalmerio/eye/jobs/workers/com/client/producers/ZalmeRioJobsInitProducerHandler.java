/*
 * Builds the init request from the worker id, timestamp and UI flag, all sent as string
 * properties. It then records the reply's error text. The master's init consumer reads the same
 * property names.
 */
package zalmerio.eye.jobs.workers.com.client.producers;

import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * Registers a worker with the master under the "zalmerio.jobs.init" key.
 */
public class ZalmeRioJobsInitProducerHandler extends ZalmeRioJobsProducerHandler
{
	/**
	 * Holds the reply's error text, or a fixed message when no reply came.
	 */
	protected String erroMessage = null;
	protected long workerTimestamp = -1;
	protected boolean ui = false;
	
	public ZalmeRioJobsInitProducerHandler(String workerId) 
	{
		super(workerId);
	}

	@Override
	protected ZalmeRioMessage getRequest() 
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("zalmerio.jobs.init");
		// Without a worker id the request has only the handler key, and the init consumer ignores
		// it.
		if(workerId != null)
		{
			msg.setProperty("workerId", workerId);
			// Sends -1 when no timestamp was set, which matches the default the consumer uses.
			msg.setProperty("workerTimestamp", String.valueOf(workerTimestamp));
			msg.setProperty("ui", String.valueOf(ui));
		}
		
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) 
	{
		if(response != null)
		{
			erroMessage = response.getError();
		}
		else
		{
			erroMessage = "No reposne message";
		}
		
	}

	public long getWorkerTimestamp() {
		return workerTimestamp;
	}

	public void setWorkerTimestamp(long workerTimestamp) {
		this.workerTimestamp = workerTimestamp;
	}

	public boolean isUi() {
		return ui;
	}

	public void setUi(boolean ui) {
		this.ui = ui;
	}
}
