/*
 * Builds the HTML for the system-health views, optionally wrapped in an XML envelope, and saves
 * the settings posted from their forms. getSystemHealthContentUIResponse picks a builder from the
 * request type and the view key. Each builder appends markup to a StringBuilder held by a
 * description request and registers widget-table entries; updateUIResponse then turns the
 * collected text, chart infos and widget entries into the final response text. A
 * SystemHealthViewModel carried by the request caches repositories, per-key maps and fetched alert
 * responses, and getSystemHealthStatusByKey fills the OVERVIEW maps that the overview table reads.
 * The synchronized save methods read servlet parameters, collect problems in an ErrorModel, edit a
 * freshly loaded configuration and persist only when a value changed and no error was recorded.
 */
package zalmerio.eye.system.health.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.data.SystemAlertsRepositoryResponse;
import zalmerio.eye.system.health.SystemHealthRepository;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.SystemHealthUnitConfiguration;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.ui.alerts.SystemHealthSystemAlertsDataDescriptionRequest;
import zalmerio.eye.system.health.ui.alerts.SystemHealthSystemAlertsUIRequestFilter;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequest;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionGroupChildrenDataUIRequest;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilderFactory;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.flash.ZalmeRioChartFlashView;
import zalmerio.eye.site.ui.charts.view.js.ZalmeRioChartJSView;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionData;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionGroupDataWrapper;
import jakarta.servlet.http.HttpServletRequest;
import zalmerio.config.MailConfig;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.system.health.SystemHealthConfiguration;
import zalmerio.eye.system.health.SystemHealthPropertyConfiguration;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.monitor.SystemHealthMonitorConfiguration;
import zalmerio.eye.system.monitor.collection.SystemHealthCollectionMonitorConfiguration;
import java.util.regex.Matcher;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.system.alerts.exceptions.SystemAlertsException;
import zalmerio.eye.system.alerts.exceptions.SystemAlertsExceptionsManager;
import zalmerio.eye.system.alerts.policies.DefaultSystemAlertsPolicy;
import zalmerio.eye.system.alerts.policies.SystemAlertsPoliciesManager;
import zalmerio.eye.system.alerts.policies.SystemAlertsPolicy;
import zalmerio.eye.system.health.SystemHealthPercentage;
import zalmerio.eye.system.health.SystemHealthThresholdConfiguration;
import zalmerio.eye.system.health.SystemHealthVolume;
import zalmerio.eye.system.health.collection.SystemHealthCollectionGroupConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataVolumeRangeRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataVolumeRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionZeroDataVolumeRuleConfiguration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.system.alerts.SystemAlertsFilter;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateRequest;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateResult;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataPercentageRuleConfiguration;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;

/**
 * Has only static members. The public save and remove methods are static synchronized, so they all
 * lock the class object and run one at a time. The rendering methods take no lock and keep their
 * state in the request and its view model.
 */
public class SystemHealthViewHelper
{
    /**
     * Receives alert-fetch, chart-building and threshold-parse failures. Each of these is logged
     * and the page is still built, with an empty table, a missing chart or an "invalid" message in
     * its place.
     */
    static private final Logger log = Logger.getLogger(SystemHealthViewHelper.class);

    /**
     * Dispatches a content request and always returns a non-null response. The go-filter flag is
     * tested first, collection requests are routed by their class before any key comparison, and
     * only then are the OVERVIEW and SYSTEM_ALERTS keys checked; any other key goes to the
     * per-repository builder. The request object is changed on the way (alert counts, the
     * filter-display flag, result limits), so a caller that reuses it for another key, as the PDF
     * export does, carries those settings along.
     */
    public static SystemHealthUIResponse getSystemHealthContentUIResponse(SystemHealthUIRequest uiRequest)
    {
        String key = uiRequest.getKey();
        boolean isXml = uiRequest.isXml();
        SystemHealthUIResponse response = null;
        if (uiRequest.isGoSystemAlertsFilter())
        {
            // The configured cap, 1000 when the property is absent, becomes the number of alerts
            // fetched for the filtered table.
            int maxAlertsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("alerts.system.ui.maxAlertsToDisplay", 1000);
            uiRequest.setNumberOfAlerts(maxAlertsToDisplay);
            response = getSystemAlertsGoFilterUIResponse(uiRequest);
        }
        else if (uiRequest instanceof SystemHealthCollectionDataUIRequest)
        {
            // Collection requests get a result limit from configuration, 1000 by default, before
            // either collection path runs.
            int maxNumberOfResults = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("system.health.collection.maxNumberOfResults", 1000);
            ((SystemHealthCollectionDataUIRequest)uiRequest).setMaxNumberOfResults(maxNumberOfResults);
            // The children request is tested before the go-filter flag, so a request for a group's
            // children is never served as a filter submit.
            if (uiRequest instanceof SystemHealthCollectionGroupChildrenDataUIRequest)
            {
                response = getCollectionDataChildrenUiResponse((SystemHealthCollectionGroupChildrenDataUIRequest)uiRequest);
            }
            else if (((SystemHealthCollectionDataUIRequest)uiRequest).isGoCollectionDataFilter())
            {
                response = getCollectionDataGoFilterUIResponse(uiRequest);
            }
            else
            {
                response = getRepositoryUIResponse(uiRequest);
            }
        }
        else if (key.equals("OVERVIEW"))
        {
            response = getOverviewUIResponse(uiRequest);
        }
        else if (key.equals("SYSTEM_ALERTS"))
        {
            int maxAlertsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("alerts.system.ui.maxAlertsToDisplay", 1000);
            uiRequest.setNumberOfAlerts(maxAlertsToDisplay);
            // Setting this flag makes getSystemAlertsUIResponse keep the filter in the
            // SYSTEM_ALERTS key model, so the filter chosen on this page is reused by later loads
            // with the same model.
            uiRequest.setDisplaySystemAlertsFilter(true);
            response = getSystemAlertsUIResponse(uiRequest);
        }
        else
        {
            response = getRepositoryUIResponse(uiRequest);
        }
        // Of the builders above, only getRepositoryUIResponse can return null, which happens when
        // no repository has visible data for the key. The placeholder table then gives the page a
        // message instead of an empty body.
        if (response == null)
        {
            response = new SystemHealthUIResponse();
            StringBuilder buffer = new StringBuilder();
            buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
            buffer.append("<tr height=\"20px\">");
            buffer.append("<td class=\"SYSTEM_HEALTH_TEXT\">No system status information is available</td>");
            buffer.append("</tr>");
            buffer.append("<tr><td>&nbsp;</td></tr>");
            buffer.append("</table>");
            response.setResponseText(buffer);
        }
        if (response != null)
        {
            // Runs last because it reads the chart infos and widget-table entries that the
            // builders attached, and it replaces the response text with the final HTML or XML. The
            // response is never null at this point, so this call always runs.
            updateUIResponse(response, isXml);
        }
        return response;
    }

    /**
     * Renders the overview from the maps that getSystemHealthStatusByKey stored under the OVERVIEW
     * key model. If the model, that key model or its status map is missing, no overview rows are
     * built and no widget entries are added.
     */
    public static SystemHealthUIResponse getOverviewUIResponse(SystemHealthUIRequest uiRequest)
    {
        SystemHealthViewModel model = uiRequest.getModel();
        // A fresh description request supplies the one buffer that the status grid, the alerts
        // block and the wrapper all append to; HTML is on and XML follows the incoming request.
        SystemHealthSystemAlertsDataDescriptionRequest request = new SystemHealthSystemAlertsDataDescriptionRequest();
        request.setHtml(true);
        request.setXml(uiRequest.isXml());
        if (model != null)
        {
            HashMap<String, Object> overviewModel = model.getKeyModel("OVERVIEW");
            if (overviewModel != null)
            {
                // Unchecked casts of the three maps. Each maps a machineNameUid to a map from unit
                // key to value, as filled by getSystemHealthStatusByKey, where the status value is
                // an int[] of {status, severity}.
                HashMap<String, HashMap<String, Object>> systemHealthStatusModel = (HashMap)overviewModel.get("systemHealthStatus");
                HashMap<String, HashMap<String, Long>> lastUpdateTimeModel = (HashMap)overviewModel.get("lastUpdateTime");
                HashMap<String, HashMap<String, String>> systemHealthSummaryModel = (HashMap)overviewModel.get("systemHealthSummary");
                // Only the status map is tested. getSystemHealthStatusByKey creates all three maps
                // together, so when the status map exists the last-update and summary maps exist
                // too.
                if (systemHealthStatusModel != null)
                {
                    // The order matters: status rows first, then the alerts block, and the wrapper
                    // last. updateOverviewUIWrapper inserts the opening table tag at offset 0 and
                    // closes the table after everything appended so far.
                    updateOverviewUIStatus(request, uiRequest, systemHealthStatusModel, lastUpdateTimeModel, systemHealthSummaryModel);
                    updateOverviewSystemAlertsUI(request, uiRequest);
                    updateOverviewUIWrapper(request);
                }
            }
        }
        SystemHealthUIResponse response = new SystemHealthUIResponse();
        response.setResponseText(request.getBuffer());
        // The widget-table entries registered by each repository grid travel with the response, so
        // updateUIResponse can list them in the XML envelope.
        response.addWidgetTableDatas(request);
        return response;
    }

    /**
     * Writes one table row holding a nested table. It contains a header row, then, for each
     * repository whose three maps are all present, a machine title (only when there is more than
     * one repository) and that repository's status grid. With repositories A and B both present,
     * the output is header, A title, A grid, separator, B title, B grid. The separator depends on
     * the index, so if the first repository has no data the second still gets a separator above
     * it.
     */
    private static void updateOverviewUIStatus(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
                                               HashMap<String, HashMap<String, Object>> systemHealthStatusModel,
                                               HashMap<String, HashMap<String, Long>> lastUpdateTimeModel,
                                               HashMap<String, HashMap<String, String>> systemHealthSummaryModel)
    {
        StringBuilder buffer = request.getBuffer();
        buffer.append("<tr height=\"20px\">");
        buffer.append("<td>");
        buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        //Header
        buffer.append("<tr height=\"20px\">");
        buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\">");
        buffer.append("System Status Overview");
        buffer.append("</td>");
        buffer.append("</tr>");
        SystemHealthViewModel model = uiRequest.getModel();
        if (model != null)
        {
            //Check number of repositories
            SystemHealthRepository[] repositories = model.getRepositories();
            if (repositories != null && repositories.length > 0)
            {
                for (int i = 0; i < repositories.length; i++)
                {
                    String machineNameUid = repositories[i].getMachineNameUid();
                    HashMap<String, Object> statusMap = systemHealthStatusModel.get(machineNameUid);
                    HashMap<String, Long> lastUpdateTimeMap = lastUpdateTimeModel.get(machineNameUid);
                    HashMap<String, String> summaryMap = systemHealthSummaryModel.get(machineNameUid);
                    if (statusMap != null && lastUpdateTimeMap != null && summaryMap != null)
                    {
                        if (repositories.length > 1)
                        {
                            if (i > 0)
                            {
                                // The separator is itself a table, so it is wrapped in a row and a
                                // cell to stay valid inside the nested table.
                                updateOverviewUITablePrefix(request);
                                appendRepositorySeparatorHtml(buffer, true, true);
                                updateOverviewUITableSuffix(request);
                            }
                            // The machine title is written only when there is more than one
                            // repository, so a single-repository overview shows just its grid.
                            buffer.append("<tr height=\"20px\"><td class=\"SYSTEM_HEALTH_HEADER\">").append(machineNameUid).append("</td></tr>");
                        }
                        updateMachineOverviewUIStatus(request, uiRequest, machineNameUid, statusMap, lastUpdateTimeMap, summaryMap);
                    }
                }
            }
            else
            {
                buffer.append("<tr><td>Overview information is not available</td></tr>");
            }
        }
        else
        {
            buffer.append("<tr><td>Overview information is not available</td></tr>");
        }
        buffer.append("</table>");
        buffer.append("</td>");
        buffer.append("</tr>");
    }

    /**
     * Builds one repository's status grid. It registers a widget-table entry without a result
     * count, sets the four columns, adds one row per visible unit that has a status, converts the
     * rows into the model and renders them between a row prefix and a suffix. The header must run
     * before the body because each row array is sized from the model's column count. The widget
     * table id comes from the request's suffix, so all repository grids of one overview share the
     * same id.
     */
    private static void updateMachineOverviewUIStatus(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
                                                      String machineNameUid,
                                                      HashMap<String, Object> systemHealthStatusModel,
                                                      HashMap<String, Long> lastUpdateTimeModel,
                                                      HashMap<String, String> systemHealthSummaryModel)
    {
        String widgetTableIdSuffix = "OVERVIEW";
        if (machineNameUid != null)
        {
            widgetTableIdSuffix = widgetTableIdSuffix + "_" + machineNameUid;
        }
        SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
        widgetTableData.setWidgetTableId("widgetTable_" + uiRequest.getWidgetTableIdSuffix());
        widgetTableData.setShowNumberOfResults(false);
        request.addWidgetTableData(widgetTableData);
        GridTableModel gridTableModel = new GridTableModel();
        updateOverviewUITablePrefix(request);
        updateOverviewUITableHeader(request, gridTableModel);
        List<GridValue[]> gridTableRows = new ArrayList<>();
        updateOverviewUITableBody(request, systemHealthStatusModel, lastUpdateTimeModel, systemHealthSummaryModel, gridTableModel, gridTableRows);
        // The renderer reads rows and values from the model, not from the list, so this conversion
        // must come before rendering.
        initGridTableModelData(gridTableModel, gridTableRows);
        updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
        updateOverviewUITableSuffix(request);
    }

    private static void updateOverviewUITablePrefix(SystemHealthSystemAlertsDataDescriptionRequest request)
    {
        StringBuilder buffer = request.getBuffer();
        buffer.append("<tr>");
        buffer.append("<td>");
    }

    private static void updateOverviewUITableSuffix(SystemHealthSystemAlertsDataDescriptionRequest request)
    {
        StringBuilder buffer = request.getBuffer();
        buffer.append("</td>");
        buffer.append("</tr>");
    }

    private static void updateOverviewUITableHeader(SystemHealthSystemAlertsDataDescriptionRequest request, GridTableModel gridTableModel)
    {
        // Width strings are parsed by updateGridTableModelColumns: "220px" becomes 220, while the
        // empty Summary width fails to parse and becomes -1, which the renderer treats as no fixed
        // width.
        String[] columnNames = {"Category", "Status", "Last Updated", "Summary"};
        String[] columnWidths = {"220px", "70px", "130px", ""};
        updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
    }

    private static void updateOverviewUITableBody(SystemHealthSystemAlertsDataDescriptionRequest request,
                                                  HashMap<String, Object> systemHealthStatusModel,
                                                  HashMap<String, Long> lastUpdateTimeModel,
                                                  HashMap<String, String> systemHealthSummaryModel,
                                                  GridTableModel gridTableModel,
                                                  List<GridValue[]> gridTableRows)
    {
        // Rows follow the order of the visible unit configurations, not the order of the status
        // map. Units with no status entry for this machine are left out by the row method.
        SystemHealthUnitConfiguration[] configs = ZalmeRioSystemHealth.getInstance().getAllVisibleUnitsConfigs();
        for (int i = 0; i < configs.length; i++)
        {
            updateOverviewUITableRow(request, configs[i], i, systemHealthStatusModel, lastUpdateTimeModel, systemHealthSummaryModel, gridTableModel, gridTableRows);
        }
    }

    private static void updateOverviewUITableRow(SystemHealthSystemAlertsDataDescriptionRequest request,
                                                 SystemHealthUnitConfiguration config, int index,
                                                 HashMap<String, Object> systemHealthStatusModel,
                                                 HashMap<String, Long> lastUpdateTimeModel,
                                                 HashMap<String, String> systemHealthSummaryModel,
                                                 GridTableModel gridTableModel,
                                                 List<GridValue[]> gridTableRows)
    {
        String key = config.getKey();
        // The stored array is {status, severity}, as built in getSystemHealthStatusByKey. The
        // overview shows only index 1, the severity, both as the Status text and as its color.
        int[] systemHealthStatus = (int[])systemHealthStatusModel.get(key);
        if (systemHealthStatus == null)
        {
            return;
        }
        int severity = systemHealthStatus[1];
        // -1 marks an unknown time and is displayed as "N/A"; any stored Long replaces it.
        long lastUpdateTime = -1;
        if (lastUpdateTimeModel != null)
        {
            Object o = lastUpdateTimeModel.get(key);
            if (o != null)
            {
                lastUpdateTime = (Long)o;
            }
        }
        String summary = systemHealthSummaryModel.get(key);
        if (summary == null)
        {
            summary = "";
        }
        // strings and styles are parallel arrays sized to the four columns. Only index 1, Status,
        // gets a style: a color c returned by getSeverityHtmlColor gives the style "color:c;". The
        // post-increment fills indexes 0 to 3 in column order: Category, Status, Last Updated,
        // Summary.
        String[] strings = new String[gridTableModel.getColumnsCount()];
        String[] styles = new String[gridTableModel.getColumnsCount()];
        int i = 0;
        strings[i++] = config.getDisplayName(); //Category
        String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(severity, false);
        styles[i] = "color:" + severityColor + ";";
        strings[i++] = SystemHealthStatus.getSeverityAsString(severity); //Status
        strings[i++] = (lastUpdateTime == -1) ? "N/A" : DateUtil.formatDate(lastUpdateTime); //Last updated
        // An empty summary becomes a non-breaking space, the same value addGridTableModelRow would
        // substitute for an empty string.
        strings[i++] = (summary.length() == 0) ? "&nbsp;" : summary; //Summary
        addGridTableModelRow(gridTableRows, strings, styles);
    }

    /**
     * Appends the latest alerts below the status grid. The request's alert count is overwritten
     * with the overview cap, 50 by default, and the call goes through getSystemAlertsUIResponse
     * with the key still OVERVIEW. The fetched response is therefore cached in the OVERVIEW key
     * model under "systemAlertsResponse_OVERVIEW". Only the alerts HTML is copied into the
     * overview buffer; the widget-table entries of that alerts response are not added to the
     * overview request.
     */
    private static void updateOverviewSystemAlertsUI(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest)
    {
        int maxAlertsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("alerts.system.ui.overview.maxAlertsToDisplay", 50);
        uiRequest.setNumberOfAlerts(maxAlertsToDisplay);
        SystemHealthUIResponse uiResponse = getSystemAlertsUIResponse(uiRequest);
        if (uiResponse != null)
        {
            StringBuilder responseText = uiResponse.getResponseText();
            if (responseText != null)
            {
                StringBuilder buffer = request.getBuffer();
                if (buffer != null)
                {
                    // A spacer row comes first, then the alerts block inside its own cell of the
                    // overview table.
                    buffer.append("<tr heigt=\"20px\">");
                    buffer.append("<td>&nbsp;</td>");
                    buffer.append("</tr>");
                    buffer.append("<tr>");
                    buffer.append("<td>");
                    buffer.append(responseText);
                    buffer.append("</td>");
                    buffer.append("</tr>");
                }
            }
        }
    }

    /**
     * Inserting at offset 0 after all rows are appended turns the sequence of row fragments into a
     * single full-width table.
     */
    private static void updateOverviewUIWrapper(SystemHealthSystemAlertsDataDescriptionRequest request)
    {
        StringBuilder buffer = request.getBuffer();
        buffer.insert(0, "<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        buffer.append("</table>");
    }

    /**
     * Builds the alerts block: a header, an optional filter bar and the grid. When the filter bar
     * is shown, the first call stores the request's filter in the SYSTEM_ALERTS key model, and
     * later calls replace the request's filter with that stored object, so the stored filter wins.
     * The fetched response is cached per key as "systemAlertsResponse_" plus the key. A later call
     * with the same model and key reuses it whatever the count or filter, until the go-filter path
     * overwrites it.
     */
    public static SystemHealthUIResponse getSystemAlertsUIResponse(SystemHealthUIRequest uiRequest)
    {
        SystemAlertsRepositoryResponse systemAlertsResponse = null;
        SystemHealthViewModel model = uiRequest.getModel();
        HashMap<String, Object> systemAlertsModel = null;
        if (uiRequest.isDisplaySystemAlertsFilter() && model != null)
        {
            systemAlertsModel = model.getKeyModel("SYSTEM_ALERTS");
            if (systemAlertsModel == null)
            {
                systemAlertsModel = new HashMap<String, Object>();
                model.addKeyModel("SYSTEM_ALERTS", systemAlertsModel);
            }
            SystemHealthSystemAlertsUIRequestFilter cachedSystemAlertsFilter = (SystemHealthSystemAlertsUIRequestFilter)systemAlertsModel.get("systemAlertsFilter");
            if (cachedSystemAlertsFilter == null)
            {
                systemAlertsModel.put("systemAlertsFilter", uiRequest.getSystemAlertsFilter());
            }
            else
            {
                uiRequest.setSystemAlertsFilter(cachedSystemAlertsFilter);
            }
        }
        String key = uiRequest.getKey();
        if (uiRequest.getSystemAlertsFilter() != null)
        {
            HashSet<Integer> alertTypes = uiRequest.getSystemAlertsFilter().getAlertTypes();
            // An empty type set is filled from the unit configuration of the current key. The set
            // is written back into the filter object itself, which may be the one stored in the
            // key model, so later calls find the types already present.
            if (alertTypes == null || alertTypes.size() == 0)
            {
                if (key != null)
                {
                    alertTypes = ZalmeRioSystemHealth.getInstance().getUnitConfigAlertTypes(key);
                    uiRequest.getSystemAlertsFilter().setAlertTypes(alertTypes);
                }
            }
        }
        if (model != null)
        {
            // The lookup switches to the map of the current key. This is the same map as above
            // only when the key is SYSTEM_ALERTS; for the overview or a unit key the response is
            // cached in that key's own map.
            systemAlertsModel = model.getKeyModel(key);
            if (systemAlertsModel != null)
            {
                systemAlertsResponse = (SystemAlertsRepositoryResponse)systemAlertsModel.get("systemAlertsResponse_" + key);
            }
        }
        if (systemAlertsResponse == null)
        {
            try
            {
                // The second argument is false here, as it is in
                // getSystemAlertsGoFilterUIResponse, where the same argument is named remotely. A
                // thrown exception is logged and leaves the response null, which renders as the
                // "No system alerts were found" row.
                systemAlertsResponse = SystemAlertsManager.getInstance().getLatestAlerts(uiRequest.getNumberOfAlerts(), false, uiRequest.getSystemAlertsFilter());
            }
            catch (Exception e)
            {
                log.error("Failed to  get latest system alerts", e);
            }
            // Only a non-null response is cached, so a failed fetch is retried on the next call.
            if (systemAlertsResponse != null)
            {
                if ((model != null))
                {
                    if (systemAlertsModel == null)
                    {
                        systemAlertsModel = new HashMap<String, Object>();
                        model.addKeyModel(key, systemAlertsModel);
                    }
                    systemAlertsModel.put("systemAlertsResponse_" + key, systemAlertsResponse);
                }
            }
        }
        SystemHealthSystemAlertsDataDescriptionRequest request = new SystemHealthSystemAlertsDataDescriptionRequest();
        request.setHtml(true);
        request.setXml(uiRequest.isXml());
        request.setSystemAlertsTitle(uiRequest.getSystemAlertsTitle());
        request.setSystemAlertsTitleDescription(uiRequest.getSystemAlertsTitleDescription());
        request.setSystemAlertsResponse(systemAlertsResponse);
        // Header, then table, then wrapper. The wrapper must be last because it inserts the
        // opening table tag before everything already in the buffer.
        updateSystemAlertsUIHeader(request, uiRequest);
        updateSystemAlertsUITable(request, uiRequest);
        updateSystemAlertsUIWrapper(request);
        SystemHealthUIResponse response = new SystemHealthUIResponse();
        response.setResponseText(request.getBuffer());
        response.addWidgetTableDatas(request);
        return response;
    }

    /**
     * Writes up to three rows: the title with its icon, the title description, and the filter bar.
     * The icon path uses the base directory, or the base URL when exporting to PDF, the same
     * switch the image and stylesheet paths elsewhere in this class make. The description is shown
     * when its flag is set or when exporting, and the filter bar only when its flag is set and the
     * output is not an export.
     */
    private static void updateSystemAlertsUIHeader(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest)
    {
        StringBuilder buffer = request.getBuffer();
        if (uiRequest.isDisplaySystemAlertsTitle())
        {
            buffer.append("<tr height=\"20px\">");
            buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\">");
            String baseDirectory = uiRequest.getBaseDirectory();
            if (uiRequest.isExportToPDF())
            {
                baseDirectory = uiRequest.getBaseUrl();
            }
            buffer.append("<img src=\"").append(baseDirectory).append("images/systemhealth/systemAlertsTableIcon.png").append("\" border=\"0\">&nbsp;");
            buffer.append(request.getSystemAlertsTitle());
            buffer.append("</td>");
            buffer.append("</tr>");
        }
        String titleDescription = request.getSystemAlertsTitleDescription();
        if (titleDescription != null && titleDescription.length() > 0)
        {
            if (uiRequest.isDisplaySystemAlertsTitleDescription() || uiRequest.isExportToPDF())
            {
                if (uiRequest.isDisplaySystemAlertsTimeStr())
                {
                    if (uiRequest.getSystemAlertsFilter() != null && uiRequest.getSystemAlertsFilter().getDateFilterStr() != null)
                    {
                        // Appends the start of the filter window. If getTimeInterval returns
                        // 3600000 for the date filter string, the text gains " (from T)", where T
                        // is the formatted time one hour before now. A result of -1 adds nothing.
                        long timeInterval = DateUtil.getTimeInterval(uiRequest.getSystemAlertsFilter().getDateFilterStr());
                        if (timeInterval != -1)
                        {
                            titleDescription += " (from " + DateUtil.formatDate((System.currentTimeMillis() - timeInterval)) + ")";
                        }
                    }
                }
                buffer.append("<tr>");
                buffer.append("<td>");
                buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
                buffer.append("<tr height=\"20px\">");
                buffer.append("<td class=\"SYSTEM_HEALTH_TEXT\">" + titleDescription + "</td>");
                buffer.append("<td>&nbsp;</td>");
                buffer.append("</tr>");
                buffer.append("</table>");
                buffer.append("</td>");
                buffer.append("</tr>");
            }
        }
        if (uiRequest.isDisplaySystemAlertsFilter() && !uiRequest.isExportToPDF())
        {
            updateSystemAlertsUIHeaderFilter(request, uiRequest);
        }
    }


    /**
     * Builds the filter bar as one row of cells in a fixed order: date, level, type, positive
     * type, a 110px spacer, the subject text box and the Go button. Each list cell carries a
     * hidden input with the current value, a label and a link that calls
     * openSystemHealthAlertsFilterList with the view key and the ids of its position cell, hidden
     * input and label. The Go cells call goSystemAlertsFilter with the key. No bar is written when
     * the request has no filter.
     */
    private static void updateSystemAlertsUIHeaderFilter(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        SystemHealthSystemAlertsUIRequestFilter systemAlertsFilter = uiRequest.getSystemAlertsFilter();
        if (systemAlertsFilter == null) {
            return;
        }
        StringBuilder buffer = request.getBuffer();
        buffer.append("<tr height=\"40px\">");
        buffer.append("<td>");
        buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        buffer.append("<tr height=\"20px\">");

        // The first column is The Date filter
        String dateFilterStr = systemAlertsFilter.getDateFilterStr();
        // The date cell appears only when the filter has a date, both properties are set and their
        // comma lists have equal length. With dateFilters "a,b,c", dateFiltersNames "A,B,C" and
        // the filter value "b", the label is "B". The lists are matched by position, which is why
        // lists of unequal length skip the cell.
        if ((dateFilterStr != null) && (dateFilterStr.length() > 0)) {
            // The date filters and their display names are read from the configuration
            String dateFilters = Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.ui.dateFilters");
            String dateFiltersNames = Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.ui.dateFiltersNames");
            if ((dateFilters != null) && (dateFilters.length() > 0) && (dateFiltersNames != null)) {
                String[] dateFiltersArr = dateFilters.split(",");
                String[] dateFiltersNamesArr = dateFiltersNames.split(",");
                if (dateFiltersArr.length==dateFiltersNamesArr.length) {
                    String dateFilterText = null;
                    for (int i=0; i<dateFiltersArr.length; i++) {
                        if (dateFilterStr.equals(dateFiltersArr[i])) {
                            dateFilterText = dateFiltersNamesArr[i];
                            break;
                        }
                    }
                    updateSystemAlertsUIHeaderFilterEntry(request, uiRequest, "list", "filter_dateFilterStr", dateFilterStr, "systemAlertsDateFilterListPositionRef", "140px", "systemAlertsDateFilterText", dateFilterText, "systemAlertsDateFilterListLink", "javascript:openSystemHealthAlertsFilterList('"+uiRequest.getKey()+"', 'systemAlertsDateFilterListPositionRef', 'dateFilter', 'filter_dateFilterStr', 'systemAlertsDateFilterText')");
                }
            }
        }

        // Next is the level
        int level = systemAlertsFilter.getLevel();
        // The label is set only when the level is one of SYSTEM_ALERT_LEVELS; the hidden field
        // always receives the level as a string.
        int[] levels = SystemAlertsManager.SYSTEM_ALERT_LEVELS;
        String levelText = null;
        for (int i=0; i<levels.length; i++) {
            if (level == levels[i]) {
                levelText = SystemAlertsManager.getAlertLevelDisplayString(level);
                break;
            }
        }
        updateSystemAlertsUIHeaderFilterEntry(request, uiRequest, "list", "filter_level", String.valueOf(level), "systemAlertsLevelListPositionRef", "90px", "systemAlertsLevelText", levelText, "systemAlertsLevelListLink", "javascript:openSystemHealthAlertsFilterList('"+uiRequest.getKey()+"', 'systemAlertsLevelListPositionRef', 'level', 'filter_level', 'systemAlertsLevelText')");

        // Next is the type
        HashSet<Integer> alertTypes = systemAlertsFilter.getAlertTypes();
        // The type label starts as the display string of -1 and is replaced by the first entry of
        // SYSTEM_ALERT_TYPES that the filter contains. Because the array order decides, a filter
        // holding several types shows only one of them. With types {5, 2} and an array ordered 1,
        // 2, 3, 5, the cell shows type 2 and the hidden field holds "2".
        int[] types = SystemAlertsManager.SystemAlertsTypes.SYSTEM_ALERT_TYPES;
        int type = -1;
        String typeText = SystemAlertsManager.getAlertTypeDisplayString(type);
        if ((alertTypes != null) && (alertTypes.size()>0)) {
            for (int i=0; i<types.length; i++) {
                if (alertTypes.contains(types[i])) {
                    type = types[i];
                    typeText = SystemAlertsManager.getAlertTypeDisplayString(type);
                    break;
                }
            }
        }
        updateSystemAlertsUIHeaderFilterEntry(request, uiRequest, "list", "filter_type", String.valueOf(type), "systemAlertsTypeListPositionRef", "150px", "systemAlertsTypeText", typeText, "systemAlertsTypeListLink", "javascript:openSystemHealthAlertsFilterList('"+uiRequest.getKey()+"', 'systemAlertsTypeListPositionRef', 'type', 'filter_type', 'systemAlertsTypeText')");

        // Next is the positiveType
        int positiveType = systemAlertsFilter.getPositiveType();
        // Same lookup as for the level: the label is filled only for a value listed in
        // SYSTEM_ALERT_POSITIVE_TYPES.
        int[] positiveTypes = SystemAlertsManager.SYSTEM_ALERT_POSITIVE_TYPES;
        String positiveTypeText = null;
        for (int i=0; i<positiveTypes.length; i++) {
            if (positiveType == positiveTypes[i]) {
                positiveTypeText = SystemAlertsManager.getAlertPositiveTypeDisplayString(positiveType);
                break;
            }
        }
        updateSystemAlertsUIHeaderFilterEntry(request, uiRequest, "list", "filter_positiveType", String.valueOf(positiveType), "systemAlertsPositiveTypeListPositionRef", "80px", "systemAlertsPositiveTypeText", positiveTypeText, "systemAlertsPositiveTypeListLink", "javascript:openSystemHealthAlertsFilterList('"+uiRequest.getKey()+"', 'systemAlertsPositiveTypeListPositionRef', 'positiveType', 'filter_positiveType', 'systemAlertsPositiveTypeText')");

        // Next is just a separator
        updateSystemAlertsUIHeaderFilterEntry(request, uiRequest, "blank", "filter_blank0", "", "", "110px", "", "", "", "");

        // Next is the subject
        String subject = systemAlertsFilter.getSubject();
        // A missing subject becomes an empty string, so the text box stays empty instead of
        // showing the text "null" that StringBuilder.append writes for a null string.
        if (subject==null) {
            subject = "";
        }
        updateSystemAlertsUIHeaderFilterEntry(request, uiRequest, "text", "filter_subject", subject, "systemAlertsSubjectTextPositionRef", "", "systemAlertsSubjectText", subject, "", "");

        // Last is just the GO button
        buffer.append("<td id=\"goFilterButton\" class=\"SYSTEM_HEALTH_SMALL_BUTTON_OUTER_CELL\" style=\"width:60px; padding-left:10px;\">");
        buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        buffer.append("<tr>");
        buffer.append("<td id=\"goFilterButtonLeft\" class=\"SYSTEM_HEALTH_SMALL_BUTTON_CELL SYSTEM_HEALTH_SMALL_BUTTON_LEFT_CELL_BLUE\" onClick=\"javascript:goSystemAlertsFilter('").append(uiRequest.getKey()).append("')\"></td>");
        buffer.append("<td id=\"goFilterButtonCenter\" class=\"SYSTEM_HEALTH_SMALL_BUTTON_CELL SYSTEM_HEALTH_SMALL_BUTTON_CENTER_CELL_BLUE\" onClick=\"javascript:goSystemAlertsFilter('").append(uiRequest.getKey()).append("')\" onMouseOver=\"javascript:onButtonOver('goFilterButton', 'true', 'BLUE', 'SMALL')\" onMouseOut=\"javascript:if(!document.all){onButtonOver('goFilterButton', 'false', 'BLUE', 'SMALL')}\" onMouseLeave=\"javascript:onButtonOver('goFilterButton', 'false', 'BLUE', 'SMALL')\">Go</td>");
        buffer.append("<td id=\"goFilterButtonRight\" class=\"SYSTEM_HEALTH_SMALL_BUTTON_CELL SYSTEM_HEALTH_SMALL_BUTTON_RIGHT_CELL_BLUE\" onClick=\"javascript:goSystemAlertsFilter('").append(uiRequest.getKey()).append("')\"></td>");

        buffer.append("</tr>");
        buffer.append("</table>");
        buffer.append("</td>");

        buffer.append("</tr>");
        buffer.append("</table>");
        buffer.append("</td>");
        buffer.append("</tr>");
    }

    /**
     * Writes one filter cell whose content depends on filterType. "blank" gives an empty cell,
     * "list" a hidden input plus a clickable label and arrow, "text" a visible text input, and any
     * other type an empty inner table. The cell's id is positionRefId, which the list actions pass
     * to openSystemHealthAlertsFilterList, and its width is positionRefWidth.
     */
    private static void updateSystemAlertsUIHeaderFilterEntry(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest, String filterType, String hiddenFieldId, String hiddenFieldValue, String positionRefId, String positionRefWidth, String labelId, String labelText, String listLinkId, String listLinkAction) {
        StringBuilder buffer = request.getBuffer();
        buffer.append("<td id=\"").append(positionRefId).append("\" style=\"width:").append(positionRefWidth).append("; padding-left:1px;\">");

        // If this is just blank
        if (filterType.equals("blank")) {
            buffer.append("&nbsp;");
        } else {
            // The field value may come from user input, so it is escaped for the HTML attribute
            String escapedFieldValue = hiddenFieldValue == null ? null : hiddenFieldValue.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
            buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
            buffer.append("<tr>");

            // If this is a list
            if (filterType.equals("list")) {
                buffer.append("<input type=\"hidden\" id=\"").append(hiddenFieldId).append("\" name=\"").append(hiddenFieldId).append("\" value=\"").append(escapedFieldValue).append("\">");
                buffer.append("<td class=\"SYSTEM_HEALTH_DROP_DOWN_LEFT_CELL\"></td>");
                // The same JavaScript action serves as the onClick of the center cell and as the
                // href of the arrow link, so both open the same list.
                buffer.append("<td class=\"SYSTEM_HEALTH_DROP_DOWN_CENTER_CELL\" style=\"cursor:pointer;\" onClick=\"").append(listLinkAction).append("\">");
                buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                buffer.append("<tr>");
                buffer.append("<td id=\"").append(labelId).append("\" class=\"SYSTEM_HEALTH_RIGHT_DIV_SYSTEM_ALERTS_FILTER_CELL_TEXT\" style=\"padding-left:5px;\"><nobr>").append(labelText).append("</nobr></td>");
                buffer.append("<td style=\"width:8px; padding-right:5px;\">");
                buffer.append("<a id=\"").append(listLinkId).append("\" href=\"").append(listLinkAction).append("\">");
                String baseDirectory = uiRequest.getBaseDirectory();
                if (uiRequest.isExportToPDF()) {
                    baseDirectory = uiRequest.getBaseUrl();
                }
                // The arrow image follows the same base-directory or base-URL rule as the header
                // icon.
                buffer.append("<img border=\"0\" src=\"").append(baseDirectory).append("images/systemhealth/dropDownArrowDark.png\" style=\"vertical-align:middle\" />");
                buffer.append("</a>");
                buffer.append("</td>");
                buffer.append("</tr>");
                buffer.append("</table>");
                buffer.append("</td>");
                buffer.append("<td class=\"SYSTEM_HEALTH_DROP_DOWN_RIGHT_CELL\"></td>");
            } else if (filterType.equals("text")) {
                buffer.append("<td class=\"SYSTEM_HEALTH_DROP_DOWN_LEFT_CELL\"></td>");
                buffer.append("<td class=\"SYSTEM_HEALTH_DROP_DOWN_CENTER_CELL\">");
                buffer.append("<input type=\"text\" style=\"width:100%\" id=\"").append(hiddenFieldId).append("\" name=\"").append(hiddenFieldId).append("\" value=\"").append(escapedFieldValue).append("\">");
                buffer.append("</td>");
                buffer.append("<td class=\"SYSTEM_HEALTH_DROP_DOWN_RIGHT_CELL\"></td>");
            }

            buffer.append("</tr>");
            buffer.append("</table>");
        }
        buffer.append("</td>");
    }

    /**
     * Wraps the grid in a table with the id systemAlertsTableBody.
     * getSystemAlertsGoFilterUIResponse returns only what updateSystemAlertsUITable0 writes,
     * without this wrapper.
     */
    private static void updateSystemAlertsUITable(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        StringBuilder buffer = request.getBuffer();
        buffer.append("<tr height=\"20px\">");
        buffer.append("<td>");
        buffer.append("<table id=\"systemAlertsTableBody\" border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        updateSystemAlertsUITable0(request, uiRequest);
        buffer.append("</table>");
        buffer.append("</td>");
        buffer.append("</tr>");
    }

    /**
     * With alerts, registers a widget-table entry that shows a result count in "Alert"/"Alerts"
     * text and renders one row per alert. Without a response or without alerts, it renders a
     * single "No system alerts were found" row with colspan 7, the width of the web header (the
     * PDF header has six columns). In that case its widget-table entry is built but not added to
     * the request. A response that reports alerts but returns a null list writes nothing at all.
     */
    private static void updateSystemAlertsUITable0(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        SystemAlertsRepositoryResponse systemAlertsResponse = request.getSystemAlertsResponse();
         GridTableModel gridTableModel = new GridTableModel();
        if ((systemAlertsResponse != null) && systemAlertsResponse.hasAlerts()) {
            List<SystemAlert> systemAlerts = systemAlertsResponse.getSystemAlerts();
            if (systemAlerts == null) {
                return;
            }
            String widgetTableIdSuffix = uiRequest.getMachineNameUid();
            widgetTableIdSuffix = System.currentTimeMillis()+"_systemAlerts_"+ZalmerioUtil.replaceAll(widgetTableIdSuffix, ".", "_");

            SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
            // The table id is built from the request's suffix, which
            // updateRepositoryDataSystemAlertsHtml sets to systemAlerts_ plus the machine name on
            // unit pages; the web renderer derives its table id from the same suffix.
            widgetTableData.setWidgetTableId("widgetTable_"+uiRequest.getWidgetTableIdSuffix());
            widgetTableData.setShowNumberOfResults(true);
            widgetTableData.setResultsPluralText("Alerts");
            widgetTableData.setResultsSingularText("Alert");
            request.addWidgetTableData(widgetTableData);

           updateSystemAlertsUITablePrefix(request);
           updateSystemAlertsUITableHeader(request, uiRequest, gridTableModel);
           List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
           updateSystemAlertsUITableBody(request, uiRequest, systemAlerts, gridTableModel, gridTableRows);
           initGridTableModelData(gridTableModel, gridTableRows);
           updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
           updateSystemAlertsUITableSuffix(request);

        } else {
           String widgetTableIdSuffix = uiRequest.getMachineNameUid();
           widgetTableIdSuffix = System.currentTimeMillis()+"_systemAlerts_"+ZalmerioUtil.replaceAll(widgetTableIdSuffix, ".", "_");

           SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
           widgetTableData.setWidgetTableId("widgetTable_"+uiRequest.getWidgetTableIdSuffix());
           widgetTableData.setShowNumberOfResults(false);

           updateSystemAlertsUITablePrefix(request);
           updateSystemAlertsUITableHeader(request, uiRequest, gridTableModel);

            List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
            String[] strings = {"No system alerts were found"};
            String[] styles = {"text-align:center;"};
            String[] colSpans = {"7"};
            addGridTableModelRow(gridTableRows, strings, styles, colSpans);
            initGridTableModelData(gridTableModel, gridTableRows);

           updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
           updateSystemAlertsUITableSuffix(request);
        }
    }

    private static void updateSystemAlertsUITablePrefix(SystemHealthSystemAlertsDataDescriptionRequest request) {
        StringBuilder buffer = request.getBuffer();
        buffer.append("<tr>");
        buffer.append("<td>");
    }

    private static void updateSystemAlertsUITableSuffix(SystemHealthSystemAlertsDataDescriptionRequest request) {
        StringBuilder buffer = request.getBuffer();
        buffer.append("</td>");
        buffer.append("</tr>");
    }

    /**
     * The PDF variant drops the last column, which holds the details and exception links. The row
     * builder fills exactly as many cells as the header has columns, six or seven.
     */
    private static void updateSystemAlertsUITableHeader(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel) {
        if (uiRequest.isExportToPDF()) {
            String[] columnNames = {"Time", "Level", "Source", "Type", "Instance", "Subject"};
            String[] columnWidths = {"120px", "70px", "130px", "60px", "90px", ""};
            updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
        } else {
            String[] columnNames = {"Time", "Level", "Source", "Type", "Instance", "Subject", "&nbsp;"};
            String[] columnWidths = {"120px", "70px", "130px", "60px", "90px", "", "50px"};
            updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
        }
    }

    /**
     * The loop index is passed on so that every element id in a row, such as
     * systemAlertDetailsLink_3, is unique within the table.
     */
    private static void updateSystemAlertsUITableBody(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest, List<SystemAlert> systemAlerts, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
        SystemAlertsManager systemAlertsManager = SystemAlertsManager.getInstance();
        for (int i=0; i<systemAlerts.size(); i++) {
            updateSystemAlertsUITableRow(request, uiRequest, systemAlerts.get(i), i, systemAlertsManager, gridTableModel, gridTableRows);
        }
    }

	private static String escapeJsString(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ' || c == '.' || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Fills one alert row. The column labels do not match the getters one to one: "Source"
	 * receives the alert type's display string, "Type" receives the positive or negative label,
	 * and "Instance" receives the machine name. Outside PDF export a seventh cell holds an HTML
	 * table of action links. In an export the strings array has six entries, and the index stops
	 * at six.
	 */
	private static void updateSystemAlertsUITableRow(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest, SystemAlert systemAlert,
			int index, SystemAlertsManager systemAlertsManager, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {

		String[] strings = new String[gridTableModel.getColumnsCount()];
		String[] styles = new String[gridTableModel.getColumnsCount()];
		int i = 0;
		strings[i++] = DateUtil.formatDate(systemAlert.getCreatedTimestamp());
		strings[i++] = SystemAlertsManager.getAlertLevelDisplayString(systemAlert.getLevel());
		strings[i++] = SystemAlertsManager.getAlertTypeDisplayString(systemAlert.getType());

		// The positive flag is mapped to 1 or 0 and then to a label. styles[i] is set before the
		// increment so that the green (#05c700) or red (#ff0000) color lands on the same column as
		// that label.
		int positiveType = systemAlert.isPositive() ? 1 : 0;
		String alertPositiveTypeDisplayString = SystemAlertsManager.getAlertPositiveTypeDisplayString(positiveType);
		styles[i] = "color:" + (systemAlert.isPositive() ? "#05c700" : "#ff0000");
		strings[i++] = alertPositiveTypeDisplayString;
		strings[i++] = systemAlert.getMachineNameUid();
		strings[i++] = systemAlert.getSubject();

		if (!uiRequest.isExportToPDF()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
			buffer.append("<tr>");
			// Only the non-export branch reaches this point, so the base directory is used without
			// switching to the base URL.
			String baseDirectory = uiRequest.getBaseDirectory();
			{
				buffer.append("<td id=\"systemAlertDetailsLink_").append(index).append("\" style=\"vertical-align:middle; text-align:center; border:none; height:17px;\">");
				// The id goes through escapeJsString because it is placed inside a quoted
				// JavaScript argument within the href attribute.
				buffer.append("<a href=\"javascript:showAlertDetails({alertId:'").append(escapeJsString(systemAlert.getId())).append("'})\">");
				buffer.append("<img src=\"").append(baseDirectory).append("images/systemhealth/alertDetails.png\" border=\"0\"");
				buffer.append(" onMouseOver=\"javascript:onHelpIndicatorOver('systemAlertDetailsLink_").append(index).append("', 'true', 'Alert Details',");
				buffer.append(" 'View the details of this alert')\"");
				buffer.append(" onMouseOut=\"javascript:if(!document.all){onHelpIndicatorOver('systemAlertDetailsLink_").append(index).append("', 'false')}\"");
				buffer.append(" onMouseLeave=\"javascript:onHelpIndicatorOver('systemAlertDetailsLink_").append(index).append("', 'false')\"");
				buffer.append(" /></a>");
				buffer.append("</td>");
			}

			// The exception links appear only for users who hold the editSystemHealth permission;
			// other users see only the details icon.
			boolean allowIgnoreAlertAction = true;

			if (!WebSecurityManager.getInstance().isHavePermission(uiRequest.getUserContext(), "editSystemHealth")) {
				allowIgnoreAlertAction = false;
			}

			if (allowIgnoreAlertAction) {
				buffer.append("<td style=\"width:22px; height:14px; border:none;\">");
				{
					buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
					buffer.append("<tr>");
					{
						// Both the add link and the remove link are always written, and one of
						// them is hidden with display:none according to shouldIgnoreAlert. The
						// client can then swap them by their ids, which ignoreAlertAction receives
						// as addLinkId and removeLinkId.
						boolean isAlertIgnored = systemAlertsManager.shouldIgnoreAlert(systemAlert.getType(), systemAlert.getKey());

						String addLinkDisplay = isAlertIgnored ? "none" : "";
						String removeLinkDisplay = isAlertIgnored ? "" : "none";

						buffer.append("<td id=\"systemAlertExceptionAddLink_").append(index).append("\" style=\"vertical-align:middle; border:none; height:14px; display:")
								.append(addLinkDisplay).append(";\">");
						// Each value placed in the ignoreAlertAction object literal goes through
						// escapeJsString, since category, type, key and subject come from the
						// alert or the request.
						buffer.append("<a href=\"javascript:ignoreAlertAction({category:'").append(escapeJsString(uiRequest.getKey())).append("',");
						buffer.append(" action: 'add', type: '").append(escapeJsString(systemAlert.getType())).append("',");
						buffer.append(" key: '").append(escapeJsString(systemAlert.getKey())).append("',");
						buffer.append(" description: '").append(escapeJsString(systemAlert.getSubject())).append("',");
						buffer.append(" addLinkId: 'systemAlertExceptionAddLink_").append(index).append("',");
						buffer.append(" removeLinkId: 'systemAlertExceptionRemoveLink_").append(index).append("'");
						buffer.append("})\">");
						buffer.append("<img src=\"").append(baseDirectory).append("images/systemhealth/addException.png\" border=\"0\"");
						buffer.append(" onMouseOver=\"javascript:onHelpIndicatorOver('systemAlertExceptionAddLink_").append(index).append("', 'true', 'Add Exception',");
						buffer.append(" 'Add an exception on this alert in order to hide it in the future')\"");
						buffer.append(" onMouseOut=\"javascript:if(!document.all){onHelpIndicatorOver('systemAlertExceptionAddLink_").append(index).append("', 'false')}\"");
						buffer.append(" onMouseLeave=\"javascript:onHelpIndicatorOver('systemAlertExceptionAddLink_").append(index).append("', 'false')\"");
						buffer.append(" /></a>");
						buffer.append("</td>");

						buffer.append("<td id=\"systemAlertExceptionRemoveLink_").append(index).append("\" style=\"vertical-align:middle; border:none; height:14px; display:")
								.append(removeLinkDisplay).append(";\">");
						buffer.append("<a href=\"javascript:ignoreAlertAction({category:'").append(escapeJsString(uiRequest.getKey())).append("',");
						buffer.append(" action: 'remove', type: '").append(escapeJsString(systemAlert.getType())).append("',");
						buffer.append(" key: '").append(escapeJsString(systemAlert.getKey())).append("',");
						buffer.append(" addLinkId: 'systemAlertExceptionAddLink_").append(index).append("',");
						buffer.append(" removeLinkId: 'systemAlertExceptionRemoveLink_").append(index).append("'");
						buffer.append("})\">");
						buffer.append("<img src=\"").append(baseDirectory).append("images/systemhealth/removeException.png\" border=\"0\"");
						buffer.append(" onMouseOver=\"javascript:onHelpIndicatorOver('systemAlertExceptionRemoveLink_").append(index).append("', 'true', 'Remove Exception',");
						// The Java literal \\' becomes \' in the output, which escapes the quote
						// inside the single-quoted JavaScript string of the tooltip.
						buffer.append(" 'Undo the \\'Add Exception\\' operation')\"");
						buffer.append(" onMouseOut=\"javascript:if(!document.all){onHelpIndicatorOver('systemAlertExceptionRemoveLink_").append(index).append("', 'false')}\"");
						buffer.append(" onMouseLeave=\"javascript:onHelpIndicatorOver('systemAlertExceptionRemoveLink_").append(index).append("', 'false')\"");
						buffer.append(" /></a>");
						buffer.append("</td>");
					}
					buffer.append("</tr>");
					buffer.append("</table>");
				}
				buffer.append("</td>");
			}

			buffer.append("</tr>");
			buffer.append("</table>");

			// The action table becomes the seventh string. This cell has no style, so whether the
			// renderer escapes it depends on the column's isHTML flag.
			strings[i++] = buffer.toString();
		}
		// Add the created row to the Data Table Model Rows which include all
		// data to be displayed to the User
		addGridTableModelRow(gridTableRows, strings, styles);
	}

	/**
	 * Same wrapping step as updateOverviewUIWrapper: the opening tag is inserted before all rows
	 * written so far.
	 */
	private static void updateSystemAlertsUIWrapper(SystemHealthSystemAlertsDataDescriptionRequest request) {

		StringBuilder buffer = request.getBuffer();

		// html
		buffer.insert(0, "<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		buffer.append("</table>");
	}

	/**
	 * Serves a Go click on the alerts filter. It always queries alerts with the request's own
	 * filter, not the one stored in the SYSTEM_ALERTS key model, and returns only the grid, with
	 * no title or filter bar. The result is stored under "systemAlertsResponse_" plus the key even
	 * when it is null. A null entry reads as absent, so the next full render fetches again, while
	 * a non-null entry is what that render shows.
	 */
	private static SystemHealthUIResponse getSystemAlertsGoFilterUIResponse(SystemHealthUIRequest uiRequest) {

		SystemAlertsRepositoryResponse systemAlertsResponse = null;
		SystemHealthViewModel model = uiRequest.getModel();
		HashMap<String, Object> systemAlertsModel = null;
		String key = uiRequest.getKey();

		if (model != null) {
			systemAlertsModel = model.getKeyModel(key);
		}

		if (systemAlertsResponse == null) {

			try {
				boolean remotely = false;
				// Same call as in getSystemAlertsUIResponse. A failure is logged and the null
				// response renders as the empty-table row.
				systemAlertsResponse = SystemAlertsManager.getInstance().getLatestAlerts(uiRequest.getNumberOfAlerts(), remotely, uiRequest.getSystemAlertsFilter());
			} catch (Exception e) {
				log.error("Failed to  get latest system alerts for filter", e);
			}

			if (model != null) {
				// save the response in the model
				if (systemAlertsModel == null) {
					systemAlertsModel = new HashMap<String, Object>();
					model.addKeyModel(key, systemAlertsModel);
				}
				systemAlertsModel.put("systemAlertsResponse_" + key, systemAlertsResponse);
			}
		}

		SystemHealthSystemAlertsDataDescriptionRequest request = new SystemHealthSystemAlertsDataDescriptionRequest();
		request.setHtml(true);
		request.setXml(uiRequest.isXml());
		request.setSystemAlertsResponse(systemAlertsResponse);
		updateSystemAlertsUITable0(request, uiRequest);

		SystemHealthUIResponse response = new SystemHealthUIResponse();
		response.setResponseText(request.getBuffer());
		response.addWidgetTableDatas(request);

		return response;
	}

	/**
	 * Serves a Go click on a collection filter. Repositories come from the model or, if it has
	 * none, from the system-health singleton, and are stored back into the model. Unlike
	 * getRepositoryUIResponse, only the first repository with visible data for the key is used,
	 * and its machine name is set on the request before the data renders its filter view. If no
	 * repository has visible data, the response comes back with no text set rather than null, so
	 * the placeholder in getSystemHealthContentUIResponse is not used.
	 */
	private static SystemHealthUIResponse getCollectionDataGoFilterUIResponse(SystemHealthUIRequest uiRequest) {

		SystemHealthViewModel model = uiRequest.getModel();
		String key = uiRequest.getKey();
		SystemHealthRepository[] repositories = null;

		if (model != null) {
			repositories = model.getRepositories();
		}

		if (repositories == null) {
			repositories = ZalmeRioSystemHealth.getInstance().getAllRepositories();
			if (model != null) {
				model.setRepositories(repositories);
			}
		}

		SystemHealthRepositoryData data = null;

		for (int i = 0; i < repositories.length; i++) {
			SystemHealthRepository repository = repositories[i];
			Object obj = repository.getData(key);
			if (obj instanceof SystemHealthRepositoryData) {
				data = (SystemHealthRepositoryData) obj;
			}
			// data is declared outside the loop, so it is reset on a miss; otherwise a non-visible
			// data object from the last repository would reach the check after the loop.
			if (!(data != null && data.isVisibleInUi())) {
				data = null;
				continue;
			}
			// found data
			uiRequest.setMachineNameUid(repository.getMachineNameUid());

			break;
		}

		SystemHealthUIResponse response = new SystemHealthUIResponse();

		if (data != null) {

			SystemHealthDataDescriptionRequest request = new SystemHealthDataDescriptionRequest();

			request.setHtml(true);
			request.setXml(uiRequest.isXml());

			data.updateFilterHtmlDescriptionData(request, uiRequest);

			response.setResponseText(request.getBuffer());
			response.addWidgetTableDatas(request);
		}

		return response;
	}

	/**
	 * Renders the children of one collection group. The data is taken from the wrapper on the
	 * request, not from a repository, and only SystemHealthRepositoryCollectionData is handled;
	 * any other case returns a response with no text set.
	 */
	private static SystemHealthUIResponse getCollectionDataChildrenUiResponse(SystemHealthCollectionGroupChildrenDataUIRequest uiRequest) {

		SystemHealthUIResponse response = new SystemHealthUIResponse();
		SystemHealthCollectionGroupDataWrapper collectionGroupDataWrapper = uiRequest.getCollectionGroupDataWrapper();
		if (collectionGroupDataWrapper != null) {
			SystemHealthRepositoryData data = collectionGroupDataWrapper.getCollectionData();
			if (data instanceof SystemHealthRepositoryCollectionData) {
				SystemHealthDataDescriptionRequest request = new SystemHealthDataDescriptionRequest();
				request.setHtml(true);
				request.setXml(uiRequest.isXml());
				((SystemHealthRepositoryCollectionData) data).updateGroupChildrenHtmlDescriptionData(request, uiRequest);
				response.setResponseText(request.getBuffer());
				response.addWidgetTableDatas(request);
			}
		}
		return response;
	}

	/**
	 * Collects the view of every repository that has visible data for the key. The first response
	 * is used alone; a second turns it into a SystemHealthUIMultiResponse built around the first,
	 * and later ones are added to it, so three matching repositories give one multi-response
	 * holding all three. The method returns null when no repository matches, and otherwise appends
	 * the alerts block for the key.
	 */
	private static SystemHealthUIResponse getRepositoryUIResponse(SystemHealthUIRequest uiRequest) {

		SystemHealthUIResponse response = null;
		SystemHealthViewModel model = uiRequest.getModel();
		String key = uiRequest.getKey();
		SystemHealthRepository[] repositories = null;

		if (model != null) {
			repositories = model.getRepositories();
		}

		if (repositories == null) {
			repositories = ZalmeRioSystemHealth.getInstance().getAllRepositories();
			if (model != null) {
				model.setRepositories(repositories);
			}
		}
		for (int i = 0; i < repositories.length; i++) {
			SystemHealthRepository repository = repositories[i];
			Object obj = repository.getData(key);
			SystemHealthRepositoryData data = null;
			if (obj instanceof SystemHealthRepositoryData) {
				data = (SystemHealthRepositoryData) obj;
			}
			if (!(data != null && data.isVisibleInUi())) {
				continue;
			}
			// found data
			uiRequest.setMachineNameUid(repository.getMachineNameUid());

			SystemHealthUIResponse tmp = data.getUIResponse(uiRequest);
			if (response == null) {
				response = tmp;
			} else if (response instanceof SystemHealthUIMultiResponse) {
				((SystemHealthUIMultiResponse) response).addUiResponses(tmp);
			} else {
				SystemHealthUIMultiResponse multi = new SystemHealthUIMultiResponse(response);
				multi.addUiResponses(tmp);
				response = multi;
			}
		}

		if (response != null) {
			// The alerts HTML goes into the text of the returned object itself. For a
			// multi-response, getHtmlResultString prints that text after the per-repository texts,
			// behind a separator.
			updateRepositoryDataSystemAlertsHtml(uiRequest, response);
		}

		return response;
	}

	/**
	 * Appends the key's latest alerts, at most 20 by default, to the data response. It overwrites
	 * the request's alert count and widget-table suffix: a machine named a.b.c yields the suffix
	 * systemAlerts_a_b_c, so the alerts grid gets the id widgetTable_systemAlerts_a_b_c. A one-row
	 * spacer table goes before the alerts HTML. The widget-table entries of the alerts response
	 * are not merged into the data response.
	 */
	private static void updateRepositoryDataSystemAlertsHtml(SystemHealthUIRequest uiRequest, SystemHealthUIResponse dataUiResponse) {

		int maxAlertsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("alerts.system.ui.key.maxAlertsToDisplay", 20);
		uiRequest.setNumberOfAlerts(maxAlertsToDisplay);
		String widgetTableIdSuffix = "systemAlerts_" + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(), ".", "_");
		uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);

		SystemHealthUIResponse uiResponse = getSystemAlertsUIResponse(uiRequest);
		if (uiResponse != null) {
			StringBuilder responseText = uiResponse.getResponseText();
			if (responseText != null) {
				StringBuilder buffer = dataUiResponse.getResponseText();
				if (buffer != null) {
					// add empty row
					buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
					buffer.append("<tr heigt=\"20px\">");
					{
						buffer.append("<td>&nbsp;</td>");
					}
					buffer.append("</tr>");
					buffer.append("</table>");
					buffer.append(responseText);
				}
			}
		}
	}

	/**
	 * In XML mode the new text is a SystemHealthViewKeyContentResponse element containing the
	 * ChartInfos and WidgetTableDatas sections, when they are not empty, followed by HtmlResult
	 * with the HTML inside a CDATA section. Otherwise the new text is only the HTML. In both modes
	 * a multi-response is flattened by getHtmlResultString, and the response's text is replaced
	 * rather than appended to.
	 */
	private static void updateUIResponse(SystemHealthUIResponse response, boolean isXml) {

		StringBuilder responseText = new StringBuilder();

		String htmlResult = getHtmlResultString(response, isXml);

		if (isXml) {
			StringBuilder xmlPrefix = new StringBuilder();
			xmlPrefix.append("<SystemHealthViewKeyContentResponse>");

			responseText.append(xmlPrefix);

			String chartInfos = getChartInfosString(response);
			responseText.append(chartInfos);

			// widget table datas
			String widgetTableDatas = getWidgetTableDatasString(response);
			responseText.append(widgetTableDatas);

			responseText.append(htmlResult);

			StringBuilder xmlSuffix = new StringBuilder();
			xmlSuffix.append("</SystemHealthViewKeyContentResponse>");

			responseText.append(xmlSuffix);

			response.setResponseText(responseText);

		} else {
			responseText.append(htmlResult);

			response.setResponseText(responseText);
		}
	}

	/**
	 * For a multi-response, charts are gathered from the sub-responses in order, and the
	 * multi-response's own chart list is not read. The surrounding ChartInfos tags are added only
	 * when at least one chart produced output.
	 */
	private static String getChartInfosString(SystemHealthUIResponse response) {

		StringBuilder chartInfosString = new StringBuilder();

		if (response instanceof SystemHealthUIMultiResponse) {
			List<SystemHealthUIResponse> uiResponses = ((SystemHealthUIMultiResponse) response).getUiResponses();
			if (uiResponses != null) {
				for (int i = 0; i < uiResponses.size(); i++) {
					List<SystemHealthChartInfo> chartInfos = uiResponses.get(i).getChartInfos();
					if (chartInfos != null) {
						chartInfosString.append(getChartInfosString0(chartInfos));
					}
				}
			}
		} else {
			List<SystemHealthChartInfo> chartInfos = response.getChartInfos();
			if (chartInfos != null) {
				chartInfosString.append(getChartInfosString0(chartInfos));
			}
		}

		if (chartInfosString.length() > 0) {
			chartInfosString.insert(0, "<ChartInfos>");
			chartInfosString.append("</ChartInfos>");
		}

		return chartInfosString.toString();
	}

	private static String getChartInfosString0(List<SystemHealthChartInfo> chartInfos) {

		StringBuilder chartInfosString = new StringBuilder();

		for (int i = 0; i < chartInfos.size(); i++) {
			chartInfosString.append(getChartInfoString(chartInfos.get(i)));
		}

		return chartInfosString.toString();
	}

	/**
	 * Copies every display setting of the chart info into a chart query, asks the factory for a
	 * builder of the chart's view type and builds the view. Flash and JavaScript views both give a
	 * ChartInfo element with the divId around the view's XML. Any other view type, a missing
	 * builder or an exception, which is logged, gives an empty string, so that chart is left out.
	 * The view XML is inserted as it is, without CDATA, so it must be well-formed for the envelope
	 * to parse.
	 */
	private static String getChartInfoString(SystemHealthChartInfo chartInfo) {

		StringBuilder chartInfoString = new StringBuilder();

		ZalmeRioChartQuery query = new ZalmeRioChartQuery(chartInfo.getChartModel());
		query.setHeight(chartInfo.getChartHeight());
		query.setWidth(chartInfo.getChartWidth());

		query.setChartViewType(chartInfo.getChartViewType());
		query.setLineWidth(chartInfo.getLineWidth());
		query.setMarkerEnabled(chartInfo.isMarkerEnabled());
		query.setMarkerRadius(chartInfo.getMarkerRadius());
		query.setTooltipShared(chartInfo.isTooltipShared());
		query.setTooltipXDateFormat(chartInfo.getTooltipXDateFormat());
		query.setTooltipCrosshairs(chartInfo.isTooltipCrosshairs());
		query.setTooltipFormatterType(chartInfo.getTooltipFormatterType());
		query.setTooltipFormatter(chartInfo.getTooltipFormatter());
		query.setxAxisLabelsFormatter(chartInfo.getXAxisLabelsFormatter());
		query.setxAxisTickPixelInterval(chartInfo.getxAxisTickPixelInterval());
		query.setCalculateXAxisTickPositions(chartInfo.isCalculateXAxisTickPositions());
		query.setAdjustTimestampsToGMT(chartInfo.isAdjustTimestampsToGMT());

		ZalmeRioChartView view = null;

		try {
			ZalmeRioChartBuilder builder = ZalmeRioChartBuilderFactory.createChartBuilder(query.getChartViewType());
			if (builder != null) {
				view = builder.createChartView(query);
			}
		} catch (Exception e) {
			log.error("Failed to create chart view of type " + chartInfo.getChartViewType(), e);
		}

		if (view instanceof ZalmeRioChartFlashView) {

			String graphResultXML = view == null ? "" : ((ZalmeRioChartFlashView) view).getXml();

			if (graphResultXML != null && graphResultXML.length() > 0) {
				// result
				chartInfoString.append("<ChartInfo divId=\"" + chartInfo.getDivId() + "\">");

				chartInfoString.append(graphResultXML);

				chartInfoString.append("</ChartInfo>");
			}
		} else if (view instanceof ZalmeRioChartJSView) {

			String graphResultXML = view == null ? "" : ((ZalmeRioChartJSView) view).getXml();

			if (graphResultXML != null && graphResultXML.length() > 0) {
				// result
				chartInfoString.append("<ChartInfo divId=\"" + chartInfo.getDivId() + "\">");

				chartInfoString.append(graphResultXML);

				chartInfoString.append("</ChartInfo>");
			}
		}

		return chartInfoString.toString();
	}

	/**
	 * Same gathering rule as getChartInfosString: only the sub-responses are read for a
	 * multi-response, and the WidgetTableDatas wrapper is added only when there is at least one
	 * entry.
	 */
	private static String getWidgetTableDatasString(SystemHealthUIResponse response) {

		StringBuilder widgetTableDatasString = new StringBuilder();

		if (response instanceof SystemHealthUIMultiResponse) {
			List<SystemHealthUIResponse> uiResponses = ((SystemHealthUIMultiResponse) response).getUiResponses();
			if (uiResponses != null) {
				for (int i = 0; i < uiResponses.size(); i++) {
					List<SystemHealthUIWidgetTableData> widgetTableDatas = uiResponses.get(i).getWidgetTableDatas();
					if (widgetTableDatas != null) {
						widgetTableDatasString.append(getWidgetTableDatasString0(widgetTableDatas));
					}
				}
			}
		} else {
			List<SystemHealthUIWidgetTableData> widgetTableDatas = response.getWidgetTableDatas();
			if (widgetTableDatas != null) {
				widgetTableDatasString.append(getWidgetTableDatasString0(widgetTableDatas));
			}
		}

		if (widgetTableDatasString.length() > 0) {
			widgetTableDatasString.insert(0, "<WidgetTableDatas>");
			widgetTableDatasString.append("</WidgetTableDatas>");
		}

		return widgetTableDatasString.toString();
	}

	private static String getWidgetTableDatasString0(List<SystemHealthUIWidgetTableData> widgetTableDatas) {

		StringBuilder widgetTableDatasString = new StringBuilder();

		for (int i = 0; i < widgetTableDatas.size(); i++) {
			widgetTableDatasString.append(getWidgetTableDataString(widgetTableDatas.get(i)));
		}

		return widgetTableDatasString.toString();
	}

	/**
	 * Writes one self-closing element whose attributes are the getter values as text, for example
	 * <WidgetTableData id="widgetTable_x" showNumberOfResults="true" resultsPluralText="Alerts"
	 * resultsSingularText="Alert" numberOfResultsPerPage="n" />. Booleans print as true or false.
	 */
	private static String getWidgetTableDataString(SystemHealthUIWidgetTableData widgetTableData) {

		StringBuilder widgetTableDataString = new StringBuilder();

		widgetTableDataString.append("<WidgetTableData");
		widgetTableDataString.append(" id=\"").append(widgetTableData.getWidgetTableId()).append("\"");
		widgetTableDataString.append(" showNumberOfResults=\"").append(widgetTableData.isShowNumberOfResults()).append("\"");
		widgetTableDataString.append(" resultsPluralText=\"").append(widgetTableData.getResultsPluralText()).append("\"");
		widgetTableDataString.append(" resultsSingularText=\"").append(widgetTableData.getResultsSingularText()).append("\"");
		widgetTableDataString.append(" numberOfResultsPerPage=\"").append(widgetTableData.getNumberOfResultsPerPage()).append("\"");
		widgetTableDataString.append(" />");

		return widgetTableDataString.toString();
	}
    /**
     * Flattens the response into one HTML string. For a multi-response, each sub-response text is
     * appended with a full separator before every non-empty text after the first. The
     * multi-response's own text, if any, follows behind a separator that has space only above the
     * line. Two repositories plus alerts give: A, separator, B, separator, alerts. In XML mode the
     * whole result is wrapped in HtmlResult and CDATA.
     */
    private static String getHtmlResultString(SystemHealthUIResponse response,boolean isXml)
    {
        StringBuilder htmlResult = new StringBuilder();

        if(isXml)
        {
            htmlResult.append("<HtmlResult>");
            htmlResult.append("<![CDATA[");
        }

        if(response instanceof SystemHealthUIMultiResponse)
        {
            List<SystemHealthUIResponse> uiResponses = ((SystemHealthUIMultiResponse)response).getUiResponses();

            if(uiResponses != null)
            {
                for(int i=0;i<uiResponses.size();i++)
                {
                    String responseText = uiResponses.get(i).getResponseText().toString();
                    // An empty sub-response text gets no separator before it, but a later
                    // non-empty text still does, so the output never starts with a separator.
                    if(i > 0 && responseText.length() > 0)
                    {
                        // Repository separator
                        appendRepositorySeparatorHtml(htmlResult,true,true);
                    }

                    htmlResult.append(responseText);
                }
            }

            String multiResponseText = response.getResponseText().toString();
            if(multiResponseText.length() > 0)
            {
                // Repository separator
                appendRepositorySeparatorHtml(htmlResult,true,false);
                htmlResult.append(multiResponseText);
            }

        }
        else
        {
            htmlResult.append(response.getResponseText());
        }

        if(isXml)
        {
            htmlResult.append("]]>");
            htmlResult.append("</HtmlResult>");
        }

        return htmlResult.toString();
    }

    /**
     * A full-width table made of an optional 30px spacer row, a 1px row whose top border draws the
     * line, and an optional 30px spacer row below it.
     */
    private static void appendRepositorySeparatorHtml(StringBuilder htmlResult,boolean appendTop,boolean appendBottom)
    {
        htmlResult.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");

        if(appendTop)
        {
            htmlResult.append("<tr height=\"30px\">");
            htmlResult.append("<td>&nbsp;</td>");
            htmlResult.append("</tr>");
        }

        htmlResult.append("<tr height=\"1px\">");
        htmlResult.append("<td style=\"border-top:1px solid #DFDFDF; font-size:1px;\">&nbsp;</td>");
        htmlResult.append("</tr>");

        if(appendBottom)
        {
            htmlResult.append("<tr height=\"30px\">");
            htmlResult.append("<td>&nbsp;</td>");
            htmlResult.append("</tr>");
        }

        htmlResult.append("</table>");
    }


    /**
     * Entry point for the settings form. The key SYSTEM_ALERTS saves the general alert settings
     * and then the exceptions of all types. Any other key that names a unit configuration saves
     * that unit, its alerts policy and its exceptions, in that order. Later steps test the shared
     * ErrorModel, so a validation error in one step stops the later steps from saving, but a step
     * that already saved is not undone. An unknown key returns an empty ErrorModel and changes
     * nothing.
     */
    public static synchronized ErrorModel saveSystemHealthSettings(HttpServletRequest request)
    {
        ErrorModel errorModel = new ErrorModel();

        String key = request.getParameter("key");

        if(key == null)
        {
            errorModel.addError("An error occurred while saving, please try again");
        }
        else
        {
            if(key.equals("SYSTEM_ALERTS"))
            {
                saveSystemHealthSystemAlertsSettings(request,errorModel);

                // Exceptions
                saveSystemHealthExceptionsSettings(request,errorModel,null);
            }
            else
            {
                SystemHealthUnitConfiguration unitConfig = ZalmeRioSystemHealth.getInstance().getUnitConfig(key);
                if(unitConfig != null)
                {
                    saveSystemHealthUnitConfigSettings(request,errorModel,unitConfig,key);

                    // Perform alerts policy
                    saveSystemHealthAlertsPolicySettings(request,errorModel,unitConfig,false,null,"");

                    // Exceptions
                    saveSystemHealthExceptionsSettings(request,errorModel,unitConfig);
                }
            }
        }

        return errorModel;
    }

    /**
     * Saves the general alert settings. A missing keep-time or default date filter is an error.
     * One changed flag covers both properties, so if either differs, both are written and the
     * properties are saved once, and only when no error has been recorded so far. The
     * administrator address and the email and SNMP flags are handled separately.
     */
    private static void saveSystemHealthSystemAlertsSettings(HttpServletRequest request,ErrorModel errorModel)
    {
        boolean changed = false;
        boolean adminMailChanged = false;

        boolean generalAlertsSendEmailChanged = false;
        boolean generalAlertsSendSNMPChanged = false;


        // Time To Keep
        String newTimeToKeep = request.getParameter("systemAlerts_timeToKeep");
        String currTimeToKeep = Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.timeToKeep");
        if(newTimeToKeep == null || newTimeToKeep.length() == 0)
        {
            errorModel.addError("Value of property 'Delete Alerts After' is missing");
        }
        else
        {
            // The trimmed value is compared with the stored one; a stored null counts as different
            // from any submitted value.
            if(!newTimeToKeep.trim().equals(currTimeToKeep))
            {
                changed = true;
            }
        }

        // Default Date Filter
        String newDefaultDateFilter = request.getParameter("systemAlerts_defaultDateFilter");
        String currDefaultDateFilter = Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.ui.defaultDateFilter");
        if(newDefaultDateFilter == null || newDefaultDateFilter.length() == 0)
        {
            errorModel.addError("Value of property 'Default Time Filter' is missing");
        }
        else
        {
            if(!newDefaultDateFilter.trim().equals(currDefaultDateFilter))
            {
                changed = true;
            }
        }

        // Admin Mail
        String newAdminMail = request.getParameter("systemAlerts_adminMail");
        // A blank address skips validation; any other value must pass isEmailAddressValid.
        if(newAdminMail != null && newAdminMail.trim().length() > 0 && !ZalmerioUtil.isEmailAddressValid(newAdminMail))
        {
            errorModel.addError("Administrator Email Address is not valid");
        }
        MailConfig mail = Configuration.getInstance().getMailConfigurationManager();
        String currAdminMail = null;
        if(mail != null)
        {
            currAdminMail = mail.getAdminMail();
            // The address is compared trimmed but stored as submitted. An empty field differs from
            // a non-empty stored address and so clears it, while a missing parameter leaves the
            // address untouched.
            if(newAdminMail != null && !newAdminMail.trim().equals(currAdminMail))
            {
                adminMailChanged = true;
            }
        }

        // Send Alerts Email
        boolean newGeneralAlertsSendEmail = false;
        // Send Alerts SNMP
        boolean newGeneralAlertsSendSNMP = false;

        SystemHealthConfiguration config = ZalmeRioSystemHealth.getInstance().getConfig();
        if(config != null)
        {
            // Send Alerts Email
            String newGeneralAlertsSendEmailStr = request.getParameter("systemAlerts_generalAlertsSendEmail");
            // Checkbox semantics: only the exact string "true" turns the setting on. An absent
            // parameter, which is what an unchecked HTML checkbox produces, turns it off.
            newGeneralAlertsSendEmail = (newGeneralAlertsSendEmailStr != null && newGeneralAlertsSendEmailStr.equals("true"));
            if(newGeneralAlertsSendEmail != config.isGeneralAlertsSendEmail())
            {
                generalAlertsSendEmailChanged = true;
            }

            // Send Alerts SNMP
            String newGeneralAlertsSendSNMPStr = request.getParameter("systemAlerts_generalAlertsSendSNMP");
            newGeneralAlertsSendSNMP = (newGeneralAlertsSendSNMPStr != null && newGeneralAlertsSendSNMPStr.equals("true"));
            if(newGeneralAlertsSendSNMP != config.isGeneralAlertsSendSNMP())
            {
                generalAlertsSendSNMPChanged = true;
            }
        }

        if(changed && errorModel.getErrorCount() == 0)
        {
            if(newTimeToKeep != null)
            {
                Configuration.getInstance().getPropertiesManager().setUserProperty("alerts.system.timeToKeep",newTimeToKeep.trim());
            }
        }

        if(changed && errorModel.getErrorCount() == 0)
        {
            if(newDefaultDateFilter != null)
            {
                Configuration.getInstance().getPropertiesManager().setUserProperty("alerts.system.ui.defaultDateFilter",newDefaultDateFilter.trim());
            }
        }

        if(changed && errorModel.getErrorCount() == 0)
        {
            // One properties save covers both setUserProperty calls above.
            Configuration.getInstance().getPropertiesManager().saveProperties();
        }

        if(mail != null && adminMailChanged && errorModel.getErrorCount() == 0)
        {
            mail.setAdminMail(newAdminMail);
            Configuration.getInstance().getMailConfigurationManager().saveMailSettings();
        }

        // Save config
        if(config != null)
        {
            if(generalAlertsSendEmailChanged || generalAlertsSendSNMPChanged)
            {
                if(generalAlertsSendEmailChanged)
                {
                    config.setGeneralAlertsSendEmail(newGeneralAlertsSendEmail);
                }

                if(generalAlertsSendSNMPChanged)
                {
                    config.setGeneralAlertsSendSNMP(newGeneralAlertsSendSNMP);
                }

                ZalmeRioSystemHealth.getInstance().saveConfiguration(config);
            }
        }

    }



    /**
     * Applies the unit form to a freshly loaded configuration. currUnitConfig, taken from the live
     * singleton, is only tested for null. All edits go to the unit found under key in the loaded
     * copy and to units referenced from it, and that configuration is saved once at the end, when
     * something changed and no error was recorded. Each edit that changes a value also marks the
     * edited unit as user-set. The order is: enable and alert flags, monitor timing, visible
     * properties, data-integrity properties, thresholds.
     */
    private static void saveSystemHealthUnitConfigSettings(HttpServletRequest request,ErrorModel errorModel,SystemHealthUnitConfiguration currUnitConfig,String key)
    {
        boolean currChanged;

        if(currUnitConfig != null)
        {
            boolean changed = false;

            UserContext userContext = UserEnvironment.getUserContext(request);

            SystemHealthConfiguration config = ZalmeRioSystemHealth.getInstance().loadConfiguration();

            if(config != null)
            {
                SystemHealthUnitConfiguration unitConfig = config.getUnitConfig(key);

                if(unitConfig != null)
                {
                    // Enable
                    String newEnableStr = request.getParameter("config_enable");
                    // isRef false keeps the unit's display name out of any error label.
                    currChanged = updateSystemHealthUnitConfigEnable(false,unitConfig,newEnableStr,errorModel);
                    if(currChanged)
                    {
                        changed = true;
                        unitConfig.setUser(true);
                    }

                    // Do Alert
                    String newDoAlertStr = request.getParameter("config_doAlert");
                    currChanged = updateSystemHealthUnitConfigDoAlert(false,unitConfig,newDoAlertStr,errorModel);
                    if(currChanged)
                    {
                        changed = true;
                        unitConfig.setUser(true);
                    }

                    
                    // Execution interval and first-time delay exist only on monitor
                    // configurations; other units skip this block.
                    if(unitConfig instanceof SystemHealthMonitorConfiguration)
                    {
                        SystemHealthMonitorConfiguration monitorConfig = (SystemHealthMonitorConfiguration)unitConfig;

                        // Period
                        String newPeriodStr = request.getParameter("monitorConfig_period");
                        currChanged = updateSystemHealthMonitorConfigPeriod(false,monitorConfig,newPeriodStr,errorModel);
                        if(currChanged)
                        {
                            changed = true;
                            unitConfig.setUser(true);
                        }

                        // First Time Delay
                        String newFirstTimeDelayStr = request.getParameter("monitorConfig_firstTimeDelay");
                        currChanged = updateSystemHealthMonitorConfigFirstTimeDelay(false,monitorConfig,newFirstTimeDelayStr,errorModel);
                        if(currChanged)
                        {
                            changed = true;
                            unitConfig.setUser(true);
                        }


                    }

                    // Update Properties
                    SystemHealthPropertyConfiguration[] propertiesConfig = unitConfig.getPropertiesConfig();
                    // Caches referenced units by key across the property, data-integrity and
                    // threshold loops, so several references to the same unit edit and mark one
                    // object.
                    HashMap<String,SystemHealthUnitConfiguration> refUnitConfigs = null;

                    if(propertiesConfig != null)
                    {
                        for(int i=0;i<propertiesConfig.length;i++)
                        {
                            if(propertiesConfig[i].isVisible())
                            {
                                String newPropertyValue = request.getParameter("propertiesConfig_" + propertiesConfig[i].getKey());

                                String propertyType = propertiesConfig[i].getType();

                                // Plain properties are validated and stored on this unit. The
                                // refAttribute and refProperty types instead hold, in their value,
                                // a reference that getRefPropertyKeys splits into a unit key
                                // (index 0) and a field or property key (index 1).
                                if(!propertyType.equals("refAttribute") && !propertyType.equals("refProperty"))
                                {
                                    // normal case, no ref attr or ref prop
                                    currChanged = updateSystemHealthUnitConfigProperty(false,unitConfig,propertiesConfig[i],newPropertyValue,errorModel,userContext);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        unitConfig.setUser(true);
                                    }
                                }
                                else
                                {
                                    // ref prop or ref attr
                                    String[] refPropertyKeys = SystemHealthPropertyConfiguration.getRefPropertyKeys(propertiesConfig[i].getValue());
                                    if(refPropertyKeys != null)
                                    {
                                        String refUnitConfigKey = refPropertyKeys[0];
                                        String refKey = refPropertyKeys[1];

                                        // Get the unit config
                                        SystemHealthUnitConfiguration refUnitConfig = null;

                                        if(refUnitConfigs == null)
                                        {
                                            refUnitConfigs = new HashMap<String,SystemHealthUnitConfiguration>();
                                        }

                                        refUnitConfig = refUnitConfigs.get(refUnitConfigKey);

                                        if(refUnitConfig == null)
                                        {
                                            refUnitConfig = config.getUnitConfig(refUnitConfigKey);
                                            if(refUnitConfig != null)
                                            {
                                                refUnitConfigs.put(refUnitConfigKey,refUnitConfig);
                                            }
                                        }

                                        // References are followed only into units whose
                                        // isConditions() is true. Any other unit, an unknown unit
                                        // key or an unrecognized field key is skipped without an
                                        // error.
                                        if(refUnitConfig != null && refUnitConfig.isConditions())
                                        {
                                            // A refAttribute names one of four monitor fields:
                                            // enable, doAlert, period or firstTimeDelay; the
                                            // referenced unit must be a monitor configuration.
                                            // These updates run with isRef true, so their error
                                            // messages start with that unit's display name.
                                            if(propertyType.equals("refAttribute"))
                                            {
                                                // Update monitor attribute
                                                if(refUnitConfig instanceof SystemHealthMonitorConfiguration)
                                                {
                                                    SystemHealthMonitorConfiguration refMonitorConfig = (SystemHealthMonitorConfiguration)refUnitConfig;
                                                    if(refKey.equals("enable"))
                                                    {
                                                        // Enable
                                                        currChanged = updateSystemHealthUnitConfigEnable(true,refMonitorConfig,newPropertyValue,errorModel);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                    else if(refKey.equals("doAlert"))
                                                    {
                                                        // Do Alert
                                                        currChanged = updateSystemHealthUnitConfigDoAlert(true,refMonitorConfig,newPropertyValue,errorModel);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                    else if(refKey.equals("period"))
                                                    {
                                                        // Period
                                                        currChanged = updateSystemHealthMonitorConfigPeriod(true,refMonitorConfig,newPropertyValue,errorModel);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                    else if(refKey.equals("firstTimeDelay"))
                                                    {
                                                        // First Time Delay
                                                        currChanged = updateSystemHealthMonitorConfigFirstTimeDelay(true,refMonitorConfig,newPropertyValue,errorModel);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                }
                                            }
                                            else if(propertyType.equals("refProperty"))
                                            {
                                                // update property
                                                SystemHealthPropertyConfiguration refPropertyConfig = refUnitConfig.getPropertyConfig(refKey);

                                                if(refPropertyConfig != null)
                                                {
                                                    currChanged = updateSystemHealthUnitConfigProperty(true,refUnitConfig,refPropertyConfig,newPropertyValue,errorModel,userContext);
                                                    if(currChanged)
                                                    {
                                                        changed = true;
                                                        refUnitConfig.setUser(true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Data integrity properties
                    if(unitConfig instanceof SystemHealthCollectionMonitorConfiguration)
                    {
                        SystemHealthPropertyConfiguration[] dataIntegrityPpropertiesConfig = ((SystemHealthCollectionMonitorConfiguration)unitConfig).getDataIntegrityPropertiesConfig();

                        if(dataIntegrityPpropertiesConfig != null)
                        {
                            for(int i=0;i<dataIntegrityPpropertiesConfig.length;i++)
                            {
                                if(dataIntegrityPpropertiesConfig[i].isVisible())
                                {
                                    String newPropertyValue = request.getParameter("propertiesConfig_" + dataIntegrityPpropertiesConfig[i].getKey());

                                    String propertyType = dataIntegrityPpropertiesConfig[i].getType();

                                    if(!propertyType.equals("refAttribute") && !propertyType.equals("refProperty"))
                                    {
                                        // normal case, no ref attr or ref prop
                                        currChanged = updateSystemHealthUnitConfigProperty(false,unitConfig,dataIntegrityPpropertiesConfig[i],newPropertyValue,errorModel,userContext);
                                        if(currChanged)
                                        {
                                            changed = true;
                                            unitConfig.setUser(true);
                                        }
                                    }
                                    else
                                    {
                                        // ref prop or ref attr
                                        String[] refPropertyKeys = SystemHealthPropertyConfiguration.getRefPropertyKeys(dataIntegrityPpropertiesConfig[i].getValue());
                                        if(refPropertyKeys != null)
                                        {
                                            String refUnitConfigKey = refPropertyKeys[0];
                                            String refKey = refPropertyKeys[1];

                                            // Get the unit config
                                            SystemHealthUnitConfiguration refUnitConfig = null;

                                            if(refUnitConfigs == null)
                                            {
                                                refUnitConfigs = new HashMap<String,SystemHealthUnitConfiguration>();
                                            }

                                            refUnitConfig = refUnitConfigs.get(refUnitConfigKey);

                                            if(refUnitConfig == null)
                                            {
                                                refUnitConfig = config.getUnitConfig(refUnitConfigKey);
                                                if(refUnitConfig != null)
                                                {
                                                    refUnitConfigs.put(refUnitConfigKey,refUnitConfig);
                                                }
                                            }

                                            if(refUnitConfig != null && refUnitConfig.isConditions())
                                            {
                                                if(propertyType.equals("refAttribute"))
                                                {
                                                    // Update monitor attribute
                                                    if(refUnitConfig instanceof SystemHealthMonitorConfiguration)
                                                    {
                                                        SystemHealthMonitorConfiguration refMonitorConfig = (SystemHealthMonitorConfiguration)refUnitConfig;
                                                        if(refKey.equals("enable"))
                                                        {
                                                            // Enable
                                                            currChanged = updateSystemHealthUnitConfigEnable(true,refMonitorConfig,newPropertyValue,errorModel);
                                                            if(currChanged)
                                                            {
                                                                changed = true;
                                                                refUnitConfig.setUser(true);
                                                            }
                                                        }
                                                        else if(refKey.equals("doAlert"))
                                                        {
                                                            // Do Alert
                                                            currChanged = updateSystemHealthUnitConfigDoAlert(true,refMonitorConfig,newPropertyValue,errorModel);
                                                            if(currChanged)
                                                            {
                                                                changed = true;
                                                                refUnitConfig.setUser(true);
                                                            }
                                                        }
                                                        else if(refKey.equals("period"))
                                                        {
                                                            // Period
                                                            currChanged = updateSystemHealthMonitorConfigPeriod(true,refMonitorConfig,newPropertyValue,errorModel);
                                                            if(currChanged)
                                                            {
                                                                changed = true;
                                                                refUnitConfig.setUser(true);
                                                            }
                                                        }
                                                        else if(refKey.equals("firstTimeDelay"))
                                                        {
                                                            // First Time Delay
                                                            currChanged = updateSystemHealthMonitorConfigFirstTimeDelay(true,refMonitorConfig,newPropertyValue,errorModel);
                                                            if(currChanged)
                                                            {
                                                                changed = true;
                                                                refUnitConfig.setUser(true);
                                                            }
                                                        }
                                                    }
                                                }
                                                else if(propertyType.equals("refProperty"))
                                                {
                                                    // update property
                                                    SystemHealthPropertyConfiguration refPropertyConfig = refUnitConfig.getPropertyConfig(refKey);

                                                    if(refPropertyConfig != null)
                                                    {
                                                        currChanged = updateSystemHealthUnitConfigProperty(true,refUnitConfig,refPropertyConfig,newPropertyValue,errorModel,userContext);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // update thresholds
                    SystemHealthThresholdsConfiguration[] thresholdsConfig = unitConfig.getThresholdsConfig();

                    // Each visible threshold set with a non-empty key reads five fields,
                    // excellent_ through terrible_ followed by the key, mapped to severity indexes
                    // 0 to 4. A refThresholds set is replaced by the named set of the referenced
                    // unit, and that unit is the one edited and marked. If the reference cannot be
                    // resolved, the set is skipped.
                    if(thresholdsConfig != null)
                    {
                        for(int i=0;i<thresholdsConfig.length;i++)
                        {
                            SystemHealthThresholdsConfiguration thresholdsConfiguration = thresholdsConfig[i];

                            if(thresholdsConfiguration.isVisible())
                            {
                                SystemHealthUnitConfiguration tmp = unitConfig;
                                String thresholdsType = thresholdsConfiguration.getType();
                                String thresholdsKey = thresholdsConfiguration.getKey();

                                if(thresholdsKey != null && thresholdsKey.length() > 0)
                                {
                                    boolean isRef = false;

                                    if(thresholdsType.equals("refThresholds"))
                                    {
                                        String[] refThresholdsKeys = SystemHealthThresholdsConfiguration.getRefThresholdsKeys(thresholdsKey);

                                        if(refThresholdsKeys != null)
                                        {
                                            String refUnitConfigKey = refThresholdsKeys[0];
                                            String refKey = refThresholdsKeys[1];

                                            // Get the unit config
                                            SystemHealthUnitConfiguration refUnitConfig = null;

                                            if(refUnitConfigs == null)
                                            {
                                                refUnitConfigs = new HashMap<String,SystemHealthUnitConfiguration>();
                                            }

                                            refUnitConfig = refUnitConfigs.get(refUnitConfigKey);

                                            if(refUnitConfig == null)
                                            {
                                                // Like the property refs above, this lookup goes
                                                // through the freshly loaded config. It reuses a
                                                // unit already cached
                                                // from the property loops when there is one. Only
                                                // objects reached through "config" are written by
                                                // the final save.
                                                refUnitConfig = config.getUnitConfig(refUnitConfigKey);
                                                if(refUnitConfig != null)
                                                {
                                                    refUnitConfigs.put(refUnitConfigKey,refUnitConfig);
                                                }
                                            }

                                            if(refUnitConfig != null && refUnitConfig.isConditions())
                                            {
                                                SystemHealthThresholdsConfiguration refThresholdsConfig = refUnitConfig.getThresholdConfig(refKey);

                                                if(refThresholdsConfig != null)
                                                {
                                                    thresholdsConfiguration = refThresholdsConfig;

                                                    // Colons in the reference key are replaced by
                                                    // XPLG_COLON to build the parameter names, so a key
                                                    // a:b is read from fields such as
                                                    // excellent_aXPLG_COLONb.
                                                    thresholdsKey = ZalmerioUtil.replaceAll(thresholdsKey,":","XPLG_COLON");

                                                    // update the unit config instead
                                                    isRef = true;
                                                    tmp = refUnitConfig;
                                                }
                                                else
                                                {
                                                    continue;
                                                }
                                            }
                                            else
                                            {
                                                continue;
                                            }
                                        }
                                        else
                                        {
                                            continue;
                                        }
                                    }

                                    // Excellent
                                    String newExcellentValue = request.getParameter("excellent_" + thresholdsKey);
                                    // The severity index also selects the name used in error
                                    // messages, through getSeverityAsString.
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,0,newExcellentValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                    // Good
                                    String newGoodValue = request.getParameter("good_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,1,newGoodValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                    // Fair
                                    String newFairValue = request.getParameter("fair_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,2,newFairValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                    // Poor
                                    String newPoorValue = request.getParameter("poor_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,3,newPoorValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                    // Terrible
                                    String newTerribleValue = request.getParameter("terrible_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,4,newTerribleValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                }

                            }
                        }
                    }

                    // Save the configuration
                    if(changed && errorModel.getErrorCount() == 0)
                    {
                        // One save covers this unit and every referenced unit edited above, since
                        // all are objects of the same loaded configuration.
                        ZalmeRioSystemHealth.getInstance().saveConfiguration(config);

                    }
                }
            }
        }
    }

	/**
	 * Only the exact string "true" enables; null or anything else disables. The new value is
	 * written to the unit at once, and true is returned only when it differed.
	 */
	private static boolean updateSystemHealthUnitConfigEnable(boolean isRef, SystemHealthUnitConfiguration unitConfig,
			String newEnableStr, ErrorModel errorModel) {
		boolean changed = false;
		boolean newEnable = (newEnableStr != null && newEnableStr.equals("true"));
		boolean currEnable = unitConfig.isEnable();
		if (newEnable != currEnable) {
			changed = true;
			unitConfig.setEnable(newEnable);
		}
		return changed;
	}

	/**
	 * Same rule as the enable update, applied to the alert flag.
	 */
	private static boolean updateSystemHealthUnitConfigDoAlert(boolean isRef, SystemHealthUnitConfiguration unitConfig,
			String newDoAlertStr, ErrorModel errorModel) {
		boolean changed = false;
		boolean newDoAlert = (newDoAlertStr != null && newDoAlertStr.equals("true"));
		boolean currDoAlert = unitConfig.isDoAlert();
		if (newDoAlert != currDoAlert) {
			changed = true;
			unitConfig.setDoAlert(newDoAlert);
		}
		return changed;
	}

	/**
	 * Validates and sets the execution interval. A missing or blank value is an error, and a value
	 * equal to the stored string after trimming changes nothing. Otherwise
	 * getDescriptiveTimeInterval must return something other than -1 and at least 10000 ms: a
	 * value that parses to 5000 is rejected, while one that parses to 60000 is stored in its
	 * trimmed text form.
	 */
	private static boolean updateSystemHealthMonitorConfigPeriod(boolean isRef,
			SystemHealthMonitorConfiguration monitorConfig, String newPeriodStr, ErrorModel errorModel) {
		String displayName = "Execution Interval";
		if (isRef) {
			displayName = monitorConfig.getDisplayName() + " " + displayName;
		}
		boolean changed = false;
		String currPeriodStr = monitorConfig.getPeriodStr();
		if (newPeriodStr == null || newPeriodStr.trim().length() == 0) {
			errorModel.addError("Value of '" + displayName + "' is missing");
		} else if (!newPeriodStr.trim().equals(currPeriodStr)) {
			newPeriodStr = newPeriodStr.trim();
			long period = DateUtil.getDescriptiveTimeInterval(newPeriodStr);
			if (period == -1) {
				errorModel.addError("Value of '" + displayName + "' is invalid");
			} else if (period < 10000) {
				errorModel.addError("Value of '" + displayName + "' should be greater than 10s");
			} else {
				changed = true;
				monitorConfig.setPeriodStr(newPeriodStr);
			}
		}
		return changed;
	}

	/**
	 * Unlike the period, an absent parameter is not an error and leaves the delay unchanged. Any
	 * interval that parses is accepted, including zero.
	 */
	private static boolean updateSystemHealthMonitorConfigFirstTimeDelay(boolean isRef,
			SystemHealthMonitorConfiguration monitorConfig, String newFirstTimeDelayStr, ErrorModel errorModel) {
		String displayName = "First Time Delay";
		if (isRef) {
			displayName = monitorConfig.getDisplayName() + " " + displayName;
		}
		boolean changed = false;
		String currFirstTimeDelayStr = monitorConfig.getFirstTimeDelayStr();
		if (newFirstTimeDelayStr != null && !newFirstTimeDelayStr.trim().equals(currFirstTimeDelayStr)) {
			newFirstTimeDelayStr = newFirstTimeDelayStr.trim();
			long firstTimeDelay = DateUtil.getDescriptiveTimeInterval(newFirstTimeDelayStr);
			if (firstTimeDelay == -1) {
				errorModel.addError("Value of '" + displayName + "' is invalid");
			} else {
				changed = true;
				monitorConfig.setFirstTimeDelayStr(newFirstTimeDelayStr);
			}
		}
		return changed;
	}

	/**
	 * Validates one property by its type and stores it only when it is valid and differs, after
	 * trimming, from the current value. A number must parse as a double, a time as a descriptive
	 * interval, and a boolean must be exactly true or false. A severity must be an integer from 0
	 * to 4, a percentage must match PATTERN_PERCENTAGE and lie within 0 to 100, and an include
	 * must parse as a search source. Any other type is taken as a string. A blank mandatory
	 * property is an error; for a non-mandatory one, a null parameter changes nothing.
	 */
	private static boolean updateSystemHealthUnitConfigProperty(boolean isRef, SystemHealthUnitConfiguration unitConfig,
			SystemHealthPropertyConfiguration propertyConfig, String newPropertyValue, ErrorModel errorModel,
			UserContext userContext) {
		String displayName = propertyConfig.getDisplayName();
		if (isRef) {
			displayName = unitConfig.getDisplayName() + " " + displayName;
		}
		String messageExt = null;
		boolean changed = false;
		boolean valid = true;
		String propertyType = propertyConfig.getType();
		String currPropertyValue = propertyConfig.getValue();

		if (propertyConfig.isMandatory() && (newPropertyValue == null || newPropertyValue.trim().length() == 0)) {
			errorModel.addError("Value of property '" + displayName + "' is missing");
		} else if (newPropertyValue != null && !newPropertyValue.trim().equals(currPropertyValue)) {
			newPropertyValue = newPropertyValue.trim();
			if (propertyType.equals("number")) {
				try {
					Double.parseDouble(newPropertyValue);
					changed = true;
				} catch (Throwable t) {
					valid = false;
				}
			} else if (propertyType.equals("time")) {
				long timeInterval = DateUtil.getDescriptiveTimeInterval(newPropertyValue);
				if (timeInterval == -1) {
					valid = false;
				} else {
					changed = true;
				}
			} else if (propertyType.equals("boolean")) {
				if (newPropertyValue.equals("true") || newPropertyValue.equals("false")) {
					changed = true;
				} else {
					valid = false;
				}
			} else if (propertyType.equals("severity")) {
				try {
					int severity = Integer.parseInt(newPropertyValue);
					// For example, "3" passes, while "5" and "x" are invalid.
					if (severity == 0 || severity == 1 || severity == 2 || severity == 3 || severity == 4) {
						changed = true;
					} else {
						valid = false;
					}
				} catch (Throwable t) {
					valid = false;
				}
			} else if (propertyType.equals("percentage")) {
				Matcher mPercentage = SystemHealthPercentage.PATTERN_PERCENTAGE.matcher(newPropertyValue);
				if (mPercentage.matches()) {
					SystemHealthPercentage newPropertyPercentage = new SystemHealthPercentage(newPropertyValue);
					if (newPropertyPercentage.getPercentage() < 0 || newPropertyPercentage.getPercentage() > 100) {
						valid = false;
					} else {
						changed = true;
					}
				} else {
					valid = false;
				}
			} else if (propertyType.equals("include")) {
				// The value was trimmed and compared above, so an empty include reaching this
				// point means clearing a stored include, which is accepted without a search check.
				if (newPropertyValue == null || newPropertyValue.length() <= 0) {
					// empty include query also works
					changed = true;
				} else {
					// The include text is checked by parsing the query "* in " plus the text. It
					// must parse without an error message and resolve to at least one source. A
					// null parse response and an empty source map both add the "please try again"
					// suffix.
					SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(userContext,
							"* in " + newPropertyValue, false);
					if (parseResponse == null) {
						valid = false;
						messageExt = ": An error occurred, please try again";
					} else if (parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0) {
						valid = false;
						messageExt = ": The include/exclude logs doesn't exist";
					} else {
						HashMap sourcesToQueries = parseResponse.getSourcesToQueries();
						if (sourcesToQueries == null || sourcesToQueries.size() == 0) {
							valid = false;
							messageExt = ": An error occurred, please try again";
						} else {
							changed = true;
						}
					}
				}
			} else {
				changed = true; // default to string property
			}
			// The message gets the suffix set by the include check, e.g. "Value of property 'X' is
			// invalid: The include/exclude logs doesn't exist".
			if (!valid) {
				String message = "Value of property '" + displayName + "' is invalid";
				if (messageExt != null) {
					message += messageExt;
				}
				errorModel.addError(message);
			}
		}
		// Also marks the property itself as user-set; the caller marks the unit.
		if (valid && changed) {
			propertyConfig.setValue(newPropertyValue);
			propertyConfig.setUser(true);
		}
		return changed;
	}

	/**
	 * Validates one severity level (0 to 4) of a threshold set against the type of the current
	 * threshold. It stores both the parsed object and the trimmed text through setThreshold. If
	 * there is no current threshold at that level, nothing is read. A blank mandatory value is an
	 * error; otherwise null becomes "" and parsing follows the type. Any exception while parsing,
	 * such as "" for an int, is logged and reported as invalid. An unrecognized type changes
	 * nothing and is not an error.
	 */
	private static boolean updateSystemHealthUnitConfigThreshold(boolean isRef,
			SystemHealthUnitConfiguration unitConfig, SystemHealthThresholdsConfiguration thresholdsConfig, int severity,
			String newThresholdStr, ErrorModel errorModel) {
		boolean changed = false;
		boolean valid = true;
		SystemHealthThresholdConfiguration currThreshold = thresholdsConfig.getThreshold(severity);
		Object newThreshold = null;
		if (currThreshold != null) {
			String displayName = thresholdsConfig.getDisplayName() + " " + SystemHealthStatus.getSeverityAsString(severity);
			if (currThreshold.isMandatory() && (newThresholdStr == null || newThresholdStr.trim().length() == 0)) {
				errorModel.addError("Value of threshold '" + displayName + "' is missing");
			} else {
				if (newThresholdStr == null)
					newThresholdStr = "";
				else
					newThresholdStr = newThresholdStr.trim();
				String currThresholdType = currThreshold.getType();
				try {
					// int and double values must be non-negative and count as changed only when
					// numerically different, so "05" for a stored 5 is not a change.
					if (currThresholdType.equals("int")) {
						Integer currThresholdValue = (Integer) currThreshold.getValue();
						newThreshold = new Integer(newThresholdStr);
						if ((Integer) newThreshold < 0) {
							valid = false;
						} else if (((Integer) newThreshold).intValue() != currThresholdValue.intValue()) {
							changed = true;
						}
					} else if (currThresholdType.equals("double")) {
						Double currThresholdValue = (Double) currThreshold.getValue();
						newThreshold = new Double(newThresholdStr);
						if ((Double) newThreshold < 0) {
							valid = false;
						} else if (((Double) newThreshold).doubleValue() != currThresholdValue.doubleValue()) {
							changed = true;
						}
					} else if (currThresholdType.equals("text")) {
						String currThresholdValue = (String) currThreshold.getValue();
						newThreshold = newThresholdStr;
						if (!currThresholdValue.equals(newThresholdStr)) {
							changed = true;
						}
					} else if (currThresholdType.equals("volume")) {
						// A volume needs at least two characters and must match the percentage or
						// the volume pattern. Group 2 of the match is the amount, checked to lie
						// within 0 to 100 for a percentage or to be non-negative for a volume. The
						// change test compares getVolumeStr of the stored and the new
						// SystemHealthVolume.
						if (newThresholdStr.length() < 2) {
							valid = false;
						} else {
							Matcher mPercentage = SystemHealthPercentage.PATTERN_PERCENTAGE.matcher(newThresholdStr);
							Matcher mVolume = SystemHealthVolume.PATTERN_VOLUME.matcher(newThresholdStr);
							boolean isPercentage = mPercentage.matches();
							boolean isVolume = mVolume.matches();
							if (isPercentage || isVolume) {
								String amount = null;
								if (isPercentage) {
									amount = mPercentage.group(2);
									double d = Double.parseDouble(amount);
									if (d < 0 || d > 100) {
										valid = false;
									}
								} else {
									amount = mVolume.group(2);
									int i = Integer.parseInt(amount);
									if (i < 0) {
										valid = false;
									}
								}
								if (valid) {
									SystemHealthVolume currThresholdValue = (SystemHealthVolume) currThreshold.getValue();
									newThreshold = new SystemHealthVolume(newThresholdStr);
									if (!currThresholdValue.getVolumeStr()
											.equals(((SystemHealthVolume) newThreshold).getVolumeStr())) {
										changed = true;
									}
								}
							} else {
								valid = false;
							}
						}
					} else if (currThresholdType.equals("time")) {
						// The time text is converted to milliseconds and stored as a Long, so two
						// texts that give the same number of milliseconds count as unchanged.
						long timeInterval = DateUtil.getDescriptiveTimeInterval(newThresholdStr);
						if (timeInterval == -1) {
							valid = false;
						} else {
							Long currThresholdValue = (Long) currThreshold.getValue();
							newThreshold = new Long(timeInterval);
							if (((Long) newThreshold).longValue() != currThresholdValue.longValue()) {
								changed = true;
							}
						}
					} else if (currThresholdType.equals("percentage")) {
						// The change test compares getPercentageStr of the old and new
						// SystemHealthPercentage, not the raw submitted text.
						Matcher mPercentage = SystemHealthPercentage.PATTERN_PERCENTAGE.matcher(newThresholdStr);
						if (mPercentage.matches()) {
							SystemHealthPercentage currThresholdValue = (SystemHealthPercentage) currThreshold.getValue();
							newThreshold = new SystemHealthPercentage(newThresholdStr);
							if (((SystemHealthPercentage) newThreshold).getPercentage() < 0
									|| ((SystemHealthPercentage) newThreshold).getPercentage() > 100) {
								valid = false;
							} else {
								if (!currThresholdValue.getPercentageStr()
										.equals(((SystemHealthPercentage) newThreshold).getPercentageStr())) {
									changed = true;
								}
							}
						} else {
							valid = false;
						}
					}
				} catch (Throwable t) {
					log.error("Failed to parse threshold, key=" + thresholdsConfig.getKey() + ", type=" + currThresholdType + ", value="
							+ newThresholdStr, t);
					valid = false;
				}
				if (!valid) {
					errorModel.addError("Value of threshold '" + displayName + "' is invalid");
				}
			}
		}
		if (valid && changed) {
			// The threshold set, not only the unit, is marked as user-set.
			thresholdsConfig.setThreshold(severity, newThreshold, newThresholdStr);
			thresholdsConfig.setUser(true);
		}
		return changed;
	}

	/**
	 * Edits an alerts policy. With external set and a non-empty id, the policy with that id is
	 * used; if there is none, or external is false, the unit's own policy is used; with neither,
	 * nothing happens. Edits go to the result of clone() and reach the policies manager only
	 * through addSystemAlertsPolicy and save, when something changed and the ErrorModel is still
	 * empty. Every parameter name ends with suffix: "" for the unit form and "custom" for a
	 * collection group, e.g. mailRecipientscustom.
	 */
	private static void saveSystemHealthAlertsPolicySettings(HttpServletRequest request, ErrorModel errorModel,
			SystemHealthUnitConfiguration unitConfig, boolean external, String alertsPolicyId, String suffix) {
		if (unitConfig != null) {
			SystemAlertsPoliciesManager systemAlertsPoliciesManager = SystemAlertsPoliciesManager.getInstance();
			SystemAlertsPolicy policy = null;
			if (external && alertsPolicyId != null && alertsPolicyId.length() > 0) {
				policy = systemAlertsPoliciesManager.getSystemAlertsPolicy(alertsPolicyId);
			}
			if (policy == null) {
				String tmp = unitConfig.getAlertPolicyId();
				if (tmp != null)
					policy = systemAlertsPoliciesManager.getSystemAlertsPolicy(tmp);
			}
			if (policy != null) {
				boolean changed = false;
				try {
					policy = (SystemAlertsPolicy) policy.clone();
					// An invalid recipient list records an error, but the comparison below still
					// runs; the error count then blocks the save.
					String newMailRecipients = request.getParameter("mailRecipients" + suffix);
					if (newMailRecipients != null && newMailRecipients.trim().length() > 0
							&& !ZalmerioUtil.isEmailAddressValid(newMailRecipients)) {
						errorModel.addError("Mail Recipients are not valid");
					}
					String currMailRecipients = policy.getMailRecipients();
					// A blank field clears stored recipients; a different non-blank value is
					// stored trimmed.
					if ((newMailRecipients == null || newMailRecipients.trim().length() == 0)
							&& (currMailRecipients != null && currMailRecipients.length() > 0)) {
						changed = true;
						policy.setMailRecipients("");
					} else if (newMailRecipients != null && !newMailRecipients.trim().equals(currMailRecipients)) {
						changed = true;
						policy.setMailRecipients(newMailRecipients.trim());
					}

					String newSendEmailAlertStr = request.getParameter("sendEmailAlert" + suffix);
					// The four send flags follow checkbox semantics: only "true" turns a flag on,
					// and each is compared with the clone's current value.
					boolean newSendEmailAlert = (newSendEmailAlertStr != null && newSendEmailAlertStr.equals("true"));
					boolean currSendEmailAlert = policy.isSendEmailAlert();
					if (newSendEmailAlert != currSendEmailAlert) {
						changed = true;
						policy.setSendEmailAlert(newSendEmailAlert);
					}
					String newSendPositiveEmailAlertStr = request.getParameter("sendPositiveEmailAlert" + suffix);
					boolean newSendPositiveEmailAlert = (newSendPositiveEmailAlertStr != null
							&& newSendPositiveEmailAlertStr.equals("true"));
					boolean currSendPositiveEmailAlert = policy.isSendPositiveEmailAlert();
					if (newSendPositiveEmailAlert != currSendPositiveEmailAlert) {
						changed = true;
						policy.setSendPositiveEmailAlert(newSendPositiveEmailAlert);
					}
					String newSendSNMPAlertStr = request.getParameter("sendSNMPAlert" + suffix);
					boolean newSendSNMPAlert = (newSendSNMPAlertStr != null && newSendSNMPAlertStr.equals("true"));
					boolean currSendSNMPAlert = policy.isSendSNMPAlert();
					if (newSendSNMPAlert != currSendSNMPAlert) {
						changed = true;
						policy.setSendSNMPAlert(newSendSNMPAlert);
					}
					String newSendPositiveSNMPAlertStr = request.getParameter("sendPositiveSNMPAlert" + suffix);
					boolean newSendPositiveSNMPAlert = (newSendPositiveSNMPAlertStr != null
							&& newSendPositiveSNMPAlertStr.equals("true"));
					boolean currSendPositiveSNMPAlert = policy.isSendPositiveSNMPAlert();
					if (newSendPositiveSNMPAlert != currSendPositiveSNMPAlert) {
						changed = true;
						policy.setSendPositiveSNMPAlert(newSendPositiveSNMPAlert);
					}

					// The alert frequency applies only to a DefaultSystemAlertsPolicy.
					// "immediately" clears both delta and interval when the policy was scheduled
					// or allowed resends. "resend" and "scheduled" read a value_unit string split
					// at the first underscore: "15_m" gives the value "15" and the unit "m", and a
					// string with no underscore or with one at position 0 is ignored. Each case
					// rewrites only when the mode, value or unit differs, and clears the other
					// mode's setting before both update calls.
					if (policy instanceof DefaultSystemAlertsPolicy) {
						DefaultSystemAlertsPolicy defaultPolicy = (DefaultSystemAlertsPolicy) policy;
						String alertFrequency = request.getParameter("alertFrequency" + suffix);
						if (alertFrequency != null) {
							if (alertFrequency.equals("immediately")) {
								if (defaultPolicy.isScheduled() || defaultPolicy.isAllowResendAlert()) {
									changed = true;
									defaultPolicy.clearDelta();
									defaultPolicy.clearInterval();
									defaultPolicy.updateDelta();
									defaultPolicy.updateInterval();
								}
							} else if (alertFrequency.equals("resend")) {
								String delta = request.getParameter("delta" + suffix);
								if (delta != null && delta.length() > 0) {
									int index = delta.indexOf("_");
									if (index > 0) {
										String deltaValue = delta.substring(0, index);
										String deltaUnit = delta.substring(index + 1);
										if (deltaValue.length() > 0 && deltaUnit.length() > 0
												&& (!defaultPolicy.isAllowResendAlert()
														|| !deltaValue.equals(defaultPolicy.getDeltaValue())
														|| !deltaUnit.equals(defaultPolicy.getDeltaUnit()))) {
											changed = true;
											defaultPolicy.setDeltaValue(deltaValue);
											defaultPolicy.setDeltaUnit(deltaUnit);
											defaultPolicy.clearInterval();
											defaultPolicy.updateDelta();
											defaultPolicy.updateInterval();
										}
									}
								}
							} else if (alertFrequency.equals("scheduled")) {
								String interval = request.getParameter("interval" + suffix);
								if (interval != null && interval.length() > 0) {
									int index = interval.indexOf("_");
									if (index > 0) {
										String intervalValue = interval.substring(0, index);
										String intervalUnit = interval.substring(index + 1);
										if (intervalValue.length() > 0 && intervalUnit.length() > 0
												&& (!defaultPolicy.isScheduled()
														|| !intervalValue.equals(defaultPolicy.getIntervalValue())
														|| !intervalUnit.equals(defaultPolicy.getIntervalUnit()))) {
											changed = true;
											defaultPolicy.setIntervalValue(intervalValue);
											defaultPolicy.setIntervalUnit(intervalUnit);
											defaultPolicy.clearDelta();
											defaultPolicy.updateDelta();
											defaultPolicy.updateInterval();
										}
									}
								}
							}
						}
					}

					if (changed && errorModel.getErrorCount() == 0) {
						// A saved policy is marked as not being a system policy. For an external
						// policy the string id is set, and the numeric id too when the string
						// parses as an integer; a non-numeric id leaves whatever numeric id the
						// clone had.
						policy.setIsSystem(false);
						policy.setExternal(external);
						if (external) {
							policy.setId(alertsPolicyId);
							try {
								policy.setIdInt(Integer.parseInt(alertsPolicyId));
							} catch (Exception e) {
							}
						}
						systemAlertsPoliciesManager.addSystemAlertsPolicy(policy);
						systemAlertsPoliciesManager.save();
					}
				} catch (CloneNotSupportedException e) {
					errorModel.addError("An error occurred while saving, please try again");
				}
			}
		}
	}

	/**
	 * Removes alert exceptions that the form no longer keeps. The unit's alert types, a comma list
	 * such as "3,7", become the set {3, 7}; without a unit or types, the set stays null. Every
	 * exception returned for that set must be posted as exception_<key>=true to be kept, and any
	 * other is removed. The manager saves once, only when at least one exception was removed and
	 * the ErrorModel is empty.
	 */
	private static void saveSystemHealthExceptionsSettings(HttpServletRequest request, ErrorModel errorModel,
			SystemHealthUnitConfiguration unitConfig) {
		HashSet<Integer> types = null;
		if (unitConfig != null) {
			String alertTypes = unitConfig.getAlertTypes();
			if (alertTypes != null && alertTypes.length() > 0) {
				types = new HashSet<Integer>();
				String[] alertTypesArr = alertTypes.split(",");
				for (int i = 0; i < alertTypesArr.length; i++) {
					types.add(new Integer(alertTypesArr[i]));
				}
			}
		}
		SystemAlertsExceptionsManager systemAlertsExceptionsManager = SystemAlertsExceptionsManager.getInstance();
		SystemAlertsException[] exceptions = systemAlertsExceptionsManager
				.getSystemAlertsExceptions(types);
		if (exceptions != null) {
			List<String> exceptionsToRemove = null;
			for (int i = 0; i < exceptions.length; i++) {
				String mapKey = SystemAlertsExceptionsManager.getExceptionKey(exceptions[i]);
				String exceptionParam = request.getParameter("exception_" + mapKey);
				boolean exceptionExists = (exceptionParam != null && exceptionParam.equals("true"));
				if (!exceptionExists) {
					if (exceptionsToRemove == null)
						exceptionsToRemove = new ArrayList<String>();
					exceptionsToRemove.add(mapKey);
				}
			}
			if (exceptionsToRemove != null && exceptionsToRemove.size() > 0 && errorModel.getErrorCount() == 0) {
				for (int i = 0; i < exceptionsToRemove.size(); i++) {
					systemAlertsExceptionsManager.removeSystemAlertsException(exceptionsToRemove.get(i));
				}
				systemAlertsExceptionsManager.save();
			}
		}
	}

	/**
	 * Creates or updates one collection group of a collection monitor. The id comes from the form
	 * or, for a new group, from the current time in milliseconds. The name is required and must
	 * differ, ignoring case, from the other groups of the live unit; the type is required and may
	 * not be "none"; include and exclude texts, when non-empty, must parse as search sources.
	 * Rules and the optional custom policy follow, and the group is stored in a freshly loaded
	 * configuration only if no error was recorded. Any exception becomes a generic error.
	 */
	public static synchronized ErrorModel saveSystemHealthCollectionGroupConfiguration(HttpServletRequest request, UserContext userContext) {
		ErrorModel errorModel=new ErrorModel();
		
		String key=request.getParameter("key");
		if(key==null) {
			errorModel.addError("An error occurred while saving, please try again");
		} else {
			try {
				SystemHealthUnitConfiguration unitConfig=ZalmeRioSystemHealth.getInstance().getUnitConfig(key);
				
				String collectionGroupConfigurationId=request.getParameter("collectionGroupConfigurationId");
				if(collectionGroupConfigurationId==null || collectionGroupConfigurationId.length()==0) {
					collectionGroupConfigurationId=String.valueOf(System.currentTimeMillis());
				}
				String collectionGroupConfigurationName=request.getParameter("collectionGroupConfigurationName");
				if(collectionGroupConfigurationName==null || collectionGroupConfigurationName.trim().length()==0) {
					errorModel.addError("Value of Name is missing");
				} else {
					collectionGroupConfigurationName=collectionGroupConfigurationName.trim();
					
					if(unitConfig instanceof SystemHealthCollectionMonitorConfiguration) {
						List<SystemHealthCollectionGroupConfiguration> collectionGroupsConfig=((SystemHealthCollectionMonitorConfiguration)unitConfig).getCollectionGroupsConfig();
						if(collectionGroupsConfig!=null && collectionGroupsConfig.size()>0) {
							for(int i=0;i<collectionGroupsConfig.size();i++) {
								SystemHealthCollectionGroupConfiguration collectionGroupConfig=collectionGroupsConfig.get(i);
								// The group's own id is excluded, so renaming a group to its
								// current name in a different case is allowed.
								if(collectionGroupConfig.getName().equalsIgnoreCase(collectionGroupConfigurationName) && !collectionGroupConfig.getId().equals(collectionGroupConfigurationId)) {
									errorModel.addError("A rule with the same name already exists");
								}
							}
						}
					}
				}
				
				String collectionGroupConfigurationType=request.getParameter("collectionGroupConfigurationType");
				if(collectionGroupConfigurationType==null || collectionGroupConfigurationType.trim().length()==0 || collectionGroupConfigurationType.trim().equals("none")) {
					errorModel.addError("Value of Type is missing");
				} else {
					collectionGroupConfigurationType=collectionGroupConfigurationType.trim();
				}
				
				String collectionGroupConfigurationIncludeStr=request.getParameter("collectionGroupConfigurationIncludeStr");
				if(collectionGroupConfigurationIncludeStr!=null) {
					collectionGroupConfigurationIncludeStr=collectionGroupConfigurationIncludeStr.trim();
					if(collectionGroupConfigurationIncludeStr.length()>0) {
						// Same check as for an include property: the text is parsed as "* in "
						// plus the text, and a null response, an error message or an empty source
						// map is an error.
						SearchQueryParseResponse parseResponse=SearchUtil.getSearchQueryParseResponse(userContext, "* in "+collectionGroupConfigurationIncludeStr);
						if(parseResponse==null) {
							errorModel.addError("An error occurred, please try again");
						} else if(parseResponse.getErrorMessage()!=null && parseResponse.getErrorMessage().length()>0) {
							errorModel.addError("The include logs doesn't exist");
						} else {
							HashMap sourcesToQueries=parseResponse.getSourcesToQueries();
							if(sourcesToQueries==null || sourcesToQueries.size()==0) {
								errorModel.addError("An error occurred, please try again");
							}
						}
					}
				}
				
				String collectionGroupConfigurationExcludeStr=request.getParameter("collectionGroupConfigurationExcludeStr");
				if(collectionGroupConfigurationExcludeStr!=null) {
					collectionGroupConfigurationExcludeStr=collectionGroupConfigurationExcludeStr.trim();
					if(collectionGroupConfigurationExcludeStr.length()>0) {
						SearchQueryParseResponse parseResponse=SearchUtil.getSearchQueryParseResponse(userContext, "* in "+collectionGroupConfigurationExcludeStr);
						if(parseResponse==null) {
							errorModel.addError("An error occurred, please try again");
						} else if(parseResponse.getErrorMessage()!=null && parseResponse.getErrorMessage().length()>0) {
							errorModel.addError("The exclude logs doesn't exist");
						} else {
							HashMap sourcesToQueries=parseResponse.getSourcesToQueries();
							if(sourcesToQueries==null || sourcesToQueries.size()==0) {
								errorModel.addError("An error occurred, please try again");
							}
						}
					}
				}
				
				List<SystemHealthCollectionRuleConfiguration> groupCollectionRuleConfigurations=new ArrayList<SystemHealthCollectionRuleConfiguration>();
				List<SystemHealthCollectionRuleConfiguration> logsCollectionRuleConfigurations=new ArrayList<SystemHealthCollectionRuleConfiguration>();
				
				String collectionGroupConfigurationBusinessHoursModeStr=request.getParameter("collectionGroupConfigurationBusinessHoursMode");
				// A missing or non-numeric mode leaves 0. Only 1 turns on the split into
				// business-hours and non-business-hours rules.
				int collectionGroupConfigurationBusinessHoursMode=0;
				if(collectionGroupConfigurationBusinessHoursModeStr!=null) {
					try {
						collectionGroupConfigurationBusinessHoursMode=Integer.parseInt(collectionGroupConfigurationBusinessHoursModeStr);
					} catch(Exception e) {}
				}
				int businessHoursType=0;
				if(collectionGroupConfigurationBusinessHoursMode==1) {
					businessHoursType=1;
				}
				
				// request parameter suffixes have the form _<groupType>_<businessHoursType>
				String groupSuffix=null;
				String logsSuffix=null;
				// Group rules use group type 0 and log rules group type 1. In mode 1 the first
				// pass stores businessHoursType 1 but reads the fields with the suffixes _0_0 and
				// _1_0; the second pass stores type 2 and reads _0_2 and _1_2.
				groupSuffix="_0_0";
				updateCollectionGroupConfigurationRules(request, errorModel, groupCollectionRuleConfigurations, 0, businessHoursType, groupSuffix);
				logsSuffix="_1_0";
				updateCollectionGroupConfigurationRules(request, errorModel, logsCollectionRuleConfigurations, 1, businessHoursType, logsSuffix);
				
				if(collectionGroupConfigurationBusinessHoursMode==1) {
					List<SystemHealthCollectionRuleConfiguration> nonBusinessGroupCollectionRuleConfigurations=new ArrayList<SystemHealthCollectionRuleConfiguration>();
					List<SystemHealthCollectionRuleConfiguration> nonBusinessLogsCollectionRuleConfigurations=new ArrayList<SystemHealthCollectionRuleConfiguration>();
					businessHoursType=2;
					groupSuffix="_0_"+businessHoursType;
					updateCollectionGroupConfigurationRules(request, errorModel, nonBusinessGroupCollectionRuleConfigurations, 0, businessHoursType, groupSuffix);
					logsSuffix="_1_"+businessHoursType;
					updateCollectionGroupConfigurationRules(request, errorModel, nonBusinessLogsCollectionRuleConfigurations, 1, businessHoursType, logsSuffix);
					
					// In mode 1, each half needs at least one rule of either group type; otherwise
					// one rule in total is enough. The non-business rules are appended to the same
					// two lists, and their businessHoursType keeps them apart.
					if((groupCollectionRuleConfigurations.size()==0 && logsCollectionRuleConfigurations.size()==0) || (nonBusinessGroupCollectionRuleConfigurations.size()==0 && nonBusinessLogsCollectionRuleConfigurations.size()==0)) {
						errorModel.addError("At least one rule should be specified");
					} else {
						groupCollectionRuleConfigurations.addAll(nonBusinessGroupCollectionRuleConfigurations);
						logsCollectionRuleConfigurations.addAll(nonBusinessLogsCollectionRuleConfigurations);
					}
				} else {
					if(groupCollectionRuleConfigurations.size()==0 && logsCollectionRuleConfigurations.size()==0) {
						errorModel.addError("At least one rule should be specified");
					}
				}
				
				String suffix="custom";
				String collectionGroupConfigurationUseCustomAlertingPolicyStr=request.getParameter("collectionGroupConfigurationUseCustomAlertingPolicy");
				boolean collectionGroupConfigurationUseCustomAlertingPolicy=(collectionGroupConfigurationUseCustomAlertingPolicyStr!=null && collectionGroupConfigurationUseCustomAlertingPolicyStr.equals("true"));
				// The custom policy id comes from the field alertsPolicyIdcustom; a new custom
				// policy gets the next id from the policies manager. If no policy with that id
				// exists yet, saveSystemHealthAlertsPolicySettings clones the unit's own policy
				// and saves it as external under the new id.
				String alertsPolicyId=request.getParameter("alertsPolicyId"+suffix);
				if(collectionGroupConfigurationUseCustomAlertingPolicy) {
					if(alertsPolicyId==null || alertsPolicyId.length()==0) {
						int idInt=SystemAlertsPoliciesManager.getInstance().getNextSystemAlertsPolicyIdInt(true);
						alertsPolicyId=String.valueOf(idInt);
					}
					saveSystemHealthAlertsPolicySettings(request, errorModel, unitConfig, true, alertsPolicyId, suffix);
				}
				
				if(errorModel.getErrorCount()==0) {
					SystemHealthConfiguration config=ZalmeRioSystemHealth.getInstance().loadConfiguration();
					if(config!=null) {
						// The unit is looked up again in the loaded configuration, since that copy
						// is the one saved; the earlier lookup used the live singleton.
						unitConfig=config.getUnitConfig(key);
						if(unitConfig instanceof SystemHealthCollectionMonitorConfiguration) {
							SystemHealthCollectionGroupConfiguration collectionGroupConfiguration=new SystemHealthCollectionGroupConfiguration();
							collectionGroupConfiguration.setUser(true);
							collectionGroupConfiguration.setId(collectionGroupConfigurationId);
							collectionGroupConfiguration.setName(collectionGroupConfigurationName);
							collectionGroupConfiguration.setType(collectionGroupConfigurationType);
							collectionGroupConfiguration.setIncludeStr(collectionGroupConfigurationIncludeStr);
							collectionGroupConfiguration.setExcludeStr(collectionGroupConfigurationExcludeStr);
							collectionGroupConfiguration.setBusinessHoursMode(collectionGroupConfigurationBusinessHoursMode);
							
							if(groupCollectionRuleConfigurations!=null && groupCollectionRuleConfigurations.size()>0) {
								for(int i=0;i<groupCollectionRuleConfigurations.size();i++) {
									// Rules are added under their group type: 0 for group rules
									// and 1 for log rules.
									collectionGroupConfiguration.addRuleConfiguration(0, groupCollectionRuleConfigurations.get(i));
								}
							}
							if(logsCollectionRuleConfigurations!=null && logsCollectionRuleConfigurations.size()>0) {
								for(int i=0;i<logsCollectionRuleConfigurations.size();i++) {
									collectionGroupConfiguration.addRuleConfiguration(1, logsCollectionRuleConfigurations.get(i));
								}
							}
							if(collectionGroupConfigurationUseCustomAlertingPolicy) {
								collectionGroupConfiguration.setAlertsPolicyId(alertsPolicyId);
							} else {
								// Without a custom policy, the policy whose id was posted is
								// removed, so turning the option off deletes a policy created
								// earlier for this group.
								SystemAlertsPoliciesManager systemAlertsPoliciesManager=SystemAlertsPoliciesManager.getInstance();
								systemAlertsPoliciesManager.removeSystemAlertsPolicy(alertsPolicyId);
								systemAlertsPoliciesManager.save();
							}
							
							((SystemHealthCollectionMonitorConfiguration)unitConfig).setCollectionGroupConfig(collectionGroupConfiguration);
							ZalmeRioSystemHealth.getInstance().saveConfiguration(config);
						}
					}
				}
			} catch(Exception e) {
				errorModel.addError("An error occurred while saving, please try again");
			}
		}
		
		return errorModel;
	}
	
	/**
	 * Reads the data-volume rule and then the zero-volume rule for one group type and schedule.
	 * Each is added only when it is enabled and all of its fields passed validation.
	 */
	private static void updateCollectionGroupConfigurationRules(HttpServletRequest request, ErrorModel errorModel, List<SystemHealthCollectionRuleConfiguration> collectionRuleConfigurations, int groupType, int businessHoursType, String suffix) {
		SystemHealthCollectionDataVolumeRuleConfiguration collectionDataVolumeRuleConfiguration=getSystemHealthCollectionDataVolumeRuleConfiguration(request, errorModel, groupType, businessHoursType, suffix);
		if(collectionDataVolumeRuleConfiguration!=null) {
			collectionRuleConfigurations.add(collectionDataVolumeRuleConfiguration);
		}
		
		SystemHealthCollectionZeroDataVolumeRuleConfiguration collectionZeroDataVolumeRuleConfiguration=getSystemHealthCollectionZeroDataVolumeRuleConfiguration(request, errorModel, groupType, businessHoursType, suffix);
		if(collectionZeroDataVolumeRuleConfiguration!=null) {
			collectionRuleConfigurations.add(collectionZeroDataVolumeRuleConfiguration);
		}
	}
	
	/**
	 * Returns null when the rule is disabled or invalid. Errors are collected in a separate
	 * ErrorModel and copied to the shared one, so a rule is built only when all its fields passed.
	 * Relation 3 builds a range rule and requires the second volume field, Volume0; any other
	 * relation builds a plain rule. Each volume must match PATTERN_VOLUME, and the time range must
	 * parse and be at least 300000 ms, five minutes.
	 */
	private static SystemHealthCollectionDataVolumeRuleConfiguration getSystemHealthCollectionDataVolumeRuleConfiguration(HttpServletRequest request, ErrorModel errorModel, int groupType, int businessHoursType, String suffix) {
		SystemHealthCollectionDataVolumeRuleConfiguration collectionDataVolumeRuleConfiguration=null;
		ErrorModel errorModelTmp=new ErrorModel();
		String collectionGroupConfigurationDataVolumeRuleEnabledStr=request.getParameter("collectionGroupConfigurationDataVolumeRuleEnabled"+suffix);
		boolean collectionGroupConfigurationDataVolumeRuleEnabled=(collectionGroupConfigurationDataVolumeRuleEnabledStr!=null && collectionGroupConfigurationDataVolumeRuleEnabledStr.equals("true"));
		boolean isRange=false;
		int collectionGroupConfigurationDataVolumeRuleRelation=-1;
		if(collectionGroupConfigurationDataVolumeRuleEnabled) {
			String collectionGroupConfigurationDataVolumeRuleRelationStr=request.getParameter("collectionGroupConfigurationDataVolumeRuleRelation"+suffix);
			try {
				// A non-numeric relation records an error and leaves the relation at -1 and
				// isRange false, so the Volume0 field is then not read.
				collectionGroupConfigurationDataVolumeRuleRelation=Integer.parseInt(collectionGroupConfigurationDataVolumeRuleRelationStr);
				// relation 3 is a range between two volumes
				isRange=(collectionGroupConfigurationDataVolumeRuleRelation==3);
			} catch(Exception e) {
				errorModelTmp.addError("Value of Data Volume is invalid");
			}
			
			String collectionGroupConfigurationDataVolumeRuleVolumeStr=request.getParameter("collectionGroupConfigurationDataVolumeRuleVolume"+suffix);
			if(collectionGroupConfigurationDataVolumeRuleVolumeStr==null || collectionGroupConfigurationDataVolumeRuleVolumeStr.trim().length()==0) {
				errorModelTmp.addError("Value of Data Volume is missing");
			} else {
				collectionGroupConfigurationDataVolumeRuleVolumeStr=collectionGroupConfigurationDataVolumeRuleVolumeStr.trim();
				Matcher mVolume=SystemHealthVolume.PATTERN_VOLUME.matcher(collectionGroupConfigurationDataVolumeRuleVolumeStr);
				if(!mVolume.matches()) {
					errorModelTmp.addError("Value of Data Volume is invalid");
				}
			}
			
			String collectionGroupConfigurationDataVolume0RuleVolumeStr=null;
			if(isRange) {
				collectionGroupConfigurationDataVolume0RuleVolumeStr=request.getParameter("collectionGroupConfigurationDataVolume0RuleVolume"+suffix);
				if(collectionGroupConfigurationDataVolume0RuleVolumeStr==null || collectionGroupConfigurationDataVolume0RuleVolumeStr.trim().length()==0) {
					errorModelTmp.addError("Value of Data Volume is missing");
				} else {
					collectionGroupConfigurationDataVolume0RuleVolumeStr=collectionGroupConfigurationDataVolume0RuleVolumeStr.trim();
					Matcher mVolume=SystemHealthVolume.PATTERN_VOLUME.matcher(collectionGroupConfigurationDataVolume0RuleVolumeStr);
					if(!mVolume.matches()) {
						errorModelTmp.addError("Value of Data Volume is invalid");
					}
				}
			}
			
			String collectionGroupConfigurationDataVolumeRuleTimeIntervalStr=request.getParameter("collectionGroupConfigurationDataVolumeRuleTimeInterval"+suffix);
			if(collectionGroupConfigurationDataVolumeRuleTimeIntervalStr==null || collectionGroupConfigurationDataVolumeRuleTimeIntervalStr.trim().length()==0) {
				errorModelTmp.addError("Value of Data Volume is missing");
			} else {
				collectionGroupConfigurationDataVolumeRuleTimeIntervalStr=collectionGroupConfigurationDataVolumeRuleTimeIntervalStr.trim();
				long timeInterval=DateUtil.getDescriptiveTimeInterval(collectionGroupConfigurationDataVolumeRuleTimeIntervalStr);
				if(timeInterval==-1) {
					errorModelTmp.addError("Value of Data Volume is invalid");
				} else if(timeInterval<300000) {
					errorModelTmp.addError("Value of Time Range is too small. Minimum allowed value is 5m");
				}
			}
			
			if(errorModelTmp.getErrorCount()==0) {
				if(isRange) {
					collectionDataVolumeRuleConfiguration=new SystemHealthCollectionDataVolumeRangeRuleConfiguration();
					((SystemHealthCollectionDataVolumeRangeRuleConfiguration)collectionDataVolumeRuleConfiguration).setVolume0Str(collectionGroupConfigurationDataVolume0RuleVolumeStr);
				} else {
					collectionDataVolumeRuleConfiguration=new SystemHealthCollectionDataVolumeRuleConfiguration();
				}
				collectionDataVolumeRuleConfiguration.setRelation(collectionGroupConfigurationDataVolumeRuleRelation);
				collectionDataVolumeRuleConfiguration.setVolumeStr(collectionGroupConfigurationDataVolumeRuleVolumeStr);
				collectionDataVolumeRuleConfiguration.setTimeIntervalStr(collectionGroupConfigurationDataVolumeRuleTimeIntervalStr);
				collectionDataVolumeRuleConfiguration.setGroupType(groupType);
				collectionDataVolumeRuleConfiguration.setBusinessHoursType(businessHoursType);
			} else {
				String[] errors=errorModelTmp.getErrors();
				for(int i=0;i<errors.length;i++) {
					errorModel.addError(errors[i]);
				}
			}
		}
		return collectionDataVolumeRuleConfiguration;
	}
	
	/**
	 * Same pattern as the data-volume rule, with a single field: a time range of at least 300000
	 * ms.
	 */
	private static SystemHealthCollectionZeroDataVolumeRuleConfiguration getSystemHealthCollectionZeroDataVolumeRuleConfiguration(HttpServletRequest request, ErrorModel errorModel, int groupType, int businessHoursType, String suffix) {
		SystemHealthCollectionZeroDataVolumeRuleConfiguration collectionZeroDataVolumeRuleConfiguration=null;
		ErrorModel errorModelTmp=new ErrorModel();
		String collectionGroupConfigurationZeroDataVolumeRuleEnabledStr=request.getParameter("collectionGroupConfigurationZeroDataVolumeRuleEnabled"+suffix);
		boolean collectionGroupConfigurationZeroDataVolumeRuleEnabled=(collectionGroupConfigurationZeroDataVolumeRuleEnabledStr!=null && collectionGroupConfigurationZeroDataVolumeRuleEnabledStr.equals("true"));
		if(collectionGroupConfigurationZeroDataVolumeRuleEnabled) {
		
			String collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr=request.getParameter("collectionGroupConfigurationZeroDataVolumeRuleTimeInterval"+suffix);
			if(collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr==null || collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr.trim().length()==0) {
				errorModelTmp.addError("Value of Data Volume is missing");
			} else {
				collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr=collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr.trim();
				long timeInterval=DateUtil.getDescriptiveTimeInterval(collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr);
				if(timeInterval==-1) {
					errorModelTmp.addError("Value of Data Volume is invalid");
				} else if(timeInterval<300000) {
					errorModelTmp.addError("Value of Time Range is too small. Minimum allowed value is 5m");
				}
			}
			
			if(errorModelTmp.getErrorCount()==0) {
				collectionZeroDataVolumeRuleConfiguration=new SystemHealthCollectionZeroDataVolumeRuleConfiguration();
				collectionZeroDataVolumeRuleConfiguration.setTimeIntervalStr(collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr);
				collectionZeroDataVolumeRuleConfiguration.setGroupType(groupType);
				collectionZeroDataVolumeRuleConfiguration.setBusinessHoursType(businessHoursType);
			} else {
				String[] errors=errorModelTmp.getErrors();
				for(int i=0;i<errors.length;i++) {
					errorModel.addError(errors[i]);
				}
			}
		}
		return collectionZeroDataVolumeRuleConfiguration;
	}

	/**
	 * Builds a data-percentage rule from fields whose suffix it derives itself as
	 * _<groupType>_<businessHoursType>, e.g. _1_2. The relation must be an integer, the percentage
	 * must match PATTERN_PERCENTAGE and the time range must parse; no minimum range applies. As in
	 * the other rule readers, errors are gathered first and copied to the shared ErrorModel, and
	 * null is returned for a disabled or invalid rule.
	 */
	private static SystemHealthCollectionDataPercentageRuleConfiguration getSystemHealthCollectionDataPercentageRuleConfiguration(HttpServletRequest request, ErrorModel errorModel, int groupType, int businessHoursType) {
		String suffix = "_" + groupType + "_" + businessHoursType;
		SystemHealthCollectionDataPercentageRuleConfiguration collectionDataPercentageRuleConfiguration = null;
		ErrorModel errorModelTmp = new ErrorModel();
		String collectionGroupConfigurationDataPercentageRuleEnabledStr = request.getParameter("collectionGroupConfigurationDataPercentageRuleEnabled" + suffix);
		boolean collectionGroupConfigurationDataPercentageRuleEnabled = collectionGroupConfigurationDataPercentageRuleEnabledStr != null && collectionGroupConfigurationDataPercentageRuleEnabledStr.equals("true");
		int collectionGroupConfigurationDataPercentageRuleRelation = -1;
		if(collectionGroupConfigurationDataPercentageRuleEnabled) {
			String collectionGroupConfigurationDataPercentageRuleRelationStr = request.getParameter("collectionGroupConfigurationDataPercentageRuleRelation" + suffix);			
			try {
				collectionGroupConfigurationDataPercentageRuleRelation = Integer.parseInt(collectionGroupConfigurationDataPercentageRuleRelationStr);
			} catch(Exception e) {
				errorModelTmp.addError("Value of Data Percentage is invalid");
			}
			String collectionGroupConfigurationDataPercentageRulePercentageStr = request.getParameter("collectionGroupConfigurationDataPercentageRulePercentage" + suffix);
			if(collectionGroupConfigurationDataPercentageRulePercentageStr == null || collectionGroupConfigurationDataPercentageRulePercentageStr.trim().length() == 0) {
				errorModelTmp.addError("Value of Data Percentage is missing");
			} else {
				collectionGroupConfigurationDataPercentageRulePercentageStr  = collectionGroupConfigurationDataPercentageRulePercentageStr.trim();
				Matcher mPercentage = SystemHealthPercentage.PATTERN_PERCENTAGE.matcher(collectionGroupConfigurationDataPercentageRulePercentageStr);
				if(!mPercentage.matches()) {
					errorModelTmp.addError("Value of Data Percentage is invalid");
				}
			}
			String collectionGroupConfigurationDataPercentageRuleTimeIntervalStr = request.getParameter("collectionGroupConfigurationDataPercentageRuleTimeInterval" + suffix);
			if(collectionGroupConfigurationDataPercentageRuleTimeIntervalStr == null || collectionGroupConfigurationDataPercentageRuleTimeIntervalStr.trim().length() == 0) {
				errorModelTmp.addError("Value of Data Percentage is missing");
			} else {		
				collectionGroupConfigurationDataPercentageRuleTimeIntervalStr = collectionGroupConfigurationDataPercentageRuleTimeIntervalStr.trim();
				long timeInterval = DateUtil.getDescriptiveTimeInterval(collectionGroupConfigurationDataPercentageRuleTimeIntervalStr);
				if(timeInterval == -1) {
					errorModelTmp.addError("Value of Data Percentage is invalid");
				}					
			}
			if(errorModelTmp.getErrorCount() == 0) {
				collectionDataPercentageRuleConfiguration = new SystemHealthCollectionDataPercentageRuleConfiguration();
				collectionDataPercentageRuleConfiguration.setRelation(collectionGroupConfigurationDataPercentageRuleRelation);
				collectionDataPercentageRuleConfiguration.setPercentageStr(collectionGroupConfigurationDataPercentageRulePercentageStr);
				collectionDataPercentageRuleConfiguration.setTimeIntervalStr(collectionGroupConfigurationDataPercentageRuleTimeIntervalStr);
				collectionDataPercentageRuleConfiguration.setGroupType(groupType);
				collectionDataPercentageRuleConfiguration.setBusinessHoursType(businessHoursType);
			} else {
				String[] errors = errorModelTmp.getErrors();
				for(int i=0; i<errors.length; i++) {
					errorModel.addError(errors[i]);					
				}
			}
		} 		
		return collectionDataPercentageRuleConfiguration;
	}
	
	/**
	 * Removes one collection group from a freshly loaded configuration and saves it. Both the key
	 * and the group id are required. An unknown key, or a unit that is not a collection monitor,
	 * changes nothing and reports no error.
	 */
	public static synchronized ErrorModel removeSystemHealthCollectionGroupConfiguration(HttpServletRequest request, UserContext userContext) {
		ErrorModel errorModel = new ErrorModel();
		String key = request.getParameter("key");
		if(key == null) {
			errorModel.addError("An error occured while removing the rule, please try again");			
		} else {
			String collectionGroupConfigurationId = request.getParameter("collectionGroupConfigurationId");
			if(collectionGroupConfigurationId == null || collectionGroupConfigurationId.length() == 0) {
				errorModel.addError("An error occurred while removing the rule, please try again");
			}
			if(errorModel.getErrorCount() == 0) {
				SystemHealthConfiguration config = ZalmeRioSystemHealth.getInstance().loadConfiguration();
				if(config != null) {
					SystemHealthUnitConfiguration unitConfig = config.getUnitConfig(key);
					if(unitConfig instanceof SystemHealthCollectionMonitorConfiguration) {
						((SystemHealthCollectionMonitorConfiguration)unitConfig).removeCollectionGroupConfig(collectionGroupConfigurationId);
						ZalmeRioSystemHealth.getInstance().saveConfiguration(config);
					}					
				}
			}				
		}
		return errorModel;
	}
	
	/**
	 * Returns {status, severity} for a key, the maximum of each over all repositories with visible
	 * data, and caches the pair in the key model under "systemHealthStatus". With repositories A
	 * at {2, 1} and B at {1, 3}, the result is {2, 3}. While computing, it also records per
	 * machine the status pair, last update time and summary in the three OVERVIEW maps that
	 * getOverviewUIResponse reads.
	 */
	public static int[] getSystemHealthStatusByKey(SystemHealthUIRequest uiRequest) {
		int systemHealthStatus = 0;
		int systemHealthSeverity = -1;
		long lastUpdateTime = -1;
		int[] status = null;
		SystemHealthViewModel model = uiRequest.getModel();
		HashMap<String, Object> keyModel = null;
		String key = uiRequest.getKey();
		if(model != null) {
			keyModel = model.getKeyModel(key);
			if(keyModel != null) {
				status = (int[])keyModel.get("systemHealthStatus");
			}
		}
		// Repositories are scanned only inside the model block below, so without a model the
		// method returns null.
		if(status == null) {
			SystemHealthRepository[] repositories = null;
			if(model != null) {
				repositories = model.getRepositories();
			}
			if(repositories == null) {
				repositories = ZalmeRioSystemHealth.getInstance().getAllRepositories();
				if(model != null) {
					model.setRepositories(repositories);
				}				
			}	
			if(model != null) {
				HashMap<String, Object> overviewModel = model.getKeyModel("OVERVIEW");
				if(overviewModel == null) {
					overviewModel = new HashMap<String, Object>();
					model.addKeyModel("OVERVIEW", overviewModel);
				}
				HashMap<String, HashMap<String, Object>> systemHealthStatusModel = (HashMap<String, HashMap<String, Object>>)overviewModel.get("systemHealthStatus");
				if(systemHealthStatusModel == null) {
					systemHealthStatusModel = new HashMap<String, HashMap<String, Object>>();
					overviewModel.put("systemHealthStatus", systemHealthStatusModel);
				}	
				HashMap<String, HashMap<String, Long>> lastUpdateTimeModel = (HashMap<String, HashMap<String, Long>>)overviewModel.get("lastUpdateTime");
				if(lastUpdateTimeModel == null) {
					lastUpdateTimeModel = new HashMap<String, HashMap<String, Long>>();
					overviewModel.put("lastUpdateTime", lastUpdateTimeModel);
				}	
				HashMap<String, HashMap<String, String>> systemHealthSummaryModel = (HashMap<String, HashMap<String, String>>)overviewModel.get("systemHealthSummary");
				if(systemHealthSummaryModel == null) {
					systemHealthSummaryModel = new HashMap<String, HashMap<String, String>>();
					overviewModel.put("systemHealthSummary", systemHealthSummaryModel);
				}	
				String summary = "";				
				for(int i=0; i<repositories.length; i++) {
					SystemHealthRepository repository = repositories[i];					
					Object obj = repository.getData(key);
					SystemHealthRepositoryData data = null;
					if(obj instanceof SystemHealthRepositoryData) {
						data = (SystemHealthRepositoryData)obj;
					} 
					if(data != null && data.isVisibleInUi()) {												
						int currentStatus = data.getUIStatus();
						if(currentStatus > systemHealthStatus) {
							systemHealthStatus = currentStatus;
							// The array is created at the first value above the starting 0 for
							// status or -1 for severity. If every repository reports status 0 and
							// severity -1, or none has visible data, the result stays null and
							// nothing is cached, so the next call scans again.
							if(status == null) {
								status = new int[] {systemHealthStatus, systemHealthSeverity};								
							}
							status[0] = systemHealthStatus;
						}
						int currentSeverity = data.getUISeverity();
						if(currentSeverity > systemHealthSeverity) {
							systemHealthSeverity = currentSeverity;
							if (status == null) {
								status = new int[] { systemHealthStatus, systemHealthSeverity };
							}
							status[1] = systemHealthSeverity;
						}
						// The per-machine entry keeps that repository's own pair, not the running
						// maximum.
						int[] tmpStatus = new int[] {currentStatus, currentSeverity};											
						long currentLastUpdateTime = data.getLastUpdateTime();
						if(currentLastUpdateTime > lastUpdateTime) {
							lastUpdateTime = currentLastUpdateTime;
						}
						summary = data.getSummary();
						String machineNameUid = repository.getMachineNameUid();
						HashMap<String, Object> statusMap = systemHealthStatusModel.get(machineNameUid);
						if(statusMap == null) {
							statusMap = new HashMap<String, Object>();
							systemHealthStatusModel.put(machineNameUid, statusMap);
						}						
						statusMap.put(key, tmpStatus);
						HashMap<String, Long> lastUpdateTimeMap = lastUpdateTimeModel.get(machineNameUid);
						if(lastUpdateTimeMap == null) {
							lastUpdateTimeMap = new HashMap<String, Long>();
							lastUpdateTimeModel.put(machineNameUid, lastUpdateTimeMap);
						}						
						lastUpdateTimeMap.put(key, Long.valueOf(currentLastUpdateTime));
						HashMap<String, String> summaryMap = systemHealthSummaryModel.get(machineNameUid);
						if(summaryMap == null) {
							summaryMap = new HashMap<String, String>();
							systemHealthSummaryModel.put(machineNameUid, summaryMap);
						}						
						summaryMap.put(key, summary);
					}
				}				
			}	
			if(status != null && model != null) {
				if(keyModel == null) {
					keyModel = new HashMap<String, Object>();
					model.addKeyModel(key, keyModel);
				}
				// Once cached, later calls for this key and model return the stored array without
				// scanning the repositories again.
				keyModel.put("systemHealthStatus", status);
			}
		}				
		return status;
	}
	
	/**
	 * Builds the rendered details of one alert. The id must be a decimal long, or parseLong
	 * throws. The first alert of the response is used, and its policy must exist, otherwise null
	 * is returned. The template's extra data holds the policy name in single quotes and the full
	 * alert list. The alert's own extra data is added last, so its entries replace those two keys
	 * when they share a name.
	 */
	public static SystemAlertsTemplateResult getSystemAlertsTemplateResult(String alertId) {
		SystemAlertsFilter filter = new SystemAlertsFilter();
		filter.setAlertId(Long.parseLong(alertId));
		filter.setReadData(true);
		SystemAlertsRepositoryResponse response = SystemAlertsManager.getInstance().getAlerts(filter);
		if(response != null && response.getSystemAlerts() != null) {
			List<SystemAlert> systemAlerts = response.getSystemAlerts();
			SystemAlert alert = systemAlerts.get(0);
			SystemAlertsPolicy alertsPolicy = SystemAlertsPoliciesManager.getInstance().getSystemAlertsPolicy(alert.getAlertsPolicyId());
			if(alertsPolicy != null) {
				SystemAlertsTemplateRequest request = new SystemAlertsTemplateRequest();
				request.setTemplateId(alert.getAlertsTemplateId());
				request.setSystemAlert(alert);
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("POLICY_NAME", "'" + alertsPolicy.getName() + "'");
				extraData.put("systemAlerts", systemAlerts);
				if(alert.getExtraData() != null) {
					extraData.putAll(alert.getExtraData());
				}
				request.setExtraData(extraData);
				SystemAlertsTemplateResult templateResult = SystemAlertsManager.getInstance().generateTemplateResult(request);
				if(templateResult != null) {
					templateResult.setAlert(alert);
				}
				return templateResult;
			}
		}
		return null;
	}
	
	/**
	 * Builds a full HTML page for PDF export. For the OVERVIEW key it renders every section in
	 * turn: the overview, each visible unit and the system alerts, so three visible units give
	 * five sections. Each section goes through getSystemHealthContentUIResponse with the request's
	 * key reset. The request therefore ends with the key of the last section and keeps any
	 * settings the sections wrote into it. A 30px spacer row separates the sections.
	 */
	public static SystemHealthUIResponse getSystemHealthExportToPDFUIResponse(SystemHealthUIRequest uiRequest) {
		SystemHealthUIResponse response = new SystemHealthUIResponse();
		updateSystemHealthExportToPDFUIResponsePrefix(uiRequest, response);		
		String key = uiRequest.getKey();
		if(key.equals("OVERVIEW")) {			
			SystemHealthUnitConfiguration[] configs = ZalmeRioSystemHealth.getInstance().getAllVisibleUnitsConfigs();
			int numberOfKeys = configs.length + 1;
			boolean includeSystemAlerts = true;
			if(includeSystemAlerts) {
				numberOfKeys ++;
			}
			String[] keys = new String[numberOfKeys];
			keys[0] = "OVERVIEW";
			for(int i=0; i<configs.length; i++) {
				keys[i+1] = configs[i].getKey();
			}
			if(includeSystemAlerts) {
				keys[keys.length - 1] = "SYSTEM_ALERTS";
			}
			for(int i=0; i<keys.length; i++) {
				if(i > 0) {
					response.getResponseText().append("<tr><td style=\"height:30px; font-size:1px;\">&nbsp;</td></tr>");					
				}
				uiRequest.setKey(keys[i]);
				updateSystemHealthKeyExportToPDFUIResponse(uiRequest, response);
			}
		} else {
			updateSystemHealthKeyExportToPDFUIResponse(uiRequest, response);
		}			
		updateSystemHealthExportToPDFUIResponseSuffix(uiRequest, response);
		return response;
	}
	
	/**
	 * The section title is inserted at the start of the section's own text before that text is
	 * appended to the page.
	 */
	private static void updateSystemHealthKeyExportToPDFUIResponse(SystemHealthUIRequest uiRequest, SystemHealthUIResponse response) {
		SystemHealthUIResponse contentResponse = getSystemHealthContentUIResponse(uiRequest);
		if(contentResponse != null) {
			updateSystemHealthExportToPDFUIResponseTitle(uiRequest.getKey(), contentResponse.getResponseText());
			response.getResponseText().append(contentResponse.getResponseText());
		}
	}
	
	/**
	 * Opens the page with stylesheet links that carry the build number as a query parameter, then
	 * the page table with its title row and a spacer.
	 * updateSystemHealthExportToPDFUIResponseSuffix closes the table, body and html elements.
	 */
	private static void updateSystemHealthExportToPDFUIResponsePrefix(SystemHealthUIRequest uiRequest, SystemHealthUIResponse response) {
		String baseDirectory = uiRequest.getBaseDirectory();
		if(uiRequest.isExportToPDF()) {
			baseDirectory = uiRequest.getBaseUrl();
		}
		StringBuilder buffer = response.getResponseText();
		buffer.append("<html>");
		buffer.append("<head>");
		buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(baseDirectory).append("css/systemHealth.css?buildNumber=").append(Configuration.getInstance().getBuildNumber()).append("\" />");
		buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(baseDirectory).append("css/jquery/tablesorter/xplgstyle.css?buildNumber=").append(Configuration.getInstance().getBuildNumber()).append("\" />");
		buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(baseDirectory).append("css/jquery/tablesorter/pager/style.css?buildNumber=").append(Configuration.getInstance().getBuildNumber()).append("\" />");
		buffer.append("</head>");
		buffer.append("<body>");
		buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		buffer.append("<tr height=\"30px\">");
		buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_CONTENT_HEADER_CELL_TEXT\">");
		buffer.append("ZalmeRio Center System Status");
		buffer.append("</td>");
		buffer.append("</tr>");		
		buffer.append("<tr><td style=\"height:30px; font-size:1px;\">&nbsp;</td></tr>");
	}
	
	/**
	 * The display name is fixed for OVERVIEW and SYSTEM_ALERTS and taken from the unit
	 * configuration otherwise. The title table is placed in front of the existing section text.
	 */
	private static void updateSystemHealthExportToPDFUIResponseTitle(String key, StringBuilder responseText) {
		StringBuilder buffer = new StringBuilder();
		String displayName = null;
		if(key.equals("OVERVIEW")) {
			displayName = "Overview";
		} else if(key.equals("SYSTEM_ALERTS")) {
			displayName = "System Alerts";
		} else {
			ZalmeRioSystemHealth systemHealth = ZalmeRioSystemHealth.getInstance();
			SystemHealthUnitConfiguration unitConfig = systemHealth.getUnitConfig(key);
			if(unitConfig != null) {
				displayName = unitConfig.getDisplayName();
			}
		}
		buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		buffer.append("<tr><td style=\"height:30px; font-size:1px;\">&nbsp;</td></tr>");
		buffer.append("<tr height=\"30px\">");
		buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_CONTENT_HEADER_CELL_TEXT\">");
		buffer.append(displayName);
		buffer.append("</td>");
		buffer.append("</tr>");
		buffer.append("<tr><td style=\"height:15px; font-size:1px;\">&nbsp;</td></tr>");
		buffer.append("</table>");
		responseText.insert(0, buffer.toString());
	}
	
	private static void updateSystemHealthExportToPDFUIResponseSuffix(SystemHealthUIRequest uiRequest, SystemHealthUIResponse response) {
		StringBuilder buffer = response.getResponseText();
		buffer.append("</table>");
		buffer.append("</body>");
		buffer.append("</html>");
	}
	
	/**
	 * Gives every column type 1; the width array must be at least as long as columnNames.
	 */
	public static void updateGridTableModelColumns(GridTableModel gridTableModel, String[] columnNames, String[] columnWidths) {
		int[] columnTypes = new int[columnNames.length];
		for(int i=0; i<columnTypes.length; i++) {
			columnTypes[i] = 1;
		}
		updateGridTableModelColumns(gridTableModel, columnNames, columnWidths, columnTypes);
	}

	/**
	 * Turns each width string into an int for GridTableHelper: "130px" gives 130 and "50" gives
	 * 50, while "", null or "50%" fail to parse and give -1. columnWidths and columnTypes must be
	 * at least as long as columnNames.
	 */
	public static void updateGridTableModelColumns(GridTableModel gridTableModel, String[] columnNames, String[] columnWidths, int[] columnTypes) {
		GridColumn[] columns = new GridColumn[columnNames.length];
		for(int i=0; i<columns.length; i++) {
			String widthStr = columnWidths[i];
			if(widthStr != null) {
				int index = widthStr.indexOf("px");
				if(index > -1) {
					widthStr = widthStr.substring(0, index);
				}
			}
			int width = -1;
			try {
				width = Integer.parseInt(widthStr);
			} catch(Throwable e) {				
			}
			columns[i] = GridTableHelper.createGridColumn(columnTypes[i], columnNames[i], width);
		}
		gridTableModel.setColumns(columns);
	}
	
	/**
	 * Short form with no column spans and no links.
	 */
	public static void addGridTableModelRow(List<GridValue[]> gridTableRows, String[] strings, String[] styles) {
		addGridTableModelRow(gridTableRows, strings, styles, null);
	}
	
	public static void addGridTableModelRow(List<GridValue[]> gridTableRows, String[] strings, String[] styles, String[] colSpans) {
		addGridTableModelRow(gridTableRows, strings, styles, colSpans, null);
	}
	
	/**
	 * Converts one row of strings into GridValue cells. A null or empty string becomes &nbsp;. A
	 * non-null link entry makes a link cell, and a non-null style or column span is copied onto
	 * the cell. Any non-null styles, colSpans or links array must be at least as long as strings.
	 */
	public static void addGridTableModelRow(List<GridValue[]> gridTableRows, String[] strings, String[] styles, String[] colSpans, String[] links) {
		GridValue[] rowModel = new GridValue[strings.length];			
		for(int i=0; i<rowModel.length; i++) {			
			String string = strings[i];
			if(string == null || string.length() == 0) {
				string = "&nbsp;";
			}
			if(links != null && links[i] != null) {
				rowModel[i] = GridTableHelper.createLinkGridValue(string, null, links[i]);
			} else {
				rowModel[i] = new GridValue(string);
			}
			if(styles != null && styles[i] != null) {
				rowModel[i].setStyle(styles[i]);
			}
			if(colSpans != null && colSpans[i] != null) {
				rowModel[i].setColSpan(colSpans[i]);				
			}
		}
		gridTableRows.add(rowModel);
	}
	
	/**
	 * Row ids are the row positions as strings, "0", "1" and so on, which the renderer joins with
	 * the table id to form PDF row ids. Each data row is replaced by the supplied array, so its
	 * length is that of the row, not the column count.
	 */
	public static void initGridTableModelData(GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
		GridValue[][] data = new GridValue[gridTableRows.size()][gridTableModel.getColumnsCount()];
		GridRow[] rows = new GridRow[data.length];
		for(int i=0; i<gridTableRows.size(); i++) {
			rows[i] = new GridRow(String.valueOf(i));
			data[i] = gridTableRows.get(i);
		}
		gridTableModel.setData(data);
		gridTableModel.setRows(rows);
	}
	
	/**
	 * The ampersand is replaced first so that entities created by the later replacements are not
	 * escaped again; null gives "".
	 */
	private static String escapeHtmlText(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	// Writes the HTML for a system health grid table, either as a sortable web table or as a PDF export,
	// or a "no data" block when there is nothing to show.
	public static void updateGridTableModelHtmlDescriptionData (StringBuilder buffer, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel, SystemHealthUIWidgetTableData widgetTableData) {
		// A model with rows and a widget entry renders as a table. Anything else, including a null
		// model, writes a "No data available" block.
		if (gridTableModel != null && gridTableModel.getRowsCount() > 0 && widgetTableData != null) {
			String widgetTableId = widgetTableData.getWidgetTableId();
			
			String baseUrl = uiRequest.getBaseUrl();
			boolean isExportToPDF = uiRequest.isExportToPDF();
			// In PDF export a count line comes before the table when the widget entry asks for it:
			// one row gives "1 Alert", twelve give "12 Alerts".
			if (isExportToPDF && widgetTableData.isShowNumberOfResults()) {
				String resultsStr = " " + widgetTableData.getResultsPluralText();
				if (gridTableModel.getRowsCount() == 1) {
					resultsStr = " " + widgetTableData.getResultsSingularText();
				}
				buffer.append("<table id=\"widgetTablePager_" + widgetTableId + "\" class=\"SYSTEM_HEALTH_TABLE_TITLE_EXPORT_TO_PDF\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
					buffer.append("<tr>");
						buffer.append("<td class=\"SYSTEM_HEALTH_TABLE_TITLE_TEXT_EXPORT_TO_PDF\">");
							buffer.append(gridTableModel.getRowsCount() + resultsStr);
						buffer.append("</td>");
					buffer.append("</tr>");
				buffer.append("</table>");
			}
			
			if (isExportToPDF) {
				// The PDF table uses the widget entry's id, while the web table builds its id from
				// the request's suffix; for entries created in this class, both are "widgetTable_"
				// plus that suffix.
				buffer.append("<table id=\"" + widgetTableId + "\" class=\"SYSTEM_HEALTH_TABLE_EXPORT_TO_PDF\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"border-right:1px solid #C8C8C8;\">");
			} else {			
				buffer.append("<table id=\"widgetTable_" + uiRequest.getWidgetTableIdSuffix() + "\" class=\"tablesorter\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-right:1px solid #C8C8C8;\">");	
				buffer.append("<thead>");
			}
			
			buffer.append("<tr height=\"30px\">");
			int columnsCount = gridTableModel.getColumnsCount();
			for (int i = 0; i < columnsCount; i++) {
				GridColumn col = gridTableModel.getColumnAt(i);
				String style = "";
				String borderStyle = "";
				String widthStyle = "";
				
				String w = col.getWidth();
				// "-1" and "*" mean no fixed width; otherwise PDF headers get the width in px. The
				// web header writes getWidth() directly into its width style.
				if (w != null && !w.equals("-1") && !w.equals("*")) {
					widthStyle = "width: " + w + "px;";
				}
				
				if (borderStyle.length() > 0 || widthStyle.length() > 0) {
					style = "style=\"" + borderStyle + widthStyle + "\"";
				}
				
				if (isExportToPDF) {
					buffer.append("<th class=\"SYSTEM_HEALTH_HEADER_CELL_EXPORT_TO_PDF\" " + style + " >" + col.getName() + " </th>");
				} else {
					// The {sorter: false} class is the tablesorter metadata form that turns
					// sorting off for the column.
					buffer.append("<th class=\"{sorter: false}\" style=\"background-color:#b5ddff; color:black; text-align:center; font-size:14px; font-weight:bold; padding:5px 10px; width:" + col.getWidth() + ";\">" + col.getName() + "</th>");
				}
			}
			buffer.append("</tr>");
			if (!isExportToPDF) {
				buffer.append("</thead>");
				buffer.append("<tbody>");
			}
			
			for (int j = 0; j < gridTableModel.getRowsCount(); j++) {
				String rowClassName = "";
				// PDF rows alternate: even rows get no class, odd rows get "odd", and the cells of
				// odd rows also get the odd-row class below.
				if (isExportToPDF) {
					if (j % 2 == 0) {
						rowClassName = "";
					} else {
						rowClassName = "odd";
					}
				}
				
				// For row 3 of table widgetTable_x the id is 3_widgetTable_x; only PDF rows carry
				// it.
				String rowId = gridTableModel.getRowAt(j).getId() + "_" + widgetTableId;
				
				if (isExportToPDF) {
					buffer.append("<tr id=\"" + rowId + "\" class=\"" + rowClassName + "\">");
				} else {
					buffer.append("<tr>");
				}
				
				for (int i = 0; i < columnsCount; i++) {
					GridColumn col = gridTableModel.getColumnAt(i);
					// A missing column or a null cell value is skipped, so no td is written for
					// it.
					if (col == null) {
						continue ;
					}
					
					GridValue value = gridTableModel.getValueAt(j, i);
					if (value == null) {
						continue;
					}
					
					String text = value == null ? "" : value.getGridText();
					String valueStyle = value == null ? "" : value.getStyle();
					if (valueStyle == null) {
						valueStyle = "";
					}
					
					String tooltip = value == null ? "" : value.getTooltip();
					
					boolean isHtml = col.isHTML();
					// Wrapper values render through GridValueWrapper with the model's base
					// directory and are always treated as HTML.
					if (value instanceof GridValueWrapper) {
						if (gridTableModel.getBaseDirectory() != null) {
							((GridValueWrapper) value).setBaseDirectory(gridTableModel.getBaseDirectory());
						}
						text = GridValueWrapper.getGridCellText((GridValueWrapper) value);
						isHtml = true;
						
					} else if (value instanceof LinkGridValue) {
						// A link renders as its name in PDF export and as an anchor in the web
						// table, with the tooltip as its title when there is one.
						if (isExportToPDF) {
							text = ((LinkGridValue) value).getName();
						}else { 						
							text = "<a href=\"" + ((LinkGridValue) value).getLink() + "\" style=\"text-decoration: none\" " + (tooltip != null && tooltip.length() > 0 ? "title=\"" + tooltip + "\"" : "") + ">" + ((LinkGridValue) value).getName() + "</a>";
						}
					} else if (col.getType() == 6) {
						// Image column: the first "^"-separated part is the image source
						String[] args = text.split("\\^");
						text = "<img src=\"" + args[0] + "\">";
						isHtml = true;
					}else if (valueStyle.length() > 0) {
						isHtml = true;
					}
					
					// In PDF export, angle brackets in non-HTML text are escaped, newlines become
					// <br/>, and quoted relative paths are rewritten to the base URL. The longest
					// "../" chain is replaced first, so a quoted "../../images/a.png" becomes the
					// base URL plus images/a.png. Matching the shorter pattern first would instead
					// leave the base URL plus ../images/a.png.
					if (isExportToPDF) {
						if (text.length() == 0) {
							text = "";
						} else if (!isHtml && !(value instanceof LinkGridValue)) {
							text = text.replaceAll("<", "&lt;");
				        	text = text.replaceAll(">", "&gt;");
						}
						
						if (text.length() > 100) {
						}
						
						text = ZalmerioUtil.replaceAll(text, "\n", "<br/>");
						
						if (text.indexOf("\"..") != -1) {
							text = ZalmerioUtil.replaceAll(text, "\"../../../../../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../../../../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../../../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../", "\"" + baseUrl);
						}
					} else if (!isHtml && !(value instanceof LinkGridValue)) {
						// In the web table, plain text is fully HTML-escaped, while HTML cells and
						// links are written as they are.
						text = escapeHtmlText(text);
					}
					
					String style = "";
					String colSpan = "";
					
					// PDF cells in the first column and in the last row open a style attribute
					// even before any value style is added; a first-column cell with the style
					// color:red ends up with style=";color:red".
					if (isExportToPDF) {
						if (i == 0) {
							if (style.length() == 0) {
								style = "style=\"";						
							} else {
								style += ";";
							}
						}
						if (j ==  gridTableModel.getRowsCount() - 1) {
							if (style.length() == 0) {
								style = "style=\"";						
							} else {
								style += ";";
							}
						}
					}
					
					if (valueStyle.length() > 0) {
						if (style.length() == 0) {
							style = "style=\"";						
						} else {
							style += ";";
						}
						style += valueStyle;
					}
					if (style.length() > 0) {
						style += "\"";
					}	
					
					// A non-empty column span becomes a colspan attribute, e.g. "7" for the empty
					// alerts row.
					if (value.getColSpan() != null && value.getColSpan().length() > 0) {
						colSpan = "colspan=\"" + value.getColSpan() + "\"";
					}
					
					if (isExportToPDF) {
						String oddRowClassName = "";
						// Odd PDF rows add the odd-row class to each cell, and the cell text is
						// padded with a space on each side inside the td.
						if (j % 2 == 1) {
							oddRowClassName = "SYSTEM_HEALTH_TABLE_EXPORT_TO_PDF_TD_ODD_TR";
						}
						
						// Cell text
						buffer.append("<td " + colSpan + " class=\"SYSTEM_HEALTH_WRAP_TEXT SYSTEM_HEALTH_TABLE_EXPORT_TO_PDF_TD " + oddRowClassName + "\" " + style + "> " + text + " </td>");
					} else {
						buffer.append("<td " + colSpan + " " + style + ">" + text + "</td>");
					}
				}
				buffer.append("</tr>");
			}
			
			if (!isExportToPDF) {
				buffer.append("</tbody>");
			}
			buffer.append("</table>");
		
		} else {
			String message = "No data available";
			buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
				buffer.append("<tr>");
					buffer.append("<td class=\"SYSTEM_HEALTH_NO_DATA_CELL_EXPORT_TO_PDF\">" + message + "</td>");
				buffer.append("</tr>");
			buffer.append("</table>");
		}
		
	}
}
