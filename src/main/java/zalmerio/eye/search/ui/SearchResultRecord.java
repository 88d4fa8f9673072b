/*
 * Holds one search hit: its log id, the record and its date, the index of the date column, a data
 * reference, link wrappers and per-record display state. Display state lives in a
 * SearchResultUIData created on first use, so records never shown carry none. Clearing the record
 * or its HTML keeps the identifying fields, so the hit can be filled again later.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;
import java.util.Date;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchResultRecord implements Cloneable, Serializable {
    private static final long serialVersionUID = 1397583328181186196L;
    
    protected String logId;
    protected Record record;
    /**
     * Transient, so it is null after deserialization until setLbm is called again.
     */
    protected transient LogBrowsingManager lbm;
    protected Date recordDate;
    protected int dateColumnIndex;
    protected DataReference dataReference;

    protected GridValueWrapper linkWrapper;
    protected GridValueWrapper[] linkWrappers = null;
    
    protected SearchResultUIData uiData = null;

    /**
     * Every field is shared with the copy except uiData, which is cloned so display state can
     * change independently; a failed clone yields null.
     */
    public Object clone() {
        SearchResultRecord result = null;
        try {
            result = (SearchResultRecord)super.clone();
            if(uiData != null) {
                result.uiData = (SearchResultUIData)uiData.clone();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns null for a missing array or an index outside 0..length-1 instead of throwing.
     */
    public GridValueWrapper getLinkWrapperAt(int index) {
        if(linkWrappers != null && index >= 0 && index <= linkWrappers.length - 1) {
            return linkWrappers[index];            
        }
        return null;
    }

    /**
     * Created on first call; the second check inside the lock makes a thread that waited reuse the
     * instance another thread just made.
     */
    public SearchResultUIData getUiData() {
        if (uiData == null) {
            synchronized (this) {
                if (uiData == null) {
                    uiData = new SearchResultUIData();
                }
            }
        }
        return uiData;
    }
    
    /**
     * Drops only the cached HTML, keeping collapse state, risk level and flags, and creates no UI
     * data if none exists.
     */
    public void clearUIDisplayData() {
        if (uiData != null) {
            uiData.clearRecordDisplayHtml();
        }
    }
    
    /**
     * Keeps logId, the data reference and the link wrappers, so the hit stays identifiable.
     */
    public void clearRecord() {
        setRecord(null);
        setRecordDate(null);        
    }
    
    public void setLogId(String logId) {
        this.logId = logId;
    }
    public void setRecord(Record record) {
        this.record = record;
    }
    public void setLbm(LogBrowsingManager lbm) {
        this.lbm = lbm;
    }
    public void setRecordDate(Date recordDate) {
        this.recordDate = recordDate;
    }
    public void setDateColumnIndex(int dateColumnIndex) {
        this.dateColumnIndex = dateColumnIndex;
    }
    public void setDataReference(DataReference dataReference) {
        this.dataReference = dataReference;
    }
    public void setLinkWrapper(GridValueWrapper linkWrapper) {
        this.linkWrapper = linkWrapper;
    }
    public void setLinkWrappers(GridValueWrapper[] linkWrappers) {
        this.linkWrappers = linkWrappers;
    }
    public void setUiData(SearchResultUIData uiData) {
        this.uiData = uiData;
    }
    
    public String getLogId() {
        return logId;
    }
    public Record getRecord() {
        return record;
    }
    public LogBrowsingManager getLbm() {
        return lbm;
    }
    public Date getRecordDate() {
        return recordDate;
    }
    public int getDateColumnIndex() {
        return dateColumnIndex;
    }
    public DataReference getDataReference() {
        return dataReference;
    }
    public GridValueWrapper getLinkWrapper() {
        return linkWrapper;
    }
}
