/*
 * Client base that opens a session by sending a handshake message through an executer supplied by
 * the subclass, then keeps the session id from the reply. setProperties reads "user" and
 * "password", whose setters turn null into an empty string, and registerProp adds further entries
 * to the handshake data. registerSession and close each create a fresh executer for their
 * exchange.
 */
package zalmerio.common.messaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 *	Base class for client-side to server communication 
 */

public abstract class ZalmeRioClientCommunication {
	
	public String sessionId	= null;
	public Properties prop = null;
	protected Properties registerProp = null;
	
	protected String user = "";
	protected String password = "";	
	
	public ZalmeRioClientCommunication() {	
	}
	
	public ZalmeRioClientCommunication(Properties prop) {
		setProperties(prop);
	}
	
	public void connect() throws Exception {
		registerSession();
	}
	
	/**
	* The method establish a ZalmeRio client-to-server handshake
	*/
	protected void registerSession() throws Exception{
		// The handshake carries the "createConnection" handler key, which subclasses can override,
		// and a map of user, password and each non-null registerProp value. A registerProp key
		// named "user" or "password" overrides those entries because it is put later.
		ZalmeRioMessageExecuter exe = createZalmeRioMessageExecuter();
		ZalmeRioMessage msgOut = new ZalmeRioMessage();
		msgOut.setHandlerKey(getConnHandlerKey());
		HashMap map = new HashMap();
		
		if (getUser() != null)
			map.put("user", getUser());
		
		String passwd = getPassword();
		if (passwd != null)
			map.put("password", passwd);
		if (registerProp != null) {
			Iterator it = registerProp.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = registerProp.getProperty(key);
				if (value != null) {
					map.put(key, value);
				}
			}
		}
		msgOut.setData(map);
		
		exe.sendMessage(msgOut);
		// A send failure is reported on the outgoing message itself, so it is checked before
		// waiting for a reply. Each error becomes an Exception that carries the cause when there
		// is one.
		if (msgOut.containsError()) {
			if (msgOut.getCause() != null)
				throw new Exception(msgOut.getError(), msgOut.getCause());
			throw new Exception(msgOut.getError());
		}
		
		// A null reply is treated as a failure, and only a reply without an error sets the session
		// id.
		ZalmeRioMessage msgIn = exe.receiveMessage();
		if (msgIn == null) {
			throw new Exception("problem to receive msg");
		}
		
		if (msgIn.containsError()) {
			if (msgIn.getCause() != null)
				throw new Exception(msgIn.getError(), msgIn.getCause());
			throw new Exception(msgIn.getError());
		}
		
		setSessionId(msgIn.getSessionId());
	
	}
	
	protected String getConnHandlerKey() {
		return "createConnection";
	}
	
	public void close() {
		ZalmeRioMessageExecuter exe = createZalmeRioMessageExecuter();
		ZalmeRioMessage msgOut = new ZalmeRioMessage();
		msgOut.setHandlerKey("closeConnection");
		exe.sendMessage(msgOut);
		// The reply is read but ignored, so close reports no errors.
		exe.receiveMessage();
	}
	
	public abstract ZalmeRioMessageExecuter createZalmeRioMessageExecuter();
	
	/**
	 * Requires prop to be set; missing keys leave user and password empty.
	 */
	protected void initilizeProperties() {
		setUser(prop.getProperty("user"));
		setPassword(prop.getProperty("password"));
	}
	
	public void setProperties(Properties prop) {
		this.prop = prop;
		initilizeProperties();
	}
	
	public Properties getProperties()
	{
		return prop;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		if (password == null) {
			this.password = "";
		} else {
			this.password = password;
		}
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		if (user == null) {
			this.user = "";
		} else {
			this.user = user;
		}
	}

	public Properties getRegisterProp() {
		return registerProp;
	}

	public void setRegisterProp(Properties registerProp) {
		this.registerProp = registerProp;
	}
}
