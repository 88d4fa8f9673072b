/*
 * Base health entry: it holds a key, a name, a payload, a status, a severity and timestamps, and
 * renders itself as plain text or HTML into the buffer of a SystemHealthDataDescriptionRequest.
 * Text output goes from getTextDescription or getAlertDescription to updateTextDescription, which
 * writes the header and then the data hook. getUIResponse builds the HTML header row and the data
 * rows, wraps the whole buffer in an outer table, and copies the buffer, chart infos and widget
 * table data into a SystemHealthUIResponse. Many methods here are empty or return placeholders and
 * act as hooks for inherited classes, beside shared helpers for colours, CSS classes, times, sizes
 * and percentages.
 */
package zalmerio.eye.system.health;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.charts.models.GeneralOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.ui.SystemHealthChartInfo;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIResponse;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryData implements Serializable, Comparable {

	private static final long serialVersionUID = -4803028189967777474L;
	
	/**
	 * "#.##" keeps at most two fraction digits, so 3.14159 becomes "3.14" and 2.0 becomes "2".
	 * numberFormat keeps none, so 7.6 becomes "8".
	 */
	protected static final DecimalFormat decFormat = new DecimalFormat("#.##");
	protected static final DecimalFormat numberFormat = new DecimalFormat("#");

	protected String key = null;
    protected String name = null;
	protected Object data = null;
	/**
	 * While true, the entry survives SystemHealthRepository.clearDataOnInit and is only asked to
	 * clear itself; when false, the repository removes it.
	 */
	protected boolean loadedOnInit = true;
	protected boolean visibleInUi = true;
    protected long lastUpdateTime = System.currentTimeMillis();
    
    protected int status = 0;
    /**
     * -1 is the initial severity; getSeverityHtmlClass maps it to the UNKNOWN class names.
     */
    protected int severity = -1;
    protected String errorMessage = null; 
    
    /**
     * Starts equal to lastUpdateTime, because both read the same clock value at construction.
     */
    protected long createdTime = lastUpdateTime;
	
	public SystemHealthRepositoryData() {
	    
	}
	
    public String getSummary() {
        return "";
    }
	
	public void clearDataOnInit() {
	       
	}
	
	public SystemHealthRepositoryData(String key) {
	    this.key = key;
	}

    public SystemHealthRepositoryData(String key, Object data) {
		this.key = key;
		this.data = data;
	}
	
	public boolean isStatusOK() {
	    return SystemHealthStatus.isStatusOK(getStatus()); 
	}

    public boolean isStatusFail() {
        return SystemHealthStatus.isStatusFAIL(getStatus()); 
    }
    
    public String getStatusString() {
        return getStatusString(getStatus()); 
    }
    
    public String getStatusString(int status) {
        return SystemHealthStatus.getStatusAsString(status); 
    }
    
    public String getSeverityString() {
        return getSeverityString(getSeverity()); 
    }
    
    public String getSeverityString(int severity) {
        return SystemHealthStatus.getSeverityAsString(severity); 
    }
	
	public String getKey() {
		return key;
	}
	
	/**
	 * Joins the key with the configured machine identifier: key "disk" on machine "host1" gives
	 * "disk_host1". A null key gives the text "null" followed by the suffix.
	 */
	public String getMachineKey() {
        return key + "_" + Configuration.getMachineNameUid();
	}
	
    public void setKey(String key) {
        this.key = key;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isLoadedOnInit() {
        return loadedOnInit;
    }

    public void setLoadedOnInit(boolean loadedOnInit) {
        this.loadedOnInit = loadedOnInit;
    }

    public boolean isVisibleInUi() {
        return visibleInUi;
    }

    public void setVisibleInUi(boolean visibleInUi) {
        this.visibleInUi = visibleInUi;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    
    public void updateLastTime() {
        lastUpdateTime = System.currentTimeMillis();
    }
    
    public String getSeverityDescription() {
        return "";
    }

    /**
     * Each call builds a new request, so output never builds up across calls.
     */
    public String getTextDescription() {
        SystemHealthDataDescriptionRequest request = new SystemHealthDataDescriptionRequest();
        updateTextDescription(request);
        return request.getBuffer().toString();        
    }

    public String getTextDescription(String prefix) {
        SystemHealthDataDescriptionRequest request = new SystemHealthDataDescriptionRequest();
        request.setPrefix(prefix);
        updateTextDescription(request);
        return request.getBuffer().toString();        
    }
    
    /**
     * The HTML flag makes appendEndOfLine add "<br>" after each newline; the alert flag is carried
     * in the request for the description code to read.
     */
    public String getAlertDescription() {
        SystemHealthDataDescriptionRequest request = new SystemHealthDataDescriptionRequest();
        request.setHtml(true);
        request.setAlert(true);
        updateTextDescription(request);
        return request.getBuffer().toString();        
    }
    
    /**
     * The header always comes before the data, so inherited classes that extend the data part
     * write below the status line.
     */
    public void updateTextDescription(SystemHealthDataDescriptionRequest request) {
        updateTextDescriptionHeader(request);
        updateTextDescriptionData(request);
        // update in inherited classes
    }

    /**
     * A newline is always written, so HTML output stays readable as text as well.
     */
    protected void appendEndOfLine(StringBuilder buffer, SystemHealthDataDescriptionRequest request) {
        buffer.append("\n");
        if (request.isHtml()) {
            buffer.append("<br>");
        }
    }

    /**
     * The output looks like "Name: disk, Status: X , severity: Y (desc) , Last Update Time: T".
     * The name part is left out when the name is null or empty, and the parentheses only when
     * getSeverityDescription returns empty. It uses getUIStatus and getUISeverity, so overrides of
     * those change the text.
     */
    protected void updateTextDescriptionHeader(SystemHealthDataDescriptionRequest request) {
        StringBuilder buffer = request.getBuffer();
        if (request.getPrefix() != null) {
            buffer.append(request.getPrefix());
        }
        if (getName() != null && getName().length() > 0) {
            buffer.append("Name: ");
            buffer.append(getName());
            buffer.append(", ");
        }
        buffer.append("Status: ");
        buffer.append(SystemHealthStatus.getStatusAsString(getUIStatus()));
        buffer.append(" , severity: ");
        buffer.append(SystemHealthStatus.getSeverityAsString(getUISeverity()));
        String sevDesc = getSeverityDescription();
        if (sevDesc != null && sevDesc.length() > 0) {
                buffer.append(" (").append(sevDesc).append(")");
        }
        buffer.append(" , Last Update Time: ");
        buffer.append(SystemHealthHelper.getDateInStringFormat(getLastUpdateTime()));
        
        if (doAppendHeaderEndOlLine()) {
            appendEndOfLine(buffer, request);  
        }

    }
    
    /**
     * Inherited classes can return false to keep the header and their data on one line.
     */
    protected boolean doAppendHeaderEndOlLine() {
        return true;
    }

    protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request) {
        
    }
    
    /**
     * Order matters: updateHtmlDescriptionWrapper inserts the opening table tag at index 0, so it
     * must run after the header and data are written, or content would fall outside the table.
     * Charts registered on the request during updateHtmlDescriptionData reach the response through
     * addChartInfos.
     */
    public SystemHealthUIResponse getUIResponse(SystemHealthUIRequest uiRequest) {
        SystemHealthDataDescriptionRequest request = new SystemHealthDataDescriptionRequest();
        request.setHtml(true);
        request.setXml(uiRequest.isXml()); 
        updateHtmlDescriptionHeader(request, uiRequest);
        updateHtmlDescriptionData(request, uiRequest);
        updateHtmlDescriptionWrapper(request);
        SystemHealthUIResponse response = new SystemHealthUIResponse();
        response.setResponseText(request.getBuffer());
        response.addChartInfos(request);
        response.addWidgetTableDatas(request);
        return response;
    }

    protected void updateHtmlDescriptionHeader(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        updateHtmlDescriptionHeader(request, uiRequest, true, true);
    }
    /**
     * Fills in the current UI status, UI severity and last update time for the full overload.
     */
    protected void updateHtmlDescriptionHeader(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, boolean addStatus, boolean addSeverity) {
        updateHtmlDescriptionHeader(request, uiRequest, addStatus, addSeverity, getUIStatus(), getUISeverity(), getLastUpdateTime());
    }
    
    /**
     * Writes one outer row holding a nested table: a row of labels and then a row of values in the
     * same column order. The Instance column appears only in cluster mode. The column labelled
     * "Status" is controlled by addSeverity and shows the severity string, styled with the
     * severity CSS class.
     */
    protected void updateHtmlDescriptionHeader(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, boolean addStatus, boolean addSeverity, int status, int severity, long lastUpdated) {

        StringBuilder buffer = request.getBuffer();
        
        buffer.append("<tr>");
        buffer.append("<td>");
        buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        
        buffer.append("<tr height=\"20px\">");
        boolean isCluster = Configuration.getInstance().isCluster();
        if (isCluster) {
            buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT\" style=\"width:250px;\">Instance</td>");
        }
        if (addSeverity) {
            buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT\" style=\"width:200px;\">Status</td>");
        }
        buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT\" style=\"width:300px;\">Last Updated</td>");
        buffer.append("<td>&nbsp;</td>");
        buffer.append("</tr>");
        buffer.append("<tr height=\"20px\">");
        if (isCluster) {
            buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_TEXT SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL\" style=\"font-weight:bold;\">" + uiRequest.getMachineNameUid() + "</td>");
        }
        if (addSeverity) {
            buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_TEXT SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL " + getSeverityHtmlClass(severity) + "\" style=\"font-weight:bold;\">" + getSeverityString(severity) + "</td>");
        }
        // A zero or negative timestamp is shown as "N/A" instead of being formatted.
        String lastUpdateTimeStr = "N/A";
        if (lastUpdated > 0) {
            lastUpdateTimeStr = SystemHealthHelper.getDateInStringFormat(lastUpdated);
        }
        buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_TEXT SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL\" style=\"font-weight:bold;\">" + lastUpdateTimeStr + "</td>");
        buffer.append("<td>&nbsp;</td>");
        buffer.append("</tr>");
        buffer.append("</table>");
        buffer.append("</td>");
        buffer.append("</tr>");

    }

    protected String getStatusHtmlClass() {
        return getStatusHtmlClass(status);
    }
    
    protected String getStatusHtmlClass(int status) {
        return getStatusHtmlClass(status, false);
    }

    /**
     * The status number goes straight into the class name: status 2 with background true gives
     * "SYSTEM_HEALTH_STATUS_2_BACKGROUND_COLOR".
     */
    public static String getStatusHtmlClass(int status, boolean background) {
        String className = "";
        if (background) {
            className = "SYSTEM_HEALTH_STATUS_" + status + "_BACKGROUND_COLOR";
        } else {
            className = "SYSTEM_HEALTH_STATUS_" + status + "_COLOR";  
        }
        return className;
    }


    protected String getStatusHtmlColor(int status) {
        return getStatusHtmlColor(status, false);
    }

    /**
     * Statuses 1 and 2 each have their own colour; any other value gets the default one. Both
     * branches of the background flag give the same value in every case.
     */
    public static String getStatusHtmlColor(int status, boolean background) {
        String colorName = "";
        switch (status) {
            case 1: {
                if (background) {
                    colorName = "#05c700";
                } else {
                    colorName = "#05c700";
                }
                break;
            }
            case 2: {
                if (background) {
                    colorName = "#ff0000";
                } else {
                    colorName = "#ff0000";
                }
                break;
            }
            default: {
                if (background) {
                    colorName = "#6b6b6b";
                } else {
                    colorName = "#6b6b6b";
                }
                break;
            }
        }
        return colorName;
    }
    
    protected String getSeverityHtmlClass() {
       return getSeverityHtmlClass(severity);
    }
    
    protected String getSeverityHtmlClass(int severity) {
        return getSeverityHtmlClass(severity, false);
     }
    
    
    /**
     * Severity 3 gives "SYSTEM_HEALTH_SEVERITY_3_COLOR"; -1 is swapped for the UNKNOWN variant
     * after the numbered name is built.
     */
    public static String getSeverityHtmlClass(int severity, boolean background) {
        String className = "";
        if (background) {
            className = "SYSTEM_HEALTH_SEVERITY_" + severity + "_BACKGROUND_COLOR";
            if (severity == -1) {
                className = "SYSTEM_HEALTH_SEVERITY_UNKNOWN_BACKGROUND_COLOR";
            }
        } else {
            className = "SYSTEM_HEALTH_SEVERITY_" + severity + "_COLOR";  
            if (severity == -1) {
                className = "SYSTEM_HEALTH_SEVERITY_UNKNOWN_COLOR";
            }
        }
        return className;
    }
    
    protected String getSeverityHtmlColor(int severity) {
        return getSeverityHtmlColor(severity, false);
    }

    /**
     * Severities 0 and 1 share one colour, and 2, 3 and 4 each have their own. Every other value,
     * -1 included, gets the default colour, and the background flag never changes the result.
     */
    public static String getSeverityHtmlColor(int severity, boolean background) {
        String colorName = "";
        switch (severity) {
            case 0: 
            case 1: {
                if (background) {
                    colorName = "#05c700";
                } else {
                    colorName = "#05c700";
                }
                break;
            }
            case 2: {
                if (background) {
                    colorName = "#ffcd1f";
                } else {
                    colorName = "#ffcd1f";
                }
                break;
            }
            case 3: {
                if (background) {
                    colorName = "#ff9907";
                } else {
                    colorName = "#ff9907";
                }
                break;
            }
            case 4: {
                if (background) {
                    colorName = "#ff0000";
                } else {
                    colorName = "#ff0000";
                }
                break;
            }
            default: {
                if (background) {
                    colorName = "#6b6b6b";
                } else {
                    colorName = "#6b6b6b";
                }
                break;
            }
        }
        return colorName;
    }
    
    /**
     * Default data section: one row saying that no status information is available, followed by a
     * blank spacer row.
     */
    public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        StringBuilder buffer = request.getBuffer();
        // side effect - add empty data  
        buffer.append("<tr>");
        buffer.append("<td style=\"padding-top:15px;\">");
        buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        buffer.append("<tr height=\"20px\">");
        buffer.append("<td class=\"SYSTEM_HEALTH_TEXT\">No system status information is available</td>");
        buffer.append("</tr>");
        buffer.append("<tr><td>&nbsp;</td></tr>");
        buffer.append("</table>");
        buffer.append("</td>");
        buffer.append("</tr>");        
    }

    /**
     * By default the filtered view gives the same markup as the normal data view.
     */
    public void updateFilterHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        updateHtmlDescriptionData(request, uiRequest);
    }
    
    /**
     * Sleeping before reading the clock makes consecutive calls return different values. An
     * interrupt ends the wait early, and the current time is still returned.
     */
    protected long getTimestamp() {
        // wait 10ms to make sure time difference is not equal
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
        return System.currentTimeMillis();
    }

    public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
    		GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
        // Empty Method - relevant for inherited classes
    }

    protected void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request) {
        // Empty Method - relevant for inherited classes
    }
    
    protected void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
        // Empty Method - relevant for inherited classes
    }
    
    /**
     * columnNames and columnWidths are read in parallel by index, so the widths array must be at
     * least as long as the names array. Each width is pasted in verbatim as a CSS width, so it
     * needs its unit, for example "120px".
     */
    protected void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, String[] columnNames, String[] columnWidths) {

        StringBuilder buffer = request.getBuffer();
        
        buffer.append("<thead>");

        buffer.append("<tr height=\"30px\">");
        
        for (int i=0; i<columnNames.length; i++) {
            buffer.append("<th class=\"{sorter: false}\" style=\"background-color:#b5ddff; color:black; text-align:center; font-size:14px; font-weight:bold; padding:5px 10px; width:").append(columnWidths[i]).append(";\">")
                  .append(columnNames[i])
                  .append("</th>");
        }
        
        buffer.append("</tr>");        

        buffer.append("</thead>");
    }
    
    /**
     * Inserting at index 0 wraps everything already in the buffer, so this must be the last step
     * of a build.
     */
    protected void updateHtmlDescriptionWrapper(SystemHealthDataDescriptionRequest request) {
        StringBuilder buffer = request.getBuffer();
        buffer.insert(0, "<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        buffer.append("</table>");
    }    

    /**
     * The alert limit comes from a property, defaulting to 20. The table id suffix replaces dots
     * in the machine identifier with underscores: "host.a" gives "systemAlerts_host_a". Both
     * values are written into uiRequest, so the caller sees those changes. The alert markup is
     * appended after a spacer table, and only when a response and its text are present.
     */
    protected void updateHtmlDescriptionSystemAlertsData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        int maxAlertsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("alerts.system.ui.key.maxAlertsToDisplay", 20);
        uiRequest.setNumberOfAlerts(maxAlertsToDisplay);
        String widgetTableIdSuffix = "systemAlerts_" + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(), ".", "_");
        uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
        SystemHealthUIResponse uiResponse = SystemHealthViewHelper.getSystemAlertsUIResponse(uiRequest);
        if (uiResponse != null) {
            StringBuilder responseText = uiResponse.getResponseText();
            if (responseText != null) {
                StringBuilder buffer = request.getBuffer();
                if (buffer != null) {
                    buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
                    buffer.append("<tr heigt=\"20px\">");
                    buffer.append("<td>&nbsp;</td>");
                    buffer.append("</tr>");
                    buffer.append("</table>");                
                    buffer.append(responseText);                
                }
            }
        }
    }

    /**
     * A null dataSets writes nothing and registers no chart. Otherwise it writes a title row and
     * an empty div sized from chartInfo, then builds a line chart model from every data set over
     * the given time range and step. It attaches the model to chartInfo and registers chartInfo on
     * the request, from which getUIResponse copies it into the response.
     */
    protected void updateChartHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, 
                                                  SystemHealthChartInfo chartInfo, List<XYChartDataSet> dataSets, 
                                                  long startTime, long endTime, long step) {
        if (dataSets == null) {
            return;
        }
        StringBuilder buffer = request.getBuffer();
        
        buffer.append("<tr height=\"30px\">");
        buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\" style=\"padding-top:20px;\">" + chartInfo.getChartTitle() + "</td>");
        buffer.append("</tr>");
        
        buffer.append("<tr>");
        buffer.append("<td>");
        buffer.append("<div id=\"" + chartInfo.getDivId() + "\" style=\"width:" + chartInfo.getChartWidth() + "px; height:" + chartInfo.getChartHeight() + "px; border:1px solid #C8C8C8;\"></div>");
        buffer.append("</td>");
        buffer.append("</tr>");

        GeneralOverTimeXYChartModel chartModel = new GeneralOverTimeXYChartModel("line");
        for (int i=0; i<dataSets.size(); i++) {
            chartModel.addDataSet(dataSets.get(i));
        }
        chartModel.setStartTime(startTime);
        chartModel.setEndTime(endTime);
        chartModel.setStep(step);
        chartModel.init();
        chartInfo.setChartModel(chartModel);
        request.addChartInfo(chartInfo);
    }

    protected void updateGridTableModelColumns(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
    	
    }

	public void addGridTableModelRow(GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
		addGridTableModelRow(gridTableModel, gridTableRows, null);
	}
    
	public void addGridTableModelRow(GridTableModel gridTableModel, List<GridValue[]> gridTableRows, SystemHealthUIRequest uiRequest) {

	}
    /**
     * Integer average: sum 1000 over count 3 gives 333. A count of zero or less gives 0 rather
     * than a division error.
     */
    public String formatTime(long sum, long count) {
        long d = (count > 0 ? sum/count : 0);
        return formatTime(d);
    }
    
    /**
     * Negative times format as an empty string.
     */
    public String formatTime(long time) {
        if (time < 0) {
            return "";
        } else {
            return DateUtil.formatTime(time);
        }
    }

    public String formatVolume(long volume) {
        return formatVolume(volume, -1);
    }    

    public String formatVolume(long volume, long maxVolume) {
        return formatVolume(volume, maxVolume, true);
    }    

    /**
     * Sizes use two decimals unless displayDecimalPart is false and the value in its largest unit
     * is at least 10, in which case whole numbers are used. A percentage is appended only when
     * maxVolume exceeds volume, so with the default of -1 a non-negative volume never gets one.
     */
    public String formatVolume(long volume, long maxVolume, boolean displayDecimalPart) {
        String result = ZalmerioUtil.formatSize(volume, decFormat);
        if (!displayDecimalPart) {
            long sizeInLargestUnit = ZalmerioUtil.getSizeInLargestUnit(volume);
            if (sizeInLargestUnit >= 10) {
                // display without the decimal part
                result = ZalmerioUtil.formatSize(volume, numberFormat);
            }
        }
        if (maxVolume > volume) {
            result = result + " (" + formatPercentage(volume, maxVolume) + "%)";
        }
        return result;
    }    
    
    /**
     * Floating-point division: value 25 with max 200 gives "12.5". A max of zero does not throw;
     * the quotient becomes infinite or NaN.
     */
    public String formatPercentage(long value, long max) {
        return decFormat.format(value*100.0/max);
    } 
    
    /**
     * Negative values format as an empty string.
     */
    public String formatDecimal(double val) {
        return (val < 0 ? "" : decFormat.format(val));
    }
    
    protected String doHTMLEncoding(String value) {
        return WebUtil.doHTMLEncoding(value);
    }

    public int getStatus() {
        return status;
    }
    
    /**
     * Indirection used by both header renderers, so inherited classes can show a status other than
     * the stored field.
     */
    public int getUIStatus() {
        return getStatus();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public int getSeverity() {
        return severity;
    }
    
    /**
     * Indirection used by both header renderers, so inherited classes can show a severity other
     * than the stored field.
     */
    public int getUISeverity() {
        return getSeverity();
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    /**
     * Never returns null; an unset message comes back as an empty string.
     */
    public String getErrorMessage() {
        return (errorMessage == null? "" : errorMessage);
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
    
    /**
     * Sorts by name, ignoring case. If this entry has no name, or the other object is not a
     * SystemHealthRepositoryData, the result is 0. A named entry compared with an unnamed one
     * returns -1, so named entries sort first.
     */
    @Override
    public int compareTo(Object o) {
        int result = 0;
        if (getName() != null && o instanceof SystemHealthRepositoryData) {
            SystemHealthRepositoryData other = (SystemHealthRepositoryData)o;
            if (other.getName() == null) {
                return -1;
            }
            result = getName().toLowerCase().compareTo(other.getName().toLowerCase());
        }
        return result;
    }    
}
