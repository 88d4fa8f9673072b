/*
 * Serves the "SyncLogs" messages by dispatching on the "action" property to create, update or stop
 * a sync runner. The runner lives in the caller's session under "syncLogsRunner", which is how
 * create, update, stop and the separate process handler find the same instance. Create picks a
 * proxy runner when the request names a remote account and a local runner otherwise, and starts it
 * only once root meta is present. Update reuses the stored runner with new root meta. Failures are
 * reported through responseMessage errors rather than thrown.
 */
package zalmerio.eye.automation.tasks.logssync.remote;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.ProxySyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SynclogsDiretoryRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class SyncLogsDirectoryMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

	/**
	 * Read once per handler instance; when the property is absent it defaults to true, so debug
	 * output then depends only on the logger level.
	 */
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", true);

	@Override
	public void messageArrived(ZalmeRioMessage message) {

		try {

			getUser(message);
			
			String action = message.getProperty("action");
			// A missing or empty action fails the request before any session state is touched.
			if (action == null || action.length() == 0) {
				log.error("No action was supplied to sync logs");
				responseMessage.setError("No action was supplied to sync logs");
				return;
			}

			if (action.equals("create")) {

				createSyncLogsDirectory(message);

			} else if (action.equals("update")) {

				updateSyncLogsDirectory( message );
				
			} else if (action.equals("stop")) {

				stopSyncLogsDirectory( message );

			} else {
				log.error("Unknown action was supplied to sync logs " + action);
				responseMessage.setError("Unknown action was supplied to sync logs " + action);
				return;
			}

		} catch (Exception e) {
			// Any exception from the three actions, including a ClassCastException when the
			// message data is not a SynclogsDiretoryRequest, becomes an error on the response
			// instead of propagating.
			log.error("Failed to sync logs directory", e);
			responseMessage.setError("Failed to sync logs ", e);
		}
	}

	/**
	 * The cast fails if something other than a SyncLogsDirectoryRunner was stored under this key.
	 */
	protected SyncLogsDirectoryRunner getSyncLogsRunner(ZalmeRioMessage message) {
		return (SyncLogsDirectoryRunner) getSessionObject(message,
				"syncLogsRunner");
	}

	protected void createSyncLogsDirectory(ZalmeRioMessage message) {

		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);
		// An earlier runner is stopped, removed from the session and disposed before it is
		// replaced below.
		if (runner != null && debug && log.isDebugEnabled()) {
			log.debug("createSyncLogsDirectory found previous sync " + runner);
		}
		if (runner != null) {
			runner.stop();
			removeSessionObject(message, "syncLogsRunner");
			runner.dispose();
		}

		SynclogsDiretoryRequest syncLogsRequest = (SynclogsDiretoryRequest) message.getData();
		
		// Either a non-empty remote account id or a non-empty name is enough to choose the proxy
		// runner.
		if( ( syncLogsRequest.getRemoteAccountId() != null && syncLogsRequest.getRemoteAccountId().length() > 0 ) ||
			( syncLogsRequest.getRemoteAccountName() != null && syncLogsRequest.getRemoteAccountName().length() > 0 ) ){
			AddressBook addressBook = AddressBook.getInstance();
			// The id is tried first and the name is used only when the id is empty or resolves to
			// no account; for example an empty id with a known name resolves by name.
			RemoteXplgAccount remoteAccount = ( syncLogsRequest.getRemoteAccountId() == null || syncLogsRequest.getRemoteAccountId().length() == 0 )? null : (RemoteXplgAccount) addressBook.getAccountById(syncLogsRequest.getRemoteAccountId() );
			if ( remoteAccount == null ){
				remoteAccount = ( syncLogsRequest.getRemoteAccountName() == null || syncLogsRequest.getRemoteAccountName().length() == 0 )? null: (RemoteXplgAccount) addressBook.getAccountByName( syncLogsRequest.getRemoteAccountName()  );
			}						
			// Returning here leaves the session with no runner, since any earlier one was already
			// stopped, removed and disposed above.
			if( remoteAccount == null ){
				log.error("Unknown remote account was supplied to sync logs for account id " + syncLogsRequest.getRemoteAccountId() + " , account name " + syncLogsRequest.getRemoteAccountName() );
				responseMessage.setError("Unknown remote account was supplied to sync logs for account id " + syncLogsRequest.getRemoteAccountId() + " , account name " + syncLogsRequest.getRemoteAccountName() );
				return;
			}
			// The account fields are cleared once the account object is resolved, so the request
			// passed to the proxy runner no longer carries them.
			syncLogsRequest.setRemoteAccountId(null);
			syncLogsRequest.setRemoteAccountName(null);
			ProxySyncLogsDirectoryRunner proxyRunner = new ProxySyncLogsDirectoryRunner();
			proxyRunner.setRemoteAccounts( new RemoteXplgAccount[]{ remoteAccount } );
			proxyRunner.setAgent(true);
			runner = proxyRunner;
		}else{
			runner = new SyncLogsDirectoryRunner();
		}

		if (debug && log.isDebugEnabled()) {
			log.debug("createSyncLogsDirectory create runner " + runner);
		}

		runner.setRequest( syncLogsRequest  );
		
		// The runner is stored before it is started, so a later update can find it even when this
		// create carried no root meta.
		setSessionObject(message, "syncLogsRunner", runner );

		// Without root meta the runner is only stored; an update supplying root meta is what then
		// calls init and submits it.
		if (syncLogsRequest.getRootMeta() != null) {
			runner.init();
			Configuration.generalCacheThreadPool.submit( runner );
		}
	}

	protected void updateSyncLogsDirectory(ZalmeRioMessage message) {

		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);
		if (debug && log.isDebugEnabled()) {
			log.debug("updateSyncLogsDirectory update runner " + runner);
		}

		if( runner == null ){
			log.error("Failed to get sync log runner in update");
			responseMessage.setError("Failed to get sync log runner in update");
			return;
		}
		
		SynclogsDiretoryRequest syncLogsRequest = (SynclogsDiretoryRequest) message.getData();
		
		// Only the root meta is taken from the new message; the rest of the stored request stays
		// as create set it.
		runner.getRequest().setRootMeta( syncLogsRequest.getRootMeta() );

		runner.init();
		Configuration.generalCacheThreadPool.submit( runner );
	}

	protected void stopSyncLogsDirectory(ZalmeRioMessage message) {

		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);
		if (debug && log.isDebugEnabled()) {
			log.debug("stopSyncLogsDirectory stop runner " + runner);
		}
		
		// Stopping when the session holds no runner does nothing and reports no error.
		if (runner != null) {
			runner.stop();
			removeSessionObject(message, "syncLogsRunner");

			runner.dispose();
		}

	}
}
