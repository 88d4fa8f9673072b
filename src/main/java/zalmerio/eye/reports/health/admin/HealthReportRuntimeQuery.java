/*
 * Extends the basic runtime query with health-specific settings: member and host sets, four flags
 * and a computation execution id. Each setting is a plain field with a getter and setter.
 */
package zalmerio.eye.reports.health.admin;

import java.util.HashSet;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ReportRuntimeQuery;

public class HealthReportRuntimeQuery extends ReportRuntimeQuery
{
    protected HashSet members;
    protected HashSet hosts;
    /**
     * These initialisers apply to queries built with either constructor: truncate and
     * loadOverTimeData start on, and createEmptyResult and summaryReadOnly start off.
     */
    protected boolean truncate = true;
    protected boolean loadOverTimeData = true;
    protected boolean createEmptyResult = false;
    protected boolean summaryReadOnly = false;
    protected String computationExecutionId;

    public HealthReportRuntimeQuery()
    {
        super();
    }

    /**
     * Passes the basic-only flag and filter collection straight to the superclass.
     */
    public HealthReportRuntimeQuery(boolean basicOnly, FilterCollection fc)
    {
        super(basicOnly, fc);
    }

    public HashSet getMembers()
    {
        return members;
    }

    public void setMembers(HashSet members)
    {
        this.members = members;
    }

    public boolean isTruncate()
    {
        return truncate;
    }

    public void setTruncate(boolean truncate)
    {
        this.truncate = truncate;
    }

    public boolean isLoadOverTimeData()
    {
        return loadOverTimeData;
    }

    public void setLoadOverTimeData(boolean loadOverTimeData)
    {
        this.loadOverTimeData = loadOverTimeData;
    }

    public boolean isCreateEmptyResult()
    {
        return createEmptyResult;
    }

    public void setCreateEmptyResult(boolean createEmptyResult)
    {
        this.createEmptyResult = createEmptyResult;
    }

    public String getComputationExecutionId()
    {
        return computationExecutionId;
    }

    public void setComputationExecutionId(String computationExecutionId)
    {
        this.computationExecutionId = computationExecutionId;
    }

    public HashSet getHosts()
    {
        return hosts;
    }

    public void setHosts(HashSet hosts)
    {
        this.hosts = hosts;
    }

    public boolean isSummaryReadOnly()
    {
        return summaryReadOnly;
    }

    public void setSummaryReadOnly(boolean summaryReadOnly)
    {
        this.summaryReadOnly = summaryReadOnly;
    }


    public String toString()
    {
        // Lists the inherited basicOnly, fc, steps and type along with the flags and execution id,
        // but leaves out the member and host sets.
        return "HealthReportRuntimeQuery{" +
                "basicOnly=" + basicOnly +
                ", fc=" + fc +
                ", steps=" + steps +
                ", type=" + type +
                ", truncate=" + truncate +
                ", loadOverTimeData=" + loadOverTimeData +
                ", createEmptyResult=" + createEmptyResult +
                ", summaryReadOnly=" + summaryReadOnly +
                ", computationExecutionId='" + computationExecutionId + '\'' +
                '}';
    }
}
