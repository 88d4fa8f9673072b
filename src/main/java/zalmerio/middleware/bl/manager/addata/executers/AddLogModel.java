/*
 * Holds the working state while a log source is added or edited: its parameters, the log browser
 * builder, a string builder whose log browsing manager AddLogViewBEExecuter previews, the last
 * line-reading error and the wizard view flags. The executers in this package read and update
 * these through the getters and setters, and resetStringBuilder clears the line-reading state in
 * one step.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

public class AddLogModel {

    protected AddLogParams logParams = null;

    protected SimpleLogBrowserBuilder builder = null;

    protected StringSimpleBuilder stringBuilder = null;

    /**
     * Null means no read error is recorded; resetStringBuilder sets it back to null.
     */
    protected String readLinesError = null;

    protected String logId;
    /**
     * Starts as true for a freshly created model; only setFirstUpdate changes it.
     */
    protected boolean firstUpdate = true;
    protected boolean patternChanged = false;

    /**
     * Set back to false by resetStringBuilder together with the string builder and error.
     */
    protected boolean noPatternsMode = false;

    protected boolean editView = false;

    protected String systemId;

    public AddLogParams getLogParams() {
        return logParams;
    }

    public void setLogParams(AddLogParams logParams) {
        this.logParams = logParams;
    }

    public SimpleLogBrowserBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(SimpleLogBrowserBuilder builder) {
        this.builder = builder;
    }

    public StringSimpleBuilder getStringBuilder() {
        return stringBuilder;
    }

    public void setStringBuilder(StringSimpleBuilder stringBuilder) {
        this.stringBuilder = stringBuilder;
    }

    public String getReadLinesError() {
        return readLinesError;
    }

    public void setReadLinesError(String readLinesError) {
        this.readLinesError = readLinesError;
    }

    /**
     * Clears the string builder, read error and no-patterns flag together through their setters,
     * so that an error or mode from an earlier read does not outlive the builder it came from.
     */
    public void resetStringBuilder(){
        setStringBuilder(null);
        setReadLinesError(null);
        setNoPatternsMode(false);
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    /**
     * True for a null or zero-length id, e.g. null or "" give true, while " " gives false because
     * its length is 1.
     */
    public boolean isNew(){
        return logId == null || logId.length() == 0;
    }

    public boolean isFirstUpdate() {
        return firstUpdate;
    }

    public void setFirstUpdate(boolean firstUpdate) {
        this.firstUpdate = firstUpdate;
    }

    public boolean isPatternChanged() {
        return patternChanged;
    }

    public void setPatternChanged(boolean patternChanged) {
        this.patternChanged = patternChanged;
    }

    /**
     * Defaults to true when no parameters are set yet; otherwise the parameters decide.
     */
    public boolean isShowPatternView() {
        return getLogParams() == null || getLogParams().isShowPatternView();
    }

    public boolean isNoPatternsMode() {
        return noPatternsMode;
    }

    public void setNoPatternsMode(boolean noPatternsMode) {
        this.noPatternsMode = noPatternsMode;
    }

    public boolean isEditView() {
        return editView;
    }

    public void setEditView(boolean editView) {
        this.editView = editView;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
