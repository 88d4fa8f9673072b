/*
 * Sets a time zone on each app tag listed in a comma-separated list and returns the names of the
 * tags it saved, also comma-separated.
 */
package zalmerio.eye.messaging.consumers.admin;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class AppTagsConsumerHandler extends ZalmerioMessageConsumerHandler{

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (! verify(message,"metadata")){
			return;
		}
		
		try {
			String appTagsUpdated = null;
			
			String appTags = message.getPropertyStr("appTags", null);
			
			String timeZoneId = message.getPropertyStr("timeZone", null);
			
			// Both properties must be non-empty. Otherwise the response data is null.
			if (appTags!=null && appTags.length()>0 && timeZoneId!=null && timeZoneId.length()>0) {
				UserSecurity user = getUser(message);
				appTagsUpdated = updateAppTagsTimeZone(appTags,timeZoneId,user);
			}
			responseMessage.setData(appTagsUpdated);
			
		}catch (Exception e) {
			log.error("Failed to add folder for message " +getErrorProperties(message),e);
			responseMessage.setError("Failed to add folder for message "+getErrorProperties(message),e);
		}
	}
	
	public String updateAppTagsTimeZone(String appTags,String timeZoneId,UserSecurity user) throws Exception {
		String appTagsUpdated = null;
		
		if (appTags!=null && appTags.length()>0 && timeZoneId!=null && timeZoneId.length()>0) {
			UserContext userContext = getUserContext(user);
			
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			
			// Each entry is tried first as a metadata id, then as a name. Entries that match
			// neither are skipped, and entries are not trimmed. With "t1,unknown", only t1's
			// stored name is returned.
			String[] appTagsArr = appTags.split(",");
			for (int i=0;i< appTagsArr.length;i++){
				String appTagId= appTagsArr[i];
				
				MetaData metaData = metaDataMgr.getMetaData(appTagId);
							
				if (metaData==null){
					metaData = metaDataMgr.getMetaDataByName(appTagId);
				}
				
				if (metaData!=null) {
					metaData.setTimeZoneId(timeZoneId);
					metaDataMgr.saveMetaData(metaData,userContext);
					
					// The result holds the stored metadata names, not the ids or names as they
					// were passed in.
					if (appTagsUpdated==null) {
						appTagsUpdated = metaData.getName();
					}else {
						appTagsUpdated += "," + metaData.getName();
					}
				}
			}
		}
		return appTagsUpdated;
	}
}
