/*
 * Holds XML source settings: a pattern and an element tag name on top of the base file settings.
 */
package zalmerio.eye.admin.wizards.common.config;

import zalmerio.eye.admin.parsers.ZalmerioParser;

public class WizardConfigurationXMLPatternInfo extends WizardConfigurationDataInfo {

    protected String pattern;
    protected String elementTagName;

    public void setPattern(String _pattern) {
        this.pattern = _pattern;
    }

    public String getPattern() {
        return this.pattern;
    }

    public void setElementTagName(String _tagName) {
        this.elementTagName = _tagName;
    }

    public String getElementTagName() {
        return this.elementTagName;
    }

    @Override
    public boolean isValid() {
        // The tag name and the pattern must be non-empty even when a template path already
        // satisfies the base check.
        return super.isValid()
                && (this.elementTagName != null) && (this.elementTagName.length() > 0)
                && (this.pattern != null) && (this.pattern.length() > 0);
    }

    @Override
    public String getParametersList() {
        String result = super.getParametersList();
        // The result omits the pattern, for example "File=*.xml,tagName= entry".
        return result + ",tagName= " + this.elementTagName;
    }

    @Override
    public ZalmerioParser getParser() {
        // Returns null, so getParsers yields an empty array and no parser is built from the
        // pattern here.
        return null;
    }
}
