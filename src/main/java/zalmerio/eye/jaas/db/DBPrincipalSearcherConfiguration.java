/*
 * Holds the SQL text and the database account used by the database principal searcher, loaded from
 * and saved to a configuration element. The account is resolved in order: by id in the shared
 * address book, then by case-insensitive name among the book's database accounts, and finally
 * built from the Account element itself. createDBConf loads an instance from a path, falling back
 * to a fixed default path when none is given.
 */
package zalmerio.eye.jaas.db;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.base.ZalmerioJaasConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;

public class DBPrincipalSearcherConfiguration extends ZalmerioJaasConfiguration {
	
	public static final String SQL_ATT = "sql";
	
	protected String sql = "";
	
	protected DBAccount dbAccount;

	/**
	 * @return the dbAccount
	 */
	public DBAccount getDbAccount() {
		return dbAccount;
	}

	/**
	 * @param dbAccount the dbAccount to set
	 */
	public void setDbAccount(DBAccount dbAccount) {
		this.dbAccount = dbAccount;
	}

	/**
	 * @return the sql
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * @param sql the sql to set
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}
	
    @Override
	public void setConfiguration(Element elem) {
    	super.setConfiguration(elem);
    	
    	// A missing sql attribute becomes an empty string, for which search returns null instead
    	// of querying.
    	this.sql = XMLUtil.getAttribute(elem, SQL_ATT, "");

    	Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (e != null) {
		
			AddressBook book = AddressBook.getInstance();
			
			String id = XMLUtil.getAttribute(e, "id", null);
			if (id != null) {
				// The account found by id is cast to DBAccount, so it must be a database account.
				this.dbAccount = (DBAccount) book.getAccountById(id);
			}
			
			if (this.dbAccount == null) {
				String name = XMLUtil.getAttribute(e, "name", null);
				
				if (name != null) {
					List list = book.getAllAccountList();
					for (int i=0; i<list.size(); i++) {
						Account acc = (Account) list.get(i);
						if (name.equalsIgnoreCase(acc.getAccountName())) {
							// A name match whose account is not a database account is skipped, and
							// the loop keeps looking.
							if (acc instanceof DBAccount) {
								this.dbAccount = (DBAccount) acc;
								break;
							}
						}
					}
				}
			}
			
			if (this.dbAccount == null) {
				this.dbAccount = new DBAccount();
				this.dbAccount.setConfiguration(e);
			}
		}
    }
    
    @Override
	public void updateConfiguration(Document doc, Element elem) {
    	super.updateConfiguration(doc, elem);

		elem.setAttribute(SQL_ATT, sql);
		
    	if (this.dbAccount != null) {
    		Element e = this.dbAccount.getConfiguration(doc);
    		if (e != null) {
    			elem.appendChild(e);
    		}
    	}
    }
	
	public static DBPrincipalSearcherConfiguration createDBConf(String confPath) {
		if (confPath == null || confPath.length() == 0) {
			confPath = "conf/general/security/dbSearhcerConf.xml";
		}
		
		return (DBPrincipalSearcherConfiguration) ZalmerioJaasConfiguration.createConf(confPath,
				new DBPrincipalSearcherConfiguration());		
	}
}
