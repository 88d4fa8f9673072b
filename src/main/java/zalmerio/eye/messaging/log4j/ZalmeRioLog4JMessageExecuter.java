/*
 * Gathers messages from records of a log browsing manager and writes outgoing messages to the
 * client's messaging log. Receiving needs the client, the lbm and both column indexes set; it then
 * polls the lbm for batches of new entries while the client is connected or still connecting and
 * parses each record's properties field into one message of a bulk. Sending writes a message's
 * properties list at info level.
 */
package zalmerio.eye.messaging.log4j;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageBulk;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.messaging.fs.ZalmerioFileSystemMessageClient;

/**
 * Reads messages from a log through an lbm and writes messages to the client's messaging log.
 */
public class ZalmeRioLog4JMessageExecuter extends ZalmeRioMessageExecuter {

	/** The log. */
	protected Logger log = Logger.getLogger(getClass());

	protected ZalmerioLog4JMessageClient log4jClient = null;
	protected ZalmerioFileSystemMessageClient fsClient = null;
	protected String messageId = null;
	/**
	 * Must be given through setLbm before receiveMessage, or that call returns null.
	 */
	protected LogBrowsingManager lbm = null;
	
	/** the column from which to get the date */
	protected int dateColumn = -1;

	/** the column from which to get the properties */
	protected int propertiesColumn = -1;
	
	/** how many records fetch each round */
	protected int numberOfRecordsToRead = 100;
	
	/**
	 * Constructor.
	 */
	public ZalmeRioLog4JMessageExecuter(ZalmerioLog4JMessageClient log4jClient) {
		super();
		this.log4jClient = log4jClient;
	}

	/* (non-Javadoc)
	 * @see zalmerio.common.messaging.ZalmeRioMessageExecuter#receiveMessage()
	 */
	@Override
	public ZalmeRioMessage receiveMessage() {
		ZalmeRioMessageBulk result = null;
		if (log4jClient != null && 
			lbm != null && 
			dateColumn != -1 &&
			propertiesColumn != -1 ) {
			
			result = new ZalmeRioMessageBulk();
			try {
				// Each round reads up to numberOfRecordsToRead entries, then sleeps
				// getCheckMessageTime milliseconds (500 by default) before polling again.
				while (( log4jClient.isConnected() || log4jClient.isPrepareConnecting() ))
				{
					RecordsMaskTableModel model = lbm.getNewEntries(numberOfRecordsToRead);
					int rows = model.getRowCount();
					// The first empty batch ends the call, returning every message gathered in
					// earlier rounds.
					if ( rows <= 0 ) {
						return result;
					}
					LogRecord record = null;
					for (int i = 0; i < rows; i++) {
						record = (LogRecord) model.getRecordAt(i);
						// Records with too few fields are skipped rather than read past their end.
						if ( propertiesColumn < record.getSize() ) {
							String properties = (String)record.getFieldAt(propertiesColumn);
							if ( properties != null && properties.length() > 0 ) {
								ZalmeRioMessage message = new ZalmeRioMessage();
								message.updateFromPropertiesList(properties);
								result.addMessage(message);
							}
						}
					}
					// An interrupt here leaves the loop through the empty InterruptedException
					// handler, so the bulk is returned as gathered so far.
					Thread.sleep( log4jClient.getCheckMessageTime() );
					
				}
			} catch (InterruptedException e) {
				
			} catch (Exception e) {
				log.error("Failed to recieve message " + messageId , e );
			}
		}
		// Null when a precondition failed; otherwise a bulk that may hold no messages.
		return result;
	}
		
	/* (non-Javadoc)
	 * @see zalmerio.common.messaging.ZalmeRioMessageExecuter#sendMessage(zalmerio.common.messaging.ZalmeRioMessage)
	 */
	@Override
	public void sendMessage(ZalmeRioMessage msg) {
		if ( log4jClient != null && msg != null ) {
			Logger messagingLog = log4jClient.getMessagingLog();
			if ( messagingLog != null ) {
				String msgProperties = msg.getPropertiesList();
				// Messages with an empty or null properties list are never logged.
				if ( msgProperties != null && msgProperties.length() > 0 ) {
					messagingLog.info( msgProperties );
				}
			}
		}
	}

	/**
	 * @return the lbm
	 */
	public LogBrowsingManager getLbm() {
		return lbm;
	}

	/**
	 * @param lbm the lbm to set
	 */
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	
}
