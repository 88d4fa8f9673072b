/*
 * Keeps the inherited environment variables in a database. setConfiguration picks or builds a
 * DBAccount from an Account XML element, and getMedia lazily resolves that account's DBMedia.
 * loadEnvironmentVars and saveEnvironmentVars then read or rewrite key/value rows through SQL
 * named in the zalmerioEnvironment module. setConfiguration must run first, since without an
 * account there is no media and loading yields an empty set.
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

public class ZalmerioDbEnvironment extends ZalmerioMemoryEnvironment {
    
    protected static final String ZALMERIO_DB_ENV_SQL_MODULE = "zalmerioEnvironment";

    private static Logger log = Logger.getLogger(ZalmerioDbEnvironment.class);

    protected DBAccount account = null;

    protected DBMedia media = null;
    
    protected DBMedia getMedia() {
	// Checked twice, the second time on the account's monitor, so concurrent callers resolve the
	// media only once; the account is attached to the media after the lookup.
	if(media == null && account != null) {
	    synchronized(account) {
		if(media == null) {
		    media = (DBMedia)MediaManager.newInstance().getMediaByAccount(account);
		    if(media != null)
			media.setAccount(account);
		}
	    }
	}
	return media;
    }

    public void init() {
	loadEnvironmentVars();
    }

    public synchronized void loadEnvironmentVars() {
	DBMedia db = getMedia();
	Properties prop = new Properties();
	if(db != null) {
	    if(db.connect()) {
		try {
		    PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "getEnvVars"));
		    ResultSet rs = stmt.executeQuery();
		    while(rs.next()) {
			String key = rs.getString(1);
			String value = rs.getString(2);
			// Rows with a null key or value are skipped, and a repeated key keeps the value from
			// the last row.
			if(key != null && value != null) {
			    prop.put(key, value);
			}
		    }
		    rs.close();
		    stmt.close();
		}catch(Exception e) {
		    log.error("failed to load Zalmerio environment variables", e);
		} finally {
		    db.close();
		}
	    }
	}
	// Assigned even when there is no media, the connection fails or the query throws, so
	// envVariables may then hold an empty or partial set.
	envVariables = prop;
    }

    public void setConfiguration(Element elem) {
	Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
	if(e != null) {
	    AddressBook book = AddressBook.getInstance();
	    String id = XMLUtil.getAttribute(e, "id", null);
	    if(id != null) {
		account = (DBAccount)book.getAccountById(id);
	    }
	    // The id lookup comes first. If it finds nothing, the first DBAccount whose name matches
	    // the attribute ignoring case is taken, and accounts of other kinds are passed over.
	    if(account == null) {
		String name = XMLUtil.getAttribute(e, "name", null);
		if(name != null) {
		    List list = book.getAllAccountList();
		    for(int i = 0; i < list.size(); i ++) {
			Account acc = (Account)list.get(i);
			if(name.equalsIgnoreCase(acc.getAccountName())) {
			    if(acc instanceof DBAccount) {
				account = (DBAccount)acc;
				break;
			    }
			}
		    }
		}
	    }
	    // no existing account matched, so build one from the element's own configuration
	    if(account == null) {
		account = new DBAccount();
		account.setConfiguration(e);
	    }
	}
    }

    public synchronized void saveEnvironmentVars() {
	DBMedia db = getMedia();
	if(db != null) {
	    if(db.connect()) {
		try {
		    // Deletes every stored variable before inserting the current ones, running one insert
		    // per key. A value that is not a String reads as null through getProperty and is
		    // stored as an empty string.
		    PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "deleteAllEnvVars"));
		    stmt.execute();
		    stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "addEnvVar"));
		    Iterator it = envVariables.keySet().iterator();
		    while(it.hasNext()) {
			String key = (String)it.next();
			String value = envVariables.getProperty(key, "");
			stmt.setString(1, key);
			stmt.setString(2, value);
			stmt.execute();
		    }
		    stmt.close();
		}catch(Exception e) {
		    log.error("failed to load Zalmerio environment variables", e);
		} finally {
		    db.close();
		}
	    }
	}
    }

    @Override
    public Element getConfiguration(Document doc) {
	return null;
    }
}
