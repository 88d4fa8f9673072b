/*
 * Carries the inputs of one log-admin knowledge query: the events or file to examine, the account
 * and media involved, an optional log type and file name, and switches for the kinds of detection
 * to try. Accessors store and return fields as they are, with no validation or copying. All four
 * detection switches, doAutomaticDetectionSimpleOnly included, start true, and ignoreNameFormat
 * starts false.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;
import java.util.HashSet;

import zalmerio.eye.knowledge.KnowledgeRequest;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

public class LogAdminRequest extends KnowledgeRequest {
    /**
     * Fixed value, so serialized requests stay compatible across builds of this class.
     */
    static final long serialVersionUID = -6484069403270514361L;

    /**
     * Kept as given; the setter stores the caller's array, so later changes to it show through.
     */
    protected String[] events;
    protected File file;
    protected Account account;
    protected Media media;
    protected boolean doAutomaticDetection = true;
    protected boolean doAutomaticDetectionSimpleOnly = true;
    protected boolean doTemplatesDetection = true;
    protected boolean doPatternTemplatesDetection = true;
    /**
     * Null means no log type, file name or template set was supplied.
     */
    protected String logType = null;
    protected boolean ignoreNameFormat = false;
    protected String fileNameToSet = null;
    /**
     * setTemplatesToUse keeps the caller's set and getTemplatesToUse returns that same set, so a
     * change made on either side is seen by both.
     */
    protected HashSet<String> templatesToUse = null;

    public String[] getEvents() {
        return events;
    }

    public void setEvents(String[] events) {
        this.events = events;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public boolean isDoAutomaticDetection() {
        return doAutomaticDetection;
    }

    public void setDoAutomaticDetection(boolean doAutomaticDetection) {
        this.doAutomaticDetection = doAutomaticDetection;
    }

    public boolean isDoPatternTemplatesDetection() {
        return doPatternTemplatesDetection;
    }

    public void setDoPatternTemplatesDetection(boolean doPatternTemplatesDetection) {
        this.doPatternTemplatesDetection = doPatternTemplatesDetection;
    }

    public boolean isDoTemplatesDetection() {
        return doTemplatesDetection;
    }

    public void setDoTemplatesDetection(boolean doTemplatesDetection) {
        this.doTemplatesDetection = doTemplatesDetection;
    }

    public boolean isDoAutomaticDetectionSimpleOnly() {
        return doAutomaticDetectionSimpleOnly;
    }

    public void setDoAutomaticDetectionSimpleOnly(boolean doAutomaticDetectionSimpleOnly) {
        this.doAutomaticDetectionSimpleOnly = doAutomaticDetectionSimpleOnly;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public boolean isIgnoreNameFormat() {
        return ignoreNameFormat;
    }

    public void setIgnoreNameFormat(boolean ignoreNameFormat) {
        this.ignoreNameFormat = ignoreNameFormat;
    }

    public String getFileNameToSet() {
        return fileNameToSet;
    }

    public void setFileNameToSet(String fileNameToSet) {
        this.fileNameToSet = fileNameToSet;
    }

    public HashSet<String> getTemplatesToUse() {
        return templatesToUse;
    }

    public void setTemplatesToUse(HashSet<String> templatesToUse) {
        this.templatesToUse = templatesToUse;
    }
}
