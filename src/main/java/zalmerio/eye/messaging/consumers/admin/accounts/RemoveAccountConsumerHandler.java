/*
 * Handles a message that deletes an account. It finds the account by a non-blank id, or else by
 * name, and fills in a missing name from the account found. It then removes the account by its own
 * id and writes an audit entry. When nothing matches, the error names the name if one was given
 * and the id otherwise. Any exception becomes an error holding the exception's message.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import org.apache.commons.lang3.StringUtils;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class RemoveAccountConsumerHandler extends ZalmerioMessageConsumerHandler {
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if(!verify(message, "addressBook")) {
			return;
		}
		
		String name = null;
		
		try {
			
			UserSecurity security = getUser(message);
			
			UserContext userContext = getUserContext(security);
			
			AddressBook addressBook = AddressBook.getInstance();
			
			name = message.getProperty("name");
			String id = message.getProperty("id");
			
			Account acc = (StringUtils.isBlank(id)) ? null : addressBook.getAccountById(id);
			if(acc == null && StringUtils.isNotBlank(name)) {
				acc = addressBook.getAccountByName(name);
			}
			if(acc != null && StringUtils.isBlank(name)) {
				name = acc.getAccountName();
			}
			if(acc == null) {
				// With no usable name the error cites the id, which may itself be null or blank
				// when neither property was sent.
				if(StringUtils.isBlank(name)) {
					responseMessage.setError("No account to delete with id " + id);
					log.error("No account to delete with id " + id);
				} else {
					responseMessage.setError("No account to delete with name " + name);
					log.error("No account to delete with name " + name);
				}
			} else {
				// Removal uses the found account's id, so a request that gave only a name still
				// removes by id.
				addressBook.removeAccount(acc.getId(), userContext);
				
				AuditManager audit = AuditManager.getInstance();
		        audit.write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add/edit account name",  "ACCOUNTS", "remove account " + name  );
			}
		} catch(Exception e) {
			String msg = e.getMessage();
			responseMessage.setError(msg);
			log.error(msg, e);
		}
	}
}
