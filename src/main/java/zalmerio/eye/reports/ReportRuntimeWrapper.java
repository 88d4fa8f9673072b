/*
 * Pairs a report with one of its runtimes; the constructor just calls both setters, which store
 * the references as given.
 */
package zalmerio.eye.reports;

public class ReportRuntimeWrapper {
    protected Report report;
    protected ReportRuntime runtime;

    public ReportRuntimeWrapper(Report report, ReportRuntime runtime){
        setReport(report);
        setRuntime(runtime);
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public ReportRuntime getRuntime() {
        return runtime;
    }

    public void setRuntime(ReportRuntime runtime) {
        this.runtime = runtime;
    }
    
}
