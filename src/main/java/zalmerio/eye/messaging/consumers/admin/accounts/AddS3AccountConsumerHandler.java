/*
 * Creates S3-type external accounts and stores the message's accessKey and secretKey as the
 * account's whole configuration object.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.site.UserContext;

public class AddS3AccountConsumerHandler extends AbstractAccountConsumerHandler {

	@Override
	protected Account createAccount(ZalmeRioMessage message) {
		ExternalMediasManager externalMediasMgr = ExternalMediasManager.getInstance();
				
		return externalMediasMgr.createExternalAccountByType("s3");
	}
	
	@Override
	protected boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception {
		ExternalAccount s3Acc = (ExternalAccount)acc;
		String accessKey = message.getProperty("accessKey");
		String secretKey = message.getProperty("secretKey");
		
		// A new configuration replaces any previous one, so an override without keys stores null
		// in both entries instead of keeping the old values.
		JSONObject configuration = new JSONObject();
		
		configuration.put("accessKey", accessKey);
		configuration.put("secretKey", secretKey);
		
		s3Acc.setConfiguration(configuration);
		
		return true;
	}	
}
