/*
 * Server-side factory for message handlers. The message's handler key is mapped to a class name
 * through the properties, the class is loaded and checked to extend MessageConsumerHandler, and a
 * new instance receives the session manager. Each failure along the way becomes a
 * ZalmeRioMessagingException.
 */
package zalmerio.common.messaging;

import java.util.Properties;

public	class MessageManager {
	
	/**
	 * Mapping from handler key to class name. createHandler reads it, so it must be set; in this
	 * class only the two-argument constructor sets it.
	 */
	protected Properties prop	= null;
	protected ZalmeRioMessageSessionManager  sesMgr = null;
	
	public MessageManager() {

	}
	
	public MessageManager(Properties prop, ZalmeRioMessageSessionManager mgr) {
		this.sesMgr = mgr;
		this.prop = prop;
	}
	
	/*
	 Create the handler for the message's handler key
	*/
	public MessageConsumerHandler createMessageHandler(ZalmeRioMessage message)  throws ZalmeRioMessagingException{		
		
		//Check Handler Key
		
		String handlerKey = message.getHandlerKey();
		
		if ((handlerKey == null) || (handlerKey.equals(""))) {
			throw new ZalmeRioMessagingException("Handler key is null");
		}
		
		MessageConsumerHandler handler = createHandler(handlerKey);
		if (handler == null) {
			throw new ZalmeRioMessagingException("Failed to create handler for key - " + handlerKey);
		}
		
		handler.setSessionManager(sesMgr);
		
		//Look up the session
		handler.getSession(message);
		
		return handler;
	}
	
	private MessageConsumerHandler createHandler(String handlerKey)  throws ZalmeRioMessagingException {
		
		String className = "";
		
		if (handlerKey.equals(""))  {
			return null;
		}
		
		// With no mapping or an empty one, the key itself is used as the class name, so a message
		// can name its handler class directly.
		className = prop.getProperty(handlerKey);
		if ((className == null) || className.equals("")) {
			className = handlerKey;
		}
	
		MessageConsumerHandler handler = null;
		Class handlerClass = null;
		
		try {	
			handlerClass = MessageManager.class.getClassLoader().loadClass(className);
		} catch (Exception e) {
			throw new ZalmeRioMessagingException("Failed to create handler with class name - " + className, e);
		}
		
		// The type check comes before instantiation, so no object of an unrelated class is
		// created.
		if (!MessageConsumerHandler.class.isAssignableFrom(handlerClass)) {
			throw new ZalmeRioMessagingException("Failed to create handler with class name - " + className);
		}
		
		try {	
			handler = (MessageConsumerHandler) handlerClass.newInstance();
		} catch (Exception e) {
			throw new ZalmeRioMessagingException("Failed to create handler with class name - " + className, e);
		}
		return handler;
	}
	
}
