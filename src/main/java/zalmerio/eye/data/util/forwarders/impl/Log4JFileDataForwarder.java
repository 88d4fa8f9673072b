/*
 * Writes each message's text at INFO level to a log4j Logger named by the message's key, so where
 * the text lands depends on the log4j configuration for that name. Loggers are created on first
 * use and cached in a map; init, flush and close do nothing here.
 */
package zalmerio.eye.data.util.forwarders.impl;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.ZalmerioDataForwarder;

/**
 * Write data to log4j loggers, one logger per message key.
 */
public class Log4JFileDataForwarder implements ZalmerioDataForwarder {
	
	public static final String TYPE_LOG4J_FILE_DATA_FORWARDER = "Log4JFileDataForwarder";
	
	/**
	 * Cache from key to logger; writes to it are made under the instance lock, reads are not.
	 */
	protected HashMap<String, Logger> loggers = new HashMap<String, Logger>();
	
	protected String directory = null;

	protected String datePattern = "yyyy-MM-dd-HH";
	
	protected int maxFilesToKeep = 2; // number of files of one type to keep
	
	protected String patternLayout = "[%d] %m%n";
	
	
    
	public Log4JFileDataForwarder(String directory) {
		this.directory = directory;
	}
	
	@Override
	public String getType() {
		return TYPE_LOG4J_FILE_DATA_FORWARDER;
	}
	
	@Override
	public boolean init() {
		return true;
	}
	
	@Override
	public boolean forwardData(ZalmerioDataMessage zalmerioDataMessage) {
		if(zalmerioDataMessage != null) {
			String key = zalmerioDataMessage.getKey();
			String message = zalmerioDataMessage.getMessage();
			// Messages without a key or text are dropped.
			if(key != null && message != null) {
				Logger log = loggers.get(key);
				if(log == null) {
					log = createLogger(key);
					if(log != null) {
						// Two threads may both create a logger for a new key; with the default
						// createLogger, log4j returns one Logger per name, so both puts store the
						// same instance.
						synchronized(this) {
							loggers.put(key, log);
						}
					}
				}
				
				if(log != null) {
					log.info(message);
				}
			}
		}
		// Returns false whether or not the message was logged.
		return false;
	}

	protected Logger createLogger(String key) {
		return Logger.getLogger(key);
	}
	
	@Override
	public boolean close() {
		return false;
	}

	@Override
	public boolean flush() {
		return false;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public String getSummary() {
		return "Log4jFileDataForwarder to " + directory;
	}
	
}
