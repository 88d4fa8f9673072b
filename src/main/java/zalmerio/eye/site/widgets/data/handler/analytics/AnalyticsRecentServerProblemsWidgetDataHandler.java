/*
 * Builds a dashboard table of servers, ordered by the health model, with each server's CPU, memory
 * and disk-space state shown as three status images and a link to that server's own dashboard. The
 * request setup copies the entity-type and entity parameters and the time filter into an uncached
 * handler request. createWidgetUIData gets the sorted host results from a HealthViewModel for the
 * current user context. getTableRows turns each host into a two-cell row that matches
 * createTableMeta, and it builds the link from the model's time filter. The model is disposed
 * after its results are read.
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

public class AnalyticsRecentServerProblemsWidgetDataHandler extends AnalyticsWidgetDataHandler
{
    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest)
    {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        // Caching is turned off, so each call recomputes the server metrics.
        widgetDataHandlerRequest.setUseCache(false);
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
        // A missing or empty entity type is stored as "none", so this parameter is always present.
        String xplgAnalyticsEntitiesType = widgetDataRequest.getParam("xplg_analyticsEntitiesType");
        if(xplgAnalyticsEntitiesType != null && xplgAnalyticsEntitiesType.length() > 0)
        {
            widgetDataHandlerRequest.addParam("xplg_analyticsEntitiesType", xplgAnalyticsEntitiesType, true);
        }
        else
        {
            widgetDataHandlerRequest.addParam("xplg_analyticsEntitiesType", "none", true);
        }
        String xplgAnalyticsEntities = widgetDataRequest.getParam("xplg_analyticsEntities");
        // The entities parameter is added only when non-empty, after updateXplgAnalyticsEntities
        // has rewritten it.
        if(xplgAnalyticsEntities != null && xplgAnalyticsEntities.length() > 0)
        {
            xplgAnalyticsEntities = updateXplgAnalyticsEntities(widgetDataRequest, xplgAnalyticsEntities);
            widgetDataHandlerRequest.addParam("xplg_analyticsEntities", xplgAnalyticsEntities, true);
        }
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        return widgetDataHandlerRequest;
    }

    @Override
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest)
    {
        // Stays null when no model or current result exists.
        UISearchDataResult dataResult = null;
        HealthViewModel model = createHealthViewModel(widgetDataHandlerRequest);
        if(model != null)
        {
            HealthViewResult currentResult = model.getCurrentResult();
            if(currentResult != null)
            {
                // The UI user context is preferred. The request's plain user context is the
                // fallback when it is null.
                UserContext userContext = widgetDataHandlerRequest.getUiUserContext();
                if(userContext == null)
                {
                    userContext = widgetDataHandlerRequest.getUserContext();
                }
                MultiHostComputationResults[] topServers = model.getSortedHostsComputationResults(userContext);
                if(topServers != null && topServers.length > 0)
                {
                    dataResult = new UISearchTableDataResult();
                    SearchDataModelTableMeta tableMeta = createTableMeta(widgetDataHandlerRequest);
                    dataResult.setSearchDataModelMeta(tableMeta);
                    List<SearchResultTableDataRow> tableRows = getTableRows(widgetDataHandlerRequest, model, topServers, tableMeta);
                    if(tableRows != null)
                    {
                        for(int i = 0; i < tableRows.size(); i++)
                        {
                            UISearchDataModelTableRowEventWrapper tableRowEventWrapper = new UISearchDataModelTableRowEventWrapper();
                            tableRowEventWrapper.setEvent(tableRows.get(i));
                            dataResult.addSearchResultEventWrapper(tableRowEventWrapper);
                        }
                    }
                }
                else
                {
                    // No host results gives a result carrying a message instead of an empty table.
                    dataResult = new UISearchDataResult();
                    dataResult.setErrorMessage("No servers metrics exist");
                }
            }
            // Called whenever a model was created, after getTableRows has read the model's time
            // filter.
            model.dispose();
        }
        return dataResult;
    }

    private SearchDataModelTableMeta createTableMeta(WidgetDataHandlerRequest widgetDataHandlerRequest)
    {
        SearchDataModelTableMeta tableMeta = new SearchDataModelTableMeta();
        SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[2];
        columns[0] = new SearchDataMetaColumnInfo("Server", "string", "");
        columns[1] = new SearchDataMetaColumnInfo("Metrics", "string", "");
        tableMeta.setColumns(columns);
        // The link column is shown only when zoom is allowed. Every row still gets a link wrapper.
        tableMeta.setIncludeLinkColumn(widgetDataHandlerRequest.isAllowZoom());
        return tableMeta;
    }

    private List getTableRows(WidgetDataHandlerRequest widgetDataHandlerRequest, HealthViewModel model, MultiHostComputationResults[] topServers, SearchDataModelTableMeta tableMeta)
    {
        List tableRows = new ArrayList();
        MultiHostComputationResults topResults = null;
        SearchResultTableDataRow tableRow = null;
        // One row per host, in the order getSortedHostsComputationResults returned.
        for(int i = 0; i < topServers.length; i++)
        {
            topResults = topServers[i];
            tableRow = new SearchResultTableDataRow();
            tableRow.setMeta(tableMeta);
            String name = topResults.getName();
            name = ZalmerioUtil.updateAsHtmlString(name);
            String cpuRiskBgSuffix = "0";
            String memoryRiskBgSuffix = "0";
            String diskSpaceRiskBgSuffix = "0";
            boolean cpuIsDisabled = true;
            boolean memoryIsDisabled = true;
            boolean diskSpaceIsDisabled = true;
            // A metric counts as disabled when the host has no measurement totals for its group,
            // whatever its weight.
            HostMeasurementTotals hostMeasurementTotals = topResults.getHostMeasurementTotals("cpu");
            if(hostMeasurementTotals != null)
            {
                cpuIsDisabled = false;
            }
            double cpuRisk = topResults.getWeightByGroupType("cpu");
            // A negative weight falls back to suffix "0". Otherwise the suffix comes from
            // getRiskClassNameSuffix.
            if(cpuRisk >= 0)
            {
                cpuRiskBgSuffix = String.valueOf(HealthViewModelHelper.getRiskClassNameSuffix(cpuRisk));
            }
            else
            {
                cpuRiskBgSuffix = "0";
            }
            String cpuTitle = "CPU OK";
            if(cpuIsDisabled)
            {
                cpuTitle = "No CPU data is available";
            }
            else
            {
                // The title goes from OK to Problem at a weight of 3. For example, with totals
                // present, a weight of 4 gives "CPU Problem" and a weight of -1 gives "CPU OK"
                // with image cpu0.gif.
                if(cpuRisk >= 3)
                {
                    cpuTitle = "CPU Problem";
                }
            }

            // Memory follows the same rules as CPU: disabled without totals, suffix "0" for a
            // negative weight, and "Problem" from a weight of 3.
            hostMeasurementTotals = topResults.getHostMeasurementTotals("memory");
            if(hostMeasurementTotals != null)
            {
                memoryIsDisabled = false;
            }
            double memoryRisk = topResults.getWeightByGroupType("memory");
            if(memoryRisk >= 0)
            {
                memoryRiskBgSuffix = String.valueOf(HealthViewModelHelper.getRiskClassNameSuffix(memoryRisk));
            }
            else
            {
                memoryRiskBgSuffix = "0";
            }
            String memoryTitle = "Memory OK";
            if(memoryIsDisabled)
            {
                memoryTitle = "No Memory data is available";
            }
            else
            {
                if(memoryRisk >= 3)
                {
                    memoryTitle = "Memory Problem";
                }
            }

            // Disk space follows the same rules, using the "diskSpace" group. Its image prefix is
            // "disk".
            hostMeasurementTotals = topResults.getHostMeasurementTotals("diskSpace");
            if(hostMeasurementTotals != null)
            {
                diskSpaceIsDisabled = false;
            }
            double diskSpaceRisk = topResults.getWeightByGroupType("diskSpace");
            if(diskSpaceRisk >= 0)
            {
                diskSpaceRiskBgSuffix = String.valueOf(HealthViewModelHelper.getRiskClassNameSuffix(diskSpaceRisk));
            }
            else
            {
                diskSpaceRiskBgSuffix = "0";
            }
            String diskSpaceTitle = "Disk Space OK";
            if(diskSpaceIsDisabled)
            {
                diskSpaceTitle = "No Disk Space data is available";
            }
            else
            {
                if(diskSpaceRisk >= 3)
                {
                    diskSpaceTitle = "Disk Space Problem";
                }
            }

            int numberOfImages = 3;
            String[] links = null;
            String[] tooltips = new String[numberOfImages];
            String[] imagePaths = new String[numberOfImages];
            tooltips[0] = cpuTitle;
            imagePaths[0] = "[BASE_DIRECTORY]images/dashboard/mainTable/cpu" + (cpuIsDisabled ? "Disabled" : cpuRiskBgSuffix) + ".gif";

            tooltips[1] = memoryTitle;
            imagePaths[1] = "[BASE_DIRECTORY]images/dashboard/mainTable/memory" + (memoryIsDisabled ? "Disabled" : memoryRiskBgSuffix) + ".gif";

            tooltips[2] = diskSpaceTitle;
            imagePaths[2] = "[BASE_DIRECTORY]images/dashboard/mainTable/disk" + (diskSpaceIsDisabled ? "Disabled" : diskSpaceRiskBgSuffix) + ".gif";

            // The metrics cell holds no links. Its three images are background urls added in the
            // order CPU, memory, disk. "Disabled" replaces the risk suffix when a metric has no
            // data.
            GridValueWrapper metricsWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, null, null);
            metricsWrapper.addBackground("url(images/dashboard/mainTable/cpu" + (cpuIsDisabled ? "Disabled" : cpuRiskBgSuffix) + ".gif)");
            metricsWrapper.addBackground("url(images/dashboard/mainTable/memory" + (memoryIsDisabled ? "Disabled" : memoryRiskBgSuffix) + ".gif)");
            metricsWrapper.addBackground("url(images/dashboard/mainTable/disk" + (diskSpaceIsDisabled ? "Disabled" : diskSpaceRiskBgSuffix) + ".gif)");
            metricsWrapper.addClassName("server-badges-icons");
            int numberOfLinks = 1;
            // New one-slot arrays are allocated for the zoom link, which points to a different
            // target than the metrics images.
            links = new String[numberOfLinks];
            tooltips = new String[numberOfLinks];
            imagePaths = new String[numberOfLinks];
            String analyticsCompId = "Analytics";
            String id = topResults.getId();
            // The model's time filter must be non-null here, since its dates are read directly.
            DateFilter dateFilter = model.getTimeFilter();
            Date minDate = dateFilter.getMinDate();
            Date maxDate = dateFilter.getMaxDate();
            // The forward target embeds a page plus an encoded '?' (%3F), so the params string
            // below forms that inner page's query.
            String link = "[BASE_DIRECTORY]componentAction.jsp?selectedCompId=" + analyticsCompId + "&forward=root.jsp?mainPage=dashboard/view/loadObjectDashboardModel.jsp%3F";
            StringBuffer buffer = new StringBuffer();
            buffer.append("params=");
            buffer.append("objectType=");
            buffer.append("Host");
            buffer.append("&objectId=");
            buffer.append(id);
            buffer.append("&startTime=");
            // A missing date is sent as -1 rather than as a timestamp in milliseconds.
            buffer.append(minDate == null ? -1 : minDate.getTime());
            buffer.append("&endTime=");
            buffer.append(maxDate == null ? -1 : maxDate.getTime());
            String queryString = buffer.toString();
            // Replacing every '&' with XPLG_AMP keeps the inner parameters within the single
            // forward value instead of becoming parameters of the outer URL. For example, id h1,
            // no start date and end time 1000 gives
            // params=objectType=HostXPLG_AMPobjectId=h1XPLG_AMPstartTime=-1XPLG_AMPendTime=1000.
            queryString = ZalmerioUtil.replaceAll(queryString, "&", "XPLG_AMP");
            link += queryString;
            links[0] = link;
            Configuration.getInstance().getString("analyticsHeaderDisplayName");
            GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, null, null);
            linkWrapper.addClassName("magnifying-glass-icon");
            linkWrapper.setCustomType("link");
            // Positions match createTableMeta: the server name, then the metrics images.
            Object[] data = new Object[2];
            data[0] = name;
            data[1] = metricsWrapper;
            tableRow.setData(data);
            tableRow.setLinkWrapper(linkWrapper);
            tableRows.add(tableRow);
        }
        return tableRows;
    }

    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
    {
        return 2;
    }
}
