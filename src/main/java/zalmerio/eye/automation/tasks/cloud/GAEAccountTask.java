/*
 * Looks up the stored cloud account info under the provider key "gae" for this task's account and
 * passes it to the helper that adds its applications. A missing entry or any exception is logged.
 */
package zalmerio.eye.automation.tasks.cloud;

import zalmerio.eye.media.cloud.CloudAccountInfo;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.cloud.CloudManagerHelper;

public class GAEAccountTask extends CloudAccountTask {

	public GAEAccountTask() {
	}
	
	

	@Override
	public void execute() {
		if( account == null){
			log.error( "Cannot run GAEAccountTask when account is null");
		}
		try {
			CloudAccountInfo cloudAccountInfo = CloudManager.getInstance().getCloudAccountInfo("gae", account.getId());
			if (cloudAccountInfo == null) {
				log.error( "GAE account task cannot run because account " + account.getAccountName() + " (" + account.getId() + ") doesn't exist");
			} else {
				CloudManagerHelper.addGAEApplications(cloudAccountInfo, null);
			}
		} catch (Exception e){
			// The null check keeps the log message itself from failing when no account was set.
			log.error( "Failed to run GAE account task for account " + (account == null ? "N/A" : account.getAccountName()), e );
		}
	}

}
