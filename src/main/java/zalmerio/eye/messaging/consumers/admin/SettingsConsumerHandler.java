/*
 * Applies a general-settings admin message to the running installation. Each optional setting
 * carried in the message is read and applied only when present: servlet container ports in
 * server.xml, cluster and agent mode, security activation, user properties and time zone mode, app
 * tags time zone, a custom property definition file, mail settings, an external configuration path
 * and the maximum heap in the launcher .lax file. A manual restart can follow at the end. Failures
 * in the main sequence are logged and set on responseMessage, while a failed heap update is only
 * logged.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.config.ConfigurationHelper;
import zalmerio.config.PropertyManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.scheduler.RestartZalmeRioJob;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class SettingsConsumerHandler extends ZalmerioMessageConsumerHandler{

	/**
	 * Separates key=value pairs in the zalmerioProperties string; time zone mode is appended with
	 * this same separator.
	 */
	public static final Pattern SDK_SEP_PATTERN = Pattern.compile("#SDK_SEP#");

	@Override
	public void messageArrived(ZalmeRioMessage message) {
	     
		// The "general" verification must pass before anything is applied; on rejection the method
		// returns with no setting changed.
		if(!verify(message,"general")){
			return;
		}
		
		//verify connection only
		boolean verifyConnection = message.getProperty("verify", false);
		if(verifyConnection){
			responseMessage.setProperty("verified", "true");
			return;
		}
		
		// The default -1 means the port was not supplied. updateServletPorts sets any value of 0
		// or more as the new port, and -2 on http or ssl removes that connector.
		int httpPort = message.getPropertyAsInt("httpPort", -1);
		int httpsPort = message.getPropertyAsInt("sslPort", -1);
		int ajpPort = message.getPropertyAsInt("ajpPort", -1);
		int serverPort = message.getPropertyAsInt("shutdownPort", -1);
		String props = message.getPropertyStr("zalmerioProperties",""); 
		String listenAddress = message.getPropertyStr("listenAddress", "");
		
		String smtpHost = message.getPropertyStr("smtpHost","");
		int smtpPort = message.getPropertyAsInt("smtpPort",-1) ;		
		String systemAddress= message.getPropertyStr("systemAddress","");
		String adminMail = message.getPropertyStr("adminMail","");		
		
		String externalConfigurationPath = message.getPropertyStr("externalConfigurationPath", null);			
		String maxAllocatedMemory = message.getPropertyStr("maxAllocatedMemory", null);	
		// The heap update runs before the try block, so it takes effect even if a later step
		// fails, and its errors never reach the response.
		if(maxAllocatedMemory!=null&&maxAllocatedMemory.length()>0){
			updateAllocatedMemory(maxAllocatedMemory);
		}
		boolean restartZalmerio = message.getProperty("restartZalmeRio", false);
		
		File[] files = message.getAttachedFiles();
		
		// Guarantees a non-null address so the length() checks here and in updateServletPorts are
		// safe.
		if(listenAddress==null)listenAddress="";
		
		try{
			UserSecurity user = getUser(message);
			UserContext userContext = getUserContext(user);
			// server.xml is rewritten only when some server setting was sent. For example
			// httpPort=-1, sslPort=-1, ajpPort=0, shutdownPort=0 and an empty address leave the
			// file untouched, while httpPort=-2 enters so the http connector can be removed. AJP
			// and shutdown ports need a value above 0, but http and https accept 0.
			if(httpPort>=0||httpsPort>=0||httpPort==-2||httpsPort==-2||ajpPort>0||serverPort>0||listenAddress.length()>0){
				updateServletPorts(userContext,httpPort, httpsPort, ajpPort, serverPort,listenAddress);
			}
			String clusterModeStr = message.getProperty("clusterMode");
			// Absent means keep the current mode; any value other than "true" turns cluster mode
			// off, and the setter runs only on a real change.
			if(clusterModeStr!=null){
				boolean isCluster = clusterModeStr!=null&&clusterModeStr.equals("true");					
				if(isCluster!=Configuration.getInstance().isCluster()){
					Configuration.getInstance().setCluster(isCluster);
				}
			}
			
			String agentModeStr = message.getProperty("agentMode");
			if(agentModeStr!=null){
				boolean agentModeBoolean = agentModeStr.equals("true");
				// "true" maps to 1 and anything else to 0. The init properties are saved and the
				// change audited only when the mode differs from the current one.
				int agentMode = !agentModeBoolean ? 0:1;
				if(agentMode!=Configuration.getInstance().getAgentMode()){
					Configuration.getInstance().setAgentMode(agentMode);
					Configuration.getInstance().saveZalmeRioInitProp(Configuration.ZALMERIO_ROOT_PATH,
							 	Configuration.MIGRATION_PATH,
								Configuration.MIGRATION_MIGRATE_DATA, 
								Configuration.MIGRATION_STATUS, agentMode);
					
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
							userContext, "CHANGE", 
							"edit general settings configuration",
							"CONFIGURATION",
							(agentModeBoolean?"Enable":"Disable") + " agent mode configuration ");
				}
			}

			String activateSecurityStr = message.getProperty("activateSecurity");
			if(activateSecurityStr!=null){
				boolean activateSecurity = activateSecurityStr.equals("true");
                // The cast throws ClassCastException if the configurator is another type, which
                // ends in the catch below and skips every later step.
                ZalmerioSecurityManager secure = (ZalmerioSecurityManager)Configuration.getInstance().getSecurityConfigurator();
                if(activateSecurity!=secure.isEnabled()){
                	secure.setEnabled(activateSecurity);
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
							userContext, "CHANGE", 
							"edit general settings configuration",
							"CONFIGURATION",
							(activateSecurity?"Enable":"Disable") + " security activation configuration");
					

					// The configuration is saved only when the enabled flag actually changed.
					Configuration.getInstance().saveConfiguration();
                }				
			}
	        
	        
	        
			boolean activateSystemTimeZone = message.getProperty("activateSystemTimeZone", false);
			boolean activateDynamicTimeZone = message.getProperty("activateDynamicTimeZone", false);
			boolean activateAppTagsTimeZone = message.getProperty("activateAppTagsTimeZone", false);
			
	        if(activateSystemTimeZone||activateDynamicTimeZone||activateAppTagsTimeZone){
	        	// When several flags are true the first wins in the order system, dynamic,
	        	// apptags.
	        	String timeZoneMode = activateSystemTimeZone? "system":
	        		activateDynamicTimeZone? "dynamic": "apptags";
	        	
	        	// The mode is appended with the same #SDK_SEP# separator that SDK_SEP_PATTERN
	        	// splits on. For example props "a=1" with dynamic mode becomes
	        	// "a=1#SDK_SEP#userTimeZoneMode=dynamic", and empty props become just
	        	// "userTimeZoneMode=dynamic".
	        	if(props!=null&&props.length()>0){
	        		props+="#SDK_SEP#userTimeZoneMode="+timeZoneMode;
	        	}else{
	        		props = "userTimeZoneMode="+timeZoneMode;
	        	}
	        }	        
	        
	        if(props!=null&&props.length()>0){
	        	updateZalmeRioProperties(props);
			}
	        
			
			String appTags = message.getPropertyStr("appTags", null);
			String timeZone = message.getPropertyStr("timeZone", null);
	        // Both app tags and a time zone must be non-empty; the work is delegated to a new
	        // AppTagsConsumerHandler for the resolved user.
	        if(appTags!=null&&appTags.length()>0&&timeZone!=null&&timeZone.length()>0){
	        	AppTagsConsumerHandler appTagsConsumerHandler = new AppTagsConsumerHandler();
	        	appTagsConsumerHandler.updateAppTagsTimeZone(appTags,timeZone,user);
	        	
	        }
			
			if(files!=null&&files.length>0){
				for(int i=0;i<files.length;i++){
					File file = files[i];
					if(file!=null){
						String fileName = file.getName();
						// Only an attachment with exactly this name is copied into conf/general
						// under the root path; any other attached file is ignored.
						if(fileName.equals("ZalmerioPropDef.properties.custom")){
							File targetFile = new File(Configuration.ZALMERIO_ROOT_PATH+"conf/general/ZalmerioPropDef.properties.custom");
							FileUtil.copy(file, targetFile, true);
						}
					}
				}
			}
			
			
			// Mail settings change only with a host and a positive port; the system and admin
			// addresses may be empty.
			if(smtpHost!=null&&smtpHost.length()>0&&smtpPort>0){
				ConfigurationHelper.MailSettingsRequest mailSettingsRequest = new ConfigurationHelper.MailSettingsRequest(smtpHost, smtpPort, systemAddress, adminMail);
				ConfigurationHelper.updateMailSettings(mailSettingsRequest);
				
			}	
			
			
			
			if(externalConfigurationPath!=null&&externalConfigurationPath.length()>0){
				ConfigurationHelper.setExternalConfiguration(externalConfigurationPath, null,null);
			}
			// The restart runs last so every setting above is already written before it starts.
			if(restartZalmerio){
				RestartZalmeRioJob restartZalmeRioJob = new RestartZalmeRioJob();
				restartZalmeRioJob.setManual(true);
				restartZalmeRioJob.execute();
			}
			

		}catch(Exception e){
			log.error("Failed to edit settings for message "+getErrorProperties(message),e);
			responseMessage.setError("Failed to edit settings for message "+getErrorProperties(message),e);
		}
	}

	
	

	/**
	 * Parses props into key/value pairs split by SDK_SEP_PATTERN and "=". A value of SDK_RESET
	 * resets the key instead of storing it, so "a=1#SDK_SEP#b=SDK_RESET" sets a to 1 and resets b.
	 * Properties are saved once after all entries, and nothing is saved when parsing yields no
	 * pairs.
	 */
	protected void updateZalmeRioProperties(String props){
		
		java.util.Properties prop = ZalmerioUtil.getPropertiesFromString(props,
				SDK_SEP_PATTERN, "=", false);
		if (prop.isEmpty()) {
			return ;
		}
		PropertyManager mgr = Configuration.getInstance()
				.getPropertiesManager();

		Iterator iterator = prop.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if(value!=null&&value.equals("SDK_RESET")){
				
				mgr.resetProperty(key);
			}else{
				mgr.setUserProperty(key, value);
				
			}
		}
		mgr.saveProperties();
		
		
		
	}
	
    /**
     * Rewrites the servlet container server.xml. Connectors are found by the zalmerio attribute
     * (http or ssl) or an AJP protocol prefix; listenAddress "*" removes the address attribute so
     * the connector listens on all addresses.
     */
    public void updateServletPorts(UserContext userContext,int httpPort, int httpsPort,int ajpPort, int serverPort
    		,String listenAddress) throws Exception{
    	
    	File serverXml = new File("ServletContainer/conf/server.xml");
    	// The path is relative, so it resolves against the process working directory.
    	Document doc = XMLUtil.parseXML("ServletContainer/conf/server.xml");
    	if(doc!=null){
    		
    		// The shutdown port is the port attribute of the root element and changes only for a
    		// positive value.
    		if(serverPort>0){
    			doc.getDocumentElement().setAttribute("port", String.valueOf(serverPort));
    		}
    		
    		NodeList list = doc.getElementsByTagName("Connector");
    		
    		// Removals are collected and applied after the loop because getElementsByTagName
    		// returns a live list; removing during iteration would shift the indexes and skip
    		// connectors.
    		ArrayList<Element> removeList = new ArrayList<Element>();
    		
    		for(int i=0; i < list.getLength() ; i++){
    			Element e = (Element)list.item(i);
    			if(e.getAttribute("zalmerio")!=null&&e.getAttribute("zalmerio").equals("http")){
    				if(listenAddress.length()>0){
    					if(listenAddress.equals("*")){
    						e.removeAttribute("address");
    					}else{
    						e.setAttribute("address", listenAddress);
    					}
    				}
    				if(httpPort>=0){
	    				e.setAttribute("port", String.valueOf(httpPort));
	    				// redirectPort follows the https port only when the http port is also
	    				// being set.
	    				if(httpsPort>0){
	    					e.setAttribute("redirectPort", String.valueOf(httpsPort));
	    				}
    				}else if(httpPort==-2){
    					removeList.add(e);
    				}
    			}else if(e.getAttribute("zalmerio")!=null&&e.getAttribute("zalmerio").equals("ssl")){
    				if(listenAddress.length()>0){
    					if(listenAddress.equals("*")){
    						e.removeAttribute("address");
    					}else{
    						e.setAttribute("address", listenAddress);
    					}
    				}
    				if(httpsPort>=0){
	    				e.setAttribute("port", String.valueOf(httpsPort));
    				}else if(httpsPort==-2){
    					removeList.add(e);
    				}

    			}else if(e.getAttribute("protocol")!=null&&e.getAttribute("protocol").startsWith("AJP/")){
    				// The AJP connector gets the new redirectPort only together with a new AJP
    				// port.
    				if(ajpPort>0){
						e.setAttribute("port", String.valueOf(ajpPort));
						if(httpsPort>0){
							e.setAttribute("redirectPort", String.valueOf(httpsPort));
						}
    				}
    			}
    		}
    		for(int i=0;i<removeList.size();i++){
    			Element e = removeList.get(i);
    			e.getParentNode().removeChild(e);    			
    		}
    	}
		XMLUtil.saveXml(doc, serverXml);
		// The audit entry records only the http and https values, including -1 or -2 sentinels.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
				userContext, "CHANGE", 
				"edit general settings configuration",
				"CONFIGURATION",
				"saving servlet container configuration with ports http="+httpPort+" , httpsPort="+httpsPort);

		
		
		
    }

	/**
	 * Rejects any value that is not only word characters (for example "2048m" passes), picks the
	 * .lax file for the current OS, and replaces the value after every -Xmx. For example
	 * "-Xmx1024m" with "2g" becomes "-Xmx2g". A missing file is skipped without any log.
	 */
	protected void updateAllocatedMemory(String maxAllocatedMemory) {
		
		if(maxAllocatedMemory!=null&&maxAllocatedMemory.length()>0){
			
			if(!maxAllocatedMemory.matches("\\w+")){
				log.error("Invalid max allocated memory value "+maxAllocatedMemory);
				return;
			}
			
			File rootDirectory = new File(Configuration.ZALMERIO_LOCAL_ROOT);
			File laxFile = null;
			if(ZalmerioSystemInfo.isWindows()){
				laxFile = new File(rootDirectory, "ZalmeRio.lax");
			}else{
				laxFile = new File(rootDirectory,"ZalmeRio.sh.lax");
			}
			
			byte[] data = null;
			String laxText = null;
			if(laxFile.exists()){
				FileInputStream fis = null;
				try{
					fis = new FileInputStream(laxFile);
					data = new byte[(int)laxFile.length()];
					fis.read(data);
					
					String str = new String(data,"UTF-8");
					if(str!=null){
						// quoteReplacement makes the new value literal in the replacement string.
						str = str.replaceAll("(-Xmx)(\\w+)", "$1"+java.util.regex.Matcher.quoteReplacement(maxAllocatedMemory));
						laxText = str;
					}
				}catch(Exception e){
					log.error("Failed to read lax file "+laxFile,e);
				}finally{
					if(fis!=null){
						try {
							fis.close();
						} catch (IOException e) {
							log.error("Failed to close input stream of file "+laxFile,e);
						}
					}
				}
			
				// The file is rewritten only when it was read successfully, so a failed read
				// leaves it unchanged.
				if(laxText!=null){
					FileOutputStream fos = null;
					try{
						fos = new FileOutputStream(laxFile);
						fos.write(laxText.getBytes());
					}catch(Exception e){
						log.error("Failed to update lax file "+laxFile,e);
					}finally{
						try {
							if(fos!=null)fos.close();
						} catch (IOException e) {
						
						}
					}
				}
				
			}
			
			
		}

		
	}

}
