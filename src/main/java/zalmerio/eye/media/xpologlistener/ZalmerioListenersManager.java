/*
 * Acts as a process-wide registry that routes forwarded log batches to the adapter registered for
 * their token. getInstance creates the single instance lazily, and its constructor loads the
 * optional JSON configuration file. ZalmerioListenerInstance.init calls addZalmerioListenerAdapter
 * once it is running. That call creates the adapter, reflectively for account types in
 * listenerAdaptersClasses and as the base ZalmerioListenerAdapter otherwise, and stores it under
 * the account token. message later finds the adapter by the wrapper's token and ignores tokens
 * with no adapter.
 */
package zalmerio.eye.media.xpologlistener;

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
 * Zalmerio Listeners Manager
 * 
 *
 */
public class ZalmerioListenersManager
{	
	private static ZalmerioListenersManager current;
	
	/**
	 * Keyed by account token; registering a second adapter with the same token replaces the first.
	 */
	protected HashMap<String, ZalmerioListenerAdapter> zalmerioListenerAdapters = new HashMap<String, ZalmerioListenerAdapter>();

	/**
	 * Stays null when the file is missing or fails to parse.
	 */
	protected ZalmerioListenerJsonConfiguration zalmerioJsonConfiguration = null;
	
	/**
	 * Every event built by ZalmerioListenerAdapter starts with this prefix.
	 */
	public static final String LISTENER_EVENT_PREFIX = "XPLG:";
	
	/**
	 * The relative path is appended to the root path with no separator added in between.
	 */
	public static final String ZALMERIO_JSON_CONFIGURATION_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/zalmerioJson.xml";
	
	//hashmap key is account type(String) and value is listener adapter class(String)
	static HashMap<String, String> listenerAdaptersClasses = new HashMap<String, String>();
	
	/**
	 * Only the webappListener type is mapped to a custom adapter class here; other types get the
	 * base adapter.
	 */
	static
	{
		listenerAdaptersClasses.put("webappListener", "zalmerio.eye.media.httplistener.LogloudWebappListenerAdapter");		
	}

	protected static final Logger log = Logger.getLogger(ZalmerioListenersManager.class);	
	
	/**
	 * The second null check runs under the class lock, so concurrent first calls create at most
	 * one instance.
	 */
	public static ZalmerioListenersManager getInstance()
	{
		if (current == null)
		{
			synchronized (ZalmerioListenersManager.class)
			{
				if (current == null)
				{
					current = new ZalmerioListenersManager();
				}
			}
		}
		return current;
	}

	private ZalmerioListenersManager()
	{
		loadZalmerioJsonConfiguration();
	}
	
	protected void loadZalmerioJsonConfiguration()
	{
		// Only the first ZalmerioJsonConfiguration element is read. A missing file leaves the
		// configuration null, and a parse failure is logged and also leaves it null.
		File f = new File(ZALMERIO_JSON_CONFIGURATION_FILE);
		if (f.exists()) 
		{
			try 
			{
				Document doc = XMLUtil.parseXML(ZALMERIO_JSON_CONFIGURATION_FILE);
				NodeList nl = doc.getElementsByTagName(ZalmerioListenerJsonConfiguration.ZALMERIO_JSON_CONFIGURATION_TAG);
				Element elem = (Element) nl.item(0);
				ZalmerioListenerJsonConfiguration zalmerioJsonConfiguration = new ZalmerioListenerJsonConfiguration();
				zalmerioJsonConfiguration.setConfiguration(elem);
				this.zalmerioJsonConfiguration = zalmerioJsonConfiguration;
			}
			catch (Exception e)
			{
				log.error("Failed to load ZalmeRio json configuration from " + ZALMERIO_JSON_CONFIGURATION_FILE, e);
			}
		}
	}
	
	public ZalmerioListenerAdapter createZalmerioListenerAdapter(ListenerAccountInfo listenerAccountInfo)
	{
		String type = listenerAccountInfo.getType();
		// Types absent from the map skip reflection and go straight to the base adapter.
		String clsName = listenerAdaptersClasses.get(type);
		if (clsName != null) 
		{
			Class<?>[] paramTypes = { ListenerAccountInfo.class };
			Object[] initArgs = { listenerAccountInfo };
			// Creates the adapter reflectively through its constructor that takes a
			// ListenerAccountInfo. A result that is not an ZalmerioListenerAdapter falls back to the
			// base adapter.
			Object o = Configurator.createInstance(clsName, initArgs, paramTypes);
            if (o instanceof ZalmerioListenerAdapter)
            {
                return (ZalmerioListenerAdapter) o;
            }
		}
		return new ZalmerioListenerAdapter(listenerAccountInfo);
	}
	
	/**
	 * The wrapper's token selects the adapter; batches for unknown tokens are dropped without
	 * logging, and exceptions from the adapter are logged with the token and not rethrown.
	 */
	public void message(ForwardedLogDataWrapper forwardedLogDataWrapper)
	{
		String token = forwardedLogDataWrapper.getToken();
		ZalmerioListenerAdapter listenerAdapter = zalmerioListenerAdapters.get(token);
		if (listenerAdapter != null)
		{
			try 
			{
				listenerAdapter.message(forwardedLogDataWrapper);
			}
			catch (Exception e) {
				log.error("Failed to write message for token " + token, e);
			}
		}
	}
	
	/**
	 * Scans all listener account infos in order and returns the first Zalmerio account whose
	 * non-null token equals the wrapper's; returns null when none matches or the list is null.
	 */
	protected ListenerAccountInfo getListenerAccountInfo(ForwardedLogDataWrapper forwardedLogDataWrapper)
	{
		String token = forwardedLogDataWrapper.getToken();
		ListenersManager listenersManager = ListenersManager.getInstance();
		List<ListenerAccountInfo> accountInfos = listenersManager.getAllListenerAccountInfos();
		if (accountInfos != null)
		{
			for (int i=0; i<accountInfos.size(); i++)
			{
				ListenerAccountInfo listenerAccountInfo = accountInfos.get(i);
				ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
				if (listenerAccount instanceof ZalmerioListenerAccount)
				{
					ZalmerioListenerAccount httpListenerAccount = (ZalmerioListenerAccount) listenerAccount;
					String httpAccountToken = httpListenerAccount.getToken();
					if (httpAccountToken != null && httpAccountToken.equals(token))
					{
						return listenerAccountInfo;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Registers nothing when the info is null, the account is not a Zalmerio account, the token is
	 * null, or the instance is null or not running. Creating and inserting the adapter happen
	 * under the manager's lock, so concurrent registrations do not interleave.
	 */
	public void addZalmerioListenerAdapter(ZalmerioListenerInstance httpListenerInstance, ListenerAccountInfo listenerAccountInfo)
	{
		if (listenerAccountInfo != null) 
		{
			ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();					
			if (listenerAccount instanceof ZalmerioListenerAccount)
			{
				ZalmerioListenerAccount httpListenerAccount = (ZalmerioListenerAccount) listenerAccount;
				String token = httpListenerAccount.getToken();						
				if (token != null) 
				{
					synchronized (this) 
					{
						if (httpListenerInstance != null && httpListenerInstance.isRunning())
						{
							ZalmerioListenerAdapter zalmerioListenerAdapter = createZalmerioListenerAdapter(listenerAccountInfo);
							if (zalmerioListenerAdapter != null) 
							{
								zalmerioListenerAdapters.put(token, zalmerioListenerAdapter);
							}
						}
					}
				}
			}
		}
	}
}
