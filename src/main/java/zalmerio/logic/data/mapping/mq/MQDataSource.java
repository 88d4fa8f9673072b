package zalmerio.logic.data.mapping.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;

import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * MQDataSource - class to care about configuration, initiliazation, message
 * retrieval and disconnection from WebSphere MQ.
 *
 * - After closing connection in MQ will initialize new connection at next get
 * message call.
 *
 * - Errors on connect to MQ will be reflected only first time.
 *
 * - getMessageMetadata to retrieve set of properties related to message.
 *
 */
public class MQDataSource {
	protected Logger log = Logger.getLogger(getClass());
	protected MQConfiguration mqc;
	protected MQMessageMetaDataCollection metaDataCollection;
	protected MQSample sample;
	protected boolean running = false;

	/**
	 * Determined if initialization old connection is fine or new connection success
	 */
	private boolean isInitSuccess = true;

	/**
	 * Holds the last retrieved message until clearLastFromMQ. While it is set,
	 * getNextMessageUserData fetches nothing new.
	 */
	protected Object msg = null;
	protected Properties msgMetaData = null;

	public MQDataSource(){
		MQSample.setExceptionLog(null);//no chicken foot on console
	}

	/**
	 * Initiliazation method to init connection to MQ
	 * @return boolean true - success, false - failure
	 */
	public boolean init(){
		if (!mqc.isInitiliaze()) {
			return false;
		}
		try {
			// The MQSample is created once and reused. Later calls only reinitialise its manager.
			if (sample == null) {
				sample = new MQSample(mqc);
			}
			sample.initMQMgr();
			isInitSuccess = true;
			return true;
		} catch (Exception e) {
			// Only the first failure after a success is logged and closes the sample. Further
			// failures return false quietly until an init succeeds or a configuration is set.
			if (isInitSuccess) {
				log.error("Failed to init mq manager", e);
				isInitSuccess = false;
				close();
			}
			return false;
		}
	}

	/**
	 * Message data
	 * @return
	 */
	public Object getMessage() {
		return msg;
	}

	/**
	 * Message data transformed to Element
	 * @return
	 */
	public Element getMessageAsElement() {
		if (msg != null) {
			return XMLUtil.parseString(msg.toString());
		}
		return null;
	}

	/**
	 * Method retrieves meta-data properties related to MQ message.
	 * Meta data is configured by MQMessageMetaDataCollection object.
	 *
	 * @return
	 */
	public Properties getMessageMetadata() {
		return msgMetaData;
	}

	/**
	 * Method that retrieves MQ message, and its meta data.
	 *
	 * There is detection of exceptions in this method.
	 * It will retrieve metadata,user data as soon there is not exception.
	 * Otherwise old data that was retrieved from the old message will be cleared.
	 *
	 */
	public void getNextMessageUserData() {
		// An unconsumed message is kept, so callers must clear it before the next one can be
		// fetched.
		if (msg != null) {
			return;
		}
		//either open or able to open mq connection
		if (((sample == null || !sample.isOpen()) && !init())) {
			clearLastFromMQ();
			return;
		}
		try {
			MQMessage mqMsg = sample.getNextMessage();

			//mq data
			msg = MQUtil.getMessageDataAsString(mqMsg);

			//meta data from mq will not change if there is not data
			updateMetaData(mqMsg);

			if (log.isDebugEnabled()) {
				printData();
			}
			return;

		} catch (MQException e1) {
			// Reason code 2033 is not logged, but like every other failure it still clears the
			// last data below.
			if (e1.reasonCode != 2033) {
				log.error("Failed to get next message", e1);
			}
		} catch (InterruptedException e) {
			//do not disturb that much when closing connection received
		} catch (Exception e) {
			log.error("Failed to get next message", e);
		}

		//no message or an error: clear the last retrieved data
		clearLastFromMQ();
	}

	protected void updateMetaData(MQMessage mqMsg) {
		// A fresh Properties per message, so keys from an earlier message never carry over. Only
		// the configured types are read, and null values are skipped.
		msgMetaData = new Properties();
		MQMessageMetaData[] metaDataList = metaDataCollection.getMetaDataList();
		for (int i = 0; i < metaDataList.length; i++) {
			String val = metaDataList[i].getMetaDataPropertyProperty(mqMsg);
			if (val != null) {
				msgMetaData.setProperty(metaDataList[i].getType(), val);
			}
		}
	}

	/**
	 * Clear data that was retrieved from MQ.
	 *
	 */
	public void clearLastFromMQ() {
		msg = null;
		msgMetaData = null;
	}

	/**
	 * Retrieves MQ configuration
	 * @return
	 */
	public MQConfiguration getMQConfiguration() {
		return mqc;
	}

	/**
	 * Method to set mq configuration. Will call close connection.
	 * @param mqc
	 */
	public void setMQConfiguration(MQConfiguration mqc) {
		// Resetting the flag lets the next init failure be logged again, even when the
		// configuration is the same object. A different object closes the connection so the next
		// fetch reconnects.
		isInitSuccess = true;
		if (this.mqc == mqc) {
			return;
		}
		this.mqc = mqc;
		close();
	}

	/**
	 * Close connection to MQ.
	 *
	 */
	public void close() {
		// Errors on close are ignored. The sample is kept so init can reopen it.
		if (sample != null) {
			try{
				sample.closeMQMgr();
			}catch(Exception e){
				//chicken out on close
			}
		}
	}

	public MQMessageMetaDataCollection getMetaDataCollection() {
		return metaDataCollection;
	}

	public void setMetaDataCollection(MQMessageMetaDataCollection metaDataCollection) {
		this.metaDataCollection = metaDataCollection;
	}

	/**
	 * Takes the other source's configuration and metadata collection objects themselves, not
	 * copies.
	 */
	public void setDataSource(MQDataSource ds) {
		setMQConfiguration(ds.getMQConfiguration());
		setMetaDataCollection(ds.getMetaDataCollection());
	}

	public void printData() {
		if (msg != null) {
			log.debug("MQ Message data - " + msg);
		}
		if (msgMetaData != null) {

			StringBuffer buffer = new StringBuffer();
			buffer.append("MQ Meta data:\n");

			// Properties keys here are set by setProperty as strings, so the cast holds.
			Iterator iter = msgMetaData.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				buffer.append(key).append("=");
				String val = msgMetaData.getProperty(key);
				if (val != null) {
					buffer.append(val);
				}
				buffer.append("\n");
			}
			log.debug(buffer.toString());
		}
	}
}
