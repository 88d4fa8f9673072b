/*
 * Carries one row of search results: event time, identifiers, host, log and tag details, link
 * objects, raw text and an ordered list of SearchCell values. Every field is a plain bean property
 * set by callers, and the class computes nothing. appTags and cells start as empty lists and
 * addCell appends to cells, while each other reference field stays null until its setter runs.
 */
package zalmerio.middleware.bl.search.pojo.eventtable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.result.AnalyticsLink;
import zalmerio.eye.search.ui.model.result.LogViewLink;

public class SearchEvent implements Serializable {

    /**
     * Fixed explicitly so serialized instances keep matching this class; changing it makes
     * previously serialized events fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1858711396882998177L;

    /**
     * A primitive long, so an event whose time was never set reads as 0 rather than null.
     */
    private long eventTime;
    private String rowId;
    private String insertAfter;

    private String hostName;
    private String logName;
    private String logPath;
    /**
     * Setters store the caller's list itself and getters hand back the live list, so later changes
     * by either side show up in this event; the same holds for cells.
     */
    private List<String> appTags;
    private String date;

    private String logId;
    private String hostNameId;
    private String appTagsId;

    private String risk;
    /**
     * Java serialization writes the link objects along with the event, so serializing an event
     * needs them to be serializable whenever they are set.
     */
    private LogViewLink logViewLink;

    private AnalyticsLink analyticsLink;
    private String transactionNodeName;
    private String transactionNodeColor;

    private String schemeId;
    private String rawData;

    private List<SearchCell> cells;

    public SearchEvent() {
        this.appTags = new ArrayList<>();
        this.cells = new ArrayList<>();
    }


    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getInsertAfter() {
        return insertAfter;
    }

    public void setInsertAfter(String insertAfter) {
        this.insertAfter = insertAfter;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public List<String> getAppTags() {
        return appTags;
    }

    public void setAppTags(List<String> appTags) {
        this.appTags = appTags;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getHostNameId() {
        return hostNameId;
    }

    public void setHostNameId(String hostNameId) {
        this.hostNameId = hostNameId;
    }

    public String getAppTagsId() {
        return appTagsId;
    }

    public void setAppTagsId(String appTagsId) {
        this.appTagsId = appTagsId;
    }

    public String getRisk() {
        return risk;
    }

    public void setRisk(String risk) {
        this.risk = risk;
    }

    public List<SearchCell> getCells() {
        return cells;
    }

    public void setCells(List<SearchCell> cells) {
        this.cells = cells;
    }

    /**
     * Creates a fresh list when setCells(null) removed it, so appending still works after cells
     * were cleared that way.
     */
    public void addCell(SearchCell cell) {
        if(cells == null) {
            cells = new ArrayList<>();
        }
        cells.add(cell);
    }

    public LogViewLink getLogViewLink() {
        return logViewLink;
    }

    public void setLogViewLink(LogViewLink logViewLink) {
        this.logViewLink = logViewLink;
    }

    public AnalyticsLink getAnalyticsLink() {
        return analyticsLink;
    }

    public void setAnalyticsLink(AnalyticsLink analyticsLink) {
        this.analyticsLink = analyticsLink;
    }

    public String getTransactionNodeName() {
        return transactionNodeName;
    }

    public void setTransactionNodeName(String transactionNodeName) {
        this.transactionNodeName = transactionNodeName;
    }

    public String getTransactionNodeColor() {
        return transactionNodeColor;
    }

    public void setTransactionNodeColor(String transactionNodeColor) {
        this.transactionNodeColor = transactionNodeColor;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
