/*
 * Edits the XML file of alerts handler factories to add or remove plugin-backed factories.
 * savePluginAlertFactory parses the file and drops each AlertsHandlerFactory element whose account
 * id and plugin key match the new ones. It then registers a new SystemAlertPluginHandlerFactory
 * with the SystemAlertsManager, appends that factory's configuration as a new element and writes
 * the file back. delete removes elements whose id equals the key's JSON form. Both methods use the
 * shared stream field, close it in finally and log errors instead of throwing them.
 */
package zalmerio.eye.system.alerts.plugins;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.XMLUtil;

public class SystemAlertPluginSaver {

	private static final Logger log = Logger.getLogger(SystemAlertPluginSaver.class);
	private static final String ATT_ELEMENT_NAME = "AlertsHandlerFactory";
	/**
	 * Holds the stream opened by the current save or delete call, so the finally blocks can close
	 * it.
	 */
	private FileInputStream fis;
	
	private static SystemAlertPluginSaver instance;
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static SystemAlertPluginSaver getInstance() {
		
		if(instance == null) {
			instance = new SystemAlertPluginSaver();
		}
		
		return instance;
		
	}

	private SystemAlertPluginSaver() {}
	
	/**
	 * Returns what the manager reports for the registration; an exception thrown before
	 * registration leaves the result false.
	 */
	public boolean savePluginAlertFactory(String name, String desc, PluginKey key, String userData, String accountId) {
		SystemAlertPluginHandlerFactory pluginFactory = new SystemAlertPluginHandlerFactory();
		boolean success = false;
		
		try {
			File alertsFile = new File(SystemAlertsManager.ALERTS_HANDLER_FACTORIES_CONFIG_PATH);
            Document doc = null;
            fis = new FileInputStream(alertsFile);

            doc = XMLUtil.parseXML(fis);

            Element mainElem = doc.getDocumentElement(); 
            // The helper returns a raw List, so each item is cast to Element in the loop.
            List alertsElements = XMLUtil.getChildsElementsByTagName(mainElem, ATT_ELEMENT_NAME); 
            
            for (Object elemObj : alertsElements) {
				Element alertElem = (Element)elemObj;
				//remove if already exist
				String accIdStr = XMLUtil.getAttribute(alertElem, SystemAlertPluginHandlerFactory.PLUGIN_ACCOUNT_ID_ATT, "");
				String pluginKeyStr = XMLUtil.getAttribute(alertElem, SystemAlertPluginHandlerFactory.PLUGIN_KEY_ATT, null);
				// Entries without a plugin key can't be compared, so they are kept.
				if(pluginKeyStr == null) {
					continue;
				}
				JSONObject pluginKeyJson = (JSONObject)new JSONParser().parse(pluginKeyStr);
				// Jackson maps the parsed JSON map onto PluginKey so it can be compared with
				// equals against the given key.
				PluginKey pluginKey = new ObjectMapper().convertValue(pluginKeyJson, PluginKey.class);
				if(accIdStr.equalsIgnoreCase(accountId == null ? "" : accountId) && pluginKey.equals(key)) {
					alertElem.getParentNode().removeChild(alertElem);
				}
			}
            
            pluginFactory.setUserData( userData );
            pluginFactory.setPluginKey( key );
            // The id is the key's JSON form, which is what delete matches on.
            pluginFactory.setId(key.toJsonString());
            pluginFactory.setName(name);
            pluginFactory.setDesc(desc);
            pluginFactory.setAccountId(accountId);
            
            SystemAlertsManager mngr = SystemAlertsManager.getInstance();
            // The factory is registered in memory before the file is written, so the file is
            // written only after registration returns.
            success = mngr.addSystemAlertsHandlerFactory(pluginFactory);
          
            Element elem = doc.createElement(ATT_ELEMENT_NAME);
            // getConfiguration fills the new element with the base attributes, the class key and
            // the plugin attributes before it is added to the root.
            pluginFactory.getConfiguration(elem);
            mainElem.appendChild(elem);
            
            // The edited document overwrites the same file it was read from.
            XMLUtil.saveXml(doc, alertsFile);
            
	    }  catch(FileNotFoundException e) {
	    	log.error("System alerts handler configuration file was not found", e);
	    }  catch(Exception e) {
	    	log.error("Error occur while trying to save " + SystemAlertsManager.ALERTS_HANDLER_FACTORIES_CONFIG_PATH + " file", e);
	    } finally {
	    	try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				log.error("Could not close FileInputStream for " + SystemAlertsManager.ALERTS_HANDLER_FACTORIES_CONFIG_PATH, e);
			}
	    }
		
		return success;
	}
	
	public void delete(PluginKey key) {
		try {
			File alertsFile = new File(SystemAlertsManager.ALERTS_HANDLER_FACTORIES_CONFIG_PATH);
            Document doc = null;
            fis = new FileInputStream(alertsFile);

            doc = XMLUtil.parseXML(fis);
            NodeList nodes = doc.getElementsByTagName(ATT_ELEMENT_NAME);
            // The NodeList is live, so it is walked from the end and removing an element does not
            // shift the ones still to be visited.
            for(int i = nodes.getLength() - 1; i >= 0; i--){
                Element acc = (Element) nodes.item(i);
                String eId = acc.getAttribute("id");
                // factories are saved with the plugin key's JSON form as their id
                if(key != null && eId.equals(key.toJsonString())){
                    acc.getParentNode().removeChild(acc);
                }
            }
            XMLUtil.saveXml(doc, alertsFile);
		} catch(Exception e) {
			log.error("Error occur while trying to save " + SystemAlertsManager.ALERTS_HANDLER_FACTORIES_CONFIG_PATH + " file", e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				log.error("Could not close FileInputStream for " + SystemAlertsManager.ALERTS_HANDLER_FACTORIES_CONFIG_PATH, e);
			}
		}
		
		
	}
	
}
