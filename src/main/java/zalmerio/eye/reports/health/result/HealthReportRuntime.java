/*
 * Holds the top-level runtime of a health report: one health sub-report, two flags saying whether
 * statistics and anomaly steps ran, and a base directory on disk. mergeRuntimes takes the first
 * sub-report of each input runtime and combines them with HealthSubReportRuntime.mergeRuntimes. It
 * slices the combined sub-report to the inputs' overall span when the sub-report's span is wider,
 * then folds the inputs' execution infos in order. getConfiguration and setBasicConfiguration add
 * the two flags as XML attributes on top of what the base class stores.
 */
package zalmerio.eye.reports.health.result;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class HealthReportRuntime extends ReportRuntime
{
    public final static String STATISTICS_RAN_ATT = "statisticsRan";
    public final static String ANOMALY_RAN_ATT = "anomalyRan";

    protected boolean statisticsRan = false;
    protected boolean anomalyRan = false;

    protected static Logger log = Logger.getLogger(HealthReportRuntime.class);

    public HealthSubReportRuntime getHealthSubReportRuntime()
    {
        // Returns null when there are no sub-reports. getHealthResultByTime calls methods on the
        // returned value directly, so it needs at least one sub-report to be present.
        if (subReports == null || subReports.length == 0)
            return null;
        // Only the first sub-report is used, and it must be a HealthSubReportRuntime for this cast
        // to succeed.
        return (HealthSubReportRuntime) subReports[0];
    }

    public static HealthReportRuntime mergeRuntimes(HealthReportRuntime[] runtimes)
    {
        HealthReportRuntime result = new HealthReportRuntime();
        long startTime = 0;
        long endTime = 0;
        ExecutionInfo currentExecutionInfo = null;
        ExecutionInfo executionInfo = null;

        // Sized for every input, but only the first subCount slots get filled, because runtimes
        // without a sub-report are skipped.
        HealthSubReportRuntime[] subRuntimes = new HealthSubReportRuntime[runtimes.length];
        int subCount = 0;
        for (int i = 0; i < subRuntimes.length; i++)
        {
            HealthSubReportRuntime subRuntime = runtimes[i].getHealthSubReportRuntime();
            if (subRuntime != null)
                subRuntimes[subCount++] = subRuntime;
            // Start becomes the smallest positive start, and any value is taken while it is still
            // 0. For example, starts 0, 100 and 50 give 0, then 100, then 50.
            if (startTime == 0 || (runtimes[i].getStartTime() > 0 && runtimes[i].getStartTime() < startTime))
                startTime = runtimes[i].getStartTime();
            // End becomes the largest end seen. For example, ends 200 and 150 give 200.
            if (endTime == 0 || runtimes[i].getEndTime() > endTime)
                endTime = runtimes[i].getEndTime();
        }
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        // Runtimes without a sub-report are left out; the sub-report merge reads from every
        // element.
        HealthSubReportRuntime[] presentSubRuntimes = new HealthSubReportRuntime[subCount];
        System.arraycopy(subRuntimes, 0, presentSubRuntimes, 0, subCount);
        // When no input has a sub-report, this receives an empty array and returns an empty
        // sub-report whose times are 0.
        HealthSubReportRuntime subResult = HealthSubReportRuntime.mergeRuntimes(presentSubRuntimes);
        if (subResult != null)
        {
            result.setSubReports(new HealthSubReportRuntime[]{subResult});
            // If the merged units reach outside the runtimes' own span, the result is rebuilt
            // clipped to it. For example, a runtime span of 100–200 with a sub-report span of
            // 90–200 triggers the slice, since 100 > 90.
            if (startTime > subResult.getStartTime() || endTime < subResult.getEndTime())
            {
                result = result.getHealthResultByTime(startTime, endTime);
            }
        }

        // The first input's info is taken as is, even when null. Each later info is merged into
        // the accumulated one with mergeExecutionInfo, so the accumulated info must be non-null
        // for that call.
        for (int i = 0; i < runtimes.length; i++)
        {
            currentExecutionInfo = runtimes[i].getExecutionInfo();
            if (executionInfo == null)
                executionInfo = currentExecutionInfo;
            else
                executionInfo = executionInfo.mergeExecutionInfo(currentExecutionInfo);
        }

        result.setExecutionInfo(executionInfo);
        return result;
    }


    /**
     * Copies every directory found directly under the runtime's base directory into baseFile,
     * keeping the same names. It returns without doing anything when either directory is missing
     * or the runtime is null. A failed copy is logged and the loop moves on to the next directory.
     */
    public static void copyCompResultsDirs(File baseFile, HealthReportRuntime runtime)
    {
        if (baseFile == null || !baseFile.exists())
            return;

        if (runtime == null)
            return;
        File runtimeBaseFile = runtime.getBaseFile();
        if (runtimeBaseFile == null || !runtimeBaseFile.exists())
            return;
        File[] compResultsDirs = runtime.getComputationDirs();
        if (compResultsDirs != null)
        {
            File targetDir = null;
            String dirName = null;
            for (int i = 0; i < compResultsDirs.length; i++)
            {
                dirName = compResultsDirs[i].getName();
                targetDir = new File(baseFile, dirName);
                try
                {
                    FileUtil.copyDir(compResultsDirs[i], targetDir, true);
                }
                catch (IOException e)
                {
                    log.error("Failed to copy dir " + compResultsDirs[i].getName() + " to " + baseFile.getAbsolutePath(), e);
                }
            }
        }
    }


    /**
     * Builds a new runtime holding only this runtime's id, the given bounds and the sliced
     * sub-report. A bound of 0 is replaced by the sliced sub-report's own start or end. The ran
     * flags and execution info are not set on it.
     */
    public HealthReportRuntime getHealthResultByTime(long startTime, long endTime)
    {
        HealthReportRuntime result = new HealthReportRuntime();

        HealthSubReportRuntime subResult = getHealthSubReportRuntime().getHealthSubResultByTime(startTime, endTime);

        result.setStartTime(startTime);
        result.setEndTime(endTime);

        if (subResult != null)
        {
            result.setSubReports(new HealthSubReportRuntime[]{subResult});
            if (startTime == 0)
                result.setStartTime(subResult.getStartTime());
            if (endTime == 0)
                result.setEndTime(subResult.getEndTime());

        }

        result.setId(getId());

        return result;
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        // The flags are written as "true" or "false". setBasicConfiguration reads them back and
        // uses false when an attribute is absent.
        elem.setAttribute(STATISTICS_RAN_ATT, String.valueOf(isStatisticsRan()));
        elem.setAttribute(ANOMALY_RAN_ATT, String.valueOf(isAnomalyRan()));
        return elem;
    }

    public void setBasicConfiguration(Element elem)
    {
        super.setBasicConfiguration(elem);
        setStatisticsRan(XMLUtil.getAttribute(elem, STATISTICS_RAN_ATT, false));
        setAnomalyRan(XMLUtil.getAttribute(elem, ANOMALY_RAN_ATT, false));
    }

    /**
     * Returns the base directory's immediate subdirectories, or null when the base directory is
     * unset or missing. getComputationDirs uses the same filter, so both return the same set.
     */
    public File[] getStatisticsDirs()
    {
        if (getBaseFile() == null || !getBaseFile().exists())
            return null;
        return getBaseFile().listFiles(new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory();
                }
            });
    }

    public File[] getComputationDirs()
    {
        if (getBaseFile() == null || !getBaseFile().exists())
            return null;
        return getBaseFile().listFiles(new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory();
                }
            });
    }

    public boolean isAnomalyRan()
    {
        return anomalyRan;
    }


    public void setAnomalyRan(boolean anomalyRan)
    {
        this.anomalyRan = anomalyRan;
    }

    public boolean isStatisticsRan()
    {
        return statisticsRan;
    }


    public void setStatisticsRan(boolean statisticsRan)
    {
        this.statisticsRan = statisticsRan;
    }
}
