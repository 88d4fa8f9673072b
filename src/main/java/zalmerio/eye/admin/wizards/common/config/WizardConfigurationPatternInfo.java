/*
 * Adds a text pattern, a header pattern and a record count to the base file settings. The pattern
 * may hold several entries separated by newlines. getParsers splits it and builds one parser per
 * entry through the overridable getParser(String). getParser() instead builds a single
 * DefaultZalmerioParser over the whole, unsplit pattern.
 */
package zalmerio.eye.admin.wizards.common.config;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class WizardConfigurationPatternInfo extends WizardConfigurationDataInfo {

    protected String pattern;
    protected String headerPattern;
    /**
     * Defaults to 0 as an int field, so this subclass reports 0 rather than the base -1 until it
     * is set.
     */
    protected int recordsToCheck;

    protected static Logger log = Logger.getLogger(WizardConfigurationPatternInfo.class);

    public WizardConfigurationPatternInfo() {
        super();
    }

    public void setPattern(String _pattern) {
        this.pattern = _pattern;
    }

    public String getRealPattern() {
        return this.pattern;
    }

    public boolean isValid() {
        // A template path alone suffices; otherwise the base file checks must pass and the pattern
        // must be non-empty.
        return this.templatePath != null || (super.isValid() && (this.pattern != null) && (this.pattern.length() > 0));
    }

    public String getParametersList() {
        String result = super.getParametersList();
        return result + ", Pattern=" + this.pattern;
    }

    /**
     * Hook for subclasses to build a different parser type for each split pattern.
     */
    protected ZalmerioParser getParser(String pattern) {
        return new DefaultZalmerioParser(pattern);
    }

    public ZalmerioParser[] getMultiParsers() {
        // A null pattern yields an empty array, so getHeadConverter parses nothing.
        String[] patterns = this.pattern == null ? new String[0] : ZalmerioUtil.split(this.pattern, "\n"); //$NON-NLS-1$

        ZalmerioParser[] parsers = new ZalmerioParser[patterns.length];

        for (int i = 0; i < parsers.length; i++) {
            parsers[i] = getParser(patterns[i]);
        }
        return parsers;
    }

    public ZalmerioParser getParser() {
        return new DefaultZalmerioParser(this.pattern);
    }

    public ZalmerioParser[] getParsers() {

        return getMultiParsers();
    }

    public String getHeaderPattern() {
        return headerPattern;
    }

    public void setHeaderPattern(String headerPattern) {
        this.headerPattern = headerPattern;
    }

    public int getRecordsToCheck() {
        return this.recordsToCheck;
    }

    public void setRecordsToCheck(int recordsToCheck) {
        this.recordsToCheck = recordsToCheck;
    }
}
