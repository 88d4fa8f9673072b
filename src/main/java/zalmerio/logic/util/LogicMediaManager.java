package zalmerio.logic.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;

/**
 * Keeps one database media per thread, keyed by the Thread object in a plain HashMap; callers on
 * different threads share this map, so each entry is owned by its thread and is dropped only by
 * closeMedia or clearAllMedias.
 */
public class LogicMediaManager {
	protected static LogicMediaManager current = new LogicMediaManager();

	protected HashMap medias = new HashMap();
	
	protected MediaManager mediaManager = MediaManager.newInstace();
	
	/**
	 * Creates account.
	 * 
	 * @param elem
	 * @return account
	 */
	public DBAccount createAccount(Element elem) {
		// Only the first Account child is read; with none, the result is null.
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		DBAccount account = null;

		if (accountElem != null) {
			if (accountElem.hasAttribute("id")) {
				// An existing account with the same id is reused; only when no id is given or the
				// lookup finds nothing is a new account built from the element.
				account = (DBAccount) AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
			}
			if (account == null) {
				//create new account
				account = new DBAccount();
				account.setConfiguration(accountElem);
			}
		}
		
		return account;
	}
	
	
	
	/**
	 * @return Returns the current.
	 */
	public static LogicMediaManager getInstance() {
		return current;
	}
	
	/**
	 * Returns the database connection.
	 * 
	 * @return the database connection.
	 */
	public DBMedia getDBMedia() {
		return getDBMedia(Thread.currentThread());
	}

	/**
	 * Returns the database connection.
	 * 
	 * @return the database connection.
	 */
	public DBMedia getDBMedia(DBAccount account) {
		// A media already registered for the current thread wins over the given account, so the
		// account is ignored in that case.
		DBMedia result = getDBMedia();
		if (result != null)
			return result;
		return createNewDBMedia(account);
	}

	/**
	 * Returns the database connection according to the input thread.
	 * 
	 * @param thread
	 *            The thread
	 * @return the database connection.
	 */
	public synchronized DBMedia getDBMedia(Thread thread) {
		return (DBMedia) medias.get(thread);
	}

	/**
	 * Creates DBMedia.
	 * 
	 * @param account
	 *            The DBMedia account info
	 * @return The DBMedia
	 */
	public DBMedia createNewDBMedia(DBAccount account) {
		DBMedia result = null;
		if (account != null) {
			// The returned media is cast to DBMedia, so the account must map to a database media;
			// a failed connect closes it and yields null rather than a half-open media.
			result = (DBMedia) mediaManager.getMediaByAccount(account);
			if (!result.connect(account)) {
				result.close();
				return null;
			}
		}
		return result;
	}

	/**
	 * Creates database connection for the given thread.
	 * 
	 * @param account
	 *            The database account
	 * @return The database connection.
	 */
	public DBMedia createNewMedia(DBAccount account, Thread thread) {
		// At most one media per thread: if one is registered, null is returned and the existing
		// one is left untouched.
		if (getDBMedia(thread) != null)
			return null;
		
		DBMedia result = null;
		if (account != null) {
			result = createNewDBMedia(account);
			if (result == null)
				return null;
			// The wrapper turns close() into a no-op, so code holding this media cannot close the
			// shared connection; only closeMedia reaches the real close through closeAll.
			result = new DBMediaWrapper(result);
		}
		
		// With a null account, null is stored for the thread, which getDBMedia then reports the
		// same as no entry.
		addNewMedia(result, thread);
		return result;
	}
	
	/**
	 * Adds new database connection for the given thread.
	 * 
	 * @param db
	 *            The database connection.
	 * @param thread
	 *            The thread
	 */
	public synchronized void addNewMedia(DBMedia db, Thread thread) {
		medias.put(thread, db);
	}

	/**
	 * Removes the database for the given thread.
	 * 
	 * @param thread
	 *            The thred.
	 */
	public synchronized void removeMedia(Thread thread) {
		medias.remove(thread);
	}

	/**
	 * Closes database connection for the given thread.
	 * 
	 * @param thread
	 *            The thread
	 */
	public boolean closeMedia(Thread thread) {
		if (thread == null)
			return true;
		
		DBMedia db = getDBMedia(thread);
		if (db != null)
			return closeMedia(db, thread);
		return true;
	}

	/**
	 * Closes database connection.
	 * 
	 * @param db
	 *            The database connection.
	 */
	public boolean closeMedia(DBMedia db) {
		return closeMedia(db, Thread.currentThread());
	}
	
	/**
	 * Closes database connection for the given thread.
	 * 
	 * @param db
	 *            The database connection.
	 */
	public boolean closeMedia(DBMedia db, Thread thread) {
		boolean result = true;
		
		if (db != null) {
			// A wrapped media must be closed through closeAll, since its own close() does nothing.
			if (db instanceof DBMediaWrapper)
				result = ((DBMediaWrapper) db).closeAll();
			else
				result = db.close();
		}
		
		// The thread's entry is removed even when closing fails, so the false result is the only
		// trace of the failure.
		removeMedia(thread);
		
		return result;
	}
	/**
	 * Clears all medias.
	 */
	public synchronized void clearAllMedias() {
		//iterate over a copy, since closing a media removes it from the map
		Iterator it = new ArrayList(medias.values()).iterator();
		DBMedia db = null;
		while (it.hasNext()) {
			db = (DBMedia) it.next();
			// Each media is closed against the calling thread, not the thread it was registered
			// for, so those entries are removed by the clear below.
			closeMedia(db);
		}
		medias.clear();
	}
	
	/**
	 * DBMediaWrapper class
	 */
	class DBMediaWrapper extends DBMedia
	{
		private static final long serialVersionUID = -2870161873712637606L;
		
		protected DBMedia db = null;
		
		public DBMediaWrapper(DBMedia db)
		{
			this.db = db;
		}
		
		/**
		 * Returns true without closing, so the wrapped connection outlives ordinary close calls.
		 */
		public boolean close()
		{
			return true;
		}
		
		public boolean closeAll() {
			return db.close();
		}
		
		public boolean connect(Account account)
		{
			return db.connect(account);
		}
		
		public boolean equals(Object obj)
		{
			// Equality is delegated to the wrapped media, so a wrapper compares equal to whatever
			// the wrapped media accepts.
			return db.equals(obj);
		}
		
		public ResultSet executeQuery(String query)
		{
			return db.executeQuery(query);
		}
		
		public int executeUpdate(String update)
		{
			return db.executeUpdate(update);
		}
		
		public DBAccount getAccount()
		{
			return db.getAccount();
		}
		
		public Connection getConnection()
		{
			return db.getConnection();
		}
		
		public String getDescription()
		{
			return db.getDescription();
		}
		
		public String getId()
		{
			return db.getId();
		}
		
		public String getMediaName()
		{
			return db.getMediaName();
		}
		
		public String getType()
		{
			return db.getType();
		}
		
		public boolean isConnected()
		{
			return db.isConnected();
		}
		
		public String toString()
		{
			return db.toString();
		}
		
		public boolean isSupportGeneratedKeys() {
			return db.isSupportGeneratedKeys();
		}
	}
}
