package zalmerio.eye.admin.wizards.common;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;

/**
 * <p>Abstract WizardSignature class - generic class for a wizard signature</p>
 */
public abstract class WizardSignature {
    
  /**
   * The element name and attribute names below form the XML form of a signature. Subclasses read
   * and write them in setConfiguration and getConfiguration, so renaming one breaks configurations
   * that already exist.
   */
  public static final String WIZARD_SIGNATURE_ELE = "WizardSignature";
    
  public static final String FROM_VERSION_ATT = "fromVersion";
  public static final String TO_VERSION_ATT = "toVersion";
  public static final String ID_ATT = "id";
  public static final String NAME_ATT = "name";
  public static final String DEFAULT_PATH_ATT = "defaultPath";
  public static final String README_FILE_NAME_ATT = "readmeFileName";
  public static final String VERSION_REGEXP = "versionRegexp";
  public static final String CHECK_FILE_ATT = "checkFile";
  public static final String XML_FILE_NAME_ATT = "xmlFileName";
  public static final String XML_ELEMENT_TAG_NAME_ATT = "xmlElementTagName";
  public static final String XML_ELEMENT_ATTRIBUTE_NAME_ATT = "xmlElementAttributeName";
  public static final String CAN_BE_EXECUTED_CHECK = "canBeExecutedCheck";
  public static final String WEB_CONTAINER_PROPERTY = "webContainerProperty";
  public static final String WEB_CONTAINER_PROPERTY_REGEXP = "webContainerPropertyRegexp";
  
  /**
   * These prefixes mark whether a path value refers to a file or a directory.
   */
  public static final String TYPE_FILE = "file:";
  public static final String TYPE_DIR = "dir:";

  /** An instance of wizard info object */
  protected WizardInfo wizardInfo;
    
  protected String fromVersion;
  protected String toVersion;
  protected String id;
  protected String name;
  protected String defaultPath;
  protected String readmeFileName;
  /**
   * This is a regular expression kept as a string. It is not compiled here.
   */
  protected String versionRegexp;
  protected String checkFile;
  protected String xmlFileName;
  protected String xmlElementTagName;
  protected String xmlElementAttributeName;
  protected String canBeExecutedCheck;
  protected String webContainerProperty;
  /**
   * This is a regular expression that the web container property value is matched against. It is
   * kept uncompiled.
   */
  protected String webContainerPropertyRegexp;
  
  /**
   * The constructor  
   */
  public WizardSignature() {
      
  }
    
  
  /**
   * This function should be called to set the configuration of the current node
   * @param element the DOM Element representing the configuration of current node
   */
  public abstract void setConfiguration( Element element );
  
  
  /**
   * This function should be called to get the XML configuration element of the
   * current wizard signature
   * @param doc the DOM Document instance to be used to create the Element
   * @return the returned configuration DOM Element
   */
  public abstract org.w3c.dom.Element getConfiguration( org.w3c.dom.Document doc );
  
  /**
   * Retrieves the type of current Wizard Signature
   * @return the type of current Wizard Signature
   */
  public abstract String getType();
  
  /**
   * Get the default wizard signature classes
   * @return default wizard signature classes
   */
  public abstract String getDefaultType();
  
  /**
   * Checks if current wizard node should be shown according to the given wizardProps
   * @param wizardProps the wizard properties of a running application
   * @return true if node acceptable
   */
  public abstract boolean accept( Properties wizardProps );
  
  /**
   * Return the proper <CODE>WizardSignatureHelper</CODE> instance used for
   * processing current <CODE>WizardSignature</CODE>
   */
  public abstract WizardSignatureHelper getWizardSignatureHelper();
  
  /**
   * Get the wizard info
   * @return wizard info
   */
  public WizardInfo getWizardInfo() {
    // Returns null until setWizardInfo is called, because the constructor sets no WizardInfo.
    return wizardInfo;
  }

  /**
   * Set the wizard info 
   * @param wizardInfo
   */
  public void setWizardInfo(WizardInfo wizardInfo) {
    this.wizardInfo = wizardInfo;
  }

  /**
   * Get the from version
   * @return from version
   */
  public String getFromVersion() {
    return fromVersion;
  }


  /**
   * Set the from version 
   * @param fromVersion
   */
  public void setFromVersion(String fromVersion) {
    this.fromVersion = fromVersion;
  }

  /**
   * Get the to version
   * @return to version
   */
  public String getToVersion() {
    return toVersion;
  }

  /**
   * Set the to version
   * @param toVersion to version
   */
  public void setToVersion(String toVersion) {
    this.toVersion = toVersion;
  }

  /**
   * Get the id
   * @return id
   */  
  public String getId() {
    return id;
  }

  /**
   * Set the id
   * @param id
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Get the name
   * @return name
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Get the default path
   * @return default path
   */
  public String getDefaultPath() {
    return defaultPath;
  }

  /**
   * Set the default path  
   * @param defaultPath
   */
  public void setDefaultPath(String defaultPath) {
    this.defaultPath = defaultPath;
  }

  /**
   * Get the readme file name
   * @return readme file name
   */
  public String getReadmeFileName() {
    return readmeFileName;
  }

  /**
   * Set the readme file name
   * @param readmeFileName
   */
  public void setReadmeFileName(String readmeFileName) {
    this.readmeFileName = readmeFileName;
  }


  /**
   * Get the version regexp
   * @return version regexp
   */
  public String getVersionRegexp() {
    return versionRegexp;
  }


  /**
   * Set the version regexp
   * @param versionRegexp
   */
  public void setVersionRegexp(String versionRegexp) {
    this.versionRegexp = versionRegexp;
  }

  /**
   * Get the check file
   * @return check file
   */
  public String getCheckFile() {
    return checkFile;
  }

  /**
   * Set the check file
   * @param checkFile
   */
  public void setCheckFile(String checkFile) {
    this.checkFile = checkFile;
  }

  /**
   * Get the XML file name
   * @return XML file name
   */
  public String getXmlFileName() {
    return xmlFileName;
  }

  /**
   * Set the XML file name
   * @param xmlFileName
   */
  public void setXmlFileName(String xmlFileName) {
    this.xmlFileName = xmlFileName;
  }

  /**
   * Get the XML element attribute name
   * @return XML element attribute name 
   */
  public String getXmlElementAttributeName() {
    return xmlElementAttributeName;
  }

  /**
   * Set the XML element attribute name
   * @param xmlElementAttributeName
   */
  public void setXmlElementAttributeName(String xmlElementAttributeName) {
    this.xmlElementAttributeName = xmlElementAttributeName;
  }


  /**
   * Get the XML element tag name
   * @return XML element tag name
   */
  public String getXmlElementTagName() {
    return xmlElementTagName;
  }


  /**
   * Set the XML element tag name
   * @param xmlElementTagName
   */
  public void setXmlElementTagName(String xmlElementTagName) {
    this.xmlElementTagName = xmlElementTagName;
  }

  /**
   * Get the can be executed check
   * @return the can be executed check
   */
  public String getCanBeExecutedCheck() {
    return canBeExecutedCheck;
  }

  /**
   * Set the can be executed check
   * @param canBeExecutedCheck
   */
  public void setCanBeExecutedCheck(String canBeExecutedCheck) {
    this.canBeExecutedCheck = canBeExecutedCheck;
  }

  /**
   * Get the web container property 
   * @return web container property
   */
  public String getWebContainerProperty() {
    return webContainerProperty;
  }


  /**
   * Set the web container property
   * @param webContainerProperty
   */
  public void setWebContainerProperty(String webContainerProperty) {
    this.webContainerProperty = webContainerProperty;
  }


  /**
   * Get the web container property regexp
   * @return the web container property regexp
   */
  public String getWebContainerPropertyRegexp() {
    return webContainerPropertyRegexp;
  }

  /**
   * Set the web container property regexp
   * @param webContainerPropertyRegexp
   */
  public void setWebContainerPropertyRegexp(String webContainerPropertyRegexp) {
    this.webContainerPropertyRegexp = webContainerPropertyRegexp;
  }
    
}
