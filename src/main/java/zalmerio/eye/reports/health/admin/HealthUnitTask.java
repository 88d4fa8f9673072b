/*
 * Runs one health unit inside a health sub-report, tied to its HealthUnitDefinition by unitDefId.
 * It reaches the sub-report and its HealthReport through the generator and reads report settings:
 * time-rule dates, member and host sets, resource-manager use and the CPU limit. From the report's
 * data distribution it picks the query step size. Results are built by createUnitResult, which
 * calls two overridable hooks in turn, and stop cancels any computation unit and thread
 * utilization the task holds.
 */
package zalmerio.eye.reports.health.admin;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.reports.health.result.HealthUnitResult;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class HealthUnitTask extends ReportTask {

    protected static final DecimalFormat decFormat = new DecimalFormat("##.##");
    /**
     * This array is parallel to unitsBytes: the label at index i matches 1024 to the power i
     * bytes, so "M" pairs with 1048576.
     */
    protected static final String[] units = new String[] {
        "B", "K", "M", "G"
    };
    protected static final double[] unitsBytes = new double[] {
        1, 1024, 1048576, 1073741824
    };

    public static final String UNIT_DEF_ID_ATT = "unitDefId";

    /**
     * These are durations in milliseconds, the same scale as differences between Date.getTime
     * values: 60000 ms is one minute, and 86400000 ms is one day.
     */
    public static final long MINUTE_UNIT = 60000;
    public static final long HOUR_UNIT   = 3600000;
    public static final long DAY_UNIT    = 86400000;

    protected String unitDefId  = "";
    protected HealthUnitResult result;
    protected ComputationUnit compUnit;
    protected ThreadsUtilization threadsUtilization;

    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // setConfiguration stores null when the attribute is absent, and in that case no attribute
        // is written here.
        if(getUnitDefId() != null)
            elem.setAttribute(UNIT_DEF_ID_ATT, getUnitDefId());
        return elem;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setUnitDefId(XMLUtil.getAttribute(elem, UNIT_DEF_ID_ATT, null));
    }

    public void stop() {
        super.stop();
        // Each helper is checked for null before it is cancelled or stopped, because either one
        // may not have been created.
        if(compUnit != null)
            compUnit.cancel();
        if(threadsUtilization != null)
            threadsUtilization.stop();
    }

    public HealthUnitDefinition getUnitDefinition() {
        // A null unitDefId makes the lookup return null without scanning.
        return getHealthSubReport().getUnitDefById(getUnitDefId());
    }

    public HealthSubReport getHealthSubReport() {
        return (HealthSubReport) getGenerator().getSubReport();
    }

    public HealthReport getHealthReport() {
        return (HealthReport) getHealthSubReport().getReport();
    }

    protected HealthUnitResult createDefaultUnitResult() {
        return new HealthUnitResult();
    }

    /**
     * Replaces the stored result with a new one from createUnitResult.
     */
    public void updatehUnitResult() {
        result = createUnitResult();
    }

    protected HealthUnitResult createUnitResult() {
        // Overriding createDefaultUnitResult changes the result type, and overriding
        // updateUnitResult changes how it is filled; the base only sets the id.
        HealthUnitResult result = createDefaultUnitResult();
        updateUnitResult(result);
        return result;
    }

    protected void updateUnitResult(HealthUnitResult result) {
        result.setId(getUnitDefId());
    }

    public HealthSubReportRuntime getHealthSubReportRuntime() {
        return (HealthSubReportRuntime) getSubReportRuntime();
    }

    protected Date[] getReportRuntimeDates() {
        HealthReport report = (HealthReport) getHealthSubReport().getReport();
        // Either slot of the returned array stays null when there is no time rule, no DateFilter
        // or no date on the filter; index 0 holds the minimum and index 1 the maximum.
        Date[] results = new Date[2];
        if (report.getTimeRule() != null) {
            // The code works on a clone of the time rule, so updateMinTime is not called on the
            // report's own collection.
            FilterCollection col = (FilterCollection) report.getTimeRule().clone();
            List list = col.getByName(DateFilter.class.getSimpleName());
            if (list != null && list.size() > 0) {
                // Only the first filter registered under the DateFilter simple name is used.
                DateFilter filter = (DateFilter) list.get(0);
                filter.updateMinTime();
                Date date = filter.getMinDate();
                if (date != null) {
                    results[0] = date;
                }
                date = filter.getMaxDate();
                if (date != null) {
                    results[1] = date;
                }
            }
        }
        return results;
    }

    protected Set getReportMembersOnly() {
        HealthReport report = (HealthReport) getHealthSubReport().getReport();
        return report.getMembersOnly();
    }

    protected Set getReportHostsOnly() {
        HealthReport report = (HealthReport) getHealthSubReport().getReport();
        return report.getHostsOnly();
    }

    protected boolean isRunFromTask() {
        HealthReport report = (HealthReport) getHealthSubReport().getReport();
        return report.isRunFromTask();
    }

    protected boolean isUseResourceManager() {
        HealthReport report = (HealthReport) getHealthSubReport().getReport();
        return report.isUseResourceManager();
    }

    protected double getCpuLimit() {
        HealthReport report = (HealthReport) getHealthSubReport().getReport();
        CPULimitation cpuLimitation = report.getCpuLimitation();
        // -1 is returned when the report has no CPU limitation.
        return cpuLimitation != null ? cpuLimitation.getCpuLimit() : -1;
    }

    protected long getQuerySteps(HealthReport aggReport) {
        // A positive explicit step count takes precedence over the data distribution.
        if (aggReport.getSteps() > 0)
            return aggReport.getSteps();
        // data distribution: 1 - interval, 2 - day, 3 - hour, 4 - minute
        switch (aggReport.getDataDis()) {
            case 1:
                Date[] dates = getReportRuntimeDates();
                // With missing dates, the interval case falls back to one hour.
                if (dates[0] == null || dates[1] == null)
                    return HOUR_UNIT;
                // Dates three hours apart give a diff of 10,800,000 ms; that is above HOUR_UNIT
                // but not above DAY_UNIT, so the step is HOUR_UNIT.
                long diff = dates[1].getTime() - dates[0].getTime();
                if (diff > DAY_UNIT)
                    return DAY_UNIT;
                if (diff > HOUR_UNIT)
                    return HOUR_UNIT;
                return MINUTE_UNIT;
            case 2:
                return DAY_UNIT;
            case 3:
                return HOUR_UNIT;
            case 4:
                return MINUTE_UNIT;
        }
        // A data distribution outside 1 to 4 yields 0.
        return 0;
    }

    public void updateStatus(HealthUnitResult result) {
        if (result == null)
            return;
        // The base implementation always marks a non-null result as 0, the ok code.
        result.setStatus(0);
    }

    public HealthUnitResult getResult() {
        return result;
    }

    public void setResult(HealthUnitResult result) {
        this.result = result;
    }

    public String getUnitDefId() {
        return unitDefId;
    }

    public void setUnitDefId(String unitDefId) {
        this.unitDefId = unitDefId;
    }
}
