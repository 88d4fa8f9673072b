package zalmerio.eye.messaging.log4j;

import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

/**
 * Implements client side communication
 */
public class ZalmerioLog4JMessageClient extends ZalmeRioClientCommunication {

	/** The log. */
	protected Logger log = Logger.getLogger(getClass());

	/** The messaging Log. */
	protected Logger messagingLog;

	protected boolean isConnected = false;
	
	protected long responseTimeOut = 30000;
	/**
	 * Pause in milliseconds between the executer's polling rounds.
	 */
	protected long checkMessageTime = 500;
	
	protected boolean prepareConnecting = false;

	/**
	 * Constructor.
	 */
	public ZalmerioLog4JMessageClient() {
		super();
	}
	
	/**
	 * Constructor.
	 * @param prop
	 */
	public ZalmerioLog4JMessageClient(Properties prop) {
		super();
		setProperties(prop);
	}

	/* (non-Javadoc)
	 * @see zalmerio.common.messaging.ZalmeRioClientCommunication#initilizeProperties()
	 */
	@Override
	public void initilizeProperties() {
		// The base class initialises its properties first, and prop is read only after that.
		super.initilizeProperties();
		
		// Without a loggerName property, messagingLog keeps its previous value (null by default),
		// and sendMessage then writes nothing.
		String loggerName = prop.getProperty("loggerName");
		if ( loggerName != null ) {
			messagingLog =  Logger.getLogger(loggerName);
		}
		
		String timeoutStr = prop.getProperty("responseTimeout");
		if ( timeoutStr != null && timeoutStr.length() > 0 ) {
			try {
				// A value that does not parse as a long leaves the previous timeout in place,
				// 30000 ms by default.
				responseTimeOut = Long.parseLong(timeoutStr);
			} catch (Exception e )  {
				
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see zalmerio.common.messaging.ZalmeRioClientCommunication#connect()
	 */
	@Override
	public void connect() throws Exception {
		// prepareConnecting is true only while super.connect() runs. The finally block clears it
		// even when connect throws, and isConnected then keeps its old value.
		this.prepareConnecting = true;
		try {
			super.connect();
		}
		finally {
			this.prepareConnecting = false;
		}
		// Set only after super.connect() returns normally.
		isConnected = true;
	}

	/* (non-Javadoc)
	 * @see zalmerio.common.messaging.ZalmeRioClientCommunication#close()
	 */
	@Override
	public void close() {
		super.close();
		// After close, the executer's receive loop stops once prepareConnecting is also false.
		isConnected = false;
	}

	/* (non-Javadoc)
	 * @see zalmerio.common.messaging.ZalmeRioClientCommunication#createZalmeRioMessageExecuter()
	 */
	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
		return new ZalmeRioLog4JMessageExecuter(this);
	}

	/**
	 * @return the messagingLog
	 */
	public Logger getMessagingLog() {
		return messagingLog;
	}

	/**
	 * @param messagingLog the messagingLog to set
	 */
	public void setMessagingLog(Logger messagingLog) {
		this.messagingLog = messagingLog;
	}

	/**
	 * @return the isConnected
	 */
	protected boolean isConnected() {
		return isConnected;
	}

	/**
	 * @param isConnected the isConnected to set
	 */
	protected void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * @return the responseTimeOut
	 */
	protected long getResponseTimeOut() {
		return responseTimeOut;
	}

	/**
	 * @param responseTimeOut the responseTimeOut to set
	 */
	protected void setResponseTimeOut(long responseTimeOut) {
		this.responseTimeOut = responseTimeOut;
	}

	/**
	 * @return the checkMessageTime
	 */
	protected long getCheckMessageTime() {
		return checkMessageTime;
	}

	/**
	 * @param checkMessageTime the checkMessageTime to set
	 */
	protected void setCheckMessageTime(long checkMessageTime) {
		this.checkMessageTime = checkMessageTime;
	}

	/**
	 * @return the prepareConnecting
	 */
	public boolean isPrepareConnecting() {
		return prepareConnecting;
	}

	/**
	 * @param prepareConnecting the prepareConnecting to set
	 */
	public void setPrepareConnecting(boolean prepareConnecting) {
		this.prepareConnecting = prepareConnecting;
	}

	
	
}
