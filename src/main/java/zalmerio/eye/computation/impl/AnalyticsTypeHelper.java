/*
 * Classifies analytics type names by case-insensitive match and filter ids by case-sensitive
 * prefix. So "filter" counts as a filter type, but "xplg_monitor_1" is not a monitor id.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.data.filters.FilterCollection;

public class AnalyticsTypeHelper {
    public static boolean isKnowledge(String type){
        // Calling equalsIgnoreCase on the literal makes a null type simply false.
        return "knowledge".equalsIgnoreCase(type);
    }

    public static boolean isFilterFromAnyType(String type){
        return isFilterType(type) || isMonitorFilterType(type);
    }

    public static boolean isFilterType(String type){
        return "Filter".equalsIgnoreCase(type);
    }

    public static boolean isMonitorFilterType(String type){
        return "MonitorFilter".equalsIgnoreCase(type);
    }
    
    
    /**
     * A null collection, or a collection with a null id, counts as not a monitor filter.
     */
    public static boolean isMonitorFilter(FilterCollection col){
        if(col == null) return false;
        String id = col.getId();
        return idStartsWithMonitorPrefix(id);
    }

    private static boolean idStartsWithMonitorPrefix(String id){
        return id != null && id.startsWith( "XPLG_MONITOR_" );
    }
    
    private static boolean idStartsWithSavedSearchPrefix(String id){
        return id != null && 
            id.startsWith( "XPLG_SAVED_SEARCH_" );
    }

    public static boolean idStartsWithAnyFilterType(String id){
        return idStartsWithMonitorPrefix(id) || idStartsWithSavedSearchPrefix(id);
    }
}
