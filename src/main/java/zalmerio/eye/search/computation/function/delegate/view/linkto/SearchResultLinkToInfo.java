/*
 * Holds the link template for one search result and rewrites it as column values arrive. The
 * constructor keeps an untouched copy of the template. For dashboard targets it resolves the
 * template into a dashboard URL with a time range, and for URL targets it adds a URL marker when
 * configuration allows. Row values are substituted into the row template in place, while
 * per-column templates registered by addColumnName sit in a map keyed by lowercase name and are
 * filled by cell values. getColumnLink then turns any placeholders still left into wildcards, and
 * the Override link type decides whether XPLG_LINK_TO is put in front of the produced query.
 */
package zalmerio.eye.search.computation.function.delegate.view.linkto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.query.operation.linkto.DashboardLinkToInfo;
import zalmerio.eye.search.ui.helper.SearchLinkHelper;
import zalmerio.eye.search.ui.helper.pojos.DashboardLinkParseResponse;
import zalmerio.eye.search.ui.helper.pojos.DashboardUrlLinkRequest;
import zalmerio.eye.site.ui.grid.types.LinkType;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchResultLinkToInfo
{

    /**
     * Prepended to the template each time it is handed to SearchLinkHelper for dashboard parsing
     * and URL building.
     */
    public static final String DUMMY_DASHBOARD_LINK_PREFIX = "dummy:";
    /**
     * Read once per instance, with true as the fallback; when true and the template carries a link
     * marker, column placeholders are matched regardless of case.
     */
    public final boolean COLUMNS_CASE_INSENSITIVE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.columnsCaseInsensitive", true);
    protected String rowLinkFormat = null;
    /**
     * Copy of the template as given to the constructor; the dashboard and URL steps and row
     * substitutions rewrite only rowLinkFormat.
     */
    protected String origRowLinkFormat = null;
    protected LinkType rowLinkType = null;
    protected boolean hasRowLinkFormatColumns = false;
    /**
     * Keys are lowercased column names and values are per-column templates, overwritten as cell
     * values are substituted; the map stays null until the first addColumnName.
     */
    protected Map<String, String> columnNameToColumnLink = null;
    /**
     * Only the no-argument constructor keeps this default; the other constructor overwrites it,
     * possibly with null.
     */
    protected LinkToColumnType linkToColumnType = LinkToColumnType.getDefault();
    protected DashboardLinkToInfo dashboardLinkToInfo = null;

    protected SearchLinkToTargetType linkToTargetType = SearchLinkToTargetType.Search;
    /**
     * Whether the link comes from a saved search query, and whether that query is complex; the
     * widget drill down reads both.
     */
    protected boolean savedSearch = false;
    protected boolean complex = false;

    public SearchResultLinkToInfo()
    {

    }

    public SearchResultLinkToInfo(String rowLinkFormat, LinkToColumnType linkToColumnType, DashboardLinkToInfo dashboardLinkToInfo, SearchLinkToTargetType linkToTargetType)
    {
        this.rowLinkFormat = rowLinkFormat;
        this.origRowLinkFormat = rowLinkFormat;
        this.linkToColumnType = linkToColumnType;
        this.linkToTargetType = linkToTargetType;
        // Dashboard info is kept only for the Dashboard target; otherwise the field stays null.
        if (dashboardLinkToInfo != null && linkToTargetType == SearchLinkToTargetType.Dashboard)
        {
            this.dashboardLinkToInfo = dashboardLinkToInfo;
            populateDashboardLinkData();
        }
        else if (linkToTargetType == SearchLinkToTargetType.Url)
        {
            // The URL marker is added only when this switch is on, with false as the fallback;
            // otherwise the template stays as given.
            if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.url.enabled", false) == true)
            {
                this.rowLinkFormat = SearchLinkHelper.addUrlLinkMarker(this.rowLinkFormat);
            }
        }
    }

    /**
     * Turns the template into a dashboard URL. The time frame key is resolved first and may
     * overwrite the info's from and to times. The times go into the data properties under the
     * monitor start and end timestamp placeholders only when both are set. After the URL is built
     * and the dashboard marker added, the URL properties passed to the request are applied with
     * replaceStringfromProps.
     */
    protected void populateDashboardLinkData()
    {
        Properties propsFromData = new Properties();
        Properties propsFromUrl = new Properties();

        DashboardLinkParseResponse dashboardLinkParseResponse = SearchLinkHelper.getAppAndDashboard(DUMMY_DASHBOARD_LINK_PREFIX + rowLinkFormat);
        String timeFrameKey = getTimeFrameKey(dashboardLinkToInfo);
        // Must run before the times are read below: when DateUtil accepts the key, this overwrites
        // the from and to times, including any copied earlier from the source request.
        setTimesToPropsByTimeFrame(timeFrameKey);

        if(dashboardLinkToInfo.getTimeFrom() != null && dashboardLinkToInfo.getTimeTo() != null)
        {
            propsFromData.put("[MONITOR_START_TIMESTAMP]", (dashboardLinkToInfo.getTimeFrom() == null) ? "" : dashboardLinkToInfo.getTimeFrom() );
            propsFromData.put("[MONITOR_END_TIMESTAMP]", (dashboardLinkToInfo.getTimeTo() == null) ? "" : dashboardLinkToInfo.getTimeTo());
        }

        DashboardUrlLinkRequest dashboardUrlLinkRequest = new DashboardUrlLinkRequest(propsFromData, DUMMY_DASHBOARD_LINK_PREFIX + rowLinkFormat, propsFromUrl, dashboardLinkParseResponse);
        rowLinkFormat = SearchLinkHelper.getDashboardLinkURL(dashboardUrlLinkRequest);
        rowLinkFormat = SearchLinkHelper.addDashboardLinkMarker(rowLinkFormat);

        rowLinkFormat = ZalmerioUtil.replaceStringfromProps(rowLinkFormat, propsFromUrl);
    }


    /**
     * Registers a per-column template under the lowercased name, so a later call for the same name
     * in any case replaces it. When the handleColumn switch is off nothing is stored and the map
     * keeps its previous state; a null columnName throws.
     */
    public void addColumnName(String columnName, String origRowLinkFormat)
    {
        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.handleColumn", true))
        {
            return;
        }

        if (columnNameToColumnLink == null)
        {
            columnNameToColumnLink = new HashMap<String, String>();
        }
        columnNameToColumnLink.put(columnName.toLowerCase(), origRowLinkFormat);
    }

    /**
     * Substitutes into the shared row template in place, so each call builds on earlier
     * substitutions; an empty value leaves the placeholder for a later call.
     */
    public void replaceRowColumnNameWithValue(String columnName, String columnValue)
    {
        if (StringUtil.isEmpty(columnValue))
        {
            return;
        }
        rowLinkFormat = replaceColumn(columnName, columnValue, rowLinkFormat);

    }

    /**
     * Uses the same switch as addColumnName and fills only that column's own template, e.g. a cell
     * of column Host with value web1 updates the entry under key host. Unregistered columns, empty
     * values and an empty map are ignored.
     */
    public void replaceCellColumnNameWithValue(String columnName, String columnValue)
    {
        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.handleColumn", true))
        {
            return;
        }
        if (StringUtil.isEmpty(columnValue) || MapUtils.isEmpty(columnNameToColumnLink))
        {
            return;
        }

        columnName = columnName.toLowerCase();

        String rowLinkForCell = columnNameToColumnLink.get(columnName);
        if (StringUtil.isEmpty(rowLinkForCell))
        {
            return;
        }

        rowLinkForCell = replaceColumn(columnName, columnValue, rowLinkForCell);
        columnNameToColumnLink.put(columnName, rowLinkForCell);
    }

    /**
     * Replaces each occurrence of COLUMN_PREFIX followed by the column name with the value, then
     * expands environment variables. An empty value or template is returned unchanged, without
     * that expansion.
     */
    protected String replaceColumn(String columnName, String columnValue, String rowLinkFormat)
    {
        if (StringUtil.isEmpty(columnValue))
        {
            return rowLinkFormat;
        }
        if (StringUtil.isEmpty(rowLinkFormat))
        {
            return rowLinkFormat;
        }
        String replacedRowLinFormat = rowLinkFormat;

        // Case-insensitive matching applies only to templates carrying a link marker; for these
        // the name is URL-encoded before matching.
        if (COLUMNS_CASE_INSENSITIVE && SearchLinkHelper.hasAnyLinkMarker(rowLinkFormat))
        {
            try
            {
                columnName = WebUtil.encodeUrlComponent(columnName);
                // Quoting makes regex characters in the name literal, and quoteReplacement stops $
                // and backslash in the value from being read as group references.
                Matcher m = Pattern.compile("(" + Pattern.quote(SearchLinkHelper.COLUMN_PREFIX + columnName) + ")", Pattern.CASE_INSENSITIVE).matcher(rowLinkFormat);
                replacedRowLinFormat = m.replaceAll(Matcher.quoteReplacement(columnValue));
            }
            catch (Exception e)
            {
                //ignore
            }
        }
        else
        {
            // Case-sensitive: only the exact prefix plus lowercased name is replaced, so a
            // template holding Host is left alone for the column host.
            replacedRowLinFormat = replacedRowLinFormat.replace(SearchLinkHelper.COLUMN_PREFIX + columnName.toLowerCase(), columnValue);
        }

        rowLinkFormat = replacedRowLinFormat;
        // Runs after every substitution, including ones where nothing matched.
        rowLinkFormat = ZalmerioUtil.replaceWithEnvVariables(rowLinkFormat, true);
        return rowLinkFormat;
    }

    /**
     * If the row format has no column placeholders and this is a with-column link, the original
     * template is returned for any column. Otherwise the column's template has every registered
     * column's leftover placeholder replaced with *. For example, with host and port registered
     * and only host filled, the port placeholder becomes *. The result then gets the XPLG_LINK_TO
     * prefix if needed.
     */
    public String getColumnLink(String columnName, boolean addPrefix)
    {
        if (!isHasRowLinkFormatColumns() && hasLink() && isWithColumn())
        {
            return origRowLinkFormat;
        }
        if (StringUtil.isEmpty(columnName) || MapUtils.isEmpty(columnNameToColumnLink))
        {
            return null;
        }

        String columnLink = columnNameToColumnLink.get(columnName.toLowerCase());
        if (StringUtil.isEmpty(columnLink))
        {
            return null;
        }
        // need to clear all columns
        for (String colName : columnNameToColumnLink.keySet())
        {
            columnLink = replaceColumn(colName, "*", columnLink);
        }

        columnLink = updateCellQueryWithLinkToPrefixIfNeeded(columnLink, addPrefix);

        return columnLink;
    }


    /**
     * Delegates with addPrefix set to true.
     */
    public String updateRowQueryWithLinkToPrefixIfNeeded(String currentSearchQuery)
    {
        return updateRowQueryWithLinkToPrefixIfNeeded(currentSearchQuery, true);
    }

    /**
     * With the Override link type and a template present, the given query is discarded in favour
     * of the row template. XPLG_LINK_TO is prepended only when addPrefix is set and neither
     * XPLG_LINK_TO nor XPLG_LOAD_FROM_RESULT_ID appears anywhere in the template. Any other type
     * returns the query as passed.
     */
    public String updateRowQueryWithLinkToPrefixIfNeeded(String currentSearchQuery, boolean addPrefix)
    {
        if (rowLinkType == LinkType.Override && rowLinkFormat != null)
        {

            if (addPrefix && !rowLinkFormat.contains("XPLG_LINK_TO") && !rowLinkFormat.contains("XPLG_LOAD_FROM_RESULT_ID"))
            {
                currentSearchQuery = "XPLG_LINK_TO" + rowLinkFormat;
            }
            else
            {
                currentSearchQuery = rowLinkFormat;
            }
        }
        return currentSearchQuery;
    }

    /**
     * Same prefix rule as the row variant, but applied to the column link itself; other link types
     * return it unchanged.
     */
    public String updateCellQueryWithLinkToPrefixIfNeeded(String columnLink, boolean addPrefix)
    {
        if (rowLinkType == LinkType.Override && columnLink != null)
        {
            if (addPrefix && !columnLink.contains("XPLG_LINK_TO") && !columnLink.contains("XPLG_LOAD_FROM_RESULT_ID"))
            {
                columnLink = "XPLG_LINK_TO" + columnLink;
            }
        }
        return columnLink;
    }


    /**
     * Fixed uses the info's own key. TargetDashboard reads the target dashboard's time frame,
     * falling back to the app's time frame when the dashboard exists but has none. Other types, an
     * unparsable template or a missing dashboard give null.
     */
    private String getTimeFrameKey(DashboardLinkToInfo dashboardLinkToInfo)
    {
        String timeFrame = null;
        if (dashboardLinkToInfo.getTimeFrameType() == DashboardLinkToInfo.DashboardLinkTimeFrameType.Fixed)
        {
            timeFrame = dashboardLinkToInfo.getTimeFrameKey();
        }
        else if (dashboardLinkToInfo.getTimeFrameType() == DashboardLinkToInfo.DashboardLinkTimeFrameType.TargetDashboard)
        {
            DashboardLinkParseResponse dashboardLinkParseResponse = SearchLinkHelper.getAppAndDashboard(DUMMY_DASHBOARD_LINK_PREFIX + rowLinkFormat);
            if (dashboardLinkParseResponse == null)
            {
                return timeFrame;
            }
            AppDeploy appDeploy = dashboardLinkParseResponse.getAppDeploy();
            WidgetsView dashboard = dashboardLinkParseResponse.getDashboard();
            if (dashboard != null)
            {
                if (dashboard.getWidgetsInfo() != null)
                {
                    timeFrame = dashboard.getWidgetsInfo().getTimeFrame();

                }
                if (timeFrame == null)
                {
                    if (appDeploy != null)
                    {
                        timeFrame = appDeploy.getTimeFrame();
                    }
                }
            }
        }
        return timeFrame;
    }

    /**
     * Converts a time frame key into min and max dates via DateUtil with the SECOND setting and
     * stores their millisecond values as strings, e.g. a min date at epoch second 1000 becomes
     * "1000000". Keys DateUtil rejects, or filters lacking either date, leave the times unchanged.
     */
    private void setTimesToPropsByTimeFrame(String timeFrameKey)
    {
        if (DateUtil.isTimeFrameKey(timeFrameKey))
        {
            DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(timeFrameKey, DateUtil.SECOND, true, true);
            if (dateFilter != null)
            {
                Date maxDate = dateFilter.getMaxDate();
                Date minDate = dateFilter.getMinDate();
                if (maxDate != null && minDate != null)
                {
                    final long startTime = minDate.getTime();
                    final long endTime = maxDate.getTime();
                    dashboardLinkToInfo.setTimeFrom(String.valueOf(startTime));
                    dashboardLinkToInfo.setTimeTo(String.valueOf(endTime));
                }
            }
        }
    }

    /**
     * True unless the cell link starts with one of the two markers, and a null link counts as
     * needing the wrapper. Unlike the update methods, this tests only the start of the string.
     */
    public static boolean isNeedToAddColumnLinkWrapper(String cellLinkAt)
    {
        boolean needToAddColumnLinkWrapper = true;
        if (cellLinkAt != null)
        {
            if (cellLinkAt.startsWith("XPLG_LINK_TO") || cellLinkAt.startsWith("XPLG_LOAD_FROM_RESULT_ID"))
            {
                needToAddColumnLinkWrapper = false;
            }
        }
        return needToAddColumnLinkWrapper;
    }

    /**
     * True once any template is set, even an empty one.
     */
    public boolean hasLink()
    {
        return rowLinkFormat != null;
    }

    public boolean isWithColumn()
    {
        return this.linkToColumnType == LinkToColumnType.WITH_COLUMN;
    }

    public String getRowLinkFormat()
    {
        return rowLinkFormat;
    }

    public void setRowLinkFormat(String rowLinkFormat)
    {
        this.rowLinkFormat = rowLinkFormat;
    }

    public String getOrigRowLinkFormat()
    {
        return origRowLinkFormat;
    }

    public void setOrigRowLinkFormat(String origRowLinkFormat)
    {
        this.origRowLinkFormat = origRowLinkFormat;
    }

    public LinkType getRowLinkType()
    {
        return rowLinkType;
    }

    public void setRowLinkType(LinkType rowLinkType)
    {
        this.rowLinkType = rowLinkType;
    }

    public boolean isHasRowLinkFormatColumns()
    {
        return hasRowLinkFormatColumns;
    }

    public void setHasRowLinkFormatColumns(boolean hasRowLinkFormatColumns)
    {
        this.hasRowLinkFormatColumns = hasRowLinkFormatColumns;
    }

    public Map<String, String> getColumnNameToColumnLink()
    {
        return columnNameToColumnLink;
    }

    public void setColumnNameToColumnLink(Map<String, String> columnNameToColumnLink)
    {
        this.columnNameToColumnLink = columnNameToColumnLink;
    }

    public LinkToColumnType getLinkToColumnType()
    {
        return linkToColumnType;
    }

    public void setLinkToColumnType(LinkToColumnType linkToColumnType)
    {
        this.linkToColumnType = linkToColumnType;
    }

    public DashboardLinkToInfo getDashboardLinkToInfo()
    {
        return dashboardLinkToInfo;
    }

    public void setDashboardLinkToInfo(DashboardLinkToInfo dashboardLinkToInfo)
    {
        this.dashboardLinkToInfo = dashboardLinkToInfo;
    }

    /**
     * Any target other than Search, including a null target, counts as custom.
     */
    public boolean isCustomOperation()
    {
        return this.linkToTargetType != SearchLinkToTargetType.Search;
    }

    public SearchLinkToTargetType getLinkToTargetType()
    {
        return linkToTargetType;
    }

    public void setLinkToTargetType(SearchLinkToTargetType linkToTargetType)
    {
        this.linkToTargetType = linkToTargetType;
    }

    public boolean isSavedSearch()
    {
        return savedSearch;
    }

    public void setSavedSearch(boolean savedSearch)
    {
        this.savedSearch = savedSearch;
    }

    public boolean isComplex()
    {
        return complex;
    }

    public void setComplex(boolean complex)
    {
        this.complex = complex;
    }
}
