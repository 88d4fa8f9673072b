package zalmerio.middleware.bl.manager.administration.alerts.pojo;

public class JMSAlert extends Alert {

	private static final long serialVersionUID = -6104452437850671323L;
	public static final String ALERT_KEY = "jms";

	private String accountId;
	private String message;
	private String topicName;
	private String queueName;
	
	public JMSAlert() {
		super();
	}
	
	@Override
	public String getType() {
		return ALERT_KEY;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String _accountId) {
		accountId = _accountId;
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String _message) {
		message = _message;
	}
	
	public String getTopicName() {
		return topicName;
	}
	public void setTopicName(String _topicName) {
		topicName = _topicName;
	}
	
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String _queueName) {
		queueName = _queueName;
	}
}
