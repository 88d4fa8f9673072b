/*
 * Handles an add-system request in two phases. First it checks the "editModule" rights and turns
 * folderId or folderPath into a folder the user may edit, creating the folder if the path does not
 * exist. Then runAddSystem walks the request JSON and sends each account, log and app entry to
 * another message handler, chosen by key. Nested systems are handled by recursion. A sub-handler
 * error is copied into the shared responseMessage, and each loop checks that field after every
 * call so that nothing further runs once an error is recorded.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;
import zalmerio.eye.messaging.server.ZalmeRioServerMessage;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class AddSystemConsumerHandler extends ZalmerioMessageConsumerHandler{

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (! verify(message,"editModule")){
			return;
		}
		JSONObject reqJson=null;
			
		if (message.getData() instanceof JSONObject){
			reqJson=(JSONObject)message.getData();
	 	}
		
		if (reqJson==null){
			responseMessage.setError("No JSON request ");
			return;
		}
		String folderId = (String) reqJson.get("folderId");
		String folderPath =(String) reqJson.get("folderPath");

		try {
			// Security check
			SiteManagment mgmt = SiteManagment.getInstance();
			UserSecurity user = getUser(message);
			UserContext userContext = getUserContext(user);
			
			boolean isNew=false;
			// folderPath is used only when folderId is absent or empty. For example, folderId ""
			// with folderPath "a/b" looks up the member at that path, creates the path if the
			// lookup returns null, and continues with the id that results.
			if ((folderId==null || folderId.length()==0) && folderPath!=null && folderPath.length()>0){
				ModuleMember mem = SiteManagment.getInstance().getPathMember(userContext, folderPath);
				if (mem==null){
					folderId = SiteManagment.getAdminInstance().createPath(userContext, folderPath);
					if (folderId==null || folderId.length()==0){
						responseMessage.setError("Unable to create folder "+folderPath);
						return;
					}	
					isNew=true;
				}else{
					folderId=mem.getId();
				}
			}
			
			// The folder check runs only when a folder id was given or resolved. If neither field
			// is present, the handler goes straight to runAddSystem.
			if (folderId!=null && folderId.length()>0) {
				zalmerio.eye.Module member = mgmt.getModuleFromId(folderId);
				if (member == null) {
					responseMessage.setError("Unable to get parent folder for folder " + folderId );
					return;
				}
				
				if (member!=null && user!=null && !user.isModuleMemberEditable(member.getId())) {
					responseMessage.setError("No pemission for user " + user.getUser().getName() + " to edit folder " + member.getName() + "(" +  member.getId() + ")");
					return;
				}
			}
			
			runAddSystem(reqJson, message);
			
		}catch (Exception e) {
			log.error("Failed to add system for message "+getErrorProperties(message),e);
			responseMessage.setError("Failed to add system for message "+getErrorProperties(message),e);
		}
	}
	
	/**
	 * Processes one system object in a fixed order: accounts, then logs, then apps, then child
	 * systems. Each step returns at the first error recorded in responseMessage, so later entries
	 * and siblings are not attempted. folderId and folderPath in the top-level object are ignored
	 * here.
	 */
	protected void runAddSystem(JSONObject reqJson,ZalmeRioMessage message) throws Exception {
		String systemId = (String) reqJson.get("systemId");
		
		JSONArray accountsArray = (JSONArray)reqJson.get("accounts");
		if (accountsArray!=null){
			for (int i=0;i< accountsArray.size();i++){
				JSONObject accountObj = (JSONObject)accountsArray.get(i);
				String type = (String)accountObj.get("type"); 
				if (type==null || type.length()==0){
					responseMessage.setError("No type for account "+accountObj);
					return;
				}			
				// The handler key comes from the account type. A type of "Mail" dispatches to
				// "addMailAccount".
				runConsumerHandler("add"+type+"Account", accountObj, message, null);
				if (responseMessage.containsError()){
					return;
				}
			}
		}	
			
		JSONArray logsArray = (JSONArray)reqJson.get("logs");
		if (logsArray!=null){
			for (int i=0;i< logsArray.size();i++){
				JSONObject logObj = (JSONObject)logsArray.get(i);
				// Logs inherit the enclosing system's id unless they set their own. With systemId
				// "s1", {"name":"x"} becomes {"name":"x","systemId":"s1"}. An existing systemId is
				// left unchanged.
				if (systemId!=null && systemId.length()>0 && !logObj.containsKey("systemId")){
					logObj.put("systemId", systemId);
				}
				runConsumerHandler("addLog", logObj, message, null);
				if (responseMessage.containsError()){
					return;
				}
			}
		}
		
		JSONArray appsArray = (JSONArray)reqJson.get("apps");
		if (appsArray!=null){	
			for (int i=0;i< appsArray.size();i++){
				JSONObject appObj = (JSONObject)appsArray.get(i);
				// Only templateId becomes a string property of the sub-request. The whole app
				// object goes as message data.
				JSONObject tmpObj = new JSONObject();
				if (appObj.containsKey("templateId")){
					tmpObj.put("templateId", appObj.get("templateId"));
				}
				runConsumerHandler("deployAppTemplate", tmpObj, message, appObj);
				if (responseMessage.containsError()){
					return;
				}
			}
		}
		
		// if system tree exist
		JSONArray arr = (JSONArray)reqJson.get("systems");
		if (arr!=null){
			for (int i=0;i<arr.size();i++){
				JSONObject object = (JSONObject)arr.get(i);
				// A child system reads its own "systemId", so its logs do not receive the parent's
				// id.
				runAddSystem(object,message);
				if (responseMessage.containsError()){
					return;
				}	
			}
		}	
	   
	}
	
	
	
	/**
	 * Builds a server message whose properties are the non-null values of obj, converted with
	 * toString. It carries the caller's session and result type, and, for server messages, the
	 * user context and environment, so the sub-handler runs for the same user. If no handler is
	 * created for the key, nothing is done. An exception thrown by the handler is only logged and
	 * leaves responseMessage unchanged, so the caller goes on.
	 */
	protected void runConsumerHandler(String handlerKey,JSONObject obj,ZalmeRioMessage message,JSONObject dataObj) throws Exception{
		ZalmeRioServerMessage requestMessage = new ZalmeRioServerMessage();
		
		Iterator<String> keys = obj.keySet().iterator();
		String parameterName=null;
		while (keys.hasNext()){
			parameterName = keys.next();
			Object o = obj.get(parameterName);
			if (o!=null){
				requestMessage.setProperty(parameterName, o.toString());
			}
		}
		if (dataObj!=null){
			requestMessage.setData(dataObj);
		}
		requestMessage.setSessionId(message.getSessionId());
		requestMessage.setResultType(message.getResultType());
		
		if (message instanceof ZalmeRioServerMessage){
			ZalmeRioServerMessage serverMessage = (ZalmeRioServerMessage)message;
			requestMessage.setUserContext(serverMessage.getUserContext());
			requestMessage.setUserEnvironment(serverMessage.getUserEnvironment());
		}
		
		requestMessage.setHandlerKey(handlerKey);
		MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(requestMessage);
		if (handler!=null){
			try {
				handler.messageArrived(requestMessage);
				ZalmeRioMessage response =handler.getResponse();
				if (response!=null){
					if (response.containsError()){
						// Copies the sub-handler's error into this handler's response. This is
						// what the containsError checks in runAddSystem respond to.
						responseMessage.setError(response.getError(),response.getCause());
						log.error("Failed to handle handler " + handlerKey+" , "+obj, responseMessage.getCause());
					}
				}
			}catch (Exception handlerError){
				log.error("Failed to handle handler " + handlerKey+" , "+obj, handlerError);
			}
		}
	}
}
