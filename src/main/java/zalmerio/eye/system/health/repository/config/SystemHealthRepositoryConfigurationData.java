/*
 * Groups the configuration health entries by category (logs, collections, monitors, reports,
 * gadgets, saved searches) and renders them in a fixed order. getSummary and
 * updateMultiHtmlDescriptionData both sort the child array in place with the shared comparator and
 * skip children that are not visible in the UI. The summary joins the non-empty child summaries
 * with ", ". The HTML path writes each visible child's description followed by a separator, and
 * falls back to the inherited rendering when there are no children.
 */
package zalmerio.eye.system.health.repository.config;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositoryMultiData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;

public class SystemHealthRepositoryConfigurationData extends SystemHealthRepositoryMultiData {
    private static final long serialVersionUID = -8142919492691291096L;
    /**
     * A single shared comparator; it only reads a map that it fills once at construction.
     */
    private static final SystemHealthRepositoryDefaultConfigDatasComparator systemHealthRepositoryDefaultConfigDatasComparator = new SystemHealthRepositoryDefaultConfigDatasComparator();
    
    public SystemHealthRepositoryConfigurationData() {
    }
    
    public SystemHealthRepositoryConfigurationData(String key) {
        super(key);
    }

    /**
     * Example: children "monitors" with summary "" and "logs" with summary "2 errors" sort as logs
     * then monitors, so the monitor summary is skipped and the result is "2 errors".
     */
    public String getSummary(){
        StringBuilder buffer = new StringBuilder();
        SystemHealthRepositoryData[] allData = this.getAllData();
        if(allData != null && allData.length > 0){
            if(allData.length > 1){
                Arrays.sort(allData, systemHealthRepositoryDefaultConfigDatasComparator);
            }
            for (int i = 0; i < allData.length; i++) {
                if(allData[i].isVisibleInUi()){
                    String summary = allData[i].getSummary();
                    if(summary != null && summary.length() > 0){
                        // A comma goes in only before the second and later pieces, so there is
                        // never a leading or trailing separator.
                        if(buffer.length() > 0){
                            buffer.append(", ");
                        }
                        buffer.append(summary);
                    }
                }
            }
        }

        return buffer.toString();
    }
    
    /**
     * The caller's array is sorted in place, so its order changes for the caller as well.
     */
    protected void updateMultiHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, SystemHealthRepositoryData[] allData) {
        if(allData != null && allData.length > 0){
            if(allData.length > 1){
                Arrays.sort(allData, systemHealthRepositoryDefaultConfigDatasComparator);
            }
            for (int i=0; i<allData.length; i++) {
                if(allData[i].isVisibleInUi()){
                    allData[i].updateHtmlDescriptionData(request, uiRequest);
                    // A separator follows every visible child, the last one included.
                    updateMultiSeparatorHtmlDescriptionData(request, uiRequest);
                }
            }
        }else{
            // A null or empty array falls back to the parent's single-entry HTML rendering.
            super.updateHtmlDescriptionData(request, uiRequest);
        }
    }
    
    /**
     * Appends three one-cell table rows: a 25px blank row, a 1px row whose grey top border draws
     * the divider line, and a 15px blank row.
     */
    protected void updateMultiSeparatorHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        StringBuilder buffer = request.getBuffer();
        
        buffer.append("<tr height=\"25px\">");
        buffer.append("<td>&nbsp;</td>");
        buffer.append("</tr>");
        
        buffer.append("<tr height=\"1px\">");
        buffer.append("<td style=\"border-top:1px solid #DFDFDF; font-size:1px;\">&nbsp;</td>");
        buffer.append("</tr>");
        
        buffer.append("<tr height=\"15px\">");
        buffer.append("<td>&nbsp;</td>");
        buffer.append("</tr>");
        
    }
    
    //---------------------------------- Comparator -----------------------------------------
    static class SystemHealthRepositoryDefaultConfigDatasComparator implements Comparator<SystemHealthRepositoryData> {
        /**
         * Maps a category key to its rank; keys that are not in the map sort after all ranked
         * ones.
         */
        private HashMap<String, Integer> configDataKeyToPosition = new HashMap<String, Integer>();
        
        SystemHealthRepositoryDefaultConfigDatasComparator(){
                    configDataKeyToPosition.put("logs", new Integer(0));
                    configDataKeyToPosition.put("collections", new Integer(1));
                    configDataKeyToPosition.put("monitors", new Integer(2));
                    configDataKeyToPosition.put("reports", new Integer(3));
                    configDataKeyToPosition.put("gadgets", new Integer(4));
                    configDataKeyToPosition.put("savedSearch", new Integer(5));
        }
        
        /**
         * Example: keys "monitors" and "custom" give ranks 2 and null, so the result is -1 and
         * monitors comes first. Two entries with the same known key, or two unranked entries, are
         * ordered by lower-cased name.
         */
        public int compare(SystemHealthRepositoryData o1, SystemHealthRepositoryData o2) {
            String key1 = o1.getKey();
            String key2 = o2.getKey();
            
            Integer position1 = configDataKeyToPosition.get(key1);
            Integer position2 = configDataKeyToPosition.get(key2);
            
            if(position1 == null && position2 == null){
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
            
            // Only o1 is unranked here, so it sorts after o2.
            if(position1 == null){
                return 1;
            }
            
            if(position2 == null){
                return -1;
            }
            
            int p1 = position1.intValue();
            int p2 = position2.intValue();
            return p1 < p2 ? -1 : p1 > p2 ? 1 : o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    }
}
