/*
 * Keeps a health report's stored runtimes in step with a requested time range. generate first
 * completes each stored runtime that overlaps the range: it loads the runtime and lets the
 * generator fill in the members it lacks. It then finds the uncovered gaps between those runtimes
 * and generates a fresh report for each gap. Lookups select stored runtimes by overlap with a
 * window, sort them by start and then end time, and merge several into one. The time rule is
 * shared state: generateReport replaces it with a date filter for each gap, and the run flags and
 * step count round-trip through the XML configuration.
 */
package zalmerio.eye.reports.health.admin;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.health.result.HealthReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class HealthReport extends Report
{

    public static final String DATA_DIS = "dataDis";

    public static final String STEPS_ATT = "steps";
    public static final String RUN_COMPUTATION = "runComputation";
    public static final String RUN_STATISTICS = "runStatistics";
    public static final String RUN_KNOWLEDGE = "runKnowledge";
    public static final String RUN_ANALYTICS = "runAnalytics";

    /**
     * Member restriction read by HealthReportGenerator, which swaps it temporarily for the members
     * missing from a runtime and puts the previous value back afterwards.
     */
    protected Set membersOnly;
    protected Set hostsOnly;
    protected boolean runComputation;
    protected boolean runStatistics;
    protected boolean runKnowledge;
    protected boolean runAnalytics;
    protected boolean runFromTask;
    protected boolean useResourceManager = true;
    protected String computationExecutionId = null;

    protected long steps = 0;

    @Override
    public ReportRuntime createReportRuntime()
    {
        return new HealthReportRuntime();
    }

    public HealthSubReport getHealthSubReport()
    {
        // Only the first sub-report counts; a null or empty sub-report array yields null rather
        // than an exception.
        return subReports != null && subReports.length > 0 ? (HealthSubReport) subReports[0] : null;
    }

    @Override
    public Element getConfiguration(Document doc)
    {
        // Adds the step count and the four run flags to the superclass element as string
        // attributes, which setConfiguration reads back.
        Element elem = super.getConfiguration(doc);

        elem.setAttribute(STEPS_ATT, String.valueOf(getSteps()));
        elem.setAttribute(RUN_COMPUTATION, String.valueOf(isRunComputation()));
        elem.setAttribute(RUN_STATISTICS, String.valueOf(isRunStatistics()));
        elem.setAttribute(RUN_KNOWLEDGE, String.valueOf(isRunKnowledge()));
        elem.setAttribute(RUN_ANALYTICS, String.valueOf(isRunAnalytics()));

        return elem;
    }

    public void updateFilterCollectionConfiguration(Document doc, Element elem)
    {
        // With no time rule nothing is appended, so the element carries no filter collection.
        if(timeRule != null)
            elem.appendChild(timeRule.getConfiguration(doc));
    }

    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);

        // Absent attributes fall back to 0 steps, with computation, knowledge and analytics on and
        // statistics off. These are not the same as the field defaults of a report built in code,
        // where every run flag starts false.
        setSteps(XMLUtil.getAttribute(elem, STEPS_ATT, 0));
        setRunComputation(XMLUtil.getAttribute(elem, RUN_COMPUTATION, true));
        setRunStatistics(XMLUtil.getAttribute(elem, RUN_STATISTICS, false));
        setRunKnowledge(XMLUtil.getAttribute(elem, RUN_KNOWLEDGE, true));
        setRunAnalytics(XMLUtil.getAttribute(elem, RUN_ANALYTICS, true));
    }

    protected void setFilterCollectionConfiguration(Element elem)
    {
        // Without a FilterCollection child the current time rule is kept unchanged.
        Element fe = XMLUtil.getFirstElementByTagName(elem, "FilterCollection");
        if(fe != null)
        {
            FilterCollection fc = new FilterCollection();
            // The collection is configured against a mask holding a single date column in
            // MM/dd/yyyy HH:mm:ss form, and the parsed collection replaces the time rule.
            RecordMask mask = new RecordMask();
            DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
            MaskColumn[] cols =
            { dateMask };
            mask.setColumns(cols);
            FilterManager fman = new FilterManager();
            fc.setConfiguration(fe, mask, fman);
            setTimeRule(fc);
        }
    }

    public long getSteps()
    {
        return steps;
    }

    public void setSteps(long steps)
    {
        this.steps = steps;
    }

    public Set getMembersOnly()
    {
        return membersOnly;
    }

    public void setMembersOnly(Set membersOnly)
    {
        this.membersOnly = membersOnly;
    }

    public void generate(long startTime, long endTime, JobStatus jobStatus)
    {
        // Splits the job's progress span into halves: completing stored runtimes gets the lower
        // half and generating missing ones the upper half. For min 0 and max 100, max is first set
        // to 50, and completeReportRuntimes ends with min 0 and max 50. Current then becomes 50,
        // the span becomes 50..100 for gap generation, and current ends at 100. Without a job
        // status these values stay -1 and are never read.
        double minPercent = -1, maxPercent = -1;

        if(jobStatus != null)
        {
            minPercent = jobStatus.getMinPercent();
            maxPercent = jobStatus.getMaxPercent();

            jobStatus.setMaxPercent((maxPercent + minPercent) / 2d);
            jobStatus.setMinPercent(minPercent);
        }

        // Completion runs first; the gap search afterwards lists the stored runtimes again and
        // generates only the time they do not cover.
        completeReportRuntimes(startTime, endTime, jobStatus);

        if(jobStatus != null)
        {
            jobStatus.setCurrentPercent(jobStatus.getMaxPercent());

            minPercent = jobStatus.getMaxPercent();
            jobStatus.setMaxPercent(maxPercent);
            jobStatus.setMinPercent(minPercent);
        }

        generateMissingReportRuntimes(startTime, endTime, jobStatus);

        if(jobStatus != null)
        {
            jobStatus.setCurrentPercent(maxPercent);
        }
    }

    public void generateMissingReportRuntimes(long startTime, long endTime, JobStatus jobStatus)
    {
        // The upper bound is kept so progress can be set to it on exit, whichever branch ran.
        double maxPercent = -1;

        if(jobStatus != null)
        {
            maxPercent = jobStatus.getMaxPercent();
        }

        // A null list means no stored runtime overlaps the range, so the else branch generates the
        // whole range in one run. An empty list means the range is fully covered, and nothing is
        // generated.
        List list = getMissingRuntimes(startTime, endTime);
        if(list != null)
        {
            for(int i = 0; i < list.size(); i++)
            {
                long[] times = (long[]) list.get(i);
                // Entries are {start, end} pairs; any other shape is skipped without generating.
                if(times != null && times.length == 2)
                    generateReport(times[0], times[1], jobStatus);
                if(jobStatus != null)
                {
                    double diff = jobStatus.getMaxPercent() - jobStatus.getMinPercent();
                    if(diff > 0)
                    {
                        // Progress after gap i is min + span * i / count, using the index before
                        // it advances. With span 50..100 and 4 gaps the bar reads 50, 62.5, 75 and
                        // 87.5; the call after the loop then sets it to the max read on entry.
                        double currentPercent = jobStatus.getMinPercent() + (jobStatus.getMaxPercent() - jobStatus.getMinPercent()) * i / list.size();
                        jobStatus.setCurrentPercent(currentPercent);
                    }
                }
            }
        }
        else
        {
            generateReport(startTime, endTime, jobStatus);
            if(jobStatus != null)
            {
                double currentPercent = jobStatus.getMaxPercent();
                jobStatus.setCurrentPercent(currentPercent);
            }
        }

        if(jobStatus != null)
        {
            jobStatus.setCurrentPercent(maxPercent);
        }

    }

    public void generateReport(long startTime, long endTime, JobStatus jobStatus)
    {
        // A start and end that are both 0 or less mean no bounds, and the current time rule is
        // used as it is. Otherwise a date filter from start to end replaces the time rule and
        // stays in place after the call returns.
        if(startTime > 0 || endTime > 0)
        {
            FilterCollection col = new FilterCollection();
            col.setId("timeFilterFc");
            col.setName("Date Filter");
            DateFilter dateFilter = new DateFilter();
            dateFilter.setMinDate(new Date(startTime));
            dateFilter.setMaxDate(new Date(endTime));
            col.addFilter(dateFilter);
            setTimeRule(col);
        }

        // The generator gets a null argument, and the returned runtime is only checked against
        // null, not kept.
        ReportRuntime reportRuntime = getGenerator().generateReport(null, jobStatus);
        if(reportRuntime == null)
            return;
    }

    public void completeReportRuntimes(long startTime, long endTime, JobStatus jobStatus)
    {
        // Progress moves linearly across the runtimes. For span 0..50 with 5 runtimes it reads 0,
        // 10, 20, 30 and 40 before each one, and the status min and max are set back to their
        // entry values at the end.
        double minPercent = -1, maxPercent = -1;

        if(jobStatus != null)
        {
            minPercent = jobStatus.getMinPercent();
            maxPercent = jobStatus.getMaxPercent();
        }

        HealthReportRuntime[] healthRuntimes = getReportRuntimesByTime(startTime, endTime);

        for(int i = 0; i < healthRuntimes.length; i++)
        {
            if(jobStatus != null)
            {
                double currentPercent = minPercent + (maxPercent - minPercent) * i / healthRuntimes.length;
                jobStatus.setCurrentPercent(currentPercent);
            }
            // The runtimes were listed in basic form, so their data is loaded before the generator
            // checks them for missing members.
            healthRuntimes[i].loadData();
            getGenerator().updateReportRuntime(healthRuntimes[i], jobStatus);
        }

        if(jobStatus != null)
        {
            jobStatus.setCurrentPercent(maxPercent);
            jobStatus.setMaxPercent(maxPercent);
            jobStatus.setMinPercent(minPercent);
        }
    }

    public HealthReportRuntime[] getReportRuntimes(ReportRuntimeQuery query)
    {
        if(query == null)
            query = new ReportRuntimeQuery();

        // Works on a clone so the caller's query keeps its own basicOnly setting. The clone lists
        // runtimes in basic form, then is switched to full and passed to loadData for each
        // selected runtime.
        ReportRuntimeQuery q = (ReportRuntimeQuery) query.clone();
        q.setBasicOnly(true);

        ArrayList list = new ArrayList();

        ReportRuntime[] runtimes = getRuntimeReports(q);

        long startTime = 0;
        long endTime = 0;
        // Without a two-element start/end pair the window is 0..0, which keeps every runtime
        // starting at or after 0 because an end of 0 or less means no upper bound.
        long[] times = query.getStartEndTime();
        if(times != null && times.length == 2)
        {
            startTime = times[0];
            endTime = times[1];
        }

        q.setBasicOnly(false);
        if(runtimes != null && runtimes.length > 0)
        {
            for(int i = 0; i < runtimes.length; i++)
            {
                // A runtime is kept if it starts inside [start, end), or starts earlier but ends
                // after start. For window 100..200, runtimes 150-300 and 50-150 are kept, while
                // 200-250 and 20-90 are not.
                if(runtimes[i].getStartTime() >= startTime)
                {
                    if(endTime <= 0 || runtimes[i].getStartTime() < endTime)
                    {
                        // Full data is read from runtime.xml in the runtime's base directory.
                        File f = new File(runtimes[i].getBaseFile(), "runtime.xml");
                        runtimes[i].loadData(f, q);
                        list.add(runtimes[i]);
                    }
                }
                else if(runtimes[i].getEndTime() > startTime)
                {
                    File f = new File(runtimes[i].getBaseFile(), "runtime.xml");
                    runtimes[i].loadData(f, q);
                    list.add(runtimes[i]);
                }
            }
        }

        // The shared comparator orders by start time, then end time, which getMissingRuntimes
        // depends on.
        Collections.sort(list, healthReportRuntimeComparator);
        return (HealthReportRuntime[]) list.toArray(new HealthReportRuntime[list.size()]);
    }

    /**
     * Uses the same overlap selection as getReportRuntimes, but the runtimes stay in basic form
     * with no data loaded.
     */
    public HealthReportRuntime[] getReportRuntimesByTime(long startTime, long endTime)
    {
        ArrayList list = new ArrayList();

        ReportRuntimeQuery query = new ReportRuntimeQuery();
        query.setBasicOnly(true);

        ReportRuntime[] runtimes = getRuntimeReports(query);

        if(runtimes != null && runtimes.length > 0)
        {
            for(int i = 0; i < runtimes.length; i++)
            {
                if(runtimes[i].getStartTime() >= startTime)
                {
                    if(endTime <= 0 || runtimes[i].getStartTime() < endTime)
                    {
                        list.add(runtimes[i]);
                    }
                }
                else if(runtimes[i].getEndTime() > startTime)
                {
                    list.add(runtimes[i]);
                }
            }
        }

        Collections.sort(list, healthReportRuntimeComparator);
        return (HealthReportRuntime[]) list.toArray(new HealthReportRuntime[list.size()]);
    }

    public ReportRuntime getReportRuntime(ReportRuntimeQuery query)
    {
        HealthReportRuntime[] healthRuntimes = getReportRuntimes(query);
        if(healthRuntimes == null || healthRuntimes.length == 0)
            return null;

        // A single runtime is returned as loaded; several are merged into one.
        HealthReportRuntime result = healthRuntimes.length == 1 ? healthRuntimes[0] : HealthReportRuntime.mergeRuntimes(healthRuntimes);

        return result;
    }

    public ReportRuntime getReportRunimteByTime(long startTime, long endTime)
    {
        HealthReportRuntime[] healthRuntimes = getReportRuntimesByTime(startTime, endTime);
        if(healthRuntimes == null || healthRuntimes.length == 0)
            return null;
        // Unlike getReportRuntime, even a single runtime goes through mergeRuntimes.
        HealthReportRuntime result = HealthReportRuntime.mergeRuntimes(healthRuntimes);
        return result;
    }

    /**
     * Returns null when no stored runtime overlaps the range; otherwise returns a list of {from,
     * to} gaps before the first runtime, between neighbours and after the last. For range 0..100
     * and runtimes 10-30, 30-50 and 60-90, the gaps are {0,10}, {50,60} and {90,100]. Touching
     * runtimes such as 10-30 and 30-50 leave no gap.
     */
    public List getMissingRuntimes(long startTime, long endTime)
    {
        HealthReportRuntime[] healthRuntimes = getReportRuntimesByTime(startTime, endTime);
        if(healthRuntimes == null || healthRuntimes.length == 0)
            return null;

        HealthReportRuntime rr = null;
        HealthReportRuntime prevRr = null;
        long prevEnd = -1;
        long start, end;

        List result = new LinkedList();

        for(int i = 0; i < healthRuntimes.length; i++)
        {
            rr = healthRuntimes[i];
            start = rr.getStartTime();
            end = rr.getEndTime();
            if(prevRr == null)
            {
                if(start > startTime)
                {
                    long[] times =
                    { startTime, start };
                    result.add(times);
                }
            }
            else
            {
                // Each start is compared with the end of the runtime just before it in sorted
                // order, not with the furthest end seen so far.
                if(start > prevEnd)
                {
                    long[] times =
                    { prevEnd, start };
                    result.add(times);
                }
            }
            // The trailing gap is checked only on the last runtime, and with endTime 0 or less no
            // trailing gap is added.
            if(i == healthRuntimes.length - 1 && end < endTime)
            {
                long[] times =
                { end, endTime };
                result.add(times);
            }
            prevRr = rr;
            prevEnd = end;
        }

        return result;
    }

    /**
     * Orders nulls first, then by ascending start time and, on equal starts, by ascending end
     * time; equal start and end compare as 0.
     */
    private static class HealthReportRuntimeComparator implements Comparator, Serializable
    {
        private static final long serialVersionUID = -6028833989820259295L;

        public int compare(Object o1, Object o2)
        {
            if(o1 == null && o2 == null)
                return 0;
            else if(o1 == null)
                return -1;
            else if(o2 == null)
                return 1;

            HealthReportRuntime rr1 = (HealthReportRuntime) o1;
            HealthReportRuntime rr2 = (HealthReportRuntime) o2;

            return rr1.getStartTime() > rr2.getStartTime() ? 1 : rr1.getStartTime() < rr2.getStartTime() ? -1 : rr1.getEndTime() > rr2.getEndTime() ? 1 : rr1.getEndTime() < rr2
                    .getEndTime() ? -1 : 0;
        }
    }

    public static final HealthReportRuntimeComparator healthReportRuntimeComparator = new HealthReportRuntimeComparator();

    public boolean isRunComputation()
    {
        return runComputation;
    }

    public void setRunComputation(boolean runComputation)
    {
        this.runComputation = runComputation;
    }

    public boolean isRunStatistics()
    {
        return runStatistics;
    }

    public void setRunStatistics(boolean runStatistics)
    {
        this.runStatistics = runStatistics;
    }

    public boolean isRunKnowledge()
    {
        return runKnowledge;
    }

    public void setRunKnowledge(boolean runKnowledge)
    {
        this.runKnowledge = runKnowledge;
    }

    public boolean isRunAnalytics()
    {
        return runAnalytics;
    }

    public void setRunAnalytics(boolean runAnalytics)
    {
        this.runAnalytics = runAnalytics;
    }

    public boolean isRunFromTask()
    {
        return runFromTask;
    }

    public void setRunFromTask(boolean runFromTask)
    {
        this.runFromTask = runFromTask;
    }

    public boolean isUseResourceManager()
    {
        return useResourceManager;
    }

    public void setUseResourceManager(boolean useResourceManager)
    {
        this.useResourceManager = useResourceManager;
    }

    public String getComputationExecutionId()
    {
        return computationExecutionId;
    }

    public void setComputationExecutionId(String computationExecutionId)
    {
        this.computationExecutionId = computationExecutionId;
    }

    public Set getHostsOnly()
    {
        return hostsOnly;
    }

    public void setHostsOnly(Set hostsOnly)
    {
        this.hostsOnly = hostsOnly;
    }

}
