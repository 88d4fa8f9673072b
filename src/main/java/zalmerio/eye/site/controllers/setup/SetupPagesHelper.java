package zalmerio.eye.site.controllers.setup;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.menu.MenuGroup;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.XMLUtil;

public class SetupPagesHelper {

    
    static Logger log = Logger.getLogger(SetupPagesHelper.class);
    
    
    public static final String LOGS_DEFINITION_ELE = "LogsDefinition";
    
    

    
    
    /**
     * The path is appended directly to the ZALMERIO root path, so it must be relative to it. Returns
     * null when no LogsDefinition element or MenuGroup child exists, or when loading fails.
     */
    public static MenuGroup loadLogsDefinitionMemebers(final String file, final UserSecurity user){
        MenuGroup result = null;
        
        try{
            
            Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + file);
            NodeList nl = doc.getElementsByTagName(LOGS_DEFINITION_ELE);
            // Only the first LogsDefinition element in the document is used.
            Element elem = (Element)nl.item(0);
            if ( elem == null )
                return null;
            
            Element ie = XMLUtil.getFirstElementByTagName(elem,MenuGroup.MENU_GROUP_TAG);
            
            if ( ie != null ) {
                result = new MenuGroup();
                result.setConfiguration(ie,user);
            }
            
        }catch (Exception e) {
           log.error("Failed to load LogsDefinitionMemebers from " + file,e);
        }
        
        return result;
    }
}
