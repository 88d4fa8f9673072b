/*
 * Asks the shared cloud manager to fetch the cloud instances for the account that was set on this
 * task.
 */
package zalmerio.eye.automation.tasks.cloud;

import zalmerio.eye.media.cloud.CloudManager;

public class AWSAccountTask extends CloudAccountTask {

	public AWSAccountTask() {
	}
	
	

	@Override
	public void execute() {
		if (account == null){
			log.error("Cannot run AWSAccountTask when account is null");
		}
		CloudManager.getInstance().getCloudInstances(account);
	}

}
