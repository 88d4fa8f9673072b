/*
 * Handles a message that switches an existing account on or off. It finds the account by id, then
 * by name, works on a clone, and writes it back through the address book only when the enabled
 * state actually changes. An audit record is written either way. A missing account produces an
 * error response and a log entry, and any exception is logged and reported on the response.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class EnableAccountConsumerHandler extends ZalmerioMessageConsumerHandler {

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
			
			name = message.getProperty("name");
			String id = message.getProperty("id");
			Account acc =null;
			
			// The id takes precedence; the name is used for lookup only when the id is absent or
			// unknown. Afterwards the name falls back to the account's own name for the messages
			// below.
			if ( id != null && id.length() != 0 )
				acc = addressBook.getAccountById(id);
			
			if ( acc == null && name != null && name.length() > 0 )
				acc = addressBook.getAccountByName(name);
			
			if ( acc!= null  && (name == null || name.length() == 0)  )
				name = acc.getAccountName();
			
			if(acc == null) {
				// The error cites the name when one is known and otherwise the id, which may
				// itself be null.
				if (name != null && ! name.trim().equals("")){
					responseMessage.setError("No account to enable with name " + name);
					
					log.error("No account to enable with name " + name);
				}
				else{
					responseMessage.setError("No account to enable with id " + id);
					
					log.error("No account to enable with id " + id);					
				}
				
				return;
			}
			
			// The change is made on a clone, so setEnabled does not touch the instance the address
			// book returned until addAccount stores the clone.
			acc = (Account)acc.clone();
			
			String enabledStr = message.getProperty("enabled");
			boolean enabled = acc.isEnabled();
			
			// Any non-empty value other than "false" (case ignored) enables the account, so "no"
			// enables it. An absent or empty value keeps the current state, which leaves only the
			// audit write.
			if (enabledStr != null && enabledStr.length() > 0){
				enabled = !enabledStr.equalsIgnoreCase("false");
			}			

			if (acc.isEnabled() != enabled) {
				acc.setEnabled(enabled);
				
				addressBook.addAccount(acc, userContext);
			}

			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add/edit account name", "ACCOUNTS", (enabled ? "enable" : "disable") + " account " + name );
		} catch (Exception e) {
			log.error("Failed to enable/disable account " + name + " for message " + getErrorProperties(message) , e);
			responseMessage.setError("Failed to enable/disable account " + name + " for message " + getErrorProperties(message) , e);			
		}
	}

}
