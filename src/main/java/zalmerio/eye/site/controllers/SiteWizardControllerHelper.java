/*
 * Builds a SiteWizardController from an XML file: the document's first child element picks the
 * controller class and then configures it.
 */
package zalmerio.eye.site.controllers;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SiteWizardControllerHelper {
    static Logger log = Logger.getLogger(SiteWizardControllerHelper.class);
    

    /**
     * Directory under the root path where wizard controller files are looked for; the File below
     * wraps the same path.
     */
    public static final String WIZARD_CONTROL_DEFAULT_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/controllers/"; 
    public static final File WIZARD_CONTROL_DEFAULT_FILE = new File(WIZARD_CONTROL_DEFAULT_PATH);
    
    

    
    
    /**
     * Returns null for a null or missing file, a null parsed document, or a missing root element.
     * Any exception while parsing or building is logged and also yields null.
     */
    public static SiteWizardController createSiteWizardController(File file){
        if ( file==null || (!file.exists() ) ){
            return null;
        }
        SiteWizardController result = null;
        
        try{
            Document doc = XMLUtil.parseXML(file.getAbsolutePath());
 
            if ( doc != null ){
                Element e = (Element)doc.getFirstChild();
                if ( e != null ){
                    // With no classKey attribute a plain SiteWizardController is made; otherwise
                    // createInstance builds one from the element. Either way, the same element
                    // then goes to setConfiguration.
                    result = ( XMLUtil.getAttribute(e, "classKey", null) == null ) 
                            ? new SiteWizardController()
                            : (SiteWizardController)SiteWizardController.createInstance(e);
                   
                    
                    if ( result != null ){
                        result.setConfiguration(e);
                    }
                }
            }
        }catch (Exception e){
            log.error("Failed to create SiteWizardController from file " + file, e ); 
        }
        
        return result;
    }
}
