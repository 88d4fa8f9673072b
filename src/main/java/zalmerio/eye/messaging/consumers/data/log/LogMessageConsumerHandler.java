/*
 * Base for handlers that resolve which log a message refers to. getRegisterKey picks the session
 * slot, and getLBM reuses or fetches a LogBrowsingManager for the message's logId, checks the
 * user's visibility permission and caches the manager in the message session under that key.
 * getLogMember finds a log's module member by id, by name, or by a "->" separated module path.
 * Failures are written to the inherited responseMessage instead of being thrown, so callers must
 * test for null results.
 */
package zalmerio.eye.messaging.consumers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;

public abstract class LogMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

	protected String getRegisterKey(ZalmeRioMessage message) {
		String key = message.getProperties().getProperty("logSessionId");
		// Without a "logSessionId" property every message in a session shares the slot "lbm", so
		// that session caches only one manager.
		if (key == null || key.length() == 0) key = "lbm";
		return key;
	}
	
	public LogBrowsingManager getLBM(ZalmeRioMessage message, boolean doRegister) {
		if(!verify(message, null)) return null;
		String key = getRegisterKey(message);
		String logId = message.getProperties().getProperty("logId");
		if(logId == null || logId.length() == 0){
			responseMessage.setError("No log id supplied");
			return null;
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager lbm = null;
		ZalmeRioMessageSession ses = null;
		try {
			// A message without a session id gets null back and no error is set.
			if (message.getSessionId() != null) {
				ses = sesMgr.getSession(message.getSessionId());
				if(ses != null){
					lbm = (LogBrowsingManager) ses.getObject(key);
					// A cached manager for a different log is disposed so that the slot can be
					// refilled with the requested log.
					if (lbm != null && !lbm.getId().equals(logId)) {
						lbm.dispose();
						lbm = null;
					}
				}else{
					responseMessage.setError("Session id is null for message: " + message.getMessageId());
				}
				if (lbm == null) {
					UserSecurity user =  getUser(message);
					// A null user skips the permission check and goes straight to the lookup.
					if(user!= null && !user.isModuleMemberVisible(logId)){
						responseMessage.setError("No pemission for user " + user.getUser().getName() + " to see log " + logId);
						lbm = null;
					}else{
						lbm = mgmt.getLogBrowserManager(logId);
						if (lbm != null){
							// If registration is requested but the session was not found, the
							// manager is dropped, so the caller gets null with the session error
							// already set.
							if(doRegister){
								if(ses != null)
									ses.registerObject(key, lbm);
								else
									lbm = null;
							}
						}else{
							responseMessage.setError("No log was found for id " + logId);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get log browsing manager " + logId,  e);
			responseMessage.setError("Failed to get log browsing manage " + logId,  e);
			
		}
		return lbm;
	}
	
	public ModuleMember getLogMember(ZalmeRioMessage message) {
		String logId = message.getProperties().getProperty("logId");
		String logName = message.getProperties().getProperty("logName");
		String logPath = message.getProperties().getProperty("logPath");
		ModuleMember member = null;
		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			UserSecurity user =  getUser(message);
			// An id takes precedence over name and path.
			if(logId != null && logId.length() > 0){
				member = mgmt.getModuleMember(logId);
			}else if((logName != null && logName.length() > 0 )||( logPath != null && logPath.length() > 0 )){
				zalmerio.eye.Module [] allModules = null;
				zalmerio.eye.Module m;
				// without a log name, the last "->" segment of the path is taken as the log name
				if(logName == null || logName.length() == 0){
					// For "Storage->app" the name becomes "app" and the path "Storage"; a leading
					// "->" leaves the path as "Root", and a path with no "->" becomes the name
					// under "Root".
					int index = logPath.indexOf("->");
					if(index >= 0){
						logName = logPath.substring(index + 2);
						logPath = index == 0? "Root" : logPath.substring(0, index);
					}else{
						logName = logPath;
						logPath = "Root";
					}
				}
				if(logPath != null && logPath.length() > 0){
					// The first segment chooses the root: "Storage" in any case picks the storage
					// root module, anything else the main one. Each later segment is looked up by
					// name in the current module, and the walk ends with no module if a name is
					// missing or the current module's type is not "module".
					String [] modes = logPath.split("->");
					m = mgmt.getModuleFromId(modes[0].equalsIgnoreCase("Storage")?
													"rootModule_STORAGE" : "rootModule");
					for(int i = 1;  i < modes.length; i++){
						ModuleMember mem = m.getMemberByName(modes[i]);
						if(mem == null || !m.getType().equalsIgnoreCase("module")){
							m = null;
							break;
						}
						m = mgmt.getModuleFromId(mem.getId());
					}
					if(m != null)
						allModules = new zalmerio.eye.Module[]{m};
					
				}else{
					// Reached only when a log name was given without a path, so every module
					// visible to the user is searched.
					allModules = mgmt.getAllModules(user);
				}
				
				if(allModules != null){
					// When several modules hold a log of that name, the one latest in the array
					// wins.
					for(int i = 0; i < allModules.length; i++){
						ModuleMember logMember = allModules[i].getMemberByNameAndType(logName, "Log");
						if(logMember != null){
							member = logMember;
						}
					}
				}
				
			}
			// A match whose type is not "Log" is discarded, so an id that names a module yields
			// null.
			if( member != null && (member.getType() == null ||
						!member.getType().equalsIgnoreCase("Log"))){
				member = null;
			}
		} catch (Exception e) {
			log.error("Failed to get log module member " + logId + " , " + logPath,  e);
			responseMessage.setError("Failed to get log browsing manage " + logId + " , " + logPath,  e);
			
		}
		return member;
	}
}
