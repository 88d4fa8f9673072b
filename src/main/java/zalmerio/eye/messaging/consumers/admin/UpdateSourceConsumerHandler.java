/*
 * Links the logs matched by a source query to a comma-separated list of applications. The source
 * is normalized into a search query, and SearchUtil returns the matched log ids. Each application
 * is resolved by id, then by name, and is created if neither exists. Every matched log is linked
 * to each application the user may edit; with override, the log's links to other applications are
 * removed. The metadata repository is saved once at the end.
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

public class UpdateSourceConsumerHandler extends ZalmerioMessageConsumerHandler{

	@SuppressWarnings({ "rawtypes"})
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		
		if(!verify(message,"metadata")){
			return;
		}
		
		String sourceQuery = message.getProperties().getProperty("source");
		String apps = message.getProperties().getProperty("apps");
		
		try{
			SiteManagment.getInstance();
			
			UserSecurity user = getUser(message);
			UserContext userContext = getUserContext(user);
			if(sourceQuery==null||sourceQuery.trim().length()==0){
				responseMessage.setError("No source was supplied");
				return;
			}
			
			if(apps==null||apps.trim().length()==0){
				responseMessage.setError("No apps was supplied");
				return;				
			}
			boolean override = message.getProperty("override", false);
			
			
			sourceQuery = sourceQuery.trim();
			apps = apps.trim();
			String query = sourceQuery;
			// Both forms give the same query: "in web" and "web" each become "* in web".
			if(query.startsWith("in ")){
				query = "* "+sourceQuery;
			}else{
				query = "* in "+sourceQuery;					
			}
			
			
			
			HashMap sourcesToQueries = null;
			SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(userContext, query);
			if(parseResponse==null){
				responseMessage.setError("Failed to recieve logs with query "+sourceQuery);
				return;				
			}else if(parseResponse.getErrorMessage()!=null&&parseResponse.getErrorMessage().length()>0){
				responseMessage.setError("Failed to recieve logs with query "+sourceQuery+
						" , cause by "+parseResponse.getErrorMessage());
				return;								
			}
			
			sourcesToQueries = parseResponse.getSourcesToQueries();
			
			
			// With no matched logs the method returns without an error and without saving.
			if(sourcesToQueries==null||sourcesToQueries.size()==0){
				return;
			}
			
			String[] appsArr = apps.split(",");
			// Entries stay null for applications the user may not edit, and the loops below skip
			// null entries.
			MetaData[] metas = new MetaData[apps.length()];

			MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();

			for(int j=0;j<appsArr.length;j++){

				String appId = appsArr[j];
				MetaData meta = metaMgr.getMetaData(appId);
				if(meta==null){
					// After a match by name, appId switches to the stored id so the edit check and
					// the links use the real id.
					meta = metaMgr.getMetaDataByName(appId);
					if(meta!=null){
						appId = meta.getId();
					}
				}				
				if(meta==null){
					
					meta = new MetaData();
					meta.setId(appId);
					meta.setName(appId);
					metaMgr.saveMetaData(meta, userContext);
				}
				
				// A null user context allows editing every application.
				if(userContext==null||userContext.isMetaDataEditable(appId)){
					
					metas[j] = meta;
				}
			}
						
			Iterator iterator = sourcesToQueries.keySet().iterator();
			while(iterator.hasNext()){
				String logId = (String)iterator.next();
				
				MetaData meta = null;
				try{
					
					// The log's current links are reduced to a set of application ids. Ids being
					// linked now are removed from it, so override unlinks only the others. For
					// example, a log linked to A and B with apps "A,C" and override ends linked to
					// A and C.
					HashSet set = metaMgr.getMetaDatasByXplgObject("Log" , logId);
					if(set!=null&&!set.isEmpty()){
						HashSet tmpSet = new HashSet();
						Iterator iterator2 = set.iterator();
						while(iterator2.hasNext()){
							MetaData m = (MetaData)iterator2.next();
							tmpSet.add(m.getId());
						}
						set = tmpSet;
					}
					for(int j=0;j<metas.length;j++){
						meta = metas[j];
						if(meta!=null){
							if(set!=null){
								set.remove(meta.getId());
							}
							metaMgr.addXplgObjMetaData("Log",logId,meta.getId(),true,true);
						}
					}
					
					if(override&&set!=null&&!set.isEmpty()){
						Iterator iterator2 = set.iterator();
						while(iterator2.hasNext()){
							String id = (String)iterator2.next();							
								metaMgr.removeXplgObjectMetaData("Log",logId,id, true,true,false);
						}
					}
				}catch(Exception e){
					log.error("Failed to update source for log "+logId+" , with app "+(meta!=null?meta.getId():null),e);
				}
			}
			metaMgr.saveMetaDataRepository();
		}catch(Exception e){
			log.error("Failed to update sources for message "+getErrorProperties(message),e);
			responseMessage.setError("Failed to update sources for message "+getErrorProperties(message),e);
		}
	}
	
	
	


}
