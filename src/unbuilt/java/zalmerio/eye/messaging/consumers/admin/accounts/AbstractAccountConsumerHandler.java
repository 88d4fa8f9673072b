/*
 * Template for add-or-overwrite account messages: messageArrived does the lookup, validation,
 * creation and saving, while subclasses supply createAccount and may override updateAccount. An
 * account is found by id, then by name, and an existing one is overwritten only when the message
 * sets override, and then as a clone. Name, description and enabled are applied first;
 * updateAccount then fills the type-specific fields. Only if it returns true is the account
 * optionally verified, saved under a lock shared by all subclasses, and audited. Every failure
 * path ends with an error on responseMessage.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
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
	 * Because the lock is static, one monitor serializes the addAccount calls of every subclass
	 * instance.
	 */
	protected static Object lock = new Object();
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if ( ! verify(message, "addressBook") )
			return;
		
		String name = null;
		
		try {
			SiteManagment.getInstance();
			SiteAdministrator us = SiteManagment.getAdminInstance();
			us.getServerAdministrator();
			UserSecurity security = getUser(message);
			UserContext userContext = getUserContext(security);
			
			AddressBook addressBook = AddressBook.getInstance();
			
			name = (String)message.getProperty("name");
			String id = (String)message.getProperty("id");
			Account acc =null;
			
			if ( id != null && id.length() != 0 )
				acc = addressBook.getAccountById(id);
			
			if ( acc == null && name != null && name.length() > 0 )
				acc = addressBook.getAccountByName(name);
			
			// The name falls back to the found account's own name, so a message with only an id
			// can overwrite that account. With neither an id match nor a name, the add is refused
			// below.
			if ( acc!= null  && (name == null || name.length() == 0)  )
				name = acc.getAccountName();
			
			if (name == null || name.trim().equals("")){
				responseMessage.setError("No name was supplied.");
				
				log.error("Add Acount: no name was supplied");
				
				return;
			}

			// This check runs after the fallback, so a name taken from the stored account is
			// checked too.
			if (WebUtil.isContainSpecialCharecter(name)) {
				responseMessage.setError("The following charecters are prohibited in the user name field: " + WebUtil.getSpecialCharectersList());
				
				return;
			}			
			
			if (acc != null) {
				boolean override = message.getProperty("override", false);

				if (!override){
					responseMessage.setError("An account with the same name or id already exists. Account name=" + name);
					
					return;
				}
			}
			
			// createAccount runs only for new accounts, and a null result aborts with an error
			// (the external handler returns null when no type is given). A sent id is kept on the
			// new account even though it matched nothing.
			if(acc == null){
				acc = createAccount(message);
				
				if(acc == null){
					responseMessage.setError("Unable to create account with name " + name);
					return;
				}
				
				if(id != null && id.length() > 0)
					acc.setId(id);
			}
			else{
				// Edits go to the clone; the stored instance is replaced only by addAccount below.
				acc = (Account) acc.clone();
			}

			acc.setAccountName(name);
			
			String desc = (String)message.getProperty("description");
			
			if ( desc != null )
				acc.setDescription(desc);
			
			String enabledStr = (String)message.getProperty("enabled");
			boolean enabled = acc.isEnabled();
			
			// Any non-empty value other than "false" (case ignored) enables the account, and an
			// absent or empty value keeps the current state.
			if (enabledStr != null && enabledStr.length() > 0){
				enabled = !enabledStr.equalsIgnoreCase("false");
			}
			
			acc.setEnabled(enabled);
			
			if(this.updateAccount(message, acc, userContext)){
				boolean verify = message.getProperty("verify", false);

				if (verify) {
					//test the account's connection details
					try {
						// A failed or throwing verification only sets an error on the response;
						// the account is still saved below.
						if( ! verifyAccount(message, acc) )
							responseMessage.setError("Failed to verify account " + name );
					} catch (Exception e) {
						responseMessage.setError("Failed to verify account " + name );
					}
				}
				

				synchronized (lock) {
					addressBook = AddressBook.getInstance();
					addressBook.addAccount(acc, userContext);
				}
				
				AuditManager.getInstance().write(10, userContext, "CHANGE", "add/edit account name", "ACCOUNTS", "save account " + name );
			}
			else{
				// A subclass that already set a specific error, such as a missing hostName, keeps
				// it; otherwise a generic failure is set.
				if(responseMessage.containsError()){
					return;
				}
				
				responseMessage.setError("Failed to add account " + name );
				return;
			}
		} catch (Exception e) {
			log.error("Failed to add account " + name + " for message " + getErrorProperties(message) , e);
			responseMessage.setError("Failed to add account " + name + " for message " + getErrorProperties(message) , e);			
		}
	}

	protected abstract Account createAccount(ZalmeRioMessage message);
	
	/**
	 * Trims a non-blank accountPassword before storing it. A blank one is stored untrimmed, so "
	 * " stays "  ", and an absent one leaves the password unchanged. Always returns true.
	 */
	protected boolean updateAccountPassword(ZalmeRioMessage message, Account acc) throws Exception {
		String password = (String)message.getProperty("accountPassword");
		
		if (password != null && !password.trim().equals("")) {
			password = password.trim();
			acc.setPassword(password);
		}
		else if(password != null){
			acc.setPassword(password);
		}
		
		return true;
	}
	
	/**
	 * Default hook for accounts without type-specific fields; it accepts the message unchanged. A
	 * false result makes messageArrived skip the save.
	 */
	protected boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception{
		return true;
	}
	
	/**
	 * Remote accounts are checked through the remote API helper; other accounts go through the
	 * media that handles them, with that media's logging switched off first.
	 */
	protected boolean verifyAccount(ZalmeRioMessage message, Account acc) throws Exception{
		if(acc instanceof RemoteXplgAccount){
			RemoteXplgAccount remoteAcc = (RemoteXplgAccount)acc;
			
			return RemoteApiHelper.verifyRemote(remoteAcc, true);
		}
		
		Media med = MediaManager.newInstace().getMediaByAccount(acc);
		
		if (med instanceof AbstractMedia) {
			((AbstractMedia)med).setLogEnabled(false);
			
			boolean verify = med.verify( acc , false );
			
			return verify;
		}
		
		// An account whose media is not an AbstractMedia, including a null media, counts as
		// verified.
		return true;
	}	
}
