/*
 * Picks the result class for a filter collection. A collection whose id starts with
 * "XPLG_MONITOR_" gets a MonitorFilterComputationResult, and any other collection, including null,
 * gets a LogFilterComputationResult; both are built from the same arguments.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.FilterCollection;

public class FilterComputationResultHelper {
    public static LogFilterComputationResult createLogComputation(
            LogBrowsingManager lbm,
            FilterCollection col,String[] healthTypes
    ){
        LogFilterComputationResult fResult = null;
        if(AnalyticsTypeHelper.isMonitorFilter(col))
            fResult = new MonitorFilterComputationResult(lbm, col, healthTypes);
        else
            fResult = new LogFilterComputationResult(lbm, col, healthTypes);
        return fResult;
    }
}
