package zalmerio.logic.data.mapping.mq;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Where an MQ data source reads its messages: the queue manager (its name, and host, port and
 * channel for a client connection) and the queue. It is configured from the MQConfiguration child
 * of the data source element.
 */
public class MQConfiguration {

	public static final String MQ_CONFIGURATION_TAG = "MQConfiguration";
	public static final String HOST_NAME_ATT = "hostName";
	public static final String PORT_ATT = "port";
	public static final String CHANNEL_ATT = "channel";
	public static final String QUEUE_MANAGER_NAME_ATT = "queueManagerName";
	public static final String QUEUE_NAME_ATT = "queueName";

	protected String hostName = "";
	/**
	 * 0 or less leaves the MQ client's default port.
	 */
	protected int port = 0;
	protected String channel = "";
	protected String queueManagerName = "";
	protected String queueName = "";

	/**
	 * Reads the MQConfiguration child of elem; without one the values are left unchanged. A port
	 * that is not a number reads as 0.
	 */
	public void setConfiguration(Element elem) {
		Element e = XMLUtil.getFirstElementByTagName(elem, MQ_CONFIGURATION_TAG);
		if (e == null) {
			return;
		}
		setHostName(e.getAttribute(HOST_NAME_ATT));
		setChannel(e.getAttribute(CHANNEL_ATT));
		setQueueManagerName(e.getAttribute(QUEUE_MANAGER_NAME_ATT));
		setQueueName(e.getAttribute(QUEUE_NAME_ATT));
		int p = 0;
		try {
			p = Integer.parseInt(e.getAttribute(PORT_ATT).trim());
		} catch (NumberFormatException ex) {
			p = 0;
		}
		setPort(p);
	}

	/**
	 * Writes the values in the form setConfiguration reads back.
	 */
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(MQ_CONFIGURATION_TAG);
		e.setAttribute(HOST_NAME_ATT, hostName == null ? "" : hostName);
		e.setAttribute(PORT_ATT, String.valueOf(port));
		e.setAttribute(CHANNEL_ATT, channel == null ? "" : channel);
		e.setAttribute(QUEUE_MANAGER_NAME_ATT, queueManagerName == null ? "" : queueManagerName);
		e.setAttribute(QUEUE_NAME_ATT, queueName == null ? "" : queueName);
		return e;
	}

	/**
	 * True once a queue is named, the least a connection needs (a blank queue manager name means
	 * the default queue manager).
	 */
	public boolean isInitiliaze() {
		return queueName != null && queueName.trim().length() > 0;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getQueueManagerName() {
		return queueManagerName;
	}

	public void setQueueManagerName(String queueManagerName) {
		this.queueManagerName = queueManagerName;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String toString() {
		return queueManagerName + "@" + hostName + ":" + port + "/" + queueName;
	}
}
