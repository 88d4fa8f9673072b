package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileUtil;

/**
 * Loads and stores the image Properties file named by uiDataPath, resolved under
 * Configuration.ZALMERIO_ROOT_PATH.
 */
public class ImagesManager {
  
  public final String IMAGES_CONF_TAG = "ImagesConfigSection";
  public final String UI_DATA_PATH_ATT = "uiDataPath";
  public Properties uiData = null;
  public String uiDataPath = null;
  static Logger log = Logger.getLogger(ImagesManager.class);
  
  /**
   * Configure Images Manager
   *
   * @param elem the DOM element holding Images configuration parameters
   */
  public void setConfiguration(Element elem) {
    try {
      Element cone = (Element)elem.
        getElementsByTagName(IMAGES_CONF_TAG).item(0);
      // An absent attribute gives an empty string, not null, so the fallback below covers only the
      // case where the section is missing or unreadable on first load.
      this.uiDataPath = cone.getAttribute(UI_DATA_PATH_ATT);
    } catch (Exception e) {
      log.error(e);
    }
    
    if(uiDataPath==null)
      uiDataPath="conf/general/uidata.properties";

    // The Properties object is replaced before loading. If the load fails, uiData is left empty
    // but not null.
    uiData = new Properties();
    
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH),uiDataPath));
      uiData.load(fin);
      fin.close();
    } catch (Exception e) {
      log.error(e);
    }   
  }
  
  public Element getConfiguration(Document doc) {
    
    Element elem = null;
    
    try {
      elem =  doc.createElement(IMAGES_CONF_TAG);
      elem.setAttribute(UI_DATA_PATH_ATT,this.uiDataPath);
    } catch (Exception e) {
      log.error(e);
    }
    
    return elem;
  }
  
  /**
   * clear uiData Properties
   */
  public void resetUIData(){
    // After this, getUIData returns null until setConfiguration or setUIData runs again.
    uiData = null;
  }
  
  /**
   * save uiData Properties changes
   * @param prop input Properties object
   */
  public void setUIData(Properties prop){
    if (prop==null){
      return;
    }
    // The in-memory copy is swapped before writing, so it holds the new values even if writing the
    // file fails.
    uiData = prop;
    FileOutputStream fout = null;
    try {
      fout = new FileOutputStream(FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH),uiDataPath));
      uiData.store(fout,"ZalmeRio Images");
      fout.close();
    } catch (Exception e) {
      log.error(e);
    }       
  }
  
  /**
   * get uiData Properties object, which includes all images
   *
   * @return the uiData Properties object
   */
  public Properties getUIData(){
    return uiData;
  }  
}
