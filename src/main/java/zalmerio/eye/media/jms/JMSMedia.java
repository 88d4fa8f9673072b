/*
 * Publishes text messages to JMS topics and queues using connection factories found over JNDI.
 * connect accepts only a JMSAccount. It builds a JNDI environment from the account's credentials
 * and provider settings, then looks up a queue factory and a topic factory by the keys the account
 * gives. Those two factory fields are the state every later send depends on. Each send opens its
 * own connection and session from the matching factory, delivers one message and closes both. The
 * file-transfer, status and configuration methods of the Media interface return fixed values.
 */
package zalmerio.eye.media.jms;

import java.io.File;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFileLocationQuery;
import zalmerio.eye.media.MediaFileLocationResult;
import zalmerio.eye.media.XFileInfo;

@SuppressWarnings("deprecation")
public class JMSMedia implements Media {
	public static final String JMS_MEDIA_TYPE = "JMS";

	Logger log = Logger.getLogger(JMSMedia.class);

	/**
	 * Set only by connectViaJNDI and never cleared. A later connect whose account leaves a key
	 * empty therefore keeps the factory from the earlier connect. Null means no connection of that
	 * kind can be created.
	 */
	protected QueueConnectionFactory qconFac = null;
	protected TopicConnectionFactory topicConFac = null;
	protected JMSAccount account = null;

	public String getType() {
		return JMS_MEDIA_TYPE;
	}

	public boolean connect(Account _account) {
		// Any other account type, including null, is rejected without touching the stored account
		// or factories.
		if (_account != null && _account instanceof JMSAccount) {
			account = (JMSAccount) _account;
			return connectViaJNDI(account);
		}
		return false;
	}



	/**
	 * Returns true once the context is built and every non-empty factory key resolves, even when
	 * both keys are empty and nothing is looked up. A NamingException from context creation or
	 * lookup is logged and gives false.
	 */
	public boolean connectViaJNDI(JMSAccount account) {
		Properties env = new Properties();
		// Credentials go into the environment only when both user name and password are present;
		// otherwise the context is created without a security principal.
		if (account.getUserName() != null && account.getPassword() != null) {
			if (log.isDebugEnabled()) {
				String msg = "trying to connect with user "
						+ account.getUserName();
				log.debug(msg);
			}
			env.put(javax.naming.Context.SECURITY_PRINCIPAL, account.getUserName());
			env.put(javax.naming.Context.SECURITY_CREDENTIALS, account.getPassword());
			env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
		}

		// Factory class and provider URL are likewise set only as a pair. If either is missing,
		// InitialContext uses whatever JNDI defaults the runtime supplies.
		if (account.getJndiProviderUrl() != null
				&& account.getJndiContextFactory() != null) {
			String msg = "trying to connect using JNDI Context Factory "
					+ account.getJndiContextFactory() + " and Provider URL "
					+ account.getJndiProviderUrl();
			log.debug(msg);
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, account.getJndiContextFactory());
			env.put(javax.naming.Context.PROVIDER_URL, account.getJndiProviderUrl());
		}
		
		InitialContext jndiContext = null;
		try {
			jndiContext = new InitialContext(env);
		} catch (NamingException e) {
			log.error("Could not create JNDI API context: ", e);
			return false;
		}
		
		try {
			String jmsTopic = account.getTopicConectionFactoryKey();
			String jmsQ = account.getQueueConectionFactoryKey();
			
			if (log.isDebugEnabled()) {
				String msg = "JMS topic = " + jmsTopic + "; JMS queue = " + jmsQ;
				log.debug(msg);
			}

			// A null or empty key skips its lookup, leaving that field as it was.
			if (jmsQ != null && jmsQ.length() > 0) {
				qconFac = (QueueConnectionFactory) jndiContext.lookup(jmsQ);
			}
			if (jmsTopic != null && jmsTopic.length() > 0) {
				topicConFac = (TopicConnectionFactory) jndiContext.lookup(jmsTopic);
			}
			
		} catch (NamingException e) {
			 log.error("JNDI API lookup failed: ", e);
			return false;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("connection successful");
		}
		return true;
	}


	public boolean verify(Account account) {
		return verify(account, false);
	}

	/**
	 * debugMode is not consulted. Verifying means a real connect, which also replaces this
	 * instance's account and factories.
	 */
	public boolean verify(Account account, boolean debugMode) {
		if (account != null && connect(account)) {
			return true;
		}
		return false;
	}

	public XFileInfo[] getFileList(String source) {
		return null;
	}

	public boolean putFileAtLocation(String source, String fileName,
			File targetFile) {
		return false;
	}
	
	public boolean putFileAtLocation(String source, String fileName,
			File targetFile, FilterCollection filterCol) {

		return putFileAtLocation(source, fileName, targetFile, filterCol, -1);
	}

	public boolean putFileAtLocation(String source, String fileName,
			File targetFile, FilterCollection filterCol, long dataToFetch) {


		return false;
	}

	public MediaFileLocationResult putFileAtLocation(MediaFileLocationQuery query) {
		return null;
	}

	public boolean isRunning() {
		return false;
	}

	public boolean close() {
		return true;
	}

	public String getLastErrorMessage() {
		return null;
	}

	public boolean send(File file) {
		return false;
	}

	public JobStatus getJobStatus() {
		return null;
	}

	public void setId(String id) {
	}

	public String getId() {
		return null;
	}

	public void setMediaName(String name) {
	}

	public String getMediaName() {
		return JMSMedia.class.getSimpleName();
	}

	public void setDescription(String description){
	}

	public String getDescription() {
		return null;
	}

	public void setConfiguration(Element elem) {
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	public boolean sendJMSMessageToTopic(String message, String topicName) {
		return sendJMSMessageToTopic(message, topicName, null, null);
	}
	
	/**
	 * Returns true only if the whole create-and-publish sequence finishes. Any exception is logged
	 * and yields false, including the one raised when no topic factory was looked up and the
	 * connection comes back null.
	 */
	public boolean sendJMSMessageToTopic(String message, String topicName, String user, String password) {

		TopicConnection tpc = null;
		TopicSession ses = null;
		try {
			if (log.isDebugEnabled()) {
				String msg = "publishing message '" + message + "' for user "
						+ user + " using topic " + topicName;
				log.debug(msg);
			}
			tpc = createTopicConnection(user, password);
			// The session is non-transacted with automatic acknowledgement, so the publish takes
			// effect without a commit.
			ses = tpc.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			TextMessage tm = ses.createTextMessage(message);
			// The topic is resolved by its provider-specific name through the session, not through
			// JNDI.
			Topic topic = ses.createTopic(topicName);
			TopicPublisher tpub = ses.createPublisher(topic);
			tpub.publish(tm);
			if (log.isDebugEnabled()) {
				String msg = "message '" + message
						+ "' published successfully for user " + user
						+ " using topic " + topicName;
				log.debug(msg);
			}

		} catch (Exception e) {
			log.error("Failed to sendJMSMessageToTopic", e);
			return false;
		} finally {
			// The session is closed before its connection. A failure while closing is only logged
			// and does not change the returned result.
			try {
				if (ses != null) {
					ses.close();
				}
				if (tpc != null) {
					tpc.close();
				}
			} catch (JMSException e) {
				log.error("Failed to close JMS connection and session", e);
			}
		}

		return true;
	}

	public boolean sendJMSMessageToQueue(String message, String queueName) {
		return sendJMSMessageToQueue(message, queueName, null, null);
	}
	
	/**
	 * Mirrors the topic variant with a queue sender: one fresh connection per call, closed in
	 * finally, and false on any exception.
	 */
	public boolean sendJMSMessageToQueue(String message, String queueName, String user, String password) {

		QueueSession ses = null;
		QueueConnection tpc = null;
		try {
			if (log.isDebugEnabled()) {
				String msg = "sending message '" + message + "' for user "
						+ user + " using queue " + queueName;
				log.debug(msg);
			}
			tpc = createQueueConnection(user, password);
			// The acknowledge constant is the Session value inherited by TopicSession, so this is
			// the same auto-acknowledge, non-transacted session.
			ses = tpc.createQueueSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			TextMessage tm = ses.createTextMessage(message);
			Queue q = ses.createQueue(queueName);
			QueueSender qsen = ses.createSender(q);
			qsen.send(tm);
			
			if (log.isDebugEnabled()) {
				String msg = "message '" + message
						+ "' sent successfully for user " + user
						+ " using queue " + queueName;
				log.debug(msg);
			}

		} catch (Exception e) {
			log.error("Failed to sendJMSMessageToQueue", e);
			return false;
		} finally {
			try {
				if (ses != null) {
					ses.close();
				}
				if (tpc != null) {
					tpc.close();
				}
			} catch (JMSException e) {
				log.error("Failed to close JMS connection and session", e);
			}
		}

		return true;
	}

	/**
	 * Returns null when connect found no topic factory. With both user and password given, the
	 * connection authenticates as that user; if either is null, the factory's default identity is
	 * used, as the two-argument send overloads do. The connection is started before it is
	 * returned, and the caller must close it.
	 */
	public TopicConnection createTopicConnection(String user, String password)
			throws JMSException {
		if (topicConFac == null) {
			return null;
		}

		TopicConnection tp = null;
		if (user != null && password != null) {
			tp = topicConFac.createTopicConnection(user, password);
		} else {
			tp = topicConFac.createTopicConnection();
		}

		tp.start();

		return tp;
	}
	
	/**
	 * Same contract as createTopicConnection, applied to the queue factory.
	 */
	public QueueConnection createQueueConnection(String user, String password)
			throws JMSException {
		if (qconFac == null) {
			return null;
		}

		QueueConnection qp = null;
		if (user != null && password != null) {
			qp = qconFac.createQueueConnection(user, password);
		} else {
			qp = qconFac.createQueueConnection();
		}

		qp.start();

		return qp;
	}

	public boolean isStopSupported() {
		return false;
	}

	public boolean stop() {
		return close();
	}

	@Override
	public boolean isDuringAdministration() {
		return false;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public String getLastWarningMessage() {
		return null;
	}

}
