/*
 * Carries the options for one logs data generation run: three flags that choose whether reports,
 * dashboard and indexing run. For reports and for dashboard separately, it also holds a single
 * filter collection, a flag about using the default one, and a map of filter collections keyed by
 * an lbm id string. The class only stores and returns these values; it does not itself decide
 * between the single collection, the default flag and the per-id entries.
 */
package zalmerio.eye.site.startup;

import java.util.HashMap;

import zalmerio.eye.data.filters.FilterCollection;

public class LogsDataGeneratorQuery
{
    /**
     * All three stages are on by default, so the no-argument constructor yields a query that runs
     * everything.
     */
    protected boolean runReports = true;
    protected boolean runDashboard = true;
    protected boolean runIndexing = true;

    /**
     * Null until set, while its paired default flag below starts as true.
     */
    protected FilterCollection reportsFilterCollection = null;
    protected boolean useDefaultReportsFilterCollection = true;
    /**
     * Raw map from lbm id string to FilterCollection; the by-id getter casts each value, so any
     * other type put in through the map setter fails with ClassCastException on lookup.
     */
    protected HashMap reportsFitlerCollectionsByLbmId = new HashMap();

    protected FilterCollection dashboardFilterCollection = null;
    protected boolean useDefaultDashboardFilterCollection = true;

    protected HashMap dashboardFitlerCollectionsByLbmId = new HashMap();

    public LogsDataGeneratorQuery()
    {

    }

    public LogsDataGeneratorQuery(boolean runReports, boolean runDashboard, boolean runIndexing)
    {
        // The empty constructor adds nothing, since field initializers run either way; the three
        // flags are then overwritten with the arguments.
        this();
        this.runReports = runReports;
        this.runDashboard = runDashboard;
        this.runIndexing = runIndexing;
    }

    public boolean isRunReports()
    {
        return runReports;
    }

    public void setRunReports(boolean runReports)
    {
        this.runReports = runReports;
    }

    public boolean isRunDashboard()
    {
        return runDashboard;
    }

    public void setRunDashboard(boolean runDashboard)
    {
        this.runDashboard = runDashboard;
    }

    public boolean isRunIndexing()
    {
        return runIndexing;
    }

    public void setRunIndexing(boolean runIndexing)
    {
        this.runIndexing = runIndexing;
    }

    public FilterCollection getReportsFilterCollection()
    {
        return reportsFilterCollection;
    }

    public void setReportsFilterCollection(FilterCollection reportsFilterCollection)
    {
        this.reportsFilterCollection = reportsFilterCollection;
    }

    public boolean isUseDefaultReportsFilterCollection()
    {
        return useDefaultReportsFilterCollection;
    }

    public void setUseDefaultReportsFilterCollection(boolean useDefaultReportsFilterCollection)
    {
        this.useDefaultReportsFilterCollection = useDefaultReportsFilterCollection;
    }

    /**
     * Returns the live map, so changes made through it show up in later lookups by id.
     */
    public HashMap getReportsFitlerCollectionsByLbmId()
    {
        return reportsFitlerCollectionsByLbmId;
    }

    public FilterCollection getReportsFilterCollectionByLbmId(String lbmId)
    {
        // Returns null when no collection was added for the id, the same as when null was stored
        // for it.
        return (FilterCollection)reportsFitlerCollectionsByLbmId.get(lbmId);
    }

    public void setReportsFitlerCollectionsByLbmId(HashMap reportsFitlerCollectionsByLbmId)
    {
        // Replaces the map reference, so later adds go into the map passed here.
        this.reportsFitlerCollectionsByLbmId = reportsFitlerCollectionsByLbmId;
    }

    public void addReportsFilterCollectionByLbmId(String lbmId, FilterCollection fc)
    {
        // A second add with the same id replaces the earlier collection.
        this.reportsFitlerCollectionsByLbmId.put(lbmId, fc);
    }

    public FilterCollection getDashboardFilterCollection()
    {
        return dashboardFilterCollection;
    }

    public void setDashboardFilterCollection(FilterCollection dashboardFilterCollection)
    {
        this.dashboardFilterCollection = dashboardFilterCollection;
    }

    public boolean isUseDefaultDashboardFilterCollection()
    {
        return useDefaultDashboardFilterCollection;
    }

    public void setUseDefaultDashboardFilterCollection(boolean useDefaultDashboardFilterCollection)
    {
        this.useDefaultDashboardFilterCollection = useDefaultDashboardFilterCollection;
    }

    public HashMap getDashboardFitlerCollectionsByLbmId()
    {
        return dashboardFitlerCollectionsByLbmId;
    }

    /**
     * Same null-on-missing lookup as for reports, but against the dashboard map.
     */
    public FilterCollection getDashboardFilterCollectionByLbmId(String lbmId)
    {
        return (FilterCollection)dashboardFitlerCollectionsByLbmId.get(lbmId);
    }

    public void setDashboardFitlerCollectionsByLbmId(HashMap dashboardFitlerCollectionsByLbmId)
    {
        this.dashboardFitlerCollectionsByLbmId = dashboardFitlerCollectionsByLbmId;
    }

    public void addDashboardFilterCollectionByLbmId(String lbmId, FilterCollection fc)
    {
        this.dashboardFitlerCollectionsByLbmId.put(lbmId, fc);
    }

}
