/*
 * Handles a message that adds or edits an account. It looks up an existing account by id and then
 * by name, and checks the name. It then either builds a new account through the subclass's
 * createAccount or edits a clone of the match, applying description and enabled flags before the
 * updateAccount hook runs. After optional verification, it stores the account in the address book
 * under a shared lock and writes an audit entry. Failures are reported by setting an error on
 * responseMessage and returning, and any exception in the flow is logged and turned into such an
 * error.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.WebUtil;

public abstract class AbstractAccountConsumerHandler extends ZalmerioMessageConsumerHandler {

	/**
	 * Static, so one lock is shared by every subclass and their addAccount calls run one at a
	 * time.
	 */
	protected static Object lock = new Object();
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if(!verify(message, "addressBook")) {
			return;
		}
		
		String name = null;
		
		try {
			SiteAdministrator admin = SiteManagment.getInstance().getAdminInstance();
			admin.getServerAdministrator();
			
			UserSecurity security = getUser(message);
			
			UserContext userContext = getUserContext(security);
			
			AddressBook addressBook = AddressBook.getInstance();
			
			name = message.getProperty("name");
			String id = message.getProperty("id");
			
			// The id takes precedence over the name. For id "a1" with name "x", the account found
			// by "a1" is used and is later renamed to "x" by setAccountName.
			Account acc = (id == null || id.length() == 0) ? null : addressBook.getAccountById(id);
			if(acc == null && name != null && name.length() > 0) {
				acc = addressBook.getAccountByName(name);
			}
			// When only an id is given, the found account's own name is reused so the name checks
			// below pass.
			if(acc != null && (name == null || name.length() == 0)) {
				name = acc.getAccountName();
			}
			if(name == null || name.trim().equals("")) {
				responseMessage.setError("No name was supplied.");
				log.error("Add Acount: no name was supplied");
				return;
				
			}
			
			
			if(WebUtil.isContainSpecialCharecter(name)) {
				responseMessage.setError("The following charecters are prohibited in the user name field: " + WebUtil.getSpecialCharectersList());
				return;
				
			}
			
			// By default this is an add-only operation: an existing match is refused unless the
			// message sets override to true.
			if(acc != null) {
				boolean override = message.getProperty("override", false);
				if(!override) {
					responseMessage.setError("An account with the same name or id already exists. Account name=" + name);
					return;
					
				}
			}
			
			
			if(acc == null) {
				acc = createAccount(message);
				if(acc == null) {
					responseMessage.setError("Unable to create account with name " + name);
					return;
				}
				
				// The message id is applied only to a newly created account, and only when
				// non-empty; otherwise whatever id createAccount gave it stays.
				if(id != null && id.length() > 0) {
					acc.setId(id);
				}
			} else {
				// Edits go to a clone, so the looked-up account object itself is not modified by
				// the steps below.
				acc = (Account) acc.clone();
			}
			
			acc.setAccountName(name);
			
			String desc = message.getProperty("description");
			if(desc != null) {
				acc.setDescription(desc);
			}
			
			// Any non-empty value other than "false" (ignoring case) enables the account, so "no"
			// gives enabled. A missing or empty value keeps the account's current flag.
			String enabledStr = message.getProperty("enabled");
			boolean enabled = acc.isEnabled();
			if(enabledStr != null && enabledStr.length() > 0) {
				enabled = !enabledStr.equalsIgnoreCase("false");
			}
			acc.setEnabled(enabled);
			
			if(!updateAccount(message, acc, userContext)) {
				// An error already set by a subclass's updateAccount is kept instead of being
				// replaced by the generic message.
				if(responseMessage.containsError()) {
					return;
				}
				responseMessage.setError("Failed to add account " + name);
				return;
			} else {
				boolean verify = message.getProperty("verify", false);
				// A verification failure only sets an error; the account is still saved and
				// audited below.
				if(verify) {
					 try {
						 boolean success = verifyAccount(message, acc);
						 if(!success) {
							 responseMessage.setError("Failed to verify account " + name); 
						 }
					 } catch (Exception e) {
						 responseMessage.setError("Failed to verify account " + name); 
					 }
				}
			}
			
			synchronized (lock)
            {
				addressBook = AddressBook.getInstance();			
				addressBook.addAccount(acc, userContext);
            }
			
			AuditManager audit = AuditManager.getInstance();
	        
	        audit.write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add/edit account name",  "ACCOUNTS", "save account " + name  );
	        
	        
		} catch (Exception e) {
			log.error("Failed to add account " + name + " for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to add account " + name + " for message " + getErrorProperties(message), e);
		}		
	}
	
	/**
	 * Returning null makes messageArrived stop with an "Unable to create account" error.
	 */
	protected abstract Account createAccount(ZalmeRioMessage message);
	
	/**
	 * Sets the password from accountPassword. A non-blank value is trimmed first, while an empty
	 * or whitespace-only value is stored as given, e.g. "  " stays "  ". When the property is
	 * absent the password is left unchanged. Returns true in every case.
	 */
	protected boolean updateAccountPassword(ZalmeRioMessage message, Account acc) throws Exception {
		String password = message.getProperty("accountPassword");
		if(password != null && !password.trim().equals("")) {
			password = password.trim();
			acc.setPassword(password);
		} else if(password != null) {
			//The user reset the password
			acc.setPassword(password);
		}
			
		return true;
	}
	
	/**
	 * Default hook: it changes nothing and reports success. A subclass returning false stops the
	 * save, with its own error if it set one.
	 */
	protected boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception {
		return true;
	}
	
	/**
	 * Remote accounts are checked through RemoteApiHelper. Otherwise the media for the account
	 * verifies it with its logging switched off. When that media is not an AbstractMedia,
	 * including when none is found, the account counts as verified.
	 */
	protected boolean verifyAccount(ZalmeRioMessage message, Account acc) throws Exception {
		 if(acc instanceof RemoteXplgAccount) {
			 RemoteXplgAccount rAcc = (RemoteXplgAccount) acc;
			 return RemoteApiHelper.verifyRemote(rAcc, true);
		 }
		 
		 Media med = MediaManager.newInstance().getMediaByAccount(acc);
		 
		 if(med instanceof AbstractMedia) {
			 AbstractMedia amed = (AbstractMedia) med;
			 amed.setLogEnabled(false);
			 
			 return med.verify(acc, false);
		 }
		 
		 return true;
	}
	

	
}
