/*
 * Keeps one shared manager that loads an optional XML configuration once, creates listener
 * adapters for listener accounts, and routes forwarded log data to adapters by token. The first
 * getInstance call builds the instance, and its constructor parses the configuration file. That
 * happens before any adapter is created or any message is routed. createZalmerioListenerAdapter
 * chooses an adapter class from a static table keyed by account type. message looks up the
 * wrapper's token in the per-instance adapter map and hands the wrapper to that adapter.
 */
package zalmerio.eye.media.kafkalistener;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.data.forwarders.impl.zalmerio.ForwardedLogDataWrapper;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Manager reached only through getInstance, because the constructor is private.
 */
@Deprecated
public class KafkaListenersManager {

	private static KafkaListenersManager current;

	/**
	 * Adapters keyed by the token carried in each ForwardedLogDataWrapper; message reads this map,
	 * and a token with no entry is ignored.
	 */
	protected HashMap<String, KafkaListenerAdapter> zalmerioListenerAdapters = new HashMap<String, KafkaListenerAdapter>();
	/**
	 * Stays null when the configuration file is absent or fails to load.
	 */
	protected KafkaListenerJsonConfiguration kafkaJsonConfiguration = null;
	public static final String LISTENER_EVENT_PREFIX = "XPLG:";
	public static final String ZALMERIO_JSON_CONFIGURATION_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/zalmerioJson.xml";

	/**
	 * Maps a listener account type to the fully qualified class name of its adapter; a type with
	 * no entry gets the base KafkaListenerAdapter.
	 */
	static HashMap<String, String> listenerAdaptersClasses = new HashMap<String, String>();
	static {
		listenerAdaptersClasses.put("webappListener", "zalmerio.eye.media.httplistener.LogloudWebappListenerAdapter");
	}

	protected static final Logger log = Logger.getLogger(KafkaListenersManager.class);

	/**
	 * Double-checked locking: the second null check inside the lock stops two threads that both
	 * saw null from each constructing a manager and loading the configuration twice.
	 */
	public static KafkaListenersManager getInstance() {
		if (current == null) {
			synchronized (KafkaListenersManager.class) {
				if (current == null) {
					current = new KafkaListenersManager();
				}
			}
		}
		return current;
	}

	private KafkaListenersManager() {
		loadZalmerioJsonConfiguration();
	}

	/**
	 * A missing file is a no-op, and any parse or setup exception is logged and swallowed, so
	 * construction never fails because of the configuration. The field is assigned only after
	 * setConfiguration returns.
	 */
	protected void loadZalmerioJsonConfiguration() {
		File f = new File(ZALMERIO_JSON_CONFIGURATION_FILE);
		if (f.exists()) {
			try {
				Document doc = XMLUtil.parseXML(ZALMERIO_JSON_CONFIGURATION_FILE);
				NodeList nl = doc.getElementsByTagName("ZalmerioJsonConfiguration");
				// Only the first ZalmerioJsonConfiguration element is used; any further ones are
				// ignored.
				Element elem = (Element) nl.item(0);
				KafkaListenerJsonConfiguration zalmerioJsonConfiguration = new KafkaListenerJsonConfiguration();
				zalmerioJsonConfiguration.setConfiguration(elem);
				kafkaJsonConfiguration = zalmerioJsonConfiguration;
			} catch (Exception e) {
				log.error("Failed to load ZalmeRio json configuration from " + ZALMERIO_JSON_CONFIGURATION_FILE, e);
			}
		}
	}

	/**
	 * For type "webappListener" the mapped class is built reflectively through its
	 * (ListenerAccountInfo) constructor. If the result is not a KafkaListenerAdapter, including a
	 * null result, or the type is unmapped, the base adapter is returned instead.
	 */
	public KafkaListenerAdapter createZalmerioListenerAdapter(ListenerAccountInfo listenerAccountInfo) {
		String type = listenerAccountInfo.getType();
		String clsName = listenerAdaptersClasses.get(type);
		if (clsName != null) {
			Class<?> paramTypes[] = { ListenerAccountInfo.class };
			Object initArgs[] = { listenerAccountInfo };
			Object o = Configurator.createInstance(clsName, initArgs, paramTypes);
			if (o instanceof KafkaListenerAdapter) {
				return (KafkaListenerAdapter) o;
			}
		}

		return new KafkaListenerAdapter(listenerAccountInfo);
	}

	/**
	 * Exceptions thrown by the adapter are logged with the token and not rethrown, so one failing
	 * adapter does not reach the caller.
	 */
	public void message(ForwardedLogDataWrapper forwardedLogDataWrapper) {
		String token = forwardedLogDataWrapper.getToken();
		KafkaListenerAdapter listenerAdapter = zalmerioListenerAdapters.get(token);
		if (listenerAdapter != null) {
			try {
				listenerAdapter.message(forwardedLogDataWrapper);
			} catch (Exception e) {
				log.error("Failed to write message for token " + token, e);
			}
		}
	}

	protected ListenerAccountInfo getListenerAccountInfo(ForwardedLogDataWrapper forwardedLogDataWrapper) {

		String token = forwardedLogDataWrapper.getToken();
		ListenersManager listenersManager = ListenersManager.getInstance();
		List<ListenerAccountInfo> accountInfos = listenersManager.getAllListenerAccountInfos();
		if (accountInfos != null) {
			for (int i = 0; i < accountInfos.size(); i++) {
				ListenerAccountInfo listenerAccountInfo = accountInfos.get(i);
				ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
				if (listenerAccount instanceof KafkaListenerAccount) {
					KafkaListenerAccount kafkaListenerAccount = (KafkaListenerAccount) listenerAccount;

				}

			}
		}

		return null;
	}

	public void addKafkaListenerAdapter(KafkaListenerInstance httpListenerInstance, ListenerAccountInfo listenerAccountInfo) {
		if (listenerAccountInfo != null) {
			ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
			if (listenerAccount instanceof KafkaListenerAccount) {
				KafkaListenerAccount kafkaListenerAccount = (KafkaListenerAccount) listenerAccount;

			}
		}
	}

}
