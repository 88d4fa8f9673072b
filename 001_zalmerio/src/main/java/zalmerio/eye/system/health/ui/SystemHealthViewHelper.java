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

public class SystemHealthViewHelper
{
    static private final Logger log = Logger.getLogger(SystemHealthViewHelper.class);

    public static SystemHealthUIResponse getSystemHealthContentUIResponse(SystemHealthUIRequest uiRequest)
    {
        String key = uiRequest.getKey();
        boolean isXml = uiRequest.isXml();
        SystemHealthUIResponse response = null;
        if (uiRequest.isGoSystemAlertsFilter())
        {
            int maxAlertsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("alerts.system.ui.maxAlertsToDisplay", 1000);
            uiRequest.setNumberOfAlerts(maxAlertsToDisplay);
            response = getSystemAlertsGoFilterUIResponse(uiRequest);
        }
        else if (uiRequest instanceof SystemHealthCollectionDataUIRequest)
        {
            int maxNumberOfResults = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("system.health.collection.maxNumberOfResults", 1000);
            ((SystemHealthCollectionDataUIRequest)uiRequest).setMaxNumberOfResults(maxNumberOfResults);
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
            uiRequest.setDisplaySystemAlertsFilter(true);
            response = getSystemAlertsUIResponse(uiRequest);
        }
        else
        {
            response = getRepositoryUIResponse(uiRequest);
        }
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
            updateUIResponse(response, isXml);
        }
        return response;
    }

    public static SystemHealthUIResponse getOverviewUIResponse(SystemHealthUIRequest uiRequest)
    {
        SystemHealthViewModel model = uiRequest.getModel();
        SystemHealthSystemAlertsDataDescriptionRequest request = new SystemHealthSystemAlertsDataDescriptionRequest();
        request.setHtml(true);
        request.setXml(uiRequest.isXml());
        if (model != null)
        {
            HashMap<String, Object> overviewModel = model.getKeyModel("OVERVIEW");
            if (overviewModel != null)
            {
                HashMap<String, HashMap<String, Object>> systemHealthStatusModel = (HashMap)overviewModel.get("systemHealthStatus");
                HashMap<String, HashMap<String, Long>> lastUpdateTimeModel = (HashMap)overviewModel.get("lastUpdateTime");
                HashMap<String, HashMap<String, String>> systemHealthSummaryModel = (HashMap)overviewModel.get("systemHealthSummary");
                if (systemHealthStatusModel != null)
                {
                    updateOverviewUIStatus(request, uiRequest, systemHealthStatusModel, lastUpdateTimeModel, systemHealthSummaryModel);
                    updateOverviewSystemAlertsUI(request, uiRequest);
                    updateOverviewUIWrapper(request);
                }
            }
        }
        SystemHealthUIResponse response = new SystemHealthUIResponse();
        response.setResponseText(request.getBuffer());
        response.addWidgetTableDatas(request);
        return response;
    }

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
                                updateOverviewUITablePrefix(request);
                                appendRepositorySeparatorHtml(buffer, true, true);
                                updateOverviewUITableSuffix(request);
                            }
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
        int[] systemHealthStatus = (int[])systemHealthStatusModel.get(key);
        if (systemHealthStatus == null)
        {
            return;
        }
        int severity = systemHealthStatus[1];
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
        String[] strings = new String[gridTableModel.getColumnsCount()];
        String[] styles = new String[gridTableModel.getColumnsCount()];
        int i = 0;
        strings[i++] = config.getDisplayName(); //Category
        String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(severity, false);
        styles[i] = "color:" + severityColor + ";";
        strings[i++] = SystemHealthStatus.getSeverityAsString(severity); //Status
        strings[i++] = (lastUpdateTime == -1) ? "N/A" : DateUtil.formatDate(lastUpdateTime); //Last updated
        strings[i++] = (summary.length() == 0) ? "&nbsp;" : summary; //Summary
        addGridTableModelRow(gridTableRows, strings, styles);
    }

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

    private static void updateOverviewUIWrapper(SystemHealthSystemAlertsDataDescriptionRequest request)
    {
        StringBuilder buffer = request.getBuffer();
        buffer.insert(0, "<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        buffer.append("</table>");
    }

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
                systemAlertsResponse = SystemAlertsManager.getInstance().getLatestAlerts(uiRequest.getNumberOfAlerts(), false, uiRequest.getSystemAlertsFilter());
            }
            catch (Exception e)
            {
                log.error("Failed to  get latest system alerts", e);
            }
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
        updateSystemAlertsUIHeader(request, uiRequest);
        updateSystemAlertsUITable(request, uiRequest);
        updateSystemAlertsUIWrapper(request);
        SystemHealthUIResponse response = new SystemHealthUIResponse();
        response.setResponseText(request.getBuffer());
        response.addWidgetTableDatas(request);
        return response;
    }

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

}
