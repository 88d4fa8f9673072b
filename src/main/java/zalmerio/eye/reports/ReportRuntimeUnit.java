/*
 * Names one report run by report id and runtime id, and can also hold the loaded Report and
 * ReportRuntime plus a case index. Setting either object fills its id only while that id is still
 * null, so ids given to the two-string constructor win. getKey joins the ids as
 * "reportId-runtimeId", for example "r1-7"; a null id adds nothing, so two nulls give "-". Source
 * info is fetched lazily from the report.
 */
package zalmerio.eye.reports;

public class ReportRuntimeUnit {
    protected String reportId = null;
    protected String runtimeId = null;
    protected Report report = null;
    protected ReportRuntime runtime = null;
    /**
     * -1 means no case index; it is what the two-argument object constructor passes.
     */
    protected int caseIndex = -1;
    protected ReportSourceInfo sourceInfo = null;
    /**
     * Set by setSourceInfo even with a null value, so getSourceInfo asks the report at most once.
     */
    protected boolean initSourceInfo = false;
    protected boolean compared = false;
    
    public ReportRuntimeUnit(){
        
    }
    
    public ReportRuntimeUnit(String reportId, String runtimeId){
        this.reportId = reportId;
        this.runtimeId = runtimeId;
    }
    
    public ReportRuntimeUnit(Report report, ReportRuntime runtime){
        this(report, runtime, -1);
    }

    public ReportRuntimeUnit(Report report, ReportRuntime runtime, int caseIndex){
        setReport(report);
        setRuntime(runtime);
        setCaseIndex(caseIndex);
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getRuntimeId() {
        return runtimeId;
    }

    public void setRuntimeId(String runtimeId) {
        this.runtimeId = runtimeId;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
        if (report != null && this.reportId == null)
            this.reportId = report.getId();
    }

    public ReportRuntime getRuntime() {
        return runtime;
    }

    public void setRuntime(ReportRuntime runtime) {
        this.runtime = runtime;
        if (runtime != null && this.runtimeId == null)
            this.runtimeId = runtime.getId();
    }

    public int getCaseIndex() {
        return caseIndex;
    }

    public void setCaseIndex(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    public String getKey(){
        StringBuffer buffer = new StringBuffer();
        if (reportId != null)
            buffer.append(reportId);
        buffer.append("-");
        if (runtimeId != null)
            buffer.append(runtimeId);
        return buffer.toString();
    }

    /**
     * Returns null whenever no report is attached, even if source info was set explicitly.
     */
    public ReportSourceInfo getSourceInfo() {
        if (report == null)
            return null;
        
        if (sourceInfo == null && !initSourceInfo)
            setSourceInfo(report.getSourceInfoByElement());
        return sourceInfo;
    }

    public void setSourceInfo(ReportSourceInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
        initSourceInfo = true;
    }

    public boolean isCompared() {
        return compared;
    }

    public void setCompared(boolean compared) {
        this.compared = compared;
    }
    
    
}
