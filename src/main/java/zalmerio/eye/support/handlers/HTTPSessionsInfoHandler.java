/*
 * Answers a support query with a snapshot of the current sessions: each SessionInfo held by
 * ZalmerioSessionsManager is wrapped in an HTTPSessionInfo and collected into one result set on
 * queryResult.
 */
package zalmerio.eye.support.handlers;

import org.apache.log4j.Logger;

import zalmerio.eye.site.SessionInfo;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.sessions.HTTPSessionInfo;
import zalmerio.support.sessions.HTTPSessionInfoResultData;

/**
 * Reports one HTTPSessionInfo for each session that ZalmerioSessionsManager currently knows about.
 */
public class HTTPSessionsInfoHandler extends SupportQueryHandler
{	
	protected static Logger log = Logger.getLogger(HTTPSessionsInfoHandler.class);	
	
	protected void processSupportQuery(SupportQuery query)
	{			
		ZalmerioSessionsManager zalmerioSessionsManager = ZalmerioSessionsManager.getInstance();
		
		SessionInfo[] sessionInfos = zalmerioSessionsManager.getAllSessionInfos();
		
		HTTPSessionInfoResultData httpSessionsData = new HTTPSessionInfoResultData();
		// An empty array gives result data with no entries.
		for (int i = 0; i < sessionInfos.length; i++)
		{
			HTTPSessionInfo httpSessionInfo = new HTTPSessionInfo();
			httpSessionInfo.init(sessionInfos[i]);
			
			httpSessionsData.addHTTPSessionInfo(httpSessionInfo);			
		}
		
		queryResult.setData(httpSessionsData);		
	}
	
	/**
	 * Has no body, so no query data is prepared for this handler.
	 */
	protected void updateSupportData()
	{
		
	}
}
