/*
 * Adds or overwrites an account whose external media type comes from the message's
 * externalMediaType property, within the add-account flow of the base class. createAccount asks
 * the external medias manager for a fresh account of that type, and updateAccount builds a
 * configuration for the same type from the message and stores it on the account.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.admin.helpers.ExternalDataSourcesAdminHelper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.site.UserContext;

public class AddExternalAccountConsumerHandler extends AbstractAccountConsumerHandler {

	@Override
	protected Account createAccount(ZalmeRioMessage message) {
		String externalMediaType = message.getPropertyStr("externalMediaType", null);
		
		// Without a type no account is created, so the base class answers that it is unable to
		// create the account.
		if(externalMediaType != null){
			ExternalMediasManager externalMediasMgr = ExternalMediasManager.getInstance();
			
			return externalMediasMgr.createExternalAccountByType(externalMediaType);
		}
		
		return null;
	}
	
	@Override
	protected boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception {
		String externalMediaType = message.getPropertyStr("externalMediaType", null);
		
		// An existing account is only updated when the message names a type; returning false makes
		// the base class report a failed add.
		if(externalMediaType != null){
			ExternalAccount externalAcc = (ExternalAccount)acc;
			
			JSONObject configuration = ExternalDataSourcesAdminHelper.createConfiguration(message, externalMediaType);
			
			externalAcc.setConfiguration(configuration);
			
			return true;
		}
		
		return false;
	}

}
