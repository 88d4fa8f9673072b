/*
 * Matches the columns of a log browsing session's record mask to listener header names, then
 * picks, for each incoming record, a runtime GeneralListenerRecordHandler keyed by that record's
 * value in a matched column. init must run first; it resolves each mask column name against the
 * header names for the account type, then against the "ALL" set, and stores the matches with their
 * column positions. getGeneralListenerRecordHandlerPerRecord reads those positions from each
 * record, checks a per-column cache, and otherwise clones a template handler whose associate
 * column equals the field value. The clone is created through the ListenersRecordHandlerFactory
 * singleton and cached for later records.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.naming.LogNameExtractor;

public class DynamicListenersRecordHandlerFactory {
    /**
     * One mask column that has a known header name: colName is the lowercased mask column name,
     * mapName is the header value found for it, and colIndex is its position in the mask and so in
     * each record's fields.
     */
    static class HeaderToColumn{
        String colName;
        String mapName;
        int colIndex;
        /**
         * Holds runtime handlers keyed by the lowercased field value, created on the first miss
         * and filled as new values match.
         */
        Map<String, GeneralListenerRecordHandler> handlersMap = null;

        public HeaderToColumn(String colName, String mapName, int colIndex) {
            this.colName = colName;
            this.mapName = mapName;
            this.colIndex = colIndex;
        }
    }

    protected ListenerAccountInfo accountInfo = null;
    /**
     * Stays null unless init finds at least one matching column, and while null every per-record
     * lookup returns null.
     */
    protected List<HeaderToColumn> columnsInfo = null;
    protected ListenersRecordHandlerFactory factory;
    protected LogBrowsingManager lbm = null;

    public DynamicListenersRecordHandlerFactory(ListenerAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    /**
     * Returns false, changing nothing, when there is no account info, no manager or no record
     * mask; otherwise it returns true only if at least one column matched.
     */
    public boolean init(LogBrowsingManager lbm){
        if(accountInfo != null && lbm != null && lbm.getRecordMask() != null){
            this.lbm = lbm;
            factory = ListenersRecordHandlerFactory.getInstance();
            // The type-specific names are tried first and the "ALL" names are the fallback, so a
            // type entry overrides a generic entry for the same column.
            Map<String, String> allHeaderNamesByType = factory.getAllHeaderNames(accountInfo.getType());
            Map<String, String> allHeaderNames = factory.getAllHeaderNames("ALL");
            RecordMask recordMask = lbm.getRecordMask();
            MaskColumn[] columns = recordMask.getMaskColumns();
            if(columns != null){
                for(int i = 0; i < columns.length; i++){
                    // Lookups use the lowercased name; for example, mask columns ["Time",
                    // "Source"] with "source" mapped to "appName" give one entry ("source",
                    // "appName", 1).
                    String columnName = columns[i].getName().toLowerCase();
                    String value = (allHeaderNamesByType != null) ? allHeaderNamesByType.get(columnName) : null;
                    if(value == null){
                        value = (allHeaderNames != null) ? allHeaderNames.get(columnName) : null;
                    }
                    // Columns whose header value is null or empty are skipped, so they never drive
                    // handler selection.
                    if(StringUtil.isNotEmpty(value)){
                        if(columnsInfo == null){
                            columnsInfo = new ArrayList<>();
                        }
                        columnsInfo.add(new HeaderToColumn(columnName, value, i));
                    }
                }
            }
            return columnsInfo != null ;
        }
        return false;
    }

    /**
     * Walks the matched columns in mask order and returns the handler for the first column whose
     * field value is cached or matches a template; returns null when nothing matches.
     */
    public GeneralListenerRecordHandler getGeneralListenerRecordHandlerPerRecord(LogRecord record, LogNameExtractor logNameExtractor){
         if(record != null && columnsInfo != null){
             for(HeaderToColumn headerToColumn : columnsInfo){
                 Object fieldAt = record.getFieldAt(headerToColumn.colIndex);
                 if(fieldAt != null){
                     // The lowercased text is both the cache key and the value compared,
                     // case-insensitively, with each template's associate column.
                     String value = fieldAt.toString().toLowerCase();
                     if(headerToColumn.handlersMap != null){
                         GeneralListenerRecordHandler generalListenerRecordHandler = headerToColumn.handlersMap.get(value);
                         if(generalListenerRecordHandler != null){
                             return generalListenerRecordHandler;
                         }
                     }
                     // Template handlers are looked up by the column name, and each one is tested
                     // on the associate value stored under this column's header name.
                     List<GeneralListenerRecordHandler> handlers = factory.getHeadersColumnsNamesToHandlers(headerToColumn.colName);
                     if(handlers != null){
                         for(GeneralListenerRecordHandler handler : handlers){
                             Map<String, Object> associateColumns = handler.getAssociateColumns();
                             if(associateColumns != null){
                                 Object associateValue = associateColumns.get(headerToColumn.mapName);
                                 // The instanceof test also rejects a missing entry, since null is
                                 // not a String.
                                 if(associateValue instanceof String && associateValue.toString().equalsIgnoreCase(value)){
                                     //create new handler...
                                     handler = factory.createRuntimeGeneralHandler(handler
                                             , accountInfo.getType()
                                             , accountInfo.getListenerAccountId()
                                     );
                                     if(handler != null){
                                         // The record mask is given to the runtime copy so that
                                         // its extractions can resolve columns of this session's
                                         // mask when the copy initializes.
                                         handler.setRecordMask(lbm.getRecordMask());
                                         if(headerToColumn.handlersMap == null){
                                             headerToColumn.handlersMap = new HashMap<>();
                                         }
                                         headerToColumn.handlersMap.put(value, handler);
                                     }
                                    // Returns on the first matching template; if creating the copy
                                    // gave null, null is returned and no other template or column
                                    // is tried.
                                    return handler;
                                 }
                             }
                         }
                     }
                 }
             }
         }
        return null;
    }
}
