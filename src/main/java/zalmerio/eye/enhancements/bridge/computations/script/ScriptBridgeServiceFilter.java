/*
 * Carries a time-frame filter for script bridge services; it stays null until setTimeFilter is
 * called.
 */
package zalmerio.eye.enhancements.bridge.computations.script;

import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;

public class ScriptBridgeServiceFilter
{
    protected BridgeTimeFrames timeFilter = null;

    public BridgeTimeFrames getTimeFilter()
    {
        return timeFilter;
    }

    public void setTimeFilter(BridgeTimeFrames timeFilter)
    {
        this.timeFilter = timeFilter;
    }
}
