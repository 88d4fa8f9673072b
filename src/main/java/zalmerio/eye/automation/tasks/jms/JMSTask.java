/*
 * Defines an automation task that sends one text message over JMS to either a queue or a topic,
 * using an account looked up in the AddressBook by id. Its settings are read from and written to
 * attributes of the task element, and setTaskData substitutes properties into the message, queue
 * and topic before a run. execute resolves the account, registers the task, connects a JMSMedia,
 * sends, closes and unregisters, in that order, and updateTasks remaps the account id through a
 * PackingUnitIdsMaps.
 */
package zalmerio.eye.automation.tasks.jms;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.jms.JMSAccount;
import zalmerio.eye.media.jms.JMSMedia;
import zalmerio.eye.pack.PackingUnitIdsMaps;

public class JMSTask extends XpoTask {

	/**
	 * Type key set in the constructor and matched by JMSTaskFilter to pick out these tasks.
	 */
	public static final String TYPE_JMS_TASK = "JmsTask";

	static Logger log = Logger.getLogger(JMSTask.class.getName());
	static Logger evtlog = Logger.getLogger("events");
	public static final String ATT_JMS_ACC_ID = "jmsAccountId";
	public static final String ATT_JMS_MSG = "jmsMsg";
	public static final String ATT_JMS_Q_NAME = "jmsQueueName";
	public static final String ATT_JMS_TPC_NAME = "jmsTopicName";
	public static final String ATT_JMS_USER = "jmsUser";
	public static final String ATT_JMS_PASSWORD = "jmsPwd";

	protected String jmsAccountId = null;
	protected String jmsMsgStr = "";
	protected String queueName = null;
	protected String topicName = null;
	protected String user = null;
	protected String password = null;
	/**
	 * Account resolved by the latest execute; it stays cached afterwards, and updateTasks remaps
	 * its id too.
	 */
	protected JMSAccount account = null;

	public JMSTask() {
		super();
		setType(TYPE_JMS_TASK);
	}

	/**
	 * @return the jmsAccountId
	 */
	public String getJmsAccountId() {
		return jmsAccountId;
	}

	/**
	 * @param jmsAccountId
	 *            the jmsAccountId to set
	 */
	public void setJmsAccountId(String jmsAccountId) {
		this.jmsAccountId = jmsAccountId;
	}

	@SuppressWarnings("unchecked")
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setJmsAccountId(elem.getAttribute(ATT_JMS_ACC_ID));
		setJmsMsgStr(elem.getAttribute(ATT_JMS_MSG));
		setQueueName(elem.getAttribute(ATT_JMS_Q_NAME));
		setTopicName(elem.getAttribute(ATT_JMS_TPC_NAME));
		setUser(elem.getAttribute(ATT_JMS_USER));
		setPassword(elem.getAttribute(ATT_JMS_PASSWORD));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute("classKey", JMSTask.class.getName());
		elem.setAttribute(ATT_JMS_ACC_ID, getJmsAccountId());
		elem.setAttribute(ATT_JMS_MSG, getJmsMsgStr());
		// Null queue, topic, user and password values are written as empty strings; for the queue
		// and topic, execute treats empty the same as null.
		elem.setAttribute(ATT_JMS_Q_NAME, getQueueName() == null ? "" : getQueueName());
		elem.setAttribute(ATT_JMS_TPC_NAME, getTopicName() == null ? "" : getTopicName());
		elem.setAttribute(ATT_JMS_USER, getUser() == null ? "" : getUser());
		elem.setAttribute(ATT_JMS_PASSWORD, getPassword() == null ? "" : getPassword());

		return elem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zalmerio.eye.automation.tasks.XpoTask#execute()
	 */
	public void execute() {
		if (isDisabled()) {
			return;
		}

		// The account is resolved before register, so a failed lookup, including a cast failure on
		// a non-JMS account, returns without registering.
		try {
			account = (JMSAccount) AddressBook.getInstance().getAccountById(getJmsAccountId());
		} catch (RuntimeException e) {
			log.error("Failes to load snmp account with id : " + getJmsAccountId(), e);
			return;
		}

		// When register refuses, the method returns with no connection made and unRegister is not
		// called.
		boolean canRun = register();
		if (!canRun) {
			log.error("Cannot execute task " + getName());
			return;
		}

		JMSMedia med = new JMSMedia();
		status.addStatus("Connecting...");
		med.connect(account);

		String message = replaceStringfromProps(getJmsMsgStr());

		if (message == null)
			message = getJmsMsgStr();

		// A non-empty queue name wins over the topic; when both are empty nothing is sent, but the
		// connection is still opened and closed. The user name and password passed along come from
		// the account, not from this task's user and password fields.
		if (getQueueName() != null && getQueueName().length() > 0) {
			med.sendJMSMessageToQueue(getJmsMsgStr(), getQueueName(), account.getUserName(), account.getPassword());
		} else if (getTopicName() != null && getTopicName().length() > 0) {
			med.sendJMSMessageToTopic(getJmsMsgStr(), getTopicName(), account.getUserName(), account.getPassword());
		}
		med.close();
		status.addStatus("Closing Connection.");
		unRegister();
	}

	/**
	 * @return the jmsMsgStr
	 */
	public String getJmsMsgStr() {
		return jmsMsgStr;
	}

	/**
	 * @param jmsMsgStr
	 *            the jmsMsgStr to set
	 */
	public void setJmsMsgStr(String jmsMsgStr) {
		this.jmsMsgStr = jmsMsgStr;
	}

	/**
	 * @return the queueName
	 */
	public String getQueueName() {
		return queueName;
	}

	/**
	 * @param queueName
	 *            the queueName to set
	 */
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * @return the topicName
	 */
	public String getTopicName() {
		return topicName;
	}

	/**
	 * @param topicName
	 *            the topicName to set
	 */
	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zalmerio.eye.automation.tasks.XpoTask#setTaskData(zalmerio.eye.automation
	 * .tasks.TaskData)
	 */
	public void setTaskData(TaskData taskData) {
		// The fields are overwritten in place with the substituted values, so execute and
		// getConfiguration then see the substituted text rather than the configured one.
		super.setTaskData(taskData);
		jmsMsgStr = replaceStringfromProps(jmsMsgStr);
		queueName = replaceStringfromProps(queueName);
		topicName = replaceStringfromProps(topicName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * zalmerio.eye.automation.tasks.XpoTask#updateTasks(zalmerio.eye.pack.PackingUnitIdsMaps
	 * )
	 */
	public void updateTasks(PackingUnitIdsMaps idsMap) {
		// The jmsAccountId string is remapped, and so is the account cached by an earlier
		// execute, if any.
		if (idsMap == null) {
			return;
		}

		// Only an id present in the account mapping is changed; an unmapped id is kept as is.
		if (jmsAccountId != null && idsMap.getAccountsIdsMapping().containsKey(jmsAccountId)) {
			jmsAccountId = (String) idsMap.getAccountsIdsMapping().get(jmsAccountId);
		}

		if (account == null) {
			return;
		}

		// The new id is set on the cached account object in place.
		if (idsMap.getAccountsIdsMapping().containsKey(account.getId())) {
			account.setId((String) idsMap.getAccountsIdsMapping().get(account.getId()));
		}
	}

	public String getLongSummary() {
		AddressBook adBook = AddressBook.getInstance();
		// The account is looked up afresh on each call rather than taken from the cache, and the
		// summary shows NA when no account matches the id.
		JMSAccount acc = (JMSAccount) adBook.getAccountById(jmsAccountId);
		String sum = "Account: " + ((acc != null) ? acc.getAccountName() : "NA");
		if (getJmsMsgStr() != null)
			sum += ", Message: " + getJmsMsgStr();
		return sum;
	}

	public String getDisplayType() {
		return "JMS Message";
	}

}
