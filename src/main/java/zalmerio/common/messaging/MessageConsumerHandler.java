/*
 * Base for handlers that receive a message, reach the sender's session through an injected session
 * manager, and hold a response message to return. Each session helper does nothing or returns null
 * when the manager or the session is absent. dispose clears both the response and the manager.
 */
package zalmerio.common.messaging;

public abstract class MessageConsumerHandler {
		
	/**
	 * Each handler starts with its own empty response, which setResponse can replace.
	 */
	protected ZalmeRioMessage responseMessage = new ZalmeRioMessage();
	protected ZalmeRioMessageSessionManager sesMgr = null;
	
	
	public abstract void messageArrived(ZalmeRioMessage message);	
	
	public void setSessionManager(ZalmeRioMessageSessionManager sesMgr) {
		this.sesMgr = sesMgr;
	}
	
	public ZalmeRioMessageSession getSession(ZalmeRioMessage message) {
		String sessionId = message.getSessionId();
		// A message without a session id is looked up under the empty string.
		if (sessionId == null) {
			sessionId = "";
		}
		return (sesMgr == null)? null : sesMgr.getSession(sessionId);
	}
	
	public Object getSessionObject(ZalmeRioMessage message, String key) {
		ZalmeRioMessageSession ses = getSession(message);
		return (ses == null)? null : ses.getObject(key);
	}
	
	/**
	 *	Set the object to the Session, if there is one<p> 
	 */
	public void setSessionObject(ZalmeRioMessage message, String key, Object val) {
		ZalmeRioMessageSession ses = getSession(message);
		if (ses != null) {
			ses.registerObject(key, val);
		}
	}
	
	/**
	 *	Remove the object from the Session<p>
	 */
	public void removeSessionObject(ZalmeRioMessage message, String key) {
		ZalmeRioMessageSession ses = getSession(message);
		if (ses != null) {
			ses.unregisterObject(key);
		}
	}
	
	public void updateLastAccesTime(ZalmeRioMessage message) {
		ZalmeRioMessageSession ses = getSession(message);
		if (ses != null) {
			ses.setLastAccessTime();
		}
	}
	
	public ZalmeRioMessage getResponse() {
		return responseMessage;
	}
	
	public void setResponse(ZalmeRioMessage responseMessage) {
		this.responseMessage = responseMessage;
	}
	
	
	/**
	 *	Release all resources. <p>
	*/
	public void dispose() {
		this.responseMessage = null;
		this.sesMgr = null;
	}
}
