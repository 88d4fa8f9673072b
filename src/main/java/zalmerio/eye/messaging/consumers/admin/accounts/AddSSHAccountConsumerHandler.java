/*
 * Fills a TelnetAccount from an add-account message for the base class flow. Only hostName is
 * required: a blank value falls back to the account's network address, and if that is blank too,
 * the add fails with an error. Every other field takes the message value when present and the
 * account's current value otherwise.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.UserContext;

public class AddSSHAccountConsumerHandler extends AbstractAccountConsumerHandler {

	@Override
	protected Account createAccount(ZalmeRioMessage message) {
		return new TelnetAccount();
	}	
	
	@Override
	protected boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception {
		TelnetAccount telnetAcc = (TelnetAccount)acc;
		String hostName = message.getProperty("hostName");
		
		if (hostName == null || hostName.trim().equals("")){
			hostName = telnetAcc.getNetAddress();
		}
		
		if (hostName == null || hostName.trim().equals("")) {
			responseMessage.setError("No hostName was supplied.");
			
			log.error("Add SSH Acount: no hostName was supplied");
			
			return false;
		}
		else{
			telnetAcc.setNetAddress(hostName);
		}
		
		String privateKeyPath = message.getProperty("privateKeyPath");
		
		if ( privateKeyPath == null )
			privateKeyPath = telnetAcc.getPrivateKeyPath();
		
		// Normalizing to empty keeps the length check below from failing on null. Key-based login
		// is on exactly when a path is set, so "" gives false.
		if ( privateKeyPath == null )
			privateKeyPath = "";
		
		telnetAcc.setPrivateKeyPath(privateKeyPath);
		
		boolean isPublicKey = privateKeyPath.length() > 0;
		
		telnetAcc.setPublicKey(isPublicKey);
		
		String username = message.getProperty("username");
		
		if ( username == null )
			username = telnetAcc.getUserName();
		
		telnetAcc.setUserName(username);
		
		String userPassword = message.getProperty("userPassword");
		
		if ( userPassword == null )
			userPassword = telnetAcc.getPassword();
		
		telnetAcc.setPassword(userPassword);
		
		String conType = message.getProperty("conType");
		
		// Only a missing value falls back; an empty string is stored as the connection type.
		if ( conType == null )
			conType = telnetAcc.getTypeOfConnecion();
		
		telnetAcc.setTypeOfConnecion(conType);
		
		String portStr = message.getProperty("port");
		
		// The port keeps its current value unless a non-empty string arrives. A non-numeric string
		// throws NumberFormatException, which the base class catches and reports as a failed add.
		int port = telnetAcc.getPort();
		
		if ( portStr != null && portStr.length() > 0)
			port = Integer.parseInt(portStr);
		
		telnetAcc.setPort(port);	

		return true;
	}
}
