/*
 * Sends a text message on a topic to UI subscribers through the pub-sub publishers, and describes
 * the action for the audit log. executeProcess needs a caller uid and a message. With broadcastAll
 * set, it submits to every registered publisher without a subscriber id. Otherwise it uses the
 * publisher keyed by the caller's uid and addresses the given client id, or the request's
 * subscriber id when no client id is set.
 */
package zalmerio.middleware.bl.commons.messaging;

import java.util.Collection;
import java.util.stream.Collectors;

import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.pubsub.TopicMessageConsumer;
import zalmerio.eye.util.pubsub.XPLGPublisher;
import zalmerio.eye.util.pubsub.XPLGPublisherWrapper;
import zalmerio.eye.util.pubsub.XPLGPublishers;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.util.pubsub.UITopicMessageConsumerBuilder;

public class BroadcastBEExecuter extends BEExecuter
{
	protected String message = null;
	protected String clientId = null;
	protected String topic = null;
	protected boolean addMessageToAudit = false;
	protected boolean broadcastAll = false;

	public BroadcastBEExecuter()
	{
		super();
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		// Example: client id c1, addMessageToAudit true and message hi give "Broadcast message for
		// client : c1 , with message hi". The message text is left out unless addMessageToAudit is
		// set.
		String message = "Broadcast message for client : "
				+ ((getClientId() != null) ? getClientId() : "");
		
		if (isAddMessageToAudit() && getMessage() != null)
		{
			message += " , with message " + getMessage();
		}
		
		return new AuditMessage(message, AuditActionType.VIEW, AuditActionContext.GENERAL);
	}

	@Override
	protected Object executeProcess() throws Exception
	{

		UserData userData = getUserData();

		String key = null;
		if (userData != null)
		{
			key = userData.getUid();
		}

		// A missing user or empty uid throws a plain Exception, while a missing message throws
		// MiddlewareException. An empty message string passes.
		if (StringUtil.isEmpty(key))
		{
			throw new Exception("No user data was found");
		}

		if (getMessage() == null)
		{
			throw new MiddlewareException("No message was supplied");
		}

		if (isBroadcastAll())
		{
			Collection<XPLGPublisherWrapper> allPublishersWrappers =
					XPLGPublishers.getInstance().getAllPublishersWrappers();

			for (XPLGPublisherWrapper allPublishersWrapper : allPublishersWrappers)
			{
				// The topic goes out as set, null included.
				allPublishersWrapper.getPublisher()
						.submit(UITopicMessageConsumerBuilder.create()
								.setMessage(getMessage())
								.setTopic(getTopic())
								.build());
			}

			System.out.println("size = " + allPublishersWrappers.size());
		}
		else
		{

			// A non-empty client id wins over the request's subscriber id.
			String subscriberId =
					(StringUtil.isNotEmpty(getClientId())) ? getClientId() : getRequestSubscriberId();
			// When the caller has no publisher nothing is sent, but the method still returns true
			// after printing the known keys.
			XPLGPublisher publisher = XPLGPublishers.getInstance().getPublisher(key);
			if (publisher != null)
			{

				TopicMessageConsumer message = UITopicMessageConsumerBuilder.create()
						.setSubscriberId(subscriberId)
						.setMessage(getMessage())
						.setTopic(getTopic())
						.build();
				publisher.submit(message);
			}
			else
			{
				System.out.println("No publisher for key " + key + " , all "
						+ XPLGPublishers.getInstance()
								.getAllPublishersWrappers()
								.stream()
								.map(XPLGPublisherWrapper::getKey)
								.collect(Collectors.toList()));
			}
		}

		return true;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public boolean isAddMessageToAudit()
	{
		return addMessageToAudit;
	}

	public void setAddMessageToAudit(boolean addMessageToAudit)
	{
		this.addMessageToAudit = addMessageToAudit;
	}

	public boolean isBroadcastAll()
	{
		return broadcastAll;
	}

	public void setBroadcastAll(boolean broadcastAll)
	{
		this.broadcastAll = broadcastAll;
	}

	public String getTopic()
	{
		return topic;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}

}
