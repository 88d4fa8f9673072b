package zalmerio.logic.ui.site;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.site.UserEnvironment;

/**
 * Holds per-user logic state; one instance is kept in the user environment's global attributes
 * under LOGIC_ENV_PARAMETER.
 */
public class LogicEnvironment{
	public static final String LOGIC_ENV_PARAMETER = "LogicEnvironment";

	protected String sessionRuntimeId = null;
	
	public LogicEnvironment(){
	}
	
	public static LogicEnvironment getLogicEnvironment(HttpServletRequest request){
		UserEnvironment userEnv = UserEnvironment.getUserEnvironment(request);
		return getLogicEnvironment(userEnv);
	}
	/**
	 * If logic environment does not exist in user's environment, then it will be created and added
	 * @param userEnv - user's environment
	 * @return the logic environment, or null if userEnv is null
	 */
	public static LogicEnvironment getLogicEnvironment(UserEnvironment userEnv){
		if(userEnv == null){
			return null;
		}
		// A later call for the same user environment returns the same stored instance, so state
		// set on it persists there.
		LogicEnvironment logicEnv = (LogicEnvironment)userEnv.getGlobalAttribute(LOGIC_ENV_PARAMETER);
		if( logicEnv == null){
			logicEnv = new LogicEnvironment();
			userEnv.setGlobalAttribute(LOGIC_ENV_PARAMETER, logicEnv);
		}
		return logicEnv;
	}
	public String getSessionRuntimeId() {
		return sessionRuntimeId;
	}
	public void setSessionRuntimeId(String sessionRuntimeId) {
		this.sessionRuntimeId = sessionRuntimeId;
	}

	
}
