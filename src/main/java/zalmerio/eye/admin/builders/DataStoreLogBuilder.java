/*
 * Builds a log that reads its records from another, already stored log, identified by
 * dataStoreLogId. Setting the source id or the column filter re-runs initRecordPattern, which
 * copies the record pattern from the source log's configuration. An event-viewer default is used
 * when that configuration has no pattern. createLogDataSource opens a StoreDataSource for the
 * source log and checks every filtered column name against the source's record mask, failing with
 * a list of the missing names. The static getFilteredColumnsDataPattern turns the same filter into
 * a typed column descriptor string. Each temporary LogBrowsingManager opened for these lookups is
 * disposed in a finally block.
 */
package zalmerio.eye.admin.builders;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DataStoreAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;

/**
 * class for managing and building data-store log
 * 
 *
 */
public class DataStoreLogBuilder extends SimpleLogBrowserBuilder {
    
    /**
     * Id of the source log used for every LogsManager and SiteManagment lookup; its setter also
     * reloads the record pattern.
     */
    protected String dataStoreLogId;
    /**
     * Comma-separated column names with no trimming, so "host, level" compares " level" and will
     * not match a column named "level".
     */
    protected String filteredColumns;
        
    public static final String DATA_STORE_LOG_TYPE = "DATA_STORE_LOG_TYPE";
    
    public DataStoreLogBuilder() {
        setType(DATA_STORE_LOG_TYPE);
    }
    
    protected void initLogBrowserManager() {
        super.initLogBrowserManager();
        // Marks the manager as a data-store log after the inherited setup.
        logBrowser.setDataStoreLog(true);
    }

    /**
     * Validation runs only when a store source was created and the filter is non-empty; otherwise
     * the source, or null, is returned with no filter set.
     */
    protected LogDataSource createLogDataSource() throws Exception {
        LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
        lbmRequest.setLbmId(dataStoreLogId);
        StoreDataSource storeDataSource = StoreDataSource.createStoreDataSource(lbmRequest);
        if (storeDataSource != null && filteredColumns != null && filteredColumns.length() > 0) {
            String[] filteredColsArr = filteredColumns.split(",");
            LogBrowsingManager lbm = null;
            try {
                // If no manager is returned, validation is skipped but the filter is still applied
                // below.
                lbm = SiteManagment.getInstance().getLogBrowserManager(dataStoreLogId, lbmRequest);
                if (lbm != null) {
                    StringBuilder sb = new StringBuilder();                    
                    RecordMask recordMask = lbm.getRecordMask();
                    MaskColumn maskColumns[] = recordMask.getMaskColumns();
                    for (int i = 0; i < filteredColsArr.length; i++) {
                        String column = filteredColsArr[i];
                        boolean columnFound = false;
                        for (int j = 0; j < maskColumns.length; j++) {
                            MaskColumn maskColumn = maskColumns[j];
                            String columnName = maskColumn.getName();
                            // Names match case-insensitively, so "HOST" matches a mask column
                            // "host".
                            if (columnName.equalsIgnoreCase(column)) {
                                columnFound = true;
                                break;
                            }
                        }
                        // Unmatched names are collected in filter order; for a filter
                        // "host,foo,bar" over columns host and time, the message ends with "foo,
                        // bar".
                        if (!columnFound) {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(column);
                        }
                    }
                    if (sb.length() > 0) {
                        String errorMessage = "Following columns don't exist in source log: " + sb.toString();
                        // Thrown before setFilteredColumns, so a failing filter is never applied
                        // to the source; the finally block still disposes the manager.
                        throw new Exception(errorMessage);
                    }
                }
            } finally {
                if (lbm != null) {
                    lbm.dispose();
                }
            }            
            
            
            storeDataSource.setFilteredColumns(filteredColumns); // all filter logis in dataSource
        }
        return storeDataSource;
    }
    
    protected void initRecordPattern() {
        // Does nothing in edit or duplicate mode, or before a source id is set.
        if (dataStoreLogId != null && !isEditMode() && !isDuplicateMode()) {
            LogInfo logInfo = LogsManager.getInstance().getLogInfo(dataStoreLogId);
            Element elem = LogsManager.getInstance().getLogManager(dataStoreLogId).getLbmElement();
            if (elem != null) {
                String recordPattern = LogAdminHelper.getLogPattern(elem);
                if (recordPattern != null) {
                    // A pattern stored in the source log's element is used first; the event-viewer
                    // default applies only when there is none.
                    setRecordPattern(recordPattern);
                } else if (logInfo.getLbmType() != null && logInfo.getLbmType().equals("EVENT_VIEWER_TYPE")) {
                    // for event viewer log the pattern is created on the fly
                    recordPattern = WinEventLogBuilder.createDefaultPattern();
                    if (recordPattern != null) {
                        setRecordPattern(recordPattern);
                    }
                }
            }
        }        
    }
    
    /**
     * Builds "{type:name[,extra]}" for each filter name that matches a mask column, in filter
     * order and joined by the configured separator. Date columns add their format, and choice
     * columns add their choices joined by ";". For a date column "time" of type t with format f
     * and a choice column "lvl" of type c with choices A and B, the result is
     * "{t:time,f}*;*{c:lvl,A;B}". Unmatched names are dropped. The method returns null for an
     * empty filter, a missing manager or any exception.
     */
    public static String getFilteredColumnsDataPattern(String filteredColumns, String dataStoreLogId) {
        if (filteredColumns != null && filteredColumns.length() > 0) {
            // Separator read from configuration, falling back to "*;*".
            String fiteredColumnsSeparator = Configuration.getInstance().getPropertiesManager().getProperty("data.store.collection.filteredColumnsSeparator", "*;*");
            // Uses the admin request here, whereas createLogDataSource uses the offline one.
            LbmRequest lbmRequest = LogsManager.getInstance().getLoadAdminLbmRequest();
            lbmRequest.setLbmId(dataStoreLogId);
            LogBrowsingManager lbm = null;
            try {
                lbm = SiteManagment.getInstance().getLogBrowserManager(dataStoreLogId, lbmRequest);
                if (lbm != null) {
                    StringBuilder sb = new StringBuilder();                    
                    RecordMask recordMask = lbm.getRecordMask();
                    MaskColumn maskColumns[] = recordMask.getMaskColumns();
                    String[] filteredColsArr = filteredColumns.split(",");
                    for (int i = 0; i < filteredColsArr.length; i++) {
                        String column = filteredColsArr[i];
                        for (int j = 0; j < maskColumns.length; j++) {
                            MaskColumn maskColumn = maskColumns[j];
                            String columnType = maskColumn.getType();
                            String columnName = maskColumn.getName();
                            if (columnName.equalsIgnoreCase(column)) {
                                if (sb.length() > 0) {
                                    sb.append(fiteredColumnsSeparator);
                                }
                                String col = "{" + columnType + ":" + columnName;
                                if (maskColumn instanceof DateMask) {
                                    DateMask dateColumn = (DateMask)maskColumn;
                                    String dateFormat = dateColumn.getDateFormat();
                                    col = col + "," + dateFormat;
                                } else if (maskColumn instanceof ChoiceMask) {
                                    ChoiceMask choiceColumn = (ChoiceMask)maskColumn;
                                    String[] choices = choiceColumn.getChoices();
                                    if (choices != null) {
                                        StringBuilder choicesSb = new StringBuilder();
                                        for (int k = 0; k < choices.length; k++) {
                                            if (choicesSb.length() > 0) {                                            
                                                choicesSb.append(";");                                            
                                            }
                                            choicesSb.append(choices[k]);
                                        }
                                        col = col + "," + choicesSb.toString();
                                    }
                                } 
                                col = col + "}";
                                sb.append(col);
                                // Only the first matching mask column is written for each filter
                                // name.
                                break;
                            }
                        }
                    }
                    // Can be an empty string when no filter name matched.
                    return sb.toString();
                }                
            } catch (Exception e) {

            } finally {
                if (lbm != null) {
                    lbm.dispose();
                }
            }            
        }
        return null;
    }
    
    /**
     * Always false for this builder.
     */
    public boolean isDisplaySuggestions() {
        return false;
    }
    
    public String getDataStoreLogId() {
        return dataStoreLogId;
    }
    
    /**
     * Each change re-runs initRecordPattern with the new id.
     */
    public void setDataStoreLogId(String dataStoreLogId) {
        this.dataStoreLogId = dataStoreLogId;
        initRecordPattern();
    }    
    
    public String getFilteredColumns() {
        return filteredColumns;
    }
    
    /**
     * Also re-runs initRecordPattern, even though that method reads only the id.
     */
    public void setFilteredColumns(String filteredColumns) {
        this.filteredColumns = filteredColumns;
        initRecordPattern();
    }    
    
    public boolean hasDefaultPattern() {
        return true;
    }  
    
    /**
     * Does nothing without a log browser; setting the id after super re-runs initRecordPattern.
     */
    public void updateFromLogBrowserManager() {
        if (logBrowser != null) {
            super.updateFromLogBrowserManager();
            setDataStoreLogId(DataStoreAdminHelper.getLocalLogId(logBrowser));
        }
    }

    /**
     * The name is left unchanged when no id is set or the source log has no info.
     */
    public void createDefaultLogName() {
        if (dataStoreLogId != null) {
            LogInfo logInfo = LogsManager.getInstance().getLogInfo(dataStoreLogId);
            if (logInfo != null) {
                setName(logInfo.getLbmName());
            }
        }
    }    
}
