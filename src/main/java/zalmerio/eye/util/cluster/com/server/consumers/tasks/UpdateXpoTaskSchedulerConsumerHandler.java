/*
 * Handles a cluster message by reading its taskId property and asking the XpoTaskManager singleton
 * to update that task's scheduler; a message without taskId does nothing.
 */
package zalmerio.eye.util.cluster.com.server.consumers.tasks;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class UpdateXpoTaskSchedulerConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        String taskId = message.getProperties().getProperty("taskId");
        if(taskId != null) {
            XpoTaskManager.getInstance().updateTaskScheduler(taskId);
        }
    }
}
