/*
 * Builds a request carrying the handler key "updateXpoTaskScheduler" and, when one is given, the
 * task id; the reply is only passed to the inherited updateError.
 */
package zalmerio.eye.util.cluster.com.client.producers.tasks;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class UpdateXpoTaskSchedulerProducerHandler extends MessageProducerHandler{

	protected String taskId;

	public UpdateXpoTaskSchedulerProducerHandler(String taskId){
		super();
		this.taskId = taskId;
	}
	
	protected ZalmeRioMessage getRequest(){
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("updateXpoTaskScheduler");
		// A null task id leaves the property off, so the request then carries just the handler
		// key.
		if (taskId != null)
			msg.setProperty("taskId", taskId);
		return msg;
	}
	
	protected void responseArrived(ZalmeRioMessage response){
		updateError(response);
	}
	
}
