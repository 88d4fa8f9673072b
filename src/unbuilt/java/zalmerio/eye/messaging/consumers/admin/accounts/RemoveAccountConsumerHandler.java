/*
 * Handles a message that deletes an account from the address book. The account is looked up by id
 * first and by name second. If neither finds it, an error citing the name, or the id when no name
 * was given, is set and logged. Otherwise the account is removed by its own id, whichever key
 * found it, and an audit record is written; exceptions are logged and reported on the response.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class RemoveAccountConsumerHandler extends ZalmerioMessageConsumerHandler {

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
			
			// The name is filled in from the account so that the audit entry and the error texts
			// name it even when only an id was sent.
			if ( acc!= null  && (name == null || name.length() == 0)  )
				name = acc.getAccountName();
			
			if(acc == null) {
				if (name != null && ! name.trim().equals("")){
					responseMessage.setError("No account to delete with name " + name);
					
					log.error("No account to delete with name " + name);
				}
				else{
					responseMessage.setError("No account to delete with id " + id);
					
					log.error("No account to delete with id " + id);					
				}
				
				return;
			}
			
			// Removal uses the found account's id, so a name-only message deletes the account that
			// name resolves to.
			addressBook.removeAccount(acc.getId(), userContext);

			AuditManager.getInstance().write(10, userContext, "CHANGE", "add/edit account name", "ACCOUNTS", "remove account " + name );
		} catch (Exception e) {
			log.error("Failed to remove account " + name + " for message " + getErrorProperties(message) , e);
			responseMessage.setError("Failed to remove account " + name + " for message " + getErrorProperties(message) , e);			
		}
	}
}
