package zalmerio.logic.data.mapping.mq;

import java.io.OutputStreamWriter;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;

/**
 * Client connection to one WebSphere MQ queue, as set in an MQConfiguration: connects to the queue
 * manager over the configured channel, opens the queue for input and takes its messages one at a
 * time. A get waits up to WAIT_INTERVAL ms; an empty queue ends it with an MQException of reason
 * 2033 (no message available).
 */
public class MQSample {
	protected static final Logger log = Logger.getLogger(MQSample.class);

	/**
	 * How long a get waits for a message, in milliseconds.
	 */
	public static final int WAIT_INTERVAL = 1000;

	protected MQConfiguration mqc;
	protected MQQueueManager qMgr;
	protected MQQueue queue;

	public MQSample(MQConfiguration mqc) {
		this.mqc = mqc;
	}

	/**
	 * Where the MQ classes write the exceptions they raise; null keeps them off the console.
	 */
	public static void setExceptionLog(OutputStreamWriter exceptionLog) {
		MQException.log = exceptionLog;
	}

	/**
	 * Connects to the queue manager and opens the queue; a connection still open is closed first.
	 */
	public synchronized void initMQMgr() throws MQException {
		closeMQMgr();

		Hashtable props = new Hashtable();
		props.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES_CLIENT);
		if (mqc.getHostName() != null && mqc.getHostName().length() > 0) {
			props.put(CMQC.HOST_NAME_PROPERTY, mqc.getHostName());
		}
		if (mqc.getPort() > 0) {
			props.put(CMQC.PORT_PROPERTY, Integer.valueOf(mqc.getPort()));
		}
		if (mqc.getChannel() != null && mqc.getChannel().length() > 0) {
			props.put(CMQC.CHANNEL_PROPERTY, mqc.getChannel());
		}

		qMgr = new MQQueueManager(mqc.getQueueManagerName(), props);
		try {
			int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF | CMQC.MQOO_FAIL_IF_QUIESCING;
			queue = qMgr.accessQueue(mqc.getQueueName(), openOptions);
		} catch (MQException e) {
			closeMQMgr();
			throw e;
		}
	}

	public synchronized boolean isOpen() {
		return qMgr != null && qMgr.isConnected() && queue != null && queue.isOpen();
	}

	/**
	 * Takes the next message off the queue, waiting up to WAIT_INTERVAL ms for one.
	 * @throws InterruptedException when the calling thread was interrupted
	 */
	public MQMessage getNextMessage() throws MQException, InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException("MQ get interrupted");
		}

		MQQueue q;
		synchronized (this) {
			q = queue;
		}
		if (q == null) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_HOBJ_ERROR, this);
		}

		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_CONVERT;
		gmo.waitInterval = WAIT_INTERVAL;

		MQMessage msg = new MQMessage();
		q.get(msg, gmo);
		return msg;
	}

	/**
	 * Closes the queue and disconnects from the queue manager; both are dropped even when closing
	 * fails.
	 */
	public synchronized void closeMQMgr() throws MQException {
		MQException error = null;
		if (queue != null) {
			try {
				queue.close();
			} catch (MQException e) {
				error = e;
			}
			queue = null;
		}
		if (qMgr != null) {
			try {
				qMgr.disconnect();
			} catch (MQException e) {
				if (error == null) {
					error = e;
				}
			}
			qMgr = null;
		}
		if (error != null) {
			throw error;
		}
	}
}
