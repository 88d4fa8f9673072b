/*
 * Cleans up per-user state when an HTTP session ends: the session is first unregistered from the
 * sessions manager, then its UserEnvironment attribute has its main view model disposed and is
 * cleared. Session creation does nothing.
 */
package zalmerio.eye.site.servlets;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.site.main.MainViewModel;

public class ZalmerioSessionListener implements HttpSessionListener {

	protected static Logger log = Logger.getLogger(ZalmerioSessionListener.class);
	
	public ZalmerioSessionListener() {
		
	}

	public void sessionCreated(HttpSessionEvent httpSessionEvent) {
		
	}

	public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
		HttpSession session = httpSessionEvent.getSession();
		
		// remove session binding from SessionManager
		ZalmerioSessionsManager.getInstance().removeSession(session);
		
		clearSession(session);
	}
	
	protected void clearSession(HttpSession session) {
		try{
			UserEnvironment userEnv = (UserEnvironment) session.getAttribute("UserEnvironment");
			if (userEnv != null){
				MainViewModel model = userEnv.getMainViewModel();
				if (model != null) {
					model.dispose();
				}
				userEnv.clear();
			}
		}catch (Throwable t) {
			// Any failure during cleanup is swallowed, and logged only when debug logging is on,
			// so session teardown never throws from here.
			if (log.isDebugEnabled()){
				log.error("Failed to clear session " + session, t);
			}
		}
	}
}
