package zalmerio.eye.system.health.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.data.SystemAlertsRepositoryResponse;
import zalmerio.eye.system.health.ui.alerts.SystemHealthSystemAlertsDataDescriptionRequest;
import zalmerio.eye.system.health.ui.alerts.SystemHealthSystemAlertsUIRequestFilter;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthViewHelper {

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

    private static void updateSystemAlertsUITableBody(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest, List<SystemAlert> systemAlerts, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
        SystemAlertsManager systemAlertsManager = SystemAlertsManager.getInstance();
        for (int i=0; i<systemAlerts.size(); i++) {
            updateSystemAlertsUITableRow(request, uiRequest, systemAlerts.get(i), i, systemAlertsManager, gridTableModel, gridTableRows);
        }
    }
}
