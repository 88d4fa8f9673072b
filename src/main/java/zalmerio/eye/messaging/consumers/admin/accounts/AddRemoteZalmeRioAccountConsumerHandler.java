/*
 * Fills a remote account from an add-account message, on top of the base class's lookup,
 * validation and save. Each field is taken from the message when present and otherwise kept from
 * the account, so an override message may send only the fields it changes. hostName, conType, port
 * and context are required: if both sources are blank, the method sets an error and returns false,
 * which stops the save. Credentials, the collection flag, the parent folder, the synchronization
 * flag and the query follow without validation.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.site.UserContext;

public class AddRemoteZalmeRioAccountConsumerHandler extends AbstractAccountConsumerHandler {

	@Override
	protected Account createAccount(ZalmeRioMessage message) {
		return new RemoteXplgAccount();
	}
	
	@Override
	protected boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception {
		RemoteXplgAccount xplgAcc = (RemoteXplgAccount)acc;
		String hostName = message.getProperty("hostName");
		
		// A blank or whitespace-only value falls back to the stored one. For example, hostName " "
		// on an existing account keeps its host, and the add fails only if the account has none
		// either.
		if (hostName == null || hostName.trim().equals("")){
			hostName = xplgAcc.getHostName();
		}
		
		if (hostName == null || hostName.trim().equals("")) {
			responseMessage.setError("No hostName was supplied.");
			
			log.error("Add Remote ZalmeRio Acount: no hostName was supplied");
			
			return false;
		}
		else{
			xplgAcc.setHostName(hostName);
		}
		
		String conType = message.getProperty("conType");
		
		if ( conType == null || conType.trim().equals(""))
			conType = xplgAcc.getConType();
		
		if(conType == null || conType.trim().equals("")) {
			responseMessage.setError("No conType was supplied.");
			
			log.error("Add Remote ZalmeRio Acount: no conType was supplied");
			
			return false;
		}
		
		xplgAcc.setConType(conType);
		String httpPort = message.getProperty("port");
		
		if ( httpPort == null || httpPort.trim().equals(""))
			httpPort = xplgAcc.getHttpPort();
		
		if (httpPort == null || httpPort.trim().equals("")) {
			responseMessage.setError("No http port was supplied.");
			
			log.error("Add Remote ZalmeRio Acount: no http port was supplied");
			return false;
		}
		else{
			xplgAcc.setHttpPort(httpPort);
		}
		

		String context = message.getProperty("context");
				
		if (context == null || context.trim().equals(""))
			context = xplgAcc.getContext(); 
		
		if ( context == null || context.trim().equals("") ){
			responseMessage.setError("No context was supplied.");
			
			log.error("Add Remote ZalmeRio Acount: no context was supplied");
			return false;
		}
		
		xplgAcc.setContext(context);

		// Unlike the required fields, only a missing username or password falls back, so an empty
		// string is stored as given.
		String username = message.getProperty("username");
		
		if (username == null)
			username = xplgAcc.getUserName();
		
		xplgAcc.setUserName(username);

		String userPassword = message.getProperty("userPassword");
		
		if ( userPassword == null )
			userPassword = xplgAcc.getPwd();
		
		xplgAcc.setPwd(userPassword);
		
		// Any non-empty value other than "true" (case ignored) turns collection off, while an
		// absent or empty value keeps the current setting.
		String isCollectedStr = message.getProperty("isCollected");
		boolean isCollected = xplgAcc.isCollectLogs();
		
		if ( isCollectedStr != null && isCollectedStr.length() > 0 )
			isCollected = isCollectedStr.equalsIgnoreCase("true");
		
		xplgAcc.setCollectLogs(isCollected );
		
		String parentFolderId = message.getPropertyStr("parentFolderId", null);
		String parentFolderPath = message.getPropertyStr("parentFolderPath", null);
		zalmerio.eye.Module parentModule = null;
		String parentModuleId = null;
		
		// The id wins over the path; the path is used only when no id was sent or it matched no
		// module.
		if ( parentFolderId != null ) {
			SiteManagment sm = SiteManagment.getInstance();
			parentModule = sm.getModuleFromId(parentFolderId);
		}
		
		// A path is created only when no module matched the id; the folder it ends in becomes the
		// parent.
		if(parentModule == null && parentFolderPath != null && parentFolderPath.length() > 0){
			SiteAdministrator sa = SiteManagment.getAdminInstance();			
			parentModule = SiteManagment.getInstance().getModuleFromId(sa.createPath(userContext, parentFolderPath));
		}
		
		// When neither the id nor the path yields a module, the account's existing parent module
		// id is left as it is.
		if( parentModule != null ) {
			parentModuleId = parentModule.getId();
			xplgAcc.setParentModuleId(parentModuleId);
		}
		
		// These two fields are set on every call, so an override that omits them resets
		// synchronization to false and stores whatever the message returns for the query.
		boolean synchronizeConfiguration = message.getProperty("synchronizeConfiguration", false);
		xplgAcc.setSynchronizeConfiguration(synchronizeConfiguration);		

		String query = message.getProperty("query");
		xplgAcc.setQuery(query);
		
		return true;
	}
}
