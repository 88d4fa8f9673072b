/*
 * Turns a search result's event wrappers into a grid table model, with one row per event and
 * columns merged across every log the events come from. init() runs a fixed sequence that shares
 * state through fields: the lower-cased external column filter is built, records are collected and
 * each log id resolves to its LogBrowsingManager, a merged RecordMask with a parallel
 * MergeIndexing is derived, grid columns and text filters are created, and finally cells are
 * filled. Each merged column j pairs with descriptor j, which maps a log id to that log's field
 * index. CSV or Excel export adds Server and AppTags columns and drops the row link, so those
 * flags must be set before init().
 */
package zalmerio.eye.site.widgets.view.portal.gadgets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchEngineEventsGridTableModel extends GridTableModel {

    /**
     * Kept records, holding only those whose log manager could be resolved; if this is already
     * non-null, initSearchResults does nothing.
     */
    protected SearchResultRecord[] searchResultRecords = null;

    protected UISearchRecordsDataResult model = null;

    /**
     * Merged columns shown after the leading Log (and export) columns; column j is read through
     * descriptor j of mergeIndexing.
     */
    protected RecordMask mergemask = null;

    protected MergeIndexing mergeIndexing = null;

    /**
     * Maps a log id to its resolved LogBrowsingManager; a log id missing here means that log's
     * records are left out.
     */
    protected HashMap logs = null;

    /**
     * Host and application tags keyed by log id, filled only in export mode from the first event
     * seen for each log.
     */
    protected HashMap<String,String> hosts = null;
    protected HashMap<String,String> appTags = null;

    /**
     * Optional list of column names that limits which columns and logs are used; matching ignores
     * case through columnsSet.
     */
    protected String[] columnNames = null;

    protected HashSet columnsSet = null;
    
    protected boolean exportToCsv = false;
    protected boolean exportToExcel = false;
    
    /**
     * When true, initData fills rows from the last record to the first.
     */
    protected boolean orderByTime = false;

    protected boolean isUsingBlackTheme;

    public SearchEngineEventsGridTableModel() {
           super();
    }
    
    public SearchEngineEventsGridTableModel(UISearchRecordsDataResult model) {
           super();
           this.model=model;
    }
    
    /**
     * The order matters: the column filter must exist before masks are built, and the merged mask
     * must exist before columns and cells are created.
     */
    public void init(){
           initExternalColumns();
           initSearchResults();
           initColumns();
           initFilters();
           initData();
    }
    
    protected boolean isUseExternalColumns(){
           return columnNames!=null && columnNames.length>0;
    }
    
    /**
     * Lower-cases each configured name so that later lookups with getName().toLowerCase() match
     * regardless of case.
     */
    protected void initExternalColumns(){
           if(isUseExternalColumns()){
                 columnsSet = new HashSet();
                 for(int i=0;i<columnNames.length;i++){
                        String colName = columnNames[i];
                        columnsSet.add(colName.toLowerCase());
                 }
           }
    }

    /**
     * Without a merged mask, the screen view gets one placeholder column, while export gets no
     * columns at all. Example: a mask with 3 columns gives Log plus 3 columns on screen (4 in
     * all), or Log, Server, AppTags plus 3 in export (6 in all).
     */
    protected void initColumns(){
           ArrayList list = new ArrayList();
           if(mergemask!=null && mergemask.getCulomnsNumber()>0){  
                 // Row links are only rendered for the on-screen grid, never for exported files.
                 if(!isExportToCsv() && !isExportToExcel()){
                        isIncludeRowLink = true;
                 }
                list.add(GridTableHelper.createGridColumn(1, "Log",-1));
                if(isExportToCsv() || isExportToExcel()){
                    list.add(GridTableHelper.createGridColumn(1, "Server",-1));
                    list.add(GridTableHelper.createGridColumn(1, "AppTags",-1));
                }  
                for(int i=0;i<mergemask.getCulomnsNumber();i++){
                     MaskColumn col = mergemask.getMaskColumn(i);
                     list.add(GridTableHelper.createGridColumn(1, col.getName(),-1));
                }
           }else{
                  if(!isExportToCsv() && !isExportToExcel()){
                         list.add(GridTableHelper.createGridColumn(1, "No data available",-1));
                  }
           }
           this.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
    }
    
    /**
     * Gives every created column a text client-side filter; it must run after initColumns has set
     * the columns.
     */
    protected void initFilters(){
           if(columns!=null){
                 for(int i=0;i<columns.length;i++){
                        columns[i].setClientColumnFilter("text");
                 }
           }
    }
    
    /**
     * Starts from the naive mask, which has one column per visible log column, then folds together
     * columns of the same type and name from different logs. String "Text" and Number "Number"
     * columns are kept unmerged. Date columns are kept and absorb later matches. Other columns
     * that match are merged, and their descriptors are combined so that one column maps several
     * logs. Example: naive [date, A.host, B.host] becomes [date, host], with host mapping A and B.
     * The result replaces both mergemask and mergeIndexing.
     */
    public BuildersColumnsInfo initAutomaticMergeRecordMask(LogBrowsingManager[] loglist) {
        BuildersColumnsInfo info = initNaiveMergeRecordMask(loglist);
        mergemask = info.getRecordMask();
        mergeIndexing = info.getMergeIndexing();
        
        int number = mergemask.getCulomnsNumber();
        HashSet set = new HashSet();
        ArrayList masks = new ArrayList(number);
        ArrayList descriptorsList = new ArrayList(number);
        MaskColumn mc = null;
        MaskColumn tmc = null;
        MergeDescriptor mcDes = null;
        MergeDescriptor tempDes = null;
        ArrayList otherMC = new ArrayList();
        ArrayList otherDesc = new ArrayList();
        for (int i = 0; i < number; i++) {
            mc = mergemask.getMaskColumn(i);
            // Columns already absorbed into an earlier column were added to the set and are
            // skipped here.
            if (!set.contains(mc)) {
                if ((mc instanceof StringMask) && mc.getName().equalsIgnoreCase("Text")) {
                    set.add(mc);
                    masks.add(mc);
                    descriptorsList.add(mergeIndexing.getDescriptorAt(i));
                } else if ((mc instanceof NumberMask) && mc.getName().equalsIgnoreCase("Number")) {
                    set.add(mc);
                    masks.add(mc);
                    descriptorsList.add(mergeIndexing.getDescriptorAt(i));
                } else {
                    if (mc instanceof DateMask) {
                        set.add(mc);
                        masks.add(mc);
                        descriptorsList.add(mergeIndexing.getDescriptorAt(i));
                    }
                    // Scans only later columns, so each match is folded into the first column that
                    // has that type and name.
                    for (int t = i + 1; t < number; t++) {
                        tmc = mergemask.getMaskColumn(t);
                        if (mc.getType().equals(tmc.getType())
                                && mc.getName().equals(tmc.getName())) {
                            mc.mergeWithColumn(tmc);

                            if (!set.contains(mc)) {
                                set.add(mc);
                                masks.add(mc);
                            }
                            // The position in masks locates the descriptor already stored for this
                            // column; if none is stored yet, this column's own descriptor is
                            // appended and used as the merge target.
                            int x = masks.indexOf(mc);
                            mc.mergeWithColumn(tmc);
                            set.add(tmc);

                            //merge descriptors :
                            if (x > -1 && x < descriptorsList.size()) {
                                mcDes = (MergeDescriptor) descriptorsList.get(x);
                            } else {
                                mcDes = mergeIndexing.getDescriptorAt(i);
                                descriptorsList.add(mcDes);
                            }
                            tempDes = mergeIndexing.getDescriptorAt(t);
                            mergeDescriptors(mcDes, tempDes);
                        }
                    }
                    // A column that matched nothing and is not a date column stays out of the set;
                    // it is collected here and appended after all merged columns.
                    if (!set.contains(mc)) {
                        otherMC.add(mc);
                        otherDesc.add(mergeIndexing.getDescriptorAt(i));
                    }
                }
            }
        }

        // Unmatched columns go last, with their descriptors kept at the same positions so that
        // masks and descriptors stay aligned.
        for (int i = 0; i < otherMC.size(); i++) {
            mc = (MaskColumn) otherMC.get(i);
            set.add(mc);
            masks.add(mc);
            descriptorsList.add(otherDesc.get(i));
        }

        RecordMask newMask = new RecordMask();
        MaskColumn[] columns = new MaskColumn[masks.size()];
        columns = (MaskColumn[]) masks.toArray(columns);
        newMask.setColumns(columns);

        // Builds a fresh indexing from the collected list; descriptor i must describe column i of
        // newMask.
        mergeIndexing = new MergeIndexing();
        MergeDescriptor[] descriptors = new MergeDescriptor[descriptorsList.size()];
        for (int i = 0; i < descriptorsList.size(); i++) {
            descriptors[i] = (MergeDescriptor) descriptorsList.get(i);
        }
         mergeIndexing.setDescriptors(descriptors);

        mergemask = newMask;
        return new BuildersColumnsInfo(newMask,mergeIndexing);
    }

    /**
     * Walks each log's visible columns in their customized display order and clones each mask
     * column, so merging never changes a log's own mask. The date column of each log shares a
     * single descriptor at position 0, so all logs' dates form one column. Every other column gets
     * its own clone and a single-log descriptor. The result is returned only; the fields are left
     * unchanged.
     */
    public BuildersColumnsInfo initNaiveMergeRecordMask(LogBrowsingManager[] loglist) {
        RecordMask logrec = null;
        CustomizationManager logcus = null;
        int colnum = 0;
        
        MaskColumn tmc = null;
        LogBrowsingManager lbm = null;
        ArrayList cols = new ArrayList();
        MergeDescriptor dateDescriptor = null;
        HashMap maskToDescriptor = new HashMap();
        for (int i = 0; i < loglist.length; i++) {
            lbm = loglist[i];
            logrec = lbm.getRecordMask();
            colnum = logrec.getCulomnsNumber();
            logcus = lbm.getCustomizationManager();
            int totalVisible = logcus.getTotalVisibleCols();
            for (int t = 0; t < totalVisible; t++) {
                int columnIndex = logcus.getIndexFromCustomizedCol(t);
                // A customized position that maps to no real column is skipped.
                if(columnIndex == -1){
                     continue;
                }
                MaskColumn mc = logrec.getMaskColumn(columnIndex);
               
                // With external columns, only columns whose lower-cased name is listed are taken.
                if(!isUseExternalColumns() || columnsSet.contains(mc.getName().toLowerCase())){
                   // Only the DateMask at the log's declared date index is shared; other date
                   // columns are handled as ordinary columns.
                   if (mc instanceof DateMask && columnIndex == logrec.getDateColumnIndex()) {
                                if(dateDescriptor==null){
                                     dateDescriptor  = new MergeDescriptor();
                                       tmc = mc.cloneMaskCol();
                                        // The first date column found is inserted at index 0 and
                                        // reused for every later log through
                                        // setLogMappingToRecord.
                                        cols.add(0,tmc);
                                        maskToDescriptor.put(tmc,dateDescriptor);
                                 }
                                dateDescriptor.setLogMappingToRecord(lbm.getId(),columnIndex);
                 }else{
                       tmc = mc.cloneMaskCol();
                       cols.add(tmc);
                       MergeDescriptor temp  = new MergeDescriptor();
                       temp.setLogMappingToRecord(lbm.getId(),columnIndex);
                       maskToDescriptor.put(tmc,temp);
            }
        }
     }
      }
        RecordMask mergemask = new RecordMask();
        MaskColumn[] colsArr = new MaskColumn[cols.size()];
        colsArr = (MaskColumn[]) cols.toArray(colsArr);
      mergemask.setColumns(colsArr);
      
      MergeIndexing mergeIndexing = new MergeIndexing();
      
      // The clone-to-descriptor map is read in final column order, which puts the descriptors in
      // the same order as colsArr.
      MergeDescriptor[] descriptors = new MergeDescriptor[colsArr.length];
      for(int i=0;i<colsArr.length;i++){
               descriptors[i]=(MergeDescriptor)maskToDescriptor.get(colsArr[i]);
      }
      mergeIndexing.setDescriptors(descriptors);
      
        return new BuildersColumnsInfo(mergemask,mergeIndexing);
    }

    /**
     * Copies each log-to-index mapping from source into target, but only for logs that target does
     * not map yet, so the first mapping kept for a log wins.
     */
    private void mergeDescriptors(MergeDescriptor target,MergeDescriptor source){
           Iterator iter = source.getLogIdsAssociatedWithRecord().iterator();
           while(iter.hasNext()){
                 String id = (String) iter.next();
                 int index = source.getIndexForLog(id);
                 if(target.getIndexForLog(id)==-1){
                        target.setLogMappingToRecord(id,index);
                 }
           }
    }
    
    /**
     * Runs only when a model is present and no records were supplied. Each log id is resolved once
     * and tracked in set, whether or not resolution succeeds. Records of a log that cannot be
     * resolved, or that has none of the external columns, are dropped. The logs that were kept
     * then drive the merged mask.
     */
    protected void initSearchResults(){
           if(model!=null && searchResultRecords==null){
                 ArrayList list = new ArrayList();
                 
                 logs = new HashMap();
                 HashSet set = new HashSet();
                 ArrayList logsList = new ArrayList();
                 List<UISearchDataModelEventWrapper>currentRecordWrappers = model.getSearchResultEventWrappers();
                 if(currentRecordWrappers != null && currentRecordWrappers.size()>0){
                        // The per-column links are copied only when this property allows it, and
                        // it defaults to true; the record-level link is always copied.
                        boolean allowColumnLink = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widget.ui.events.allowColumnLink",true);
                        SearchDataModelRecordEvent event = null;
                        for(int i=0;i<currentRecordWrappers.size();i++){
                               event = (SearchDataModelRecordEvent) currentRecordWrappers.get(i).getEvent();
                               SearchResultRecord rec =event.getRecResult();
                               if(rec!=null){
                                      rec.setLinkWrapper(event.getLinkWrapper());
                                      if(allowColumnLink){
                                             rec.setLinkWrappers(event.getLinkWrappers());
                                      }
                                      // For a log seen before, this lookup gives the stored
                                      // manager, or null when that log was rejected, in which case
                                      // the record is dropped below.
                                      LogBrowsingManager lbm = (LogBrowsingManager) logs.get(rec.getLogId());
                                      if (!set.contains(rec.getLogId())) {
                                             lbm = rec.getLbm();
                                                   if(lbm == null){
                                                          lbm = rec.getLbm();
                                                          if(lbm == null){
                                                                 // A lookup failure is ignored and leaves lbm null;
                                                                 // the log id is still added to set, so later records
                                                                 // of that log are also dropped.
                                                                 try{
                                                                 lbm = SiteManagment.getInstance().getLogBrowserManager(rec.getLogId(),false,true,true);
                                                                 }catch(Exception e){
                                                                 }
                                                          }
                                                   }
                                                   set.add(rec.getLogId());
                                                   if (lbm != null) {
                                                          if(isUseExternalColumns()){
                                                                 RecordMask mask = lbm.getRecordMask();
                                                                 boolean foundColumn = false;
                                                                 MaskColumn[] columns = mask.getMaskColumns();
                                                                 for(int j=0;j<columns.length;j++){
                                                                        MaskColumn maskColumn = columns[j];
                                                                        if(columnsSet.contains(maskColumn.getName().toLowerCase())){
                                                                               foundColumn = true;
                                                                               break;
                                                                        }
                                                                 }
                                                                 if(!foundColumn){
                                                                        // Skips to the next event without storing the
                                                                        // manager, so this log's records are excluded now
                                                                        // and later.
                                                                        continue;
                                                                 }
                                                          }
                                                          logs.put(rec.getLogId(), lbm);
                                                          if(isExportToCsv() || isExportToExcel()){
                                                                 if(hosts==null){
                                                                            hosts = new HashMap<String, String>();
                                                                            appTags = new HashMap<String, String>();
                                                                 }
                                                                 Object obj = event.getDataByMeta(SearchConstants.HOST_EXT_QUERY);
                                                                 String host = obj==null ? "":obj.toString();
                                                                 
                                                                 obj = event.getDataByMeta(SearchConstants.APPS_EXT_QUERY);
                                                                   // A list of application tags is joined with commas,
                                                                   // for example ["web","db"] becomes "web,db"; any
                                                                   // other value uses its toString, and null becomes
                                                                   // "".
                                                                   if(obj instanceof List){
                                                                          StringBuffer buffer = new StringBuffer();
                                                                          List l = (List) obj;
                                                                          Iterator iterator = l.iterator();
                                                                          while(iterator.hasNext()){
                                                                                 Object object =  iterator.next();
                                                                                 if(buffer.length()>0){
                                                                                        buffer.append(",");
                                                                                 }
                                                                                 buffer.append(object.toString());
                                                                          }
                                                                          obj = buffer.toString();
                                                                   }
                                                                   String apps = obj==null ? "":obj.toString();
                                                                   hosts.put(rec.getLogId(), host);
                                                                   appTags.put(rec.getLogId(), apps);
                                                          }
                                                          logsList.add(lbm);
                                                   }
                                      }
                                      if(lbm!=null){
                                             list.add(rec);
                                      }
                               }
                        }
                 }
                 searchResultRecords = (SearchResultRecord[]) list.toArray(new SearchResultRecord[list.size()]);
                 LogBrowsingManager[] loglist = (LogBrowsingManager[]) logsList.toArray(new LogBrowsingManager[logsList.size()]);
                 // Builds mergemask and mergeIndexing only from the logs that were kept, so every
                 // record in searchResultRecords has a manager in logs.
                 initAutomaticMergeRecordMask(loglist);
           }
    }
    
    /**
     * Fills a records-by-columns grid. The prefix is the log name in column 0, plus Server and
     * AppTags in export mode. The remaining cells come from the merged columns, or from a single
     * spanning cell for special records. It does nothing when there are no records, so the grid
     * keeps whatever data it had before.
     */
    protected void initData(){
           if(searchResultRecords==null || searchResultRecords.length==0){
                 return;
           }
           GridValue[][] data = new GridValue[searchResultRecords.length][columns.length];
           
           boolean order = isOrderByTime();
           for (int i = 0; i < searchResultRecords.length; i++) {
                 // With time ordering, row 0 takes the last record, for example record 4 of 5, and
                 // the last row takes record 0.
                 SearchResultRecord rec = searchResultRecords[order?(searchResultRecords.length-1-i):i];
                 Object[] fields = rec.getRecord().getAllFields();
                 RecordMask recordMask = null;
                 int dateColumnIndex = -1;
                 LogBrowsingManager lbm = (LogBrowsingManager) logs.get(rec.getLogId());
                 String logName = "N/A";
                 if(lbm!=null){
                        recordMask = lbm.getRecordMask();
                        logName = lbm.getName();
                 }
                 
                 if (recordMask != null && recordMask.getDateColumnIndex() != -1) {
                        dateColumnIndex = recordMask.getDateColumnIndex();
                 }
                 
                 
                 int startIndex = 0;
                  // On screen, the record's link wrapper becomes the log-name cell; otherwise a
                  // plain styled cell holds the log name.
                  if(!isExportToCsv() && !isExportToExcel() && rec.getLinkWrapper()!=null){
                     
                        GridValueWrapper linkWrapper = rec.getLinkWrapper();
                        if(linkWrapper!=null){
                              linkWrapper.setCustomType("link");
                              linkWrapper.setValue(logName);
                              linkWrapper.setStyle("color:#2788f4");
                              data[i][startIndex] = linkWrapper;
                        }
                  }else{
                        data[i][startIndex] = new GridValue(logName);
                        data[i][startIndex].setStyle("color:#2788f4");
                  }
                  startIndex++;
                    if(isExportToCsv() || isExportToExcel()){
                             String host = hosts.get(rec.getLogId());
                             String apps = appTags.get(rec.getLogId());
                             data[i][startIndex] = new GridValue(host==null ? "" : host);
                             startIndex++;
                             data[i][startIndex] = new GridValue(apps);
                             startIndex++;
                    }

                 // The number of merged-column cells per row. Example: an export grid with 7
                 // columns has startIndex 3, which leaves 4 cells, matching 4 merged columns.
                 int max = data[0].length - startIndex;

                 // A special type mask of 2 makes the row one cell: every field is formatted and
                 // joined into the first data cell, which spans all max columns, and the rest are
                 // dummy cells.
                 if (rec.getRecord().getSpecialTypeMask() == 2) {
                        for (int j = 0; j < max; j++) {
                               int columnIndex = j + startIndex;
                               GridValue gridValue = null;
                               if (j == 0) {
                                      String columnValue = "";
                                      for (int k = 0; k < fields.length; k++) {
                                             String value = "";

                                             if (fields[k] != null) {
                                                    try {
                                                           // Date values are formatted with the log's date
                                                           // column index rather than their own position; if
                                                           // formatting fails, the raw toString is used.
                                                           if (fields[k] instanceof Date) {
                                                                  value = SearchUtil.getColumnValue(recordMask, dateColumnIndex, fields[k]);
                                                           } else {
                                                                  value = SearchUtil.getColumnValue(recordMask, k, fields[k]);
                                                           }
                                                    } catch (Exception e) {
                                                           value = fields[k].toString();
                                                    }
                                             }
                                             if (value != null) {
                                             columnValue = columnValue + value;
                                             }
                                      }
                                      gridValue = new GridValue(columnValue);
                                      gridValue.setColSpan(String.valueOf(max));
                               } else {
                                      gridValue = new GridValue("");
                                      gridValue.setDummy(true);
                               }
                               data[i][columnIndex] = gridValue;
                        }
                 } else {

                        String recordColorClasue = "";
                        String color = "";
                        // The record's log manager is non-null here, because records were only
                        // kept when their log resolved.
                        CustomizationManager customizationManager = lbm.getCustomizationManager();
                        if (customizationManager != null) {
                               // One color per record, taken from the log's customization rules,
                               // is applied to every non-empty cell of the row.
                               color = customizationManager.getColorForRecord(fields,true);
                               if (color != null) {
                                      recordColorClasue = "color:#" + color;
                               }
                        }
                       
                        for (int j = 0; j < max; j++) {
                               int columnIndex = j + startIndex;

                               MaskColumn col = mergemask.getMaskColumn(j);
                               int index = -1;
                               // The descriptor gives the field index that this merged column has
                               // in the record's own log; -1 means that log has no such column,
                               // and the cell is left empty.
                               index = mergeIndexing.getDescriptorAt(j).getIndexForLog(rec.getLogId());
                               Object obj = null;
                               if (index >= 0) {
                                      obj = fields[index];
                                      if (obj != null) {
                                             // Values are formatted by the merged column, which
                                             // may differ from the log's own column after merging.
                                             obj = col.format(obj);
                                      }
                               }

                               GridValueWrapper linkWrapper = null;
                               if (linkWrapper == null) {
                                      if (obj != null) {
                                             data[i][columnIndex] = new GridValue(obj);
                                             if(recordColorClasue.length()>0){
                                                    data[i][columnIndex].setStyle(recordColorClasue);
                                             }
                                      } else {
                                             data[i][columnIndex] = new GridValue("");
                                      }
                               }
                        }
                 }
           }
           this.setData(data);
           this.setRows(rows);
    }

    /**
     * Wraps ready-made cell data directly, without the init() pipeline.
     */
    public SearchEngineEventsGridTableModel(GridValue[][] data) {
           super(data);
    }

    public UISearchRecordsDataResult getModel() {
           return model;
    }

    public void setModel(UISearchRecordsDataResult model) {
           this.model = model;
    }

    public SearchResultRecord[] getSearchResultRecords() {
           return searchResultRecords;
    }

    /**
     * A non-null value set before init() makes initSearchResults skip its collection step.
     */
    public void setSearchResultRecords(SearchResultRecord[] searchResultRecords) {
           this.searchResultRecords = searchResultRecords;
    }

    public String[] getColumnNames() {
           return columnNames;
    }

    /**
     * Must be set before init(), because initExternalColumns reads it to build the
     * case-insensitive filter; null or empty means no filtering.
     */
    public void setColumnNames(String[] columnNames) {
           this.columnNames = columnNames;
    }

	public boolean isExportToCsv() {
		return exportToCsv;
	}

	/**
	 * Must be set before init(), because it adds the Server and AppTags columns and turns off row
	 * links.
	 */
	public void setExportToCsv(boolean exportToCsv) {
		this.exportToCsv = exportToCsv;
	}

	public boolean isExportToExcel() {
		return exportToExcel;
	}

	/**
	 * Has the same effect as the CSV flag; either flag alone switches the grid to export layout.
	 */
	public void setExportToExcel(boolean exportToExcel) {
		this.exportToExcel = exportToExcel;
	}

	public boolean isOrderByTime() {
		return orderByTime;
	}

	/**
	 * Read only in initData, so it must be set before init() to affect row order.
	 */
	public void setOrderByTime(boolean orderByTime) {
		this.orderByTime = orderByTime;
	}
}
