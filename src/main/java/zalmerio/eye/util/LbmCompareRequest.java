/*
 * Bundles the two log browsing managers to compare with six flags for what to compare and which
 * follow-up steps are allowed. It only stores values: it has no logic, and callers fill and read
 * it through its accessors. Three flags take their defaults from configuration properties and fall
 * back to true when a property is absent; the other three start true.
 */
package zalmerio.eye.util;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;

public class LbmCompareRequest {
    protected LogBrowsingManager lbm1;
    protected LogBrowsingManager lbm2;
    protected boolean compareLogTypes = true;
    protected boolean compareNamePatterns = true;
    protected boolean compareDataPatterns = true;
    /**
     * The field initializers run on each construction and read the shared Configuration instance.
     * A property change therefore affects only requests created after it.
     */
    protected boolean allowReconstruct = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("lbmCompareRequest.allowReconstruct", true);
    protected boolean allowConsumersRerun = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("lbmCompareRequest.allowConsumersRerun", true);
    protected boolean verifyRecords = true;
    /**
     * This defaults to true, so verification is skipped unless configured otherwise, while
     * verifyRecords also starts true. Nothing here keeps the two flags consistent with each other.
     */
    protected boolean skipRecordsVerification = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("lbmCompareRequest.skipRecordsVerification", true);

    /**
     * Only the two managers are set, and null is accepted. Every flag keeps its default above
     * until a setter changes it.
     */
    public LbmCompareRequest(LogBrowsingManager lbm1, LogBrowsingManager lbm2) {
        this.lbm1 = lbm1;
        this.lbm2 = lbm2;
    }

    public LogBrowsingManager getLbm1() {
        return this.lbm1;
    }

    public void setLbm1(LogBrowsingManager lbm1) {
        this.lbm1 = lbm1;
    }

    public LogBrowsingManager getLbm2() {
        return this.lbm2;
    }

    public void setLbm2(LogBrowsingManager lbm2) {
        this.lbm2 = lbm2;
    }

    public boolean isCompareLogTypes() {
        return this.compareLogTypes;
    }

    public void setCompareLogTypes(boolean compareLogTypes) {
        this.compareLogTypes = compareLogTypes;
    }

    public boolean isCompareNamePatterns() {
        return this.compareNamePatterns;
    }

    public void setCompareNamePatterns(boolean compareNamePatterns) {
        this.compareNamePatterns = compareNamePatterns;
    }

    public boolean isCompareDataPatterns() {
        return this.compareDataPatterns;
    }

    public void setCompareDataPatterns(boolean compareDataPatterns) {
        this.compareDataPatterns = compareDataPatterns;
    }

    public boolean isAllowReconstruct() {
        return this.allowReconstruct;
    }

    public void setAllowReconstruct(boolean allowReconstruct) {
        this.allowReconstruct = allowReconstruct;
    }

    public boolean isVerifyRecords() {
        return this.verifyRecords;
    }

    public boolean isAllowConsumersRerun() {
        return this.allowConsumersRerun;
    }

    public void setAllowConsumersRerun(boolean allowConsumersRerun) {
        this.allowConsumersRerun = allowConsumersRerun;
    }

    public void setVerifyRecords(boolean verifyRecords) {
        this.verifyRecords = verifyRecords;
    }

    public boolean isSkipRecordsVerification() {
        return this.skipRecordsVerification;
    }

    public void setSkipRecordsVerification(boolean skipRecordsVerification) {
        this.skipRecordsVerification = skipRecordsVerification;
    }
}
