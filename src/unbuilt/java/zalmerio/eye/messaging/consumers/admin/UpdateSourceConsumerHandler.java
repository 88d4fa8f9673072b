/*
 * Attaches a comma-separated list of apps (MetaData) to every log matched by a source query, and
 * optionally detaches the apps that were not requested. The source is turned into a search query
 * and parsed, and its sourcesToQueries keys are the log ids to update. Each app is resolved by id,
 * then by name, or else created. Only the apps the user context may edit are applied. After every
 * log is processed, the metadata repository is saved once.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class UpdateSourceConsumerHandler extends ZalmerioMessageConsumerHandler 
{

	@SuppressWarnings({"rawtypes","unchecked"})
	public void messageArrived(ZalmeRioMessage message) 
	{
		if(!verify(message,"metadata"))
		{
			return;
		}
		
		String sourceQuery = message.getProperties().getProperty("source");
		
		String apps = message.getProperties().getProperty("apps");
		
		try 
		{
			SiteManagment sm = SiteManagment.getInstance();
			
			UserSecurity user = getUser(message);
			
			UserContext userContext = getUserContext(user);
			
			if(sourceQuery == null || sourceQuery.trim().length() == 0)
			{
				responseMessage.setError("No source was supplied");
				return;
			}
			
			if(apps == null || apps.trim().length() == 0)
			{
				responseMessage.setError("No apps was supplied");
				return;
			}
			
			// Defaults to false, so apps already on a log are kept unless override is set.
			boolean override = message.getProperty("override", false);
			
			sourceQuery = sourceQuery.trim();
			
			apps = apps.trim();
			
			String query = sourceQuery;
					
			// A bare source is passed to SearchUtil to get the sources prefix. One that already
			// starts with "in " or "not in " just gets "* " in front, so "in web" becomes "* in
			// web".
			if(!(query.startsWith("in ") || query.startsWith("not in ")))
				query = SearchUtil.appendSourcesQueryPrefix(sourceQuery, false);
			else
				query = "* " + sourceQuery;
			
			HashMap sourcesToQueries = null;
			
			SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(userContext,query);
			
			if(parseResponse == null)
			{
				responseMessage.setError("Failed to recieve logs with query " + sourceQuery);
				return;
			}
			
			if(parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0)
			{
				responseMessage.setError("Failed to recieve logs with query " + sourceQuery + " , cause by " + parseResponse.getErrorMessage());
				return;
			}
			
			sourcesToQueries = parseResponse.getSourcesToQueries();

			// When no logs match, the method returns without an error and without saving.
			if(sourcesToQueries == null || sourcesToQueries.size() == 0)
				return;
			
			String[] appsArr = apps.split(",");
			
			// Slot j holds the resolved app for appsArr[j]. A slot stays null when that app is not
			// editable, and null slots are skipped later.
			MetaData[] metas = new MetaData[apps.length()];
			
			MetaDataManager metaMgr = sm.getMetaDataMgr();
			
			for(int j=0; j<appsArr.length; j++)
			{
				String appId = appsArr[j];
				
				MetaData meta = metaMgr.getMetaData(appId);
				
				if(meta == null)
				{
					meta = metaMgr.getMetaDataByName(appId);
					
					if(meta != null)
					{
						appId = meta.getId();
					}
				}
				// An app found neither by id nor by name is created and saved with the given text
				// as both id and name, even if the edit check below then excludes it.
				if(meta == null)
				{
					meta = new MetaData();
					
					meta.setId(appId);
					
					meta.setName(appId);
					
					metaMgr.saveMetaData(meta, userContext);
				}
				
				// A null user context applies no edit permission check.
				if(userContext == null || userContext.isMetaDataEditable(appId))
				{
					metas[j] = meta;
				}
			}
		
			Iterator iterator = sourcesToQueries.keySet().iterator();
		
			while(iterator.hasNext())
			{
				String logId = (String)iterator.next();

				MetaData meta = null;
				
				// A failure on one log is logged, and the loop moves on to the next log.
				try
				{
					// The apps currently on the log are reduced to their ids, so requested ids can
					// be struck out of the set.
					HashSet set = metaMgr.getMetaDatasByXplgObject("Log",logId);
					
					if(set != null && !set.isEmpty())
					{
						// keep only the ids of the apps currently attached to the log
						HashSet tmpSet = new HashSet();
						
						Iterator iterator2 = set.iterator();
						
						while (iterator2.hasNext())
						{
							MetaData m = (MetaData) iterator2.next();
							
							tmpSet.add(m.getId());
						}
						
						set = tmpSet;
					}
				
					for(int j=0; j<metas.length; j++)
					{
						meta = metas[j];
						
						if(meta != null)
						{
							if(set != null)
							{
								// Striking out every requested id leaves only the unrequested
								// apps. For example, a log with {a,b} and a request of "b,c"
								// leaves {a}, which override then removes.
								set.remove(meta.getId());
							}
							
							metaMgr.addXplgObjMetaData("Log",logId,meta.getId(),true,true);
						}
					}
					
					if(override)
					{
						if(set != null && !set.isEmpty())
						{
							Iterator iterator2 = set.iterator();
							
							while (iterator2.hasNext())
							{
								String id = (String) iterator2.next();
								
								metaMgr.removeXplgObjectMetaData("Log",logId,id,true,true,false);
							}
						}
					}
				}
				catch(Exception e)
				{
					log.error("Failed to update source for log " + logId + " , with app " + (meta != null ? meta.getId() : null),e);
				}
			}
			
			metaMgr.saveMetaDataRepository();
		}
		catch(Exception e)
		{
			log.error("Failed to update sources for message " + getErrorProperties(message),e);
			responseMessage.setError("Failed to update sources for message " + getErrorProperties(message),e);
		} 
	}

}
