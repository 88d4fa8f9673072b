/*
 * Runs one listener instance for this account type. init looks up the account and registers a file
 * forwarder that writes incoming messages under the listener's persistency directory. It then
 * marks the instance running and hands it to KafkaListenersManager. stop closes the forwarders
 * registered under the same source type and id. Both methods are synchronized on the instance.
 */
package zalmerio.eye.media.kafkalistener;

import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenerInstanceInitResponse;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

@Deprecated
public class KafkaListenerInstance extends ListenerInstance {

	protected int version = 0;

	public KafkaListenerInstance(ListenerAccountInfo listenerAccountInfo,
			ListenerAccount listenerAccount) {
		super(listenerAccountInfo, listenerAccount);
	}

	public synchronized ListenerInstanceInitResponse init() {

		setInitializing();

		String accountId = listenerAccountInfo.getListenerAccountId();

		// The cast expects the listener account id to refer to a KafkaListenerAccount. A null
		// result skips all setup and still returns an empty response.
		KafkaListenerAccount acc = (KafkaListenerAccount) AddressBook
				.getInstance().getAccountById(accountId);

		if (acc != null) {

			try {
				initWriter(acc);
			} catch (Exception e) {
				log.error("Failed to initialize Zalmerio listener instance "
						+ acc.getSummary(), e);

			}

			setRunning();

			KafkaListenersManager.getInstance().addKafkaListenerAdapter(this, listenerAccountInfo);

		}

		return new ListenerInstanceInitResponse();
	}

	protected void initWriter(KafkaListenerAccount account) throws Exception {

		String directory = ListenersManagerHelper
				.getListenerAccountInfoPersistencyPath(listenerAccountInfo);

		if (directory == null) {
			throw new Exception("No persistency path available for "
					+ listenerAccountInfo.getType() + " "
					+ listenerAccountInfo.getName());
		}

		// Source type 2 and the listener account info id form the key the forwarder is registered
		// under; stop uses the same pair to close it.
		int sourceType = 2;
		
		String sourceId = listenerAccountInfo.getId();

		version = account.getVersion();

		FileDataForwarder fileDataForwarder = new FileDataForwarder(directory);
		// Output files get the account's prefix, which begins with the machine UID.
		fileDataForwarder.setFilePrefix(account.getFilePrefix());

		ZalmerioDataMessagesListener.getInstance().addForwarder(sourceType,
				sourceId, fileDataForwarder);

	}

	@Override
	public synchronized boolean stop() {

		try {

			int sourceType = 2;
			
			String sourceId = listenerAccountInfo.getId();

			ZalmerioDataMessagesListener.getInstance().closeForwarders(
					sourceType, sourceId);

		} catch (Exception e) {
			log.error(
					"Failed to stop syslog server " + listenerAccountInfo.getName(),
					e);
			return true;
			
		} finally {
			
			// Runs whether or not closing the forwarders succeeded.
			setStatus(1);
			
		}

		return true;
	}

}
