/*
 * Holds the settings for one log source built by a configuration wizard: its name, directory and
 * file-name pattern, template path, account, parent module, repository info and two flags.
 * Subclasses supply the parser through getParser. getParsers wraps that parser in an array of zero
 * or one, and getHeadConverter parses each parser in that array and collects its head converter in
 * the same order. getDescription falls back to createDescription when no description was set.
 * Subclasses extend isValid and getParametersList with their own fields, and two instances are
 * equal when their names match.
 */
package zalmerio.eye.admin.wizards.common.config;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.media.Account;
import zalmerio.eye.repository.RepositoryInfo;

public abstract class WizardConfigurationDataInfo {

    public static final String SIMPLE_TYPE = "Simple"; //$NON-NLS-1$
    public static final String XML_TYPE = "Xml"; //$NON-NLS-1$
    public static final String WIN_EVENT_TYPE = "WinEvent"; //$NON-NLS-1$

    protected String name;
    protected String fileDir;
    protected String fileNamePat;
    protected String desc;
    protected String type;
    protected String templatePath;
    protected String actualFilePath;
    protected Account account;
    protected String parentModuleId;
    protected String parentModuleName;
    /**
     * Starts true, so a new configuration counts as a dynamic file until setDynamicFile(false) is
     * called.
     */
    protected boolean dynamicFile = true;
    protected RepositoryInfo repInfo;
    /**
     * Starts true until a caller turns it off.
     */
    protected boolean allowLogPatternOverride = true;

    /**
     * Each instance, including every subclass that calls super(), starts as the Simple type until
     * setType replaces it.
     */
    public WizardConfigurationDataInfo() {
        setType(SIMPLE_TYPE);
    }

    public void setType(String _type) {
        this.type = _type;
    }

    public String getType() {
        return type;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String _desc) {
        this.desc = _desc;
    }

    public String getDescription() {
        // Only null triggers the fallback, so a description set to an empty string is returned as
        // it stands.
        if (this.desc != null) {
            return this.desc;
        }
        return createDescription();
    }

    /**
     * Base fallback used by getDescription; subclasses may override it to build a description from
     * their own fields.
     */
    protected String createDescription() {
        return ""; //$NON-NLS-1$
    }

    public void setFileDir(String _filedir) {
        this.fileDir = _filedir;
    }

    public String getFileDir() {
        return this.fileDir;
    }

    public void setFileNamePattern(String _filepat) {
        this.fileNamePat = _filepat;
    }

    public String getFileNamePattern() {
        return this.fileNamePat;
    }

    public abstract ZalmerioParser getParser();

    public String getHeaderPattern() {
        return null;
    }

    /**
     * The base returns -1; the pattern subclass returns its own field instead.
     */
    public int getRecordsToCheck() {
        return -1;
    }

    public ZalmerioParser[] getParsers() {
        ZalmerioParser parser = getParser();
        // A null parser gives an empty array rather than an array holding null, so callers such as
        // getHeadConverter loop zero times.
        return parser == null ? new ZalmerioParser[0] : new ZalmerioParser[]{parser};
    }

    public ZalmerioConverter[] getHeadConverter() throws ZalmerioParserException {
        ZalmerioParser[] parsers = getParsers();
        ZalmerioConverter[] result = new ZalmerioConverter[parsers.length];

        for (int i = 0; i < parsers.length; i++) {
            // parse runs before getHead on each parser. A ZalmerioParserException from any parser
            // ends the loop, and no partial array is returned.
            parsers[i].parse();
            result[i] = parsers[i].getHead();
        }
        return result;
    }

    public String getConvertPattern()
            throws ZalmerioParserException {
        ZalmerioParser parser = getParser();
        return parser.convertPattern();
    }

    /**
     * A template path alone is enough. Without one, both the directory and the file pattern must
     * be non-empty: for example, fileDir "logs" with fileNamePat "" gives false.
     */
    public boolean isValid() {
        return this.templatePath != null
                || ((this.fileDir != null) && (this.fileDir.length() > 0) &&
                (this.fileNamePat != null) && (this.fileNamePat.length() > 0));
    }

    @Override
    public String toString() {
        // For example, name "app" with file pattern "*.log" gives "app [File=*.log]", plus
        // whatever subclasses append.
        return this.name + " [" + getParametersList() + "]";
    }

    public String getParametersList() {
        return "File=" + this.fileNamePat;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof WizardConfigurationDataInfo)) {
            WizardConfigurationDataInfo tmp = (WizardConfigurationDataInfo) obj;
            // Only names are compared, so instances of different subclasses with the same name
            // count as equal.
            return getName().equals(tmp.getName());
        } else {
            return false;
        }
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getActualFilePath() {
        return actualFilePath;
    }

    public void setActualFilePath(String actualFilePath) {
        this.actualFilePath = actualFilePath;
    }

    public String getParentModuleId() {
        return parentModuleId;
    }

    public void setParentModuleId(String parentModuleId) {
        this.parentModuleId = parentModuleId;
    }

    public String getParentModuleName() {
        return parentModuleName;
    }

    public void setParentModuleName(String parentModuleName) {
        this.parentModuleName = parentModuleName;
    }

    public boolean isDynamicFile() {
        return dynamicFile;
    }

    public void setDynamicFile(boolean dynamicFile) {
        this.dynamicFile = dynamicFile;
    }

    public RepositoryInfo getRepInfo() {
        return repInfo;
    }

    public void setRepInfo(RepositoryInfo repInfo) {
        this.repInfo = repInfo;
    }

    public boolean isAllowLogPatternOverride() {
        return allowLogPatternOverride;
    }

    public void setAllowLogPatternOverride(boolean allowLogPatternOverride) {
        this.allowLogPatternOverride = allowLogPatternOverride;
    }
}
