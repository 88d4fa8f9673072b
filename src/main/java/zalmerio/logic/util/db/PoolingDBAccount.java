/*
 * Extends the DB account with a database name and server host, carried as attributes of the
 * account's XML element. getConfiguration adds them to the element built by the superclass, and
 * setConfiguration reads them back after the superclass has read its own.
 */
package zalmerio.logic.util.db;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.db.DBAccount;

/**
 * The pooling DB account object.
 *
 */
public class PoolingDBAccount extends DBAccount {
	/*
	 	DB
		<DB userName="us" password="pw" dbName = "zalmerio" serverHost = "..." connectionString=""/>
	 */
	
	public final String ATT_DATABASE_NAME = "dbName";
	public final String ATT_SERVER_HOST = "serverHost";
		
	protected String dbName = null;
	protected String serverHost = null;
										
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	/**
	 * @return the serverHost
	 */
	public String getServerHost() {
		return serverHost;
	}
	/**
	 * @param serverHost the serverHost to set
	 */
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
	 
	@Override
	public Element getConfiguration(Document doc) {
		Element elem =  super.getConfiguration(doc);
		// Null fields are skipped so the element carries no such attribute; reading it back then
		// leaves dbName unset and gives serverHost its default.
		if (dbName != null) {
			elem.setAttribute(ATT_DATABASE_NAME, getDbName());
		}
		if (serverHost != null) {
			elem.setAttribute(ATT_SERVER_HOST, getServerHost());		
		}
	
		return elem;
				
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);		
		String str = null;
		str = elem.getAttribute(ATT_DATABASE_NAME);
		// DOM getAttribute returns an empty string for a missing attribute, so a blank value
		// leaves dbName as it was instead of overwriting it.
		if (str != null && str.trim().length() > 0) {
			setDbName(str);
		}		
		str = elem.getAttribute(ATT_SERVER_HOST);
		if (str != null && str.trim().length() > 0) {
			setServerHost(str);
		} else {
			// A blank or missing serverHost falls back to localhost, so after this call serverHost
			// is never null, unlike dbName.
			setServerHost("localhost");
		}
				
	}

}
