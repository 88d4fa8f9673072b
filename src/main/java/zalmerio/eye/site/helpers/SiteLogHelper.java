/*
 * Turns request parameters into a LogBrowsingManager ready for viewing.
 * createParametersMapFromRequest flattens servlet-style String[] values. crateLog reads that map
 * from a LogCreationRequest and resolves one log, or merges several, by id or by name. It then
 * either activates an existing filter collection or adds a transient one on the log's
 * FilterManager, so the filter changes live on the returned manager.
 */
package zalmerio.eye.site.helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.logview.LogViewTab;
import zalmerio.eye.site.main.MainViewModel;
import zalmerio.eye.site.main.MainViewTabModel;

public class SiteLogHelper {

    /**
     * Single-element arrays become their one string and empty arrays an empty string. Longer
     * arrays and non-array values pass through unchanged, e.g. {a:["x"], b:[], c:["1","2"]} gives
     * {a:"x", b:"", c:["1","2"]}.
     */
    public static Map createParametersMapFromRequest(Map parameters){
        HashMap result = new HashMap();
        
        Iterator iterator = parameters.entrySet().iterator();
        while ( iterator.hasNext()){
            Map.Entry entry = (Map.Entry)iterator.next();
        
            Object val = entry.getValue();
            if ( val instanceof String[]){
                String[] arr = (String[])val;
                if ( arr.length == 0 )
                    val = "";
                else if ( arr.length == 1 )
                    val = arr[0]; 
                    
            }


            result.put(entry.getKey(), val);
        }
        
        return result; 
        
    }
    /**
     * Returns null when neither logId nor logName resolves to a log. Nothing is caught here, so
     * failures in merging, lookup or filter building reach the caller.
     */
    public static LogBrowsingManager crateLog(LogCreationRequest request) throws Exception{
        LogBrowsingManager lbm = null;
        Map parameters = request.getParameters();
        if ( parameters == null ) 
            parameters = new HashMap();
        
        // Each key read below must map to a String or be absent for these casts to succeed.
        // createParametersMapFromRequest produces that for single-valued parameters.
        String lbmId = (String)parameters.get("logId");
        String lbmName = (String)parameters.get("logName");

        
        String searchQuery = (String)parameters.get("searchQuery");
        String logFilterName = (String)parameters.get("logFilterName");
        String filterId = (String)parameters.get("filterId");
        String filterName = (String)parameters.get("filterName");
        
        String opdirect = (String)parameters.get("opdirect");     
        
        if ( opdirect == null || opdirect.length() == 0 )
            opdirect = "START" ;
        
        
        String zoomInKey = (String) parameters.get("zoomInKey");
        if ( zoomInKey == null )
            zoomInKey = "";
                
        
        // logName is used only when logId is empty. Each comma-separated name is looked up and the
        // ids of those found are joined with commas, so names a,b,c with b unknown give the ids of
        // a and c. If none match, lbmId ends empty and no log is made.
        if ( (lbmId == null || lbmId.length()==0) && lbmName != null && lbmName.length()>0){
            StringBuffer buffer = new StringBuffer();
            String[] LogsToMerge =  lbmName.split(",");
            for (int i=0;i<LogsToMerge.length;i++) {
                ModuleMember mem = SiteManagment.getInstance().getModuleMemberByName(LogsToMerge[i]);
                if ( mem != null ){
                    if ( buffer.length() > 0 )
                        buffer.append(",");
                    buffer.append(mem.getId());
                }
            }
            lbmId = buffer.toString();
        }
        
        if ( lbmId != null && lbmId.length() >0 ){
            String[] LogsToMerge =  lbmId.split(",");
            // Two or more ids build a merged log under a key stamped with the current time. A
            // single id reuses an open LogViewTab when requested, and otherwise falls back to
            // SiteManagment.
            if ( LogsToMerge.length > 1 ){
                lbm = MergeAdminHelper.getMergeLogsFromLogs(LogsToMerge,"External Log View", "Merge filter log","externalLogView"+System.currentTimeMillis());
                if ( lbm != null )
                    lbmId = lbm.getId();
            }else{
                if ( request.isLoadFromTabModel() && request.getEnv() != null ){
                    MainViewModel mainViewModel = request.getEnv().getMainViewModel();
                    MainViewTabModel tab = mainViewModel.getOnlineTabByDataId(lbmId);
                    if ( tab != null && (tab instanceof LogViewTab)){
                        lbm = ((LogViewTab)tab).getLbm();
                    }                    
                }
                if ( lbm == null )
                    lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
            }
        }
        
        if ( lbm != null ){
          FilterManager fMgr = lbm.getFilterManager();
          
          String activeFilter = "";
          // A filter name is matched case-insensitively against existing collections and takes
          // priority. filterId is used only when no name matched.
          if ( filterName != null && filterName.length()>0 ){
              List list = fMgr.getFilterCollections();
              if ( list != null ) {
                  for (int i=0;i<list.size();i++) {
                    FilterCollection col = (FilterCollection)list.get(i);
                    if ( filterName.equalsIgnoreCase(col.getName())){
                        activeFilter = col.getId();
                        break;
                        
                    }
                }
              }
          }
                
          if ( activeFilter.length() == 0  &&  filterId != null && filterId.length()>0 ) {
              activeFilter = filterId;              
          }
          
          DateFilter df = DateFilterHelper.createDataFilter(parameters,lbm);
          
          // With no date filter and no search query, the chosen collection is simply made active.
          // Otherwise a transient collection is built, gets the date and query filters, and is
          // registered with the FilterManager.
          if ( df == null && (searchQuery==null||searchQuery.length()<=0 ) ) {
              if ( activeFilter.length() > 0)
                  fMgr.setActiveFilterId(activeFilter);
              
              
              
          }else{
              // The chosen collection is cloned rather than edited in place; an unknown id leaves
              // a fresh empty collection.
              FilterCollection fc = new FilterCollection();
              if ( activeFilter.length() > 0 ) {
                  FilterCollection tmpFc = fMgr.getFilterCollectionById(activeFilter);
                  if ( tmpFc != null ) 
                      fc = (FilterCollection)tmpFc.clone();
              }
              
              fc.setName( logFilterName != null && logFilterName.length()!=0 ? logFilterName : "external filter");
              fc.setTransientFilter(true);
                            
              if ( df != null)
                  fc.addFilter(df);
              if ( searchQuery != null && searchQuery.length()>0 ){
                  QueryFilter qf = new QueryFilter(searchQuery,lbm.getRecordMask());
                  if ( qf != null )
                      fc.addFilter(qf);                 
              }
              
              fMgr.addFilterCollection(fc);
              activeFilter = fc.getId();
              
          }
                  
          

        
      }
        
        
        return lbm;
    }
    
    
}
