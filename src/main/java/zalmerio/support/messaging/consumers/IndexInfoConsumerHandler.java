/*
 * Answers an index-information request with a HashMap that maps each log browser id to a
 * LogIndexInfo. Each LogIndexInfo is built from that browser's name, its stored IndexInformation
 * and its isUseIndexing flag. With web security enabled, the browsers are looked up for the
 * UserSecurity kept under "userSecurity" in the message session; otherwise every browser is
 * listed. A failure while listing is logged and the reply still goes out, carrying an empty map.
 */
package zalmerio.support.messaging.consumers;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.support.index.LogIndexInfo;

public class IndexInfoConsumerHandler extends ZalmerioMessageConsumerHandler
{
	protected static final Logger log = Logger.getLogger(IndexInfoConsumerHandler.class);

	@Override
	public void messageArrived(ZalmeRioMessage message)
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		
		ModuleMember[] mema = null;
		
		if (WebSecurityManager.getInstance().isSecurityEnabled())
		{
			try
			{
				ZalmeRioMessageSession session = getSession(message);
				
				UserSecurity userSec = (UserSecurity)session.getObject("userSecurity");
				UserContext userContext = new UserContext();
				
				// No user in the session leaves mema null, so the reply carries an empty map
				// rather than an unfiltered list.
				if (userSec != null)
				{
					userContext.setUser(userSec);
					
					mema = mgmt.getAllLogBrowsersIds(userContext, false);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to get log browsers ids", e);
			}
		}
		else
		{
			try
			{
				mema = mgmt.getAllLogBrowsersIds();
			}
			catch (Exception e)
			{
				log.error("Failed to get log browsers ids", e);
			}
		}
		
		HashMap indexData = new HashMap();
		
		if (mema != null)
		{
			for (int i = 0; i < mema.length; i++) 
			{
				String id = mema[i].getId();
				String name = mema[i].getName();
				
				IndexInformation info = DefaultIndexingHelper.getIndexInformation(id);
				
				LogIndexInfo indexInfo = new LogIndexInfo(id, name, null, info, mema[i].isUseIndexing(), true);
				// Ids are the keys, so a repeated id keeps only the last browser's entry.
				indexData.put(id, indexInfo);
			}
		}
		
      this.responseMessage.setData(indexData);
	}
}
