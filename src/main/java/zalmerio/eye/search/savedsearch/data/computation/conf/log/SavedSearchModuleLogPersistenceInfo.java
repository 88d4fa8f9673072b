/*
 * Plain holder for the details of one log source: a path, a log name, a pattern with its template
 * key, and a JS pattern with its own key. Every property is a string with a plain getter and
 * setter, no checks, and null until set.
 */
package zalmerio.eye.search.savedsearch.data.computation.conf.log;

public class SavedSearchModuleLogPersistenceInfo {
    protected String fnlLogPath;
    protected String logName;
    /**
     * Each key and its pattern are set on their own, and nothing here keeps them consistent.
     */
    protected String pattern;
    protected String templateKey;
    protected String patternJSKey;
    protected String patternJS;

    public String getFnlLogPath() {
        return fnlLogPath;
    }

    public void setFnlLogPath(String fnlLogPath) {
        this.fnlLogPath = fnlLogPath;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    public String getPatternJSKey() {
        return patternJSKey;
    }

    public void setPatternJSKey(String patternJSKey) {
        this.patternJSKey = patternJSKey;
    }

    public String getPatternJS() {
        return patternJS;
    }

    public void setPatternJS(String patternJS) {
        this.patternJS = patternJS;
    }
}
