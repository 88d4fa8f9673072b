/*
 * Answers a support request. The SupportQuery carried as message data picks a handler through
 * SupportManager, that handler processes it, and the handler's SupportResult becomes the response
 * data. An empty SupportQuery is used when none was sent, and the response data is null when no
 * handler matches.
 */
package zalmerio.support.messaging.consumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.support.MultiSupportQuery;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.SupportQueryHandlerGroup;
import zalmerio.support.SupportResult;

public class SupportInfoConsumerHandler extends ZalmerioMessageConsumerHandler 
{
	public SupportInfoConsumerHandler()
	{
		super();
	}

	@Override
	public void messageArrived(ZalmeRioMessage message) 
	{
		SupportManager mgr = SupportManager.getInstance();
		
		UserSecurity userSec = null;
		UserContext userContext = null;
		
		if (WebSecurityManager.getInstance().isSecurityEnabled())
		{
			try
			{
				ZalmeRioMessageSession session = getSession(message);
				userSec = (UserSecurity)session.getObject("userSecurity");
				userContext = new UserContext();
				
				if (userSec != null)
				{
					userContext.setUser(userSec);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to get log browsers ids", e);
			}
		}
		
		// The cast requires the message data, when present, to be a SupportQuery; any other type
		// throws ClassCastException.
		SupportQuery query = (SupportQuery)message.getData();
		
		if (query == null)
		{
			query = new SupportQuery();
		}
		
		SupportQueryHandler handler = mgr.getSupportHandlerByQuery(query);
		
		if (handler != null)
		{
			// Group handlers, and any query that is not a MultiSupportQuery, receive the query
			// whole; a single handler given a MultiSupportQuery gets only the sub-query stored
			// under its own key.
			if (handler instanceof SupportQueryHandlerGroup || !(query instanceof MultiSupportQuery))
			{
				handler.process(query);
			}
			else
			{
				SupportQuery q = ((MultiSupportQuery)query).getQueryByKey(handler.getKey());
				
				handler.process(q);
			}
		}
		
		SupportResult result = (handler != null) ? handler.getQueryResult() : null;
		
		this.responseMessage.setData(result);
	}
}
