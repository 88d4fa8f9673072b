/*
 * Manages one log-sync runner per session according to the message's "action" property. "create"
 * builds a runner and stores it, "update" gives the stored runner new root metadata and submits it
 * again, and "stop" stops and discards it. The runner is kept in the session under
 * "syncLogsRunner", which is how later messages from the same session find it. Failures are not
 * thrown: they become an error on responseMessage, and any exception during dispatch is caught the
 * same way. An update fails unless a create for that session came first.
 */
package zalmerio.flux.tasks.remote;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.ProxySyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SynclogsDiretoryRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.flux.tasks.upstream.UpstreamSyncLogsDirectoryRunner;

@Deprecated
public class SyncLogsDirectoryMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

	/**
	 * Defaults to true when the property is unset, and debug output also needs the logger's debug
	 * level enabled.
	 */
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", true);

	@Override
	public void messageArrived(ZalmeRioMessage message) {

		try {

			getUser(message);
			String action = message.getProperty("action");
			if(action == null || action.isEmpty()) {

				log.error("No action was supplied to sync logs");
				responseMessage.setError("No action was supplied to sync logs");
				return;
			}

			switch(action) {
			case "create":

				createSyncLogsDirectory(message);
				break;
			case "update":

				updateSyncLogsDirectory(message);
				break;
			case "stop":

				stopSyncLogsDirectory(message);
				break;
			default:

				log.error("Unknown action was supplied to sync logs " + action);
				responseMessage.setError("Unknown action was supplied to sync logs " + action);
				break;
			}
		}
		catch (Exception e) {

			log.error("Failed to sync logs directory", e);
			responseMessage.setError("Failed to sync logs ", e);
		}

	}


	/**
	 * Returns null when the session holds no runner; the cast expects whatever is stored under the
	 * key to be a SyncLogsDirectoryRunner.
	 */
	protected SyncLogsDirectoryRunner getSyncLogsRunner(ZalmeRioMessage message) {

		return ((SyncLogsDirectoryRunner)getSessionObject(message, "syncLogsRunner"));
	}

	/**
	 * Builds a new runner and replaces any runner already in the session, which is stopped
	 * and disposed first.
	 */
	protected void createSyncLogsDirectory(ZalmeRioMessage message) {

		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);
		if (runner != null) {
			runner.stop();
			removeSessionObject(message, "syncLogsRunner");
			runner.dispose();
			if (debug && log.isDebugEnabled()) {
				log.debug("createSyncLogsDirectory found previous sync " + runner);	
			}
		}


		SynclogsDiretoryRequest syncLogsRequest = (SynclogsDiretoryRequest)message.getData();
		// A non-empty remote account id or name selects a proxy runner bound to that account.
		// Otherwise the request's upstream flag chooses between an upstream runner and a local
		// one.
		if ((syncLogsRequest.getRemoteAccountId() != null && syncLogsRequest.getRemoteAccountId().isEmpty() == false) ||
				(syncLogsRequest.getRemoteAccountName() != null && syncLogsRequest.getRemoteAccountName().isEmpty() == false)){

			AddressBook addressBook = AddressBook.getInstance();
			// The id is tried first, and the name only when the id is empty or finds no account.
			// For example, an unknown id together with a known name resolves by name.
			RemoteXplgAccount remoteAccount = (syncLogsRequest.getRemoteAccountId() != null && syncLogsRequest.getRemoteAccountId().isEmpty() == false)?
					(RemoteXplgAccount)addressBook.getAccountById(syncLogsRequest.getRemoteAccountId()): null;
			if (remoteAccount == null) {

				remoteAccount = (syncLogsRequest.getRemoteAccountName() != null && syncLogsRequest.getRemoteAccountName().isEmpty() == false)?
						(RemoteXplgAccount)addressBook.getAccountByName(syncLogsRequest.getRemoteAccountName()): null;
			}

			if (remoteAccount == null) {

				log.error("Unknown remote account was supplied to sync logs for account id " + syncLogsRequest.getRemoteAccountId() + " , account name " + syncLogsRequest.getRemoteAccountName());
				responseMessage.setError("Unknown remote account was supplied to sync logs for account id " + syncLogsRequest.getRemoteAccountId() + " , account name " + syncLogsRequest.getRemoteAccountName());
				return;
			}

			// After the account is resolved, the request handed to the runner carries neither the
			// id nor the name. The account reaches the runner only through setRemoteAccounts.
			syncLogsRequest.setRemoteAccountId(null);
			syncLogsRequest.setRemoteAccountName(null);

			ProxySyncLogsDirectoryRunner proxyRunner =  new ProxySyncLogsDirectoryRunner();
			proxyRunner.setRemoteAccounts(new RemoteXplgAccount [] {remoteAccount});
			proxyRunner.setAgent(true);
			runner = proxyRunner;
		}
		else {

			runner = (syncLogsRequest.isUpstream())? new UpstreamSyncLogsDirectoryRunner(): new SyncLogsDirectoryRunner();
		}

		if (debug && log.isDebugEnabled()) {
			log.debug("createSyncLogsDirectory create runner " + runner);	
		}

		// The runner is stored in the session even when it is not started, so a later update can
		// supply the root metadata.
		runner.setRequest(syncLogsRequest);
		setSessionObject(message, "syncLogsRunner", runner);
		// Without root metadata the runner is only stored. init and submission to the shared pool
		// wait for an update message.
		if (syncLogsRequest.getRootMeta() != null) {

			runner.init();
			Configuration.generalCacheThreadPool.submit(runner);
		}
	}

	protected void updateSyncLogsDirectory(ZalmeRioMessage message) {


		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);

		if (debug && log.isDebugEnabled()) {
			log.debug("updateSyncLogsDirectory update runner " + runner);	
		}

		if (runner == null) {

			log.error("Failed to get sync log runner in update");
			responseMessage.setError("Failed to get sync log runner in update");
			return;
		}


		SynclogsDiretoryRequest syncLogsRequest = (SynclogsDiretoryRequest)message.getData();
		// Only the root metadata of the incoming request is applied to the stored request; its
		// other fields are ignored. The runner is then initialised again and resubmitted.
		runner.getRequest().setRootMeta(syncLogsRequest.getRootMeta());
		runner.init();
		Configuration.generalCacheThreadPool.submit(runner);
	}

	protected void stopSyncLogsDirectory(ZalmeRioMessage message) {


		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);

		if (debug && log.isDebugEnabled()) {
			log.debug("stopSyncLogsDirectory stop runner " + runner);	
		}

		// When there is no runner, stop does nothing and reports no error.
		if (runner != null) {

			runner.stop();
			removeSessionObject(message, "syncLogsRunner");
			runner.dispose();
		}
	}
}
