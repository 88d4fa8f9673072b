/*
 * Extends the memory environment and changes how its envVariables are loaded and saved, keeping
 * them in a database reached through a DBAccount. setConfiguration picks the account from the
 * Account element. init then loads the stored key/value rows into envVariables, and
 * saveEnvironmentVars writes the current set back. The DBMedia for the account is created on first
 * use and then reused, so setConfiguration has to run before init for any database access to
 * happen.
 */
package zalmerio.config.env;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;

public class ZalmerioDbEnvironment extends ZalmerioMemoryEnvironment  {
	
	/**
	 * SQL module name that SQLManager uses to look up the getEnvVars, deleteAllEnvVars and
	 * addEnvVar statements.
	 */
	protected static final String ZALMERIO_DB_ENV_SQL_MODULE = "zalmerioEnvironment";
	
	private static Logger log = Logger.getLogger(ZalmerioDbEnvironment.class);
	
	
	/**
	 * Set by setConfiguration and left null when no Account element is given; getMedia then
	 * returns null and nothing touches the database.
	 */
	protected DBAccount account = null;
	protected DBMedia media = null;
	
	protected DBMedia getMedia() {
		if (media == null && account != null) {
			// Double-checked creation locked on the account, so concurrent first calls build only
			// one media; the account is attached to it after the lookup.
			synchronized(account) {
				if (media == null) {
					media = (DBMedia) MediaManager.newInstace().getMediaByAccount(account);
					if (media != null) {
						media.setAccount(account);
					}
				}
			}
		}
		return media;
	}

	@Override
	public void init() {
		loadEnvironmentVars();
	}
	
	
	@Override
	public synchronized void loadEnvironmentVars() {
		DBMedia db  = getMedia();
		Properties prop = new Properties();
		// A missing media or a failed connect still replaces envVariables, with an empty set,
		// below.
		if (db != null && db.connect()) {
			try {
				PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "getEnvVars"));
				ResultSet rs = stmt.executeQuery();
				// Column 1 is the key and column 2 the value. Rows with a null in either column
				// are skipped, and a repeated key keeps the value from the last row.
				while(rs.next()) {			
					String key = rs.getString(1);
					String value = rs.getString(2);
					if (key != null && value != null) {
						prop.put(key, value);
					}
				}
				rs.close();
				stmt.close();
				
			} catch (Exception e) {
				log.error("failed to load Zalmerio environment variables", e);
			} finally {
				db.close();
			}
		} 
		// Runs even after a query failure, so rows read before it are kept; the whole set is
		// swapped in one assignment.
		envVariables = prop;
	}
	
	
	@Override
	public void setConfiguration(Element elem) {
		// Without an Account element the current account is left as it was. With one, the lookup
		// tries the id attribute first, then the first DBAccount whose name matches ignoring case,
		// and finally builds a new DBAccount from the element.
		Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (e != null) {
			AddressBook book = AddressBook.getInstance();
			String id = XMLUtil.getAttribute(e, "id", null);
			if (id != null) {
				account = (DBAccount) book.getAccountById(id);
			}
			if (account == null) {
				String name = XMLUtil.getAttribute(e, "name", null);
				if (name != null) {
					List list = book.getAllAccountList();
					for (int i=0; i<list.size(); i++) {
						Account acc = (Account) list.get(i);
						if (name.equalsIgnoreCase(acc.getAccountName()) && acc instanceof DBAccount) {
							account = (DBAccount) acc;
							break;
						}
					}
				}
			}
			if (account == null) {
				account = new DBAccount();
				account.setConfiguration(e);
			}
		}
	}
	
	
	@Override
	public synchronized void saveEnvironmentVars() {
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			// Defaults to true in case reading the mode fails; the finally block restores whatever
			// value was captured.
			boolean autoCommit = true;
			try {
				autoCommit = db.getConnection().getAutoCommit();
				db.getConnection().setAutoCommit(false);
				// Saving deletes every stored variable before inserting the current set, and both
				// steps run in one transaction that is rolled back on failure.
				PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "deleteAllEnvVars"));
				stmt.execute();
				
				stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "addEnvVar"));
				Iterator it = envVariables.keySet().iterator();
				
				while(it.hasNext()) {
					String key = (String) it.next();
					// A key without a string value is stored as an empty string.
					String value = envVariables.getProperty(key,"");
					stmt.setString(1,key);
					stmt.setString(2,value);
					stmt.execute();
				}
				stmt.close();
				db.getConnection().commit();
				
			} catch (Exception e) {
				try {
					db.getConnection().rollback();
				} catch (Exception ex) {
					log.error("failed to roll back Zalmerio environment variables", ex);
				}
				log.error("failed to load Zalmerio environment variables", e);
			} finally {
				try {
					db.getConnection().setAutoCommit(autoCommit);
				} catch (Exception ex) {
					log.error("failed to restore auto-commit", ex);
				}
				db.close();			
			}
		}  
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		// This environment writes no configuration back.
		return null;
	}
	
}
