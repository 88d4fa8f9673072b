/*
 * Holds the search settings a wizard uses on Unix-like machines: grep terms and regular
 * expressions for paths and processes, a search term, a version-check flag, and inherited fields
 * for version bounds, a check file and web container settings. Each instance reads the OS type
 * list and per-type shell commands from the Configuration properties when it is constructed.
 * initTypes must run before initCommands, because only commands for listed types are kept.
 * setConfiguration and getConfiguration move the fields to and from a WizardSignature XML element,
 * and accept matches an osType property against the type or the configured type list.
 */
package zalmerio.eye.admin.wizards.common.signatures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class UnixSignature extends WizardSignature {
    public static final String MACHINE_NAME_ATT = "machineName";

    public static final String TYPE_ATT = "type";

    public static final String SEARCH_INSTALLATION_COMMAND_ATT = "searchInstallationCommand";

    public static final String SEARCH_INSTALLATION_REGEXP_ATT = "searchInstallationRegexp";

    public static final String SEARCH_PATH_COMMAND_ATT = "searchPathCommand";

    public static final String SEARCH_PATH_REGEXP_ATT = "searchPathRegexp";

    public static final String SEARCH_PATH_GREP_TERM_ATT = "searchPathGrepTerm";

    public static final String SEARCH_TERM_ATT = "searchTerm";

    public static final String CHECK_VERSION_ATT = "checkVersion";

    public static final String PROCESS_GREP_TERM_ATT = "processGrepTerm";

    public static final String PROCESS_REGEXP_ATT = "processRegexp";
    
    public static final String PROCESS_PATH_REGEXP_ATT = "processPathRegexp";

    public static final String TYPE_UNIX = "unix";

    /**
     * OS type names, as configured, that this class recognises; accept uses them for the default
     * type, and every command map is filtered by them.
     */
    protected HashSet types;

    /**
     * The four maps below are keyed by OS type name and filled once per instance in initCommands;
     * every key is a member of types.
     */
    protected HashMap typesInstallationCommand;
    
    protected HashMap typesInstallationRegexp;

    protected HashMap typesPathCommand;
    
    protected HashMap typesProcessCommand;

    protected String machineName;

    protected String type;

    protected String searchPathRegexp;

    protected String searchPathGrepTerm;

    protected String searchTerm;

    protected boolean checkVersion;

    protected String processGrepTerm;

    protected String processRegexp;
    
    protected String processPathRegexp;

    public UnixSignature() {
        initTypes();
        initCommands();
    }
    
    // init types using configuration
    private void initTypes() {
        types = new HashSet();
        String unixTypes = Configuration.getInstance().getPropertiesManager().
            getProperty("wizard.unixTypes", "linux,sunos");
        // Entries are added verbatim, with no trimming or lowercasing, so "linux, sunos" registers
        // " sunos" with its leading space.
        String[] unixTypesArr = unixTypes.split(",");
        for (int i = 0; i < unixTypesArr.length; i++) {
                types.add(unixTypesArr[i]);
        }
    }

    private void initCommands() {
        typesInstallationCommand = new HashMap();
        // Each property value is a comma-separated list of type, the literal text delim, then the
        // value; the default yields linux -> "rpm -qi" and sunos -> "pkginfo -l".
        populateValues(typesInstallationCommand, "wizard.typesInstallationCommands", 
                "linuxdelimrpm -qi,sunosdelimpkginfo -l");
    
        typesInstallationRegexp = new HashMap();
        populateValues(typesInstallationRegexp, "wizard.typesInstallationRegexps", 
                "linuxdelim.*Version\\s+:\\s+(.*)\\s+Vendor.*,sunosdelim.*VERSION:(.*)");
        
        typesPathCommand = new HashMap();
        populateValues(typesPathCommand, "wizard.typesPathCommands", 
           "linuxdelimrpm -ql,sunosdelimpkginfo -l");
    
        typesProcessCommand = new HashMap();
        populateValues(typesProcessCommand, "wizard.typesProcessCommands", 
           "linuxdelimps -ef,sunosdelim/usr/ucb/ps -awwwx");
    }
   
    /**
     * Fills typeValueMap from a property read through the Configuration singleton, with
     * propertyDefaultValue passed as the fallback. The value is split on commas, then each entry
     * on "delim"; only an entry with exactly two parts whose type is in types is stored, and a
     * later entry for the same type overwrites an earlier one. Example: "linuxdelim" splits to one
     * part because String.split drops trailing empty strings, so it is skipped; "aixdelimps" is
     * skipped unless aix is configured; a value containing a comma or "delim" breaks into extra
     * parts.
     */
    private void populateValues(HashMap typeValueMap, String propertyName, 
            String propertyDefaultValue) {
        String typeValues = null;
        String type = null;
        String value = null;
        String[] typeValuesArr = null;
        String[] typesValueArr = null;
        
        typeValues = Configuration.getInstance().getPropertiesManager().
                  getProperty(propertyName, propertyDefaultValue);
        typeValuesArr = typeValues.split(",");
        for (int i = 0; i < typeValuesArr.length; i++) {
            typesValueArr = typeValuesArr[i].split("delim");
            if (typesValueArr.length == 2) {
                type = typesValueArr[0];
                value = typesValueArr[1];
                if (types.contains(type)) {
                    typeValueMap.put(type, value);
                }
            }
        }
    }
    
    public UnixSignature(String machineName, String type, String searchPathRegexp,
            String searchPathGrepTerm, String searchTerm, String defaultPath,
            boolean checkVersion, String processGrepTerm, String processRegexp,
            String processPathRegexp) {
    		// Chaining to this() builds types and the command maps before any field is set;
    		// defaultPath is the inherited field, and the version, checkFile and web container
    		// fields are not set here.
    		this();
        this.machineName = machineName;
        this.type = type;
        this.searchPathRegexp = searchPathRegexp;
        this.searchPathGrepTerm = searchPathGrepTerm;
        this.searchTerm = searchTerm;
        this.defaultPath = defaultPath;
        this.checkVersion = checkVersion;
        this.processGrepTerm = processGrepTerm;
        this.processRegexp = processRegexp;
        this.processPathRegexp = processPathRegexp;
    }

    /**
     * Every field is reassigned from elem, each with its own fallback, so values set earlier are
     * not kept.
     */
    public void setConfiguration(Element elem) {
        machineName = XMLUtil.getAttribute(elem, MACHINE_NAME_ATT, null);
        type = XMLUtil.getAttribute(elem, TYPE_ATT, null);
        // A missing type becomes "unix", which accept treats as matching any configured OS type.
        if (type == null) {
        		type = getDefaultType();
        }
        searchPathRegexp = XMLUtil.getAttribute(elem, SEARCH_PATH_REGEXP_ATT, null);
        searchPathGrepTerm = XMLUtil.getAttribute(elem, SEARCH_PATH_GREP_TERM_ATT, null);
        searchTerm = XMLUtil.getAttribute(elem, SEARCH_TERM_ATT, null);
        defaultPath = XMLUtil.getAttribute(elem, "defaultPath", null);
        // checkVersion falls back to true, and getConfiguration writes it only when false, so a
        // default round trip leaves the attribute out.
        checkVersion = XMLUtil.getAttribute(elem, CHECK_VERSION_ATT, true);
        fromVersion = XMLUtil.getAttribute(elem, "fromVersion", null);
        toVersion = XMLUtil.getAttribute(elem, "toVersion", null);
        processGrepTerm = XMLUtil.getAttribute(elem, PROCESS_GREP_TERM_ATT, null);
        processRegexp = XMLUtil.getAttribute(elem, PROCESS_REGEXP_ATT, null);
        processPathRegexp = XMLUtil.getAttribute(elem, PROCESS_PATH_REGEXP_ATT, null);
        checkFile = XMLUtil.getAttribute(elem, "checkFile", null);
        canBeExecutedCheck = XMLUtil.getAttribute(elem,
                "canBeExecutedCheck", null);
        webContainerProperty = XMLUtil.getAttribute(elem,
            "webContainerProperty", null);
        webContainerPropertyRegexp = XMLUtil.getAttribute(elem,
            "webContainerPropertyRegexp", null);
    }

    public Element getConfiguration(Document doc) {
        // Builds a new element on doc without appending it anywhere; apart from the class
        // attribute, each attribute is written only when its field is set, under the same names
        // setConfiguration reads.
        Element elem = doc.createElement("WizardSignature");
        elem.setAttribute("class", getClass().getName());
        if (this.machineName != null)
            elem.setAttribute(MACHINE_NAME_ATT, this.machineName);
        
        if (this.type != null)
            elem.setAttribute(TYPE_ATT, this.type);
        
        if (this.searchPathRegexp != null)
            elem.setAttribute(SEARCH_PATH_REGEXP_ATT, this.searchPathRegexp);
        
        if (this.searchPathGrepTerm != null)
            elem.setAttribute(SEARCH_PATH_GREP_TERM_ATT, this.searchPathGrepTerm);
        
        if (this.searchTerm != null)
            elem.setAttribute(SEARCH_TERM_ATT, this.searchTerm);
       
        if (this.defaultPath != null)
        	elem.setAttribute("defaultPath", this.defaultPath);
        
        if (!this.checkVersion)
          elem.setAttribute(CHECK_VERSION_ATT, Boolean.toString(this.checkVersion));
        
        if (this.fromVersion != null) 
            elem.setAttribute("fromVersion", this.fromVersion);
        
        if (this.toVersion != null) 
            elem.setAttribute("toVersion", this.toVersion);
            
        if (this.processGrepTerm != null)
          elem.setAttribute(PROCESS_GREP_TERM_ATT, this.processGrepTerm);
      
        if (this.processRegexp != null)
          elem.setAttribute(PROCESS_REGEXP_ATT, this.processRegexp);

        if (this.processPathRegexp != null)
            elem.setAttribute(PROCESS_PATH_REGEXP_ATT, this.processPathRegexp);
        
        if (this.checkFile != null) 
            elem.setAttribute("checkFile", this.checkFile);
       
        if (this.canBeExecutedCheck != null) 
            elem.setAttribute("canBeExecutedCheck",
            		this.canBeExecutedCheck);

        if (this.webContainerProperty != null) 
            elem.setAttribute("webContainerProperty",
            		this.webContainerProperty);
        
        if (this.webContainerPropertyRegexp != null) 
            elem.setAttribute("webContainerPropertyRegexp",
            		this.webContainerPropertyRegexp);
        return elem;
    }

    public String getType() {
        return type;
    }
    
    /**
     * Returns the set itself, so a caller that changes it also changes what accept matches for the
     * default type.
     */
    public HashSet getTypes() {
    		return types;
    }
    
    public String getDefaultType() {
        return TYPE_UNIX;
    }
    
    /**
     * Rejects null props or a missing osType. A type other than null, empty or "unix" is a
     * comma-separated list compared exactly with the lowercased osType, so list entries must be
     * lowercase; otherwise the configured types set decides. Example: type "linux,aix" with osType
     * "Linux" matches on "linux"; type "unix" with osType "SunOS" matches when sunos is
     * configured, as it is by default.
     */
    public boolean accept(Properties props) {
        if  (props == null) {
            return false;
        }
        String osType = props.getProperty("osType");
        if (osType == null) {
            return false;
        }
        String type = this.getType();
        if ((type != null) && (!type.equals("")) && (!type.equals(getDefaultType()))) {
            String[] typeArr = type.split(",");
            for (int i = 0; i < typeArr.length; i++) {
                if (typeArr[i].equals(osType.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }
        return types.contains(osType.toLowerCase());
    }

    public WizardSignatureHelper getWizardSignatureHelper() {
       // A new helper is made on each call and given this signature itself.
       return new UnixSignatureHelper(this);
    }
   
    /**
     * Looks up osType as given, with no lowercasing, so "Linux" finds nothing when the key is
     * "linux"; a null osType, or a type with no stored command, yields null. The three lookups
     * below behave the same way on their own maps.
     */
    public String getSearchInstallationCommand(String osType) {
        if (osType == null) {
            return null;
        }
        return (String)typesInstallationCommand.get(osType);		
    }
  
    public String getSearchInstallationRegexp(String osType) {
        if (osType == null) {
            return null;
        }
        return (String)typesInstallationRegexp.get(osType);		
    }
    
    public String getSearchPathCommand(String osType) {
        if (osType == null) {
            return null;
        }
        return (String)typesPathCommand.get(osType);		
    }
   
    public String getProcessCommand(String osType) {
        if (osType == null) {
            return null;
        }
        return (String)typesProcessCommand.get(osType);		
    }
    
    public String getMachineName() {
        return machineName;
    }
    
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }
    
    public String getSearchPathRegexp() {
        return searchPathRegexp;
    }
    
    public void setSearchPathRegexp(String searchPathRegexp) {
        this.searchPathRegexp = searchPathRegexp;
    }
  
    public String getSearchPathGrepTerm() {
        return searchPathGrepTerm;
    }
    
    public void setSearchPathGrepTerm(String searchPathGrepTerm) {
        this.searchPathGrepTerm = searchPathGrepTerm;
    }
    
    
    public String getSearchTerm() {
        return searchTerm;
    }
    
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
    
    public boolean isCheckVersion() {
        return checkVersion;
    }
    
    public void setCheckVersion(boolean checkVersion) {
        this.checkVersion = checkVersion;
    }
    
    public String getProcessGrepTerm() {
        return processGrepTerm;
    }
    
    public void setProcessGrepTerm(String processGrepTerm) {
        this.processGrepTerm = processGrepTerm;
    }
    
    public String getProcessRegexp() {
        return processRegexp;
    }
    
    public void setProcessRegexp(String processRegexp) {
        this.processRegexp = processRegexp;
    }
 
    public String getProcessPathRegexp() {
        return processPathRegexp;
    }
    
    public void setProcessPathRegexp(String processPathRegexp) {
        this.processPathRegexp = processPathRegexp;
    }

}
