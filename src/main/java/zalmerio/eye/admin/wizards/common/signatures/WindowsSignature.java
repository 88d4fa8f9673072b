/*
 * Holds the registry key, data name and regular expression plus default-path settings a wizard
 * uses on Windows machines, along with inherited fields for version bounds, a check file and web
 * container settings. No configuration properties are read, and the no-argument constructor sets
 * nothing. setConfiguration and getConfiguration move these fields to and from a WizardSignature
 * XML element under matching attribute names. accept matches the osType property by prefix, and
 * getWizardSignatureHelper wraps the signature in a new WindowsSignatureHelper.
 */
package zalmerio.eye.admin.wizards.common.signatures;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class WindowsSignature extends WizardSignature {
  public final static String MACHINE_NAME_ATT = "machineName";

  public final static String TYPE_ATT = "type";

  public static final String REGISTRY_KEY_ATT = "registryKey";

  public static final String REGISTRY_DATA_NAME_ATT = "registryDataName";
  
  public static final String REGISTRY_REGEXP_ATT = "registryRegexp";

  public static final String USE_REGEXP_ON_DEFAULT_PATH_ATT = "useRegexpOnDefaultPath";

  public static final String DEFAULT_PATH__REGEXP_ATT = "defaultPathRegexp";

  public final static String TYPE_WINDOWS = "windows";


  protected String machineName;

  protected String type;

  protected String registryKey;

  protected String registryDataName;

  protected String registryRegexp;

  protected boolean useRegexpOnDefaultPath;

  protected String defaultPathRegexp;


  public WindowsSignature() {
  }

  /**
   * Leaves type, registryRegexp, defaultPath and defaultPathRegexp null and useRegexpOnDefaultPath
   * false; with type null, accept falls back to the default "windows" prefix.
   */
  public WindowsSignature(String machineName, String registryKey,
        String registryDataName) {
      this(machineName, null, registryKey, registryDataName, null, null,
            false, null);
  }

  public WindowsSignature(String machineName, String type,  
        String registryKey, String registryDataName, String registryRegexp,
        String defaultPath, boolean useRegexpOnDefaultPath,
        String defaultPathRegexp) {
    // Chaining to this() runs the no-argument constructor, which sets nothing itself, before the
    // fields are assigned.
    this();
    this.machineName = machineName;
    this.type = type;
    this.registryKey = registryKey;
    this.registryDataName = registryDataName;
    this.registryRegexp = registryRegexp;
    this.defaultPath = defaultPath;
    this.useRegexpOnDefaultPath = useRegexpOnDefaultPath;
    this.defaultPathRegexp = defaultPathRegexp;
  }

  /**
   * Every field is reassigned from elem, so values set earlier are not kept. A missing type
   * becomes "windows", so this call never leaves type null, and getConfiguration then writes a
   * type attribute.
   */
  public void setConfiguration(Element elem) {
    machineName = XMLUtil.getAttribute(elem, MACHINE_NAME_ATT, null);
    type = XMLUtil.getAttribute(elem, TYPE_ATT, null);
    if (type == null) {
      type = getDefaultType();
    }
    registryKey = XMLUtil.getAttribute(elem, REGISTRY_KEY_ATT, null);
    registryDataName = XMLUtil.getAttribute(elem, REGISTRY_DATA_NAME_ATT, null);
    registryRegexp = XMLUtil.getAttribute(elem, REGISTRY_REGEXP_ATT, null);
    defaultPath = XMLUtil.getAttribute(elem, "defaultPath", null);
    // useRegexpOnDefaultPath falls back to false, and getConfiguration writes it only when true,
    // so a false value leaves no attribute and reads back as false.
    useRegexpOnDefaultPath = XMLUtil.getAttribute(elem, USE_REGEXP_ON_DEFAULT_PATH_ATT, false);
    defaultPathRegexp = XMLUtil.getAttribute(elem, DEFAULT_PATH__REGEXP_ATT, null);
    fromVersion = XMLUtil.getAttribute(elem, "fromVersion", null);
    toVersion = XMLUtil.getAttribute(elem, "toVersion", null);
    checkFile = XMLUtil.getAttribute(elem, "checkFile", null);
    canBeExecutedCheck = XMLUtil.getAttribute(elem,
          "canBeExecutedCheck", null);
    webContainerProperty = XMLUtil.getAttribute(elem,
        "webContainerProperty", null);
    webContainerPropertyRegexp = XMLUtil.getAttribute(elem,
        "webContainerPropertyRegexp", null);
  }

  public Element getConfiguration(Document doc) {
    // Creates a detached element on doc for the caller to place. Each attribute is set only when
    // its field is set, using the names setConfiguration reads, so the element can be passed back
    // to it.
    Element elem = doc.createElement("WizardSignature");
    elem.setAttribute("class", getClass().getName());
    if (machineName != null)
      elem.setAttribute(MACHINE_NAME_ATT, this.machineName);
    if (type != null)
      elem.setAttribute(TYPE_ATT, this.type);
    if (registryKey != null)
      elem.setAttribute(REGISTRY_KEY_ATT, this.registryKey);
    if (registryDataName != null)
      elem.setAttribute(REGISTRY_DATA_NAME_ATT, this.registryDataName);
    if (registryRegexp != null)
      elem.setAttribute(REGISTRY_REGEXP_ATT, this.registryRegexp);
    if (defaultPath != null)
      elem.setAttribute("defaultPath", this.defaultPath);
    if (useRegexpOnDefaultPath)
      elem.setAttribute(USE_REGEXP_ON_DEFAULT_PATH_ATT, "true");
    if (defaultPathRegexp != null)
      elem.setAttribute(DEFAULT_PATH__REGEXP_ATT, this.defaultPathRegexp);
    if (fromVersion != null) 
        elem.setAttribute("fromVersion", this.fromVersion);
    if (toVersion != null) 
        elem.setAttribute("toVersion", this.toVersion);
    if (checkFile != null) 
        elem.setAttribute("checkFile", this.checkFile);
    if (canBeExecutedCheck != null) 
        elem.setAttribute("canBeExecutedCheck",
        		this.canBeExecutedCheck);
    if (webContainerProperty != null) 
        elem.setAttribute("webContainerProperty",
        		this.webContainerProperty);
    if (webContainerPropertyRegexp != null) 
        elem.setAttribute("webContainerPropertyRegexp",
        		this.webContainerPropertyRegexp);
    return elem;
  }

  public String getType() {
    return type;
  }

  public String getDefaultType() {
    return TYPE_WINDOWS;
  }
  
  /**
   * A prefix match on the lower-cased osType, so the default "windows" accepts values such as
   * "Windows XP". A type that holds uppercase letters can never match. A null type, which is
   * possible through the short constructor, falls back to the default type.
   */
  public boolean accept(Properties props) {
    if  (props == null) {
      return false;
    }
    String osType = props.getProperty("osType");
    if (osType == null) {
      return false;
    }
    String prefix = this.getType() != null ? this.getType() : getDefaultType();
    return osType.toLowerCase().startsWith(prefix);
  }

  public WizardSignatureHelper getWizardSignatureHelper() {
    // A new helper is made on each call and given this signature itself.
    return new WindowsSignatureHelper(this);
  }

  public String getVersion() {
    // Returns null on every call, whatever the fields hold.
    return null;
  }

  public String getMachineName() {
    return machineName;
  }

  public void setMachineName(String machineName) {
    this.machineName = machineName;
  }

  public String getRegistryDataName() {
    return registryDataName;
  }

  public void setRegistryDataName(String registryDataName) {
    this.registryDataName = registryDataName;
  }

  public String getRegistryKey() {
    return registryKey;
  }

  public void setRegistryKey(String registryKey) {
    this.registryKey = registryKey;
  }

  public String getRegistryRegexp() {
    return registryRegexp;
  }

  public void setRegistryRegexp(String registryRegexp) {
    this.registryRegexp = registryRegexp;
  }

  public boolean isUseRegexpOnDefaultPath() {
    return useRegexpOnDefaultPath;
  }

  public void setUseRegexpOnDefaultPath(boolean useRegexpOnDefaultPath) {
    this.useRegexpOnDefaultPath = useRegexpOnDefaultPath;
  }

  public String getDefaultPathRegexp() {
    return defaultPathRegexp;
  }

  public void setDefaultPathRegexp(String defaultPathRegexp) {
    this.defaultPathRegexp = defaultPathRegexp;
  }

/**
 * These accessors expose the inherited version bounds that setConfiguration fills from the
 * fromVersion and toVersion attributes and getConfiguration writes back when set.
 */
public String getFromVersion() {
	return fromVersion;
}

public void setFromVersion(String fromVersion) {
	this.fromVersion = fromVersion;
}

public String getToVersion() {
	return toVersion;
}

public void setToVersion(String toVersion) {
	this.toVersion = toVersion;
}
  
}
