/*
 * Holds the display state of one search record: four cached HTML forms (full or short, each with
 * or without analytics), a date string, a risk level and three flags. SearchResultRecord creates
 * it lazily, clones it in its own clone and clears the HTML through clearRecordDisplayHtml.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;

public class SearchResultUIData implements Cloneable, Serializable {
    private static final long serialVersionUID = 2602063635185444741L;

    protected String recordDisplayHtml;
    protected String recordDisplayHtmlWithoutAnalytics;
    protected String recordDisplayHtmlShort;
    protected String recordDisplayHtmlShortWithoutAnalytics;
    
    protected String recordsDateStr;
    protected int riskLevel;
    /**
     * Records start collapsed, not long and without dashboard analysis; riskLevel starts at 0.
     */
    protected boolean longRecord = false;
    protected boolean collapsed = true;
    protected boolean containsDashboardAnalysis = false;
    
    /**
     * All fields are strings or primitives, so this shallow copy is fully independent of the
     * source; a failed clone yields null.
     */
    public Object clone() {
        SearchResultUIData result = null;
        try {
            result = (SearchResultUIData)super.clone();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Clears the four HTML forms only, leaving the date string, risk level and flags, so they can
     * be rebuilt without losing that state.
     */
    public void clearRecordDisplayHtml() {
        recordDisplayHtml = null;
        recordDisplayHtmlWithoutAnalytics = null;
        recordDisplayHtmlShort = null;
        recordDisplayHtmlShortWithoutAnalytics = null;
    }
    
    public void setRecordDisplayHtml(String recordDisplayHtml) {
        this.recordDisplayHtml = recordDisplayHtml;
    }
    public void setRecordDisplayHtmlWithoutAnalytics(String recordDisplayHtmlWithoutAnalytics) {
        this.recordDisplayHtmlWithoutAnalytics = recordDisplayHtmlWithoutAnalytics;
    }
    public void setRecordDisplayHtmlShort(String recordDisplayHtmlShort) {
        this.recordDisplayHtmlShort = recordDisplayHtmlShort;
    }
    public void setRecordDisplayHtmlShortWithoutAnalytics(String recordDisplayHtmlShortWithoutAnalytics) {
        this.recordDisplayHtmlShortWithoutAnalytics = recordDisplayHtmlShortWithoutAnalytics;
    }
    public void setRecordsDateStr(String recordsDateStr) {
        this.recordsDateStr = recordsDateStr;
    }
    public void setRiskLevel(int riskLevel) {
        this.riskLevel = riskLevel;
    }
    public void setLongRecord(boolean longRecord) {
        this.longRecord = longRecord;
    }
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
    public void setContainsDashboardAnalysis(boolean containsDashboardAnalysis) {
        this.containsDashboardAnalysis = containsDashboardAnalysis;
    }
    
    public String getRecordDisplayHtml() {
        return recordDisplayHtml;
    }
    public String getRecordDisplayHtmlWithoutAnalytics() {
        return recordDisplayHtmlWithoutAnalytics;
    }
    public String getRecordDisplayHtmlShort() {
        return recordDisplayHtmlShort;
    }
    public String getRecordDisplayHtmlShortWithoutAnalytics() {
        return recordDisplayHtmlShortWithoutAnalytics;
    }
    public String getRecordsDateStr() {
        return recordsDateStr;
    }
    public int getRiskLevel() {
        return riskLevel;
    }
    public boolean isLongRecord() {
        return longRecord;
    }
    public boolean isCollapsed() {
        return collapsed;
    }
    public boolean isContainsDashboardAnalysis() {
        return containsDashboardAnalysis;
    }

}
