/*
 * Keeps every configured account in memory, keyed by id, and writes it back to XML files: listener
 * and plugin accounts go to their own files, and all other accounts go to the main address book
 * file. getInstance hands out one shared book. It checks at most once per configured interval
 * whether the main file changed, and rebuilds the book when it did. Each add or remove updates the
 * map, rewrites the files and then clears the shared instance, so the next getInstance reads a
 * fresh book from disk. Validators, the cloud and listener managers, metadata and hosts are
 * notified around each change.
 */
package zalmerio.eye.media;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.auth.win.WinAuthenticationAccountFilter;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.db.DBAccountFilter;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.media.fs.FSAccountFilter;
import zalmerio.eye.media.ftp.FTPAccountFilter;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.media.http.HttpAccountFilter;
import zalmerio.eye.media.jms.JMSAccountFilter;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.mail.MailAccountFilter;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.media.sms.SmsAccountFilter;
import zalmerio.eye.media.snmp.SNMPAccountFilter;
import zalmerio.eye.media.telsh.TelnetAccountFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.UpdateHostInfoRequest;

public class AddressBook implements XmlCofingFile
{
	private static final Logger log = Logger.getLogger(AddressBook.class);
	/**
	 * Guards the shared instance and every save; saveAddressBook holds both this monitor and this
	 * lock.
	 */
	protected static Object lock = new Object();

	protected static AddressBook current = null;

	public static final String LISTENERS_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/accounts/listenersAccounts.xml";
	public static final String PLUGINS_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/accounts/pluginsAccounts.xml";

	public static final String ADDRESS_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/addressBook.xml";

	/**
	 * Maps the account types kept in their own files to those paths; any type absent here is
	 * written to the main file.
	 */
	public static final HashMap<AccountType, String> typesToFilePath = new HashMap<AccountType, String>();

	static
	{
		typesToFilePath.put(AccountType.Listener, LISTENERS_FILE);
		typesToFilePath.put(AccountType.Plugin, PLUGINS_FILE);
	}

	public static String MAX_DATA_SOURCES_WARN_MSG = "<span class=\"ERRORMESSAGE\">"
		+ "Note that you have reached"
		+ "the number of data sources permitted in your license. You will not be"
		+ "able to save them.<br> In order to increase"
		+ "the number of logs in your license please visit us at &nbsp;"
		+ "<a href=\"http://www.vendor.example\" class=\"LINK\" target=\"_new\">http://www.vendor.example</a></span>";

	/**
	 * Account id to Account; a later load or put with the same id replaces the earlier entry.
	 */
	Hashtable idToAccount = null;

	/**
	 * Account type string to default account id; filled from DefaultAccounts elements and written
	 * back with the main file.
	 */
	HashMap defaultAccounts = null;// typeToDefaultAccountId

	/**
	 * Absolute paths that could not be read; these files are never overwritten, so a failed read
	 * cannot be followed by a save that empties them.
	 */
	private final HashSet<String> failedLoadPaths = new HashSet<String>();

	private static long lastGeneratedId = 0;

	/**
	 * Gives a time-based id that is strictly increasing within this process, even when two calls
	 * fall in the same millisecond: two calls at 5000 yield 5000, then 5001.
	 */
	private static synchronized String nextGeneratedId()
	{
		long id = Math.max(System.currentTimeMillis(), lastGeneratedId + 1);
		lastGeneratedId = id;
		return String.valueOf(id);
	}

	/**
	 * Validators asked before an account is removed or disabled. Static, because every save drops
	 * the current instance and the next getInstance builds a new one.
	 */
	protected static List<AddressBookValidator> validators = new CopyOnWriteArrayList<AddressBookValidator>();

	public final String ADDRESS_BOOK_TAG = "AddressBook";
	public final String DEFAULT_ACC_TAG = "DefaultAccounts";
	public final String TYPE_ATT = "type";
	public final String ID_ATT = "id";
	protected FileWatcher fileWatcher = new FileWatcher(ADDRESS_FILE);
	protected FileWatcher accountsFileWatcher = new FileWatcher(Configuration.ZALMERIO_ROOT_PATH + "./conf/accounts");
	/**
	 * Time of the last change check; getInstance moves it forward when the file is unchanged.
	 */
	protected long lastUpdate = System.currentTimeMillis();
	/**
	 * When this book was loaded. Every save and every change of the file builds a new book, so a
	 * later time means a changed book; lastUpdate, by contrast, restarts at each unchanged check.
	 */
	protected final long loadTime = System.currentTimeMillis();
	/**
	 * Milliseconds between change checks, 10 seconds by default; -1 makes every getInstance call
	 * check.
	 */
	protected long TIME_FROM_LAST_CHECK = Configuration.getInstance().getPropertiesManager()
		.getPropertyAsLong("accounts.update.timeFromLastCheck", 10 * 1000);

	/**
	 * With lastUpdate 1000 and the default 10000, a call at 11500 sees 10500 > 10000 and returns
	 * true; a call at 9000 returns false.
	 */
	public boolean shouldCheckForChange()
	{
		if (TIME_FROM_LAST_CHECK == -1)
		{
			return true;
		}

		long time = System.currentTimeMillis();

		if ((time - lastUpdate) > TIME_FROM_LAST_CHECK)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The fast path reads current once into a local, because a save may set the field to null
	 * between the test and the return.
	 */
	public static AddressBook getInstance()
	{
		AddressBook book = current;
		if (book != null && !book.shouldCheckForChange())
		{
			return book;
		}

		synchronized (lock)
		{
			// Checked again under the lock, since another thread may have rebuilt or refreshed the
			// book while this one waited.
			if (current != null && !current.shouldCheckForChange())
			{
				return current;
			}

			// A null current, after a save or at start, or a change reported by the watcher,
			// builds a new book from the files; otherwise only the check time is renewed.
			if (current == null || current.fileWatcher.isFileChanged(true))
			{
				current = new AddressBook();
			}
			else
			{
				current.lastUpdate = System.currentTimeMillis();
			}
			return current;
		}
	}

	/**
	 * May return null, right after a save, and never loads or checks for changes.
	 */
	public static AddressBook getInstanceObjectOnly()
	{
		return current;
	}

	public AddressBook()
	{
		idToAccount = new Hashtable();
		defaultAccounts = new HashMap();
		// Makes sure the external media manager exists before any account is parsed.
		ExternalMediasManager.getInstance();
		loadAddressBook();
	}

	/**
	 * Reads only the given file, without the listener and plugin files.
	 */
	public AddressBook(File f)
	{
		idToAccount = new Hashtable();
		defaultAccounts = new HashMap();
		loadAddressBook(f);
	}

	/**
	 * Adds a validator that may veto the removal or the disabling of an account by throwing an
	 * IllegalArgumentException.
	 */
	public void registerValidator(AddressBookValidator validator)
	{
		validators.add(validator);
	}

	public List<Account> getAllAccountList()
	{
		return getAccountsByFilter(null, null);
	}

	public List<Account> getAccountsByFilter(AddressFilter filter)
	{
		return getAccountsByFilter(filter, null);
	}

	/**
	 * Skips accounts the user context cannot see, keeps those the filter accepts (all when the
	 * filter is null), and returns them sorted by accountComp.
	 */
	public List<Account> getAccountsByFilter(AddressFilter filter, UserContext userContext)
	{
		Account acc = null;
		LinkedList<Account> acctogo = new LinkedList<Account>();

		Enumeration enumeration = idToAccount.keys();
		Object obj = null;

		while (enumeration.hasMoreElements())
		{
			obj = enumeration.nextElement();
			acc = (Account) idToAccount.get(obj);

			if (userContext != null && acc != null)
			{
				if (!userContext.isAccountVisible(acc.getId()))
				{
					continue;
				}
			}

			if (filter == null)
			{
				acctogo.add(acc);
			}
			else
			{
				if (filter.isAccepted(acc))
				{
					acctogo.add(acc);
				}
			}
		}

		acctogo.sort(accountComp);
		return acctogo;
	}

	/**
	 * A null filter list returns all visible accounts, while an empty list returns none; otherwise
	 * an account must pass every filter, and the first rejection stops the check.
	 */
	public List<Account> getAccountsByAllFilters(List<AddressFilter> filters, UserContext userContext)
	{
		Account acc = null;
		LinkedList<Account> accounts = new LinkedList<Account>();

		if (filters != null && filters.isEmpty())
		{
			return accounts;
		}

		Enumeration accountIdsEnumeration = idToAccount.keys();
		Object obj = null;

		while (accountIdsEnumeration.hasMoreElements())
		{
			obj = accountIdsEnumeration.nextElement();
			acc = (Account) idToAccount.get(obj);

			if (acc == null)
			{
				continue;
			}

			if (userContext != null)
			{
				if (!userContext.isAccountVisible(acc.getId()))
				{
					continue;
				}
			}

			if (filters != null)
			{
				boolean addAccount = true;
				for (AddressFilter filter : filters)
				{
					if (!filter.isAccepted(acc))
					{
						addAccount = false;
						break;
					}
				}
				if (addAccount)
				{
					accounts.add(acc);
				}
			}
			else
			{
				accounts.add(acc);
			}
		}

		if (accounts.size() > 1)
		{
			accounts.sort(accountComp);
		}
		return accounts;
	}

	public void addAccount(Account acc)
	{
		addAccount(acc, null);
	}

	public void addAccount(Account acc, UserContext userContext)
	{
		addAccount(acc, userContext, null);
	}

	public void addAccount(Account acc, UserContext userContext, HashMap extraData)
	{
		AccountAdministrationRequest accountAdminRequest = new AccountAdministrationRequest(acc, userContext);
		accountAdminRequest.setExtraData(extraData);
		addAccount(accountAdminRequest);
	}

	/**
	 * A missing id is replaced with the current time in milliseconds (moved forward when needed
	 * to stay unique), and the account is then
	 * treated as new. If the distinct host count already exceeds the licence limit, the call
	 * returns without storing anything.
	 */
	public void addAccount(AccountAdministrationRequest accountAdminRequest)
	{
		Account acc = accountAdminRequest.getAccount();
		UserContext userContext = accountAdminRequest.getUserContext();
		HashMap extraData = accountAdminRequest.getExtraData();

		if (acc == null)
		{
			return;
		}

		String id = acc.getId();
		boolean isNew = false;
		// An id that is null or empty marks the account as new and gives it a generated id,
		// written into the account itself.
		if (id == null || id.equals(""))
		{
			isNew = true;
			id = nextGeneratedId();
			acc.setId(id);
		}
		else
		{
			// An enabled stored account saved again as disabled is being disabled: the validators
			// may refuse it.
			Account stored = (Account) idToAccount.get(id);
			if (stored != null && stored.isEnabled() && !acc.isEnabled())
			{
				for (AddressBookValidator validator : validators)
				{
					validator.beforeDisableAccount(acc);
				}
			}
		}

		// The licence check counts the distinct hosts already stored, before this account is put.
		// With a limit of 5 it passes at 5 hosts and refuses at 6, and the call then stores
		// nothing. A negative limit turns the check off.
		if (!validateMaxHosts())
		{
			return;
		}

		synchronized (this)
		{
			idToAccount.put(id, acc);
			// Saving also clears the shared instance, so later getInstance calls reload from disk.
			saveAddressBook();
		}

		if (userContext != null)
		{
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData("Account", id, userContext, true, true);
		}

		// The cloud or listener manager is told only after the account is stored and saved; isNew
		// lets it tell a first add from an update.
		if (isCloudAccount(acc))
		{
			CloudManager.getInstance().onAddCloudAccount(acc, extraData, isNew);
		}
		else if (acc instanceof ListenerAccount)
		{
			ListenersManager.getInstance().onAddListenerAccount((ListenerAccount) acc, extraData, isNew);
		}

		addAccountHost(acc, userContext, isNew);
	}

	protected void addAccountHost(Account acc, UserContext userContext, boolean isNew)
	{
		// Default false: SSH accounts are not turned into hosts unless this property is set.
		boolean addSSHAccountHost = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.addSSHAccountHost", false);
		boolean addCloudInstanaceAccountHost = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("hosts.addCloudInstanaceAccountHost", true);

		// Only a new account creates a host entry, named after the account name and pointing back
		// to it as the default account.
		if (isNew && (addSSHAccountHost || (acc.isCloudInstance() && addCloudInstanaceAccountHost)))
		{
			UpdateHostInfoRequest updateHostInfoRequest = new UpdateHostInfoRequest();
			updateHostInfoRequest.setHost(acc.getAccountName());
			updateHostInfoRequest.setName(acc.getAccountName());
			updateHostInfoRequest.setDefaultAccountId(acc.getId());
			updateHostInfoRequest.setUserContext(userContext);

			HostsManager.getInstance().updateHostInfo(updateHostInfoRequest);
		}
	}

	/**
	 * True for GAE, AWS and HDFS accounts, the types whose changes are passed on to CloudManager.
	 */
	public static boolean isCloudAccount(Account account)
	{
		return ((account instanceof GAEAccount) || (account instanceof AWSAccount) || (account instanceof HDFSAccount));
	}

	public boolean exsit(String id)
	{
		if (id == null)
		{
			return false;
		}
		if (idToAccount.containsKey(id))
		{
			return true;
		}
		return false;
	}

	/**
	 * The account of this id when it is a system account; null otherwise.
	 */
	public Account getSystemAccount(String id)
	{
		Account acc = getAccountById(id);
		if (acc != null && acc.isSystemAccount())
		{
			return acc;
		}
		return null;
	}

	/**
	 * Returns the load time rather than lastUpdate, so a caller that sees a larger value knows the
	 * book was rebuilt.
	 */
	public long getLastUpdate()
	{
		return loadTime;
	}

	public Account getAccountById(String id)
	{
		if (id == null)
		{
			return null;
		}
		Account acc = (Account) idToAccount.get(id);
		try
		{
			// Gives the caller what acc.clone() returns, so edits reach the stored account only
			// through addAccount; if clone throws, the stored object itself is returned.
			return (acc == null) ? null : (Account) acc.clone();
		}
		catch (Exception e)
		{
			return acc;
		}
	}

	/**
	 * Linear search over all accounts; the first one whose name equals the argument exactly
	 * (case-sensitive) is returned, cloned as in getAccountById.
	 */
	public Account getAccountByName(String name)
	{
		if (name == null)
		{
			return null;
		}

		Enumeration accEnum = idToAccount.elements();
		while (accEnum.hasMoreElements())
		{
			Account acc = (Account) accEnum.nextElement();
			if (acc.getAccountName().equals(name))
			{
				try
				{
					return (acc == null) ? null : (Account) acc.clone();
				}
				catch (Exception e)
				{
					return acc;
				}
			}
		}
		return null;
	}

	public void removeAccount(String id)
	{
		removeAccount(id, null);
	}

	public void removeAccount(String id, UserContext userContext)
	{
		if (id == null)
		{
			return;
		}
		Object obj = idToAccount.get(id);

		if (obj == null)
		{
			return;
		}

		Account acc = (Account) obj;

		AccountAdministrationRequest accountAdminRequest = new AccountAdministrationRequest(acc, userContext);
		removeAccount(accountAdminRequest);
	}

	/**
	 * A validator that throws stops the removal before any manager, the map or the files are
	 * touched. Default account entries are left as they are.
	 */
	public void removeAccount(AccountAdministrationRequest accountAdminRequest)
	{
		Account acc = accountAdminRequest.getAccount();

		if (acc == null)
		{
			return;
		}

		for (AddressBookValidator validator : validators)
		{
			validator.beforeRemoveAccount(acc);
		}

		// The cloud or listener manager is notified before the account leaves the map.
		if (isCloudAccount(acc))
		{
			CloudManager.getInstance().onRemoveCloudAccount(accountAdminRequest);
		}
		else if (acc instanceof ListenerAccount)
		{
			ListenersManager.getInstance().onRemoveListenerAccount(accountAdminRequest);
		}

		synchronized (this)
		{
			idToAccount.remove(acc.getId());
			saveAddressBook();
		}

		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData("Account", acc.getId(), accountAdminRequest.getUserContext(), true);
	}

	public synchronized void saveAddressBook()
	{
		synchronized (lock)
		{
			try
			{
				Document doc = XMLUtil.buildXml();
				// Builds the main element and, as a side effect, rewrites each listener and plugin
				// file.
				Element elem = getConfiguration(doc);

				// The main file is written only when some account belongs in it and its load did
				// not fail; when no such account exists, the main file and its default entries
				// stay as they are on disk.
				if (elem != null && !failedLoadPaths.contains(new File(ADDRESS_FILE).getAbsolutePath()))
				{
					doc.appendChild(elem);
					XMLUtil.saveXml(doc, new File(ADDRESS_FILE));
				}
			}
			catch (Exception e)
			{
				log.error("Failed to save address book", e);
			}

			//stamp that we need to reload it
			current = null;
		}
	}

	/**
	 * Reads the main file first and then each per-type file that exists, all into the same map;
	 * for a duplicate id, the file read last wins.
	 */
	public void loadAddressBook()
	{
		File mainFile = new File(ADDRESS_FILE);
		if (mainFile.exists())
		{
			loadAddressBook(new File(ADDRESS_FILE));
		}

		Iterator it = typesToFilePath.keySet().iterator();
		Object key = null;
		while (it.hasNext())
		{
			key = it.next();
			File typeFile = new File(typesToFilePath.get(key));
			if (typeFile.exists())
			{
				loadAddressBook(typeFile);
			}
		}
	}

	public void loadAddressBook(File source)
	{
		log:
		{
			long addressBookLoadRetrySleepInterval = -1;

			// Up to three tries. After the first failure the error is logged and the sleep
			// interval is read (default 1000 ms). A value of -1 ends the retries at once.
			for (int i = 0; i < 3; i++)
			{
				try
				{
					Document doc = XMLUtil.parseXML(source.getAbsolutePath());
					NodeList nl = doc.getElementsByTagName(ADDRESS_BOOK_TAG);
					setConfiguration((Element) nl.item(0));
					// Success leaves the labelled block, so the path is recorded as failed only
					// after every try failed.
					break log;
				}
				catch (Exception e)
				{
					if (i == 0)
					{
						log.error("Failed to load address book", e);
						addressBookLoadRetrySleepInterval = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("addressBookLoadRetrySleepInterval", 1000);
					}

					if (addressBookLoadRetrySleepInterval > -1)
					{
						try
						{
							Thread.sleep(addressBookLoadRetrySleepInterval);
						}
						catch (InterruptedException ex)
						{
						}
					}
					else
					{
						break;
					}
				}
			}
			failedLoadPaths.add(source.getAbsolutePath());
		}
	}

	@Override
	public void setConfiguration(Element elem)
	{
		if (elem == null)
		{
			return;
		}

		// Finds Account elements at any depth under the element, not only direct children.
		NodeList nodes = elem.getElementsByTagName("Account");
		Element el = null;
		Object obj = null;
		Account acc = null;

		for (int i = 0; i < nodes.getLength(); i++)
		{
			el = (Element) nodes.item(i);
			obj = null;

			boolean isExternal = XMLUtil.getAttribute(el, "isExternal", false);

			// External accounts are built by ExternalMediasManager from their classKey attribute;
			// all others are built by Configurator from the element itself. A null result is
			// skipped.
			if (isExternal)
			{
				String className = XMLUtil.getAttribute(el, "classKey", null);

				obj = ExternalMediasManager.getInstance().createExternalAccount(className);
			}
			else
			{
				obj = Configurator.createInstance(el);
			}

			if (obj != null)
			{
				acc = (Account) obj;
				// The account reads its own settings, its id included, before being stored under
				// that id.
				acc.setConfiguration(el);
				idToAccount.put(acc.getId(), acc);
			}
		}
		setDefAccElements(elem);
	}

	/**
	 * The defaults in this element are merged into the map; an entry of the same type is replaced.
	 */
	protected void setDefAccElements(Element elem)
	{
		Element e = null;
		String type = null;
		String id = null;
		if (defaultAccounts == null)
		{ //create if missing
			defaultAccounts = new HashMap();
		}

		List list = XMLUtil.getChildsElementsByTagName(elem, DEFAULT_ACC_TAG);
		for (int i = 0; i < list.size(); i++)
		{
			e = (Element) list.get(i);

			if (e != null)
			{
				// DOM getAttribute returns an empty string, not null, for a missing attribute, so
				// such entries are stored with empty values.
				type = e.getAttribute(TYPE_ATT);
				id = e.getAttribute(ID_ATT);

				if (type != null && id != null)
				{
					defaultAccounts.put(type, id);
				}
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		HashMap<AccountType, List<Account>> accountsByTypes = new HashMap<AccountType, List<Account>>();
		Element elem = doc.createElement(ADDRESS_BOOK_TAG);
		// Default account entries come first in the main element.
		getDefAccElements(elem, doc);
		Account acc = null;
		Element ae = null;

		Enumeration enumeration = idToAccount.keys();
		Object obj = null;

		Document listenersDoc = null;
		String className = null;
		boolean accessAdrsBk = false;

		try
		{
			listenersDoc = XMLUtil.buildXml();
		}
		catch (Exception e)
		{
			log.error("Failed to build Listeners Document XML", e);
		}

		// Each file-backed type starts with an empty list, so its file is rewritten, and left
		// empty, even when no account of that type remains.
		for (AccountType type : typesToFilePath.keySet())
		{
			accountsByTypes.put(type, new ArrayList<Account>());
		}

		while (enumeration.hasMoreElements())
		{
			obj = enumeration.nextElement();
			acc = (Account) idToAccount.get(obj);

			AccountType accType = getAccountType(acc);
			// Listener and plugin accounts are collected for their own files and kept out of the
			// main element.
			if (accType != AccountType.other)
			{
				accountsByTypes.putIfAbsent(accType, new ArrayList<>());
				accountsByTypes.get(accType).add(acc);
				continue;
			}

			ae = acc.getConfiguration(doc);

			if (ae != null)
			{
				accessAdrsBk = true;
				elem.appendChild(ae);
			}
		}

		if (accountsByTypes != null)
		{
			saveAccountsByTypes(accountsByTypes);

			// With no account for the main file, null tells saveAddressBook not to write it.
			if (!accessAdrsBk)
			{
				return null;
			}
		}

		return elem;
	}

	/**
	 * Listener is tested first, so an account that is both a listener and a plugin is saved as a
	 * listener.
	 */
	public AccountType getAccountType(Account acc)
	{
		if (acc instanceof ListenerAccount)
		{
			return AccountType.Listener;
		}
		else if (acc instanceof PluginAccount)
		{
			return AccountType.Plugin;
		}

		return AccountType.other;
	}

	private void saveAccountsByTypes(HashMap<AccountType, List<Account>> accs)
	{
		Iterator<AccountType> it = accs.keySet().iterator();

		AccountType accType = null;
		String path = null;
		while (it.hasNext())
		{
			accType = it.next();
			path = typesToFilePath.get(accType);
			// A file that could not be loaded is skipped, keeping its contents on disk.
			if (failedLoadPaths.contains(new File(path).getAbsolutePath()))
			{
				continue;
			}

			saveAccountsByType(accs.get(accType), path);
		}
	}

	/**
	 * Writes one AddressBook root holding every given account; a failure is logged and affects
	 * only this file.
	 */
	private void saveAccountsByType(List<Account> accs, String path)
	{
		try
		{
			Document doc = XMLUtil.buildXml();

			Element elem = doc.createElement(ADDRESS_BOOK_TAG);
			Element e = null;

			for (Account acc : accs)
			{
				e = acc.getConfiguration(doc);
				elem.appendChild(e);
			}

			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(path));

		}
		catch (Exception e)
		{
			log.error("Failed to open Document for Account (path: " + path + ")", e);
		}
	}

	public void getDefAccElements(Element elem, Document doc)
	{
		String type = null;
		String id = null;
		Element e = null;
		Iterator it = null;
		if (defaultAccounts != null)
		{
			it = defaultAccounts.keySet().iterator();
			while (it.hasNext())
			{
				type = (String) it.next();
				id = (String) defaultAccounts.get(type);

				if (type != null && id != null)
				{
					e = doc.createElement(DEFAULT_ACC_TAG);
					e.setAttribute(TYPE_ATT, type);
					e.setAttribute(ID_ATT, id);
					elem.appendChild(e);
				}
			}

		}

	}

	/**
	 * Picks the filter class for the account's type string, with ssh mapped to
	 * TelnetAccountFilter; types not listed give null.
	 */
	public AddressFilter createFileByAccount(Account acc)
	{
		if (acc == null)
		{
			return null;
		}

		if (acc.getType().equals("http"))
		{
			return new HttpAccountFilter();
		}
		else if (acc.getType().equals("ftp"))
		{
			return new FTPAccountFilter();
		}
		else if (acc.getType().equals("ssh"))
		{
			return new TelnetAccountFilter();
		}
		else if (acc.getType().equals("fs"))
		{
			return new FSAccountFilter();
		}
		else if (acc.getType().equals("email"))
		{
			return new MailAccountFilter();
		}
		else if (acc.getType().equals("db"))
		{
			return new DBAccountFilter();
		}
		else if (acc.getType().equals("jms"))
		{
			return new JMSAccountFilter();
		}
		else if (acc.getType().equals("snmp"))
		{
			return new SNMPAccountFilter();
		}
		else
		{
			return null;
		}
	}

	public boolean isDefaultAccount(Account acc)
	{
		if (acc == null)
		{
			return false;
		}

		// Defaults are keyed by type, so an account is the default only if its id equals the id
		// stored for its type.
		String defAccId = getDefaultAccount(acc.getType());

		if (defAccId == null)
		{
			return false;
		}
		else
		{
			return acc.getId().equals(defAccId);
		}

	}

	public String getDefaultAccount(String type)
	{
		return (String) defaultAccounts.get(type);
	}

	/**
	 * Clears the default only when this account holds it. Like setAsDefault, the change reaches
	 * disk only at the next save.
	 */
	public void removeAsDefault(Account acc)
	{
		if (acc == null)
		{
			return;
		}

		String defAccId = (String) defaultAccounts.get(acc.getType());
		if (defAccId != null && defAccId.equals(acc.getId()))
		{
			defaultAccounts.remove(acc.getType());
		}
	}

	public void setAsDefault(Account acc)
	{
		if (acc == null)
		{
			return;
		}
		defaultAccounts.put(acc.getType(), acc.getId());
	}

	/**
	 * Nulls sort first; other accounts are ordered by name ignoring case, so "alpha" comes before
	 * "Beta".
	 */
	public static Comparator accountComp = new Comparator()
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			if (o1 == null && o2 == null)
			{
				return 0;
			}
			else if (o1 == null)
			{
				return -1;
			}
			else if (o2 == null)
			{
				return 1;
			}
			Account acc1 = (Account) o1;
			Account acc2 = (Account) o2;
			return acc1.getAccountName().toLowerCase().compareTo(acc2.getAccountName().toLowerCase());
		}
	};

	/**
	 * Counts distinct non-null hosts; accounts on hosts a, a and b give 2.
	 */
	public int getAcountsHostsCount()
	{
		HashSet set = new HashSet();
		List list = getAllAccountList();
		for (int i = 0; i < list.size(); i++)
		{
			Account acc = (Account) list.get(i);
			String host = acc.getHost();
			if (host != null)
			{
				set.add(host);
			}
		}

		return set.size();
	}

	public boolean validateMaxHosts()
	{
		ZalmerioManagment zalmerioMgr = SiteManagment.getInstance().getZalmerioManagment();
		int maxDS = zalmerioMgr.getAllowedNumberOfDS();
		if (maxDS >= 0)
		{
			int currDSCount = getAcountsHostsCount();
			if (currDSCount > maxDS)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the given account itself when its id is stored. Otherwise it searches accounts of
	 * the same type for one with the same settings, and returns null if none matches or the type
	 * has no filter.
	 */
	public Account getAccountByProperties(Account acc)
	{
		if (acc == null)
		{
			return null;
		}
		if (exsit(acc.getId()))
		{
			return acc;
		}

		AddressFilter filter = getFilterByAccount(acc);
		Account account = null;

		if (filter != null)
		{
			List accounts = getAccountsByFilter(filter);
			if (accounts != null && accounts.size() > 0)
			{
				for (int i = 0; i < accounts.size(); i++)
				{
					account = (Account) accounts.get(i);
					if (account.hasSameSettings(acc))
					{
						return account;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Maps a type string to its filter: ssh gives TelnetAccountFilter, and the auth, winEvent and
	 * winAuthentication types share one filter; any other type gives null.
	 */
	public AddressFilter getFilterByAccount(Account acc)
	{
		if (acc == null)
		{
			return null;
		}

		String accountType = acc.getType();
		AddressFilter filter = null;

		if (accountType.equals("http"))
		{
			filter = new HttpAccountFilter();
		}
		else if (accountType.equals("ftp"))
		{
			filter = new FTPAccountFilter();
		}
		else if (accountType.equals("ssh"))
		{
			filter = new TelnetAccountFilter();
		}
		else if (accountType.equals("fs"))
		{
			filter = new FSAccountFilter();
		}
		else if (accountType.equals("email"))
		{
			filter = new MailAccountFilter();
		}
		else if (accountType.equals("db"))
		{
			filter = new DBAccountFilter();
		}
		else if (accountType.equals("sms"))
		{
			filter = new SmsAccountFilter();
		}
		else if (accountType.equals("jms"))
		{
			filter = new JMSAccountFilter();
		}
		else if (accountType.equals("snmp"))
		{
			filter = new SNMPAccountFilter();
		}
		else if (accountType.equals("remote"))
		{
			filter = new RemoteXplgAccountFilter();
		}
		else if (accountType.equals("auth")
			|| accountType.equals("winEvent")
			|| accountType.equals("winAuthentication"))
		{
			filter = new WinAuthenticationAccountFilter();
		}

		return filter;
	}

	public List getCloudInstanceAccounts(String cloudAccountId)
	{
		return getCloudInstanceAccounts(cloudAccountId, null);
	}

	public List getCloudInstanceAccounts(String cloudAccountId, AddressFilter filter)
	{
		List cloudInstanceAccounts = new ArrayList();

		if (cloudAccountId == null || cloudAccountId.length() <= 0)
		{
			return cloudInstanceAccounts;
		}

		// Iterates a shallow copy of the table, so puts and removes by other threads do not
		// disturb the loop.
		Hashtable tmp = (Hashtable) idToAccount.clone();
		Iterator it = tmp.values().iterator();
		Account account = null;

		while (it.hasNext())
		{
			account = (Account) it.next();

			if (cloudAccountId.equals(account.getCloudAccountId()))
			{
				if (filter == null || filter.isAccepted(account))
				{
					cloudInstanceAccounts.add(account);
				}
			}
		}

		return cloudInstanceAccounts;
	}

	public HashMap getCloudInstanceAccountsByInstanceId(String cloudAccountId)
	{
		return getCloudInstanceAccountsByInstanceId(cloudAccountId, null);
	}

	public HashMap getCloudInstanceAccountsByInstanceId(String cloudAccountId, AddressFilter filter)
	{
		HashMap cloudInstanceAccountsByInstanceId = new HashMap();

		if (cloudAccountId == null || cloudAccountId.length() <= 0)
		{
			return cloudInstanceAccountsByInstanceId;
		}

		Hashtable tmp = (Hashtable) idToAccount.clone();
		Iterator it = tmp.values().iterator();
		Account account = null;

		while (it.hasNext())
		{
			account = (Account) it.next();

			if (cloudAccountId.equals(account.getCloudAccountId()))
			{
				if (filter == null || filter.isAccepted(account))
				{
					// Keyed by cloud instance id; if two accounts share one, the one seen last
					// replaces the first.
					cloudInstanceAccountsByInstanceId.put(account.getCloudInstanceId(), account);
				}
			}
		}

		return cloudInstanceAccountsByInstanceId;
	}
	
	public static String getFilePath(String type)
	{		
		return typesToFilePath.get(type);
	}
	
	public JSONObject getPluginUserDataByAccountId(String accountId)
	{
		// Reads through getInstance, which may be a reloaded book rather than this one; the id
		// must belong to a plugin account, or the cast throws.
		PluginAccount pluginAccount = (PluginAccount) getInstance().getAccountById(accountId);
		if (pluginAccount == null)
		{
			return null;
		}
		return pluginAccount.getUserData();
	}
}
