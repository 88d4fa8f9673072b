/*
 * Holds the single "online" switch for the logic module and keeps it in step with an XML file
 * under the configuration root. setConfiguration reads the flag from an XpoLogic element and
 * getConfiguration writes it back. saveConfiguration stores a fresh document holding just that
 * element. A FileWatcher on the same file lets checkForUpdate report whether the file has changed,
 * and both loading and saving refresh the watcher afterward.
 */
package zalmerio.logic.config;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class XpoLogicConf {

    protected static Logger log = Logger.getLogger(XpoLogicConf.class);
    
    public static final String xpoconfFile = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/xpologic.xml";
    
    
    public static final String XPOLOGIC_TAG = "XpoLogic";
    public static final String ONLINE_ACTIVE_ATT = "online";
    
    protected boolean onlineActive = false;
    protected FileWatcher watcher = new FileWatcher(xpoconfFile);

    public void setConfiguration(Element e) {
        
        onlineActive = XMLUtil.getAttribute(e, ONLINE_ACTIVE_ATT, false);                      
        watcher.updateLastChanged();
          
    }

    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(XPOLOGIC_TAG);
        
        e.setAttribute(ONLINE_ACTIVE_ATT ,String.valueOf(onlineActive));
        
        return e;
    }

    public boolean isOnlineActive() {
        return onlineActive;
    }

    public void setOnlineActive(boolean onlineActive) {
        this.onlineActive = onlineActive;
    }
    
    
    public boolean checkForUpdate() {
        return watcher.isFileChanged(true);
    }
    
    public void saveConfiguration() {
        try {
            Document doc = XMLUtil.buildXml();
            Element e = getConfiguration(doc);
            doc.appendChild(e);
            XMLUtil.saveXml(doc, new File(xpoconfFile));
            watcher.updateLastChanged();
            
        }catch(Exception e) {
            // Failures are only logged, so the caller gets no signal, and the watcher refresh is
            // skipped because it comes after the write.
            log.error("Failed to to save xpologic conf",e);
        }
    }
    
}
