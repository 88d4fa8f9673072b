package zalmerio.common.messaging.http;

import java.util.Enumeration;
import java.util.Hashtable;

import zalmerio.common.messaging.MessageConsumerHandler;

/**
 * This class manages server side manages http handlers to client communication
 *
 */

public class HttpCommunicationManager {
	
	/**
	 * Time out used to remove a handler from the manager
	 */
	private final int TIME_OUT = 30 * 60 * 1000;	// 30 minutes
	
	/**
	 * contains all handler
	 */
	private Hashtable hash = null;
	
	/**
	 * The single shared instance is created when the class loads. The constructor is private, so
	 * getInstance is the only way to reach it.
	 */
	private static HttpCommunicationManager current = new HttpCommunicationManager();
	
	private HttpCommunicationManager(){
		hash = new Hashtable();
	}
	
	public static synchronized HttpCommunicationManager getInstance(){
		return current;
	}
	
	/**
	 * Add new communication handler to the manager
	 * @param id id of message
	 * @param handler message handler
	 */
	public void addHandler(String id, MessageConsumerHandler handler){
		// Wrapping the handler stamps the creation time that clearHandlers checks. Adding under an
		// existing id replaces the old handler and restarts its clock. Hashtable rejects a null id
		// with NullPointerException.
		MessageConsumerHandlerEnvelope env = new MessageConsumerHandlerEnvelope(handler);
		hash.put(id, env);
	}

	/**
	 * Remove given handler from manager	
	 * @param id
	 */
	public void removeHandler(String id){
		hash.remove(id);
	}
	
	/***
	 * Serve handler from manager
	 * 
	 * @param id id of message
	 * @return the message handler, or null if none is registered
	 */
	public MessageConsumerHandler getHandler(String id){
		MessageConsumerHandlerEnvelope handler = (MessageConsumerHandlerEnvelope) hash.get(id);
		if (handler == null) return null;
		return handler.getHandler();
	}
	
	/**
	 * Clean all handlers above time out vale 
	 */
	public void clearHandlers(){
		Enumeration enumeration = hash.keys();
		String el = null;
		MessageConsumerHandlerEnvelope handler = null;
		while (enumeration.hasMoreElements()){
			el = (String) enumeration.nextElement();			
			handler = (MessageConsumerHandlerEnvelope) hash.get(el);
			// Entries older than 30 minutes (1,800,000 ms) since addHandler are dropped, whether
			// or not they were used meanwhile.
			if (handler != null && System.currentTimeMillis() - handler.getCreationTime() > this.TIME_OUT){
				hash.remove(el);
			}
			
		}
	}
}
