/*
 * Configures and builds a database-backed realm. setConfiguration reads an optional password
 * encoder, a case-sensitivity flag, the database account and an update interval. createRealm
 * passes these to the realm, loads it and, for a positive interval, starts its periodic update.
 * updateConfiguration writes the same settings back as attributes and child elements.
 */
package zalmerio.eye.jaas.db;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.RealmFactory;
import zalmerio.eye.jaas.base.PasswordEncoder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ZalmerioDBRealmFactory implements RealmFactory {

	protected static final String IGNORE_CASE_SENS_ATT = "ignoreCaseSensitive";

	protected static final String UPDATE_TIME_ATT = "updateTime";
	
	protected DBAccount dbAcc;

	protected PasswordEncoder passwordEncoder;
	
	protected boolean ignoreCaseSensitive = true;
	
	/**
	 * Update interval in seconds. Any value of 0 or below, including the default -1, leaves
	 * periodic updating off.
	 */
	protected long updateRealmTime = -1; 
	
	@Override
	public Realm createRealm() throws Exception {
		// dbAcc is still null here when the configuration had no Account element.
		ZalmerioDBRealm realm = new ZalmerioDBRealm(dbAcc);
		if (passwordEncoder != null) {
			realm.setPasswordEncoder(passwordEncoder);
		}
		
		realm.setIgnoreCaseSensitive(ignoreCaseSensitive);
		
		realm.load();
		
		// updateRealmTime is configured in seconds
		if (updateRealmTime > 0) {
			// Seconds are converted to milliseconds, e.g. a value of 60 becomes 60000.
			realm.startUpdateRealm(updateRealmTime * 1000);
		}
		
		return realm;
	}

	@Override
	public void setConfiguration(Element elem) {
		
        Element encoderElem = XMLUtil.getFirstElementByTagName(elem, "PasswordEncoder");
		
        if (encoderElem != null) {
        	passwordEncoder = (PasswordEncoder) Configurator.createInstance(encoderElem);
        	passwordEncoder.setConfiguration(encoderElem);
        }
        
        ignoreCaseSensitive = XMLUtil.getAttribute(elem, IGNORE_CASE_SENS_ATT, true);
		
		// The account lookup tries the address book by id, then by case-insensitive name among
		// database accounts, and only then builds a new account from this element.
		Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (e != null) {
		
			AddressBook book = AddressBook.getInstance();
			
			String id = XMLUtil.getAttribute(e, "id", null);
			if (id != null) {
				this.dbAcc = (DBAccount) book.getAccountById(id);
			}
			
			if (this.dbAcc == null) {
				String name = XMLUtil.getAttribute(e, "name", null);
				
				if (name != null) {
					List list = book.getAllAccountList();
					for (int i=0; i<list.size(); i++) {
						Account acc = (Account) list.get(i);
						if (name.equalsIgnoreCase(acc.getAccountName())) {
							if (acc instanceof DBAccount) {
								this.dbAcc = (DBAccount) acc;
								break;
							}
						}
					}
				}
			}
			
			if (this.dbAcc == null) {
				this.dbAcc = new DBAccount();
				this.dbAcc.setConfiguration(e);
			}
		}
		
		// An absent attribute yields -1, which keeps updating disabled.
		updateRealmTime = XMLUtil.getAttribute(elem, UPDATE_TIME_ATT, -1L);
	}

	@Override
	public void updateConfiguration(Document doc, Element elem) {
		
		if (passwordEncoder != null) {
			Element e = passwordEncoder.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		elem.setAttribute(IGNORE_CASE_SENS_ATT, String.valueOf(ignoreCaseSensitive));
		
    	if (this.dbAcc != null) {
    		Element e = this.dbAcc.getConfiguration(doc);
    		if (e != null) {
    			elem.appendChild(e);
    		}
    	}
    	
    	// Written even when it is -1, so the disabled state survives a round trip.
    	elem.setAttribute(UPDATE_TIME_ATT, String.valueOf(updateRealmTime));
	}
}
