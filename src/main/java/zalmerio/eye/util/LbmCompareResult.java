/*
 * Carries the outcome of comparing two log browsing managers. It holds a file list for each side,
 * four flags for follow-up work (recollect, collect from online, rerun consumers, verify), a
 * description, and an error state. All flags start false. Nothing is decided here; callers set and
 * read the values through accessors.
 */
package zalmerio.eye.util;

import java.io.File;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;

public class LbmCompareResult {
    /**
     * lbm1 and lbm2 have no accessors in this class, so only subclasses or code in the same
     * package can set or read them.
     */
    protected LogBrowsingManager lbm1;
    protected List<File> lbmFilesList1;
    protected LogBrowsingManager lbm2;
    protected List<File> lbmFilesList2;
    protected boolean needToRecollect = false;
    protected boolean collectFromOnline = false;
    protected boolean needToRerunConsumers = false;
    protected boolean needToVerify = false;
    protected String resultDescription;
    protected boolean error = false;
    protected String errorMessage;

    /**
     * The file lists, the description and the error message start as null.
     */
    public LbmCompareResult() {
    }

    public List<File> getLbmFilesList1() {
        return this.lbmFilesList1;
    }

    public void setLbmFilesList1(List<File> lbmFilesList1) {
        this.lbmFilesList1 = lbmFilesList1;
    }

    public List<File> getLbmFilesList2() {
        return this.lbmFilesList2;
    }

    public void setLbmFilesList2(List<File> lbmFilesList2) {
        this.lbmFilesList2 = lbmFilesList2;
    }

    public boolean isNeedToRecollect() {
        return this.needToRecollect;
    }

    public void setNeedToRecollect(boolean needToRecollect) {
        this.needToRecollect = needToRecollect;
    }

    public boolean isCollectFromOnline() {
        return this.collectFromOnline;
    }

    public void setCollectFromOnline(boolean collectFromOnline) {
        this.collectFromOnline = collectFromOnline;
    }

    public boolean isNeedToRerunConsumers() {
        return this.needToRerunConsumers;
    }

    public void setNeedToRerunConsumers(boolean needToRerunConsumers) {
        this.needToRerunConsumers = needToRerunConsumers;
    }

    public boolean isNeedToVerify() {
        return this.needToVerify;
    }

    public void setNeedToVerify(boolean needToVerify) {
        this.needToVerify = needToVerify;
    }

    public String getResultDescription() {
        return this.resultDescription;
    }

    public void setResultDescription(String resultDescription) {
        this.resultDescription = resultDescription;
    }

    public boolean isError() {
        return this.error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Setting a message also sets error to true, even when the message is null. A later
     * setError(false) clears the flag but leaves the message in place.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        this.error = true;
    }
}
