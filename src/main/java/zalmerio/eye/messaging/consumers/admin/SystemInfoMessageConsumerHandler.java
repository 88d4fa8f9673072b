/*
 * Answers a system info request with the version and build number. Unless basicInfo is "true", it
 * also attaches the current enterprise instance, optionally with cluster and remote details. Any
 * exception is logged and set as the response error.
 */
package zalmerio.eye.messaging.consumers.admin;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.patch.EnterpriseManager;

public class SystemInfoMessageConsumerHandler extends ZalmerioMessageConsumerHandler{
    private static final Logger log = Logger.getLogger(SystemInfoMessageConsumerHandler.class);


	@Override
	public void messageArrived(ZalmeRioMessage message) {
		     
		try{
			getUser(message);

            responseMessage.setProperty("zalmerioVersion", Configuration.getVersion());
            responseMessage.setProperty("zalmerioBuild", Configuration.getInstance().getBuildNumber());
            updateEnterpriseInfo(message);
            
		}catch(Exception e){
			log.error("Failed to get system info" ,e);
			responseMessage.setError("Failed to get system info" , e);
		}
	}
	
    protected void updateEnterpriseInfo(ZalmeRioMessage message){
    	String basicInfoStr = message.getProperty("basicInfo");
    	// Only the exact string "true" counts; absent or other values mean the full information is
    	// returned.
    	boolean basicInfo = basicInfoStr!=null&&basicInfoStr.equals("true");
    	if(basicInfo){
    		return;
    	}
    	
    	String includeClusterInfoStr = message.getProperty("includeClusterInfo");
    	boolean includeClusterInfo = includeClusterInfoStr!=null&&includeClusterInfoStr.equals("true");
    	String includeRemoteInfoStr = message.getProperty("includeRemoteInfo");
    	boolean includeRemoteInfo = includeRemoteInfoStr!=null&&includeRemoteInfoStr.equals("true");
    	
    	String levelStr = message.getProperty("level");
    	
    	// A missing or non-numeric level stays 1. The query gets level+1, so "3" becomes 4 and a
    	// missing level becomes 2.
    	int level = 1;
    	try{
    		level = Integer.parseInt(levelStr);
    	}catch(Exception e){
    	
    	}
		EnterpriseManager.EnterpiseInstanceQuery query = new EnterpriseManager.EnterpiseInstanceQuery();
		query.setIncludeClusterInfo(includeClusterInfo);
		query.setIncludeRemoteInfo(includeRemoteInfo);

		query.setLevel(level+1);
		EnterpriseInstance currentInstance = EnterpriseManager.getInstance().getCurrentEnterpriseInstance(query);
    	responseMessage.setData(currentInstance);

    }



}
