/*
 * Holds the time settings of an anomaly-over-time function: start and end times, a step, an
 * anomaly start time, flags for new data and for forcing use of the start time, a map of extra
 * serializable values and a list of time frames. A new instance starts with all times and the step
 * at zero, newData true, and no extra info or frames. clone can give the copy its own map and list
 * containers, but the entries inside them stay shared with the original.
 */
package zalmerio.eye.search.computation.function.anomaly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.common.SearchDataTimeFrame;

public class AnomalyOverTimeFunctionInfo implements Serializable, Cloneable {


    private static final long serialVersionUID = -869021746801574404L;

    protected long startTime;
    protected long endTime;

    protected long step;

    protected boolean newData;

    protected boolean forceUseStartTime;

    protected long anomalyStartTime;

    protected Map<String, Serializable> extraInfo;

    protected List<SearchDataTimeFrame> searchDataTimeFrames;

    public AnomalyOverTimeFunctionInfo() {
        this.startTime = 0;
        this.endTime = 0;
        this.searchDataTimeFrames = null;
        this.newData = true;
        this.forceUseStartTime = false;
        this.anomalyStartTime = 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AnomalyOverTimeFunctionInfo result = (AnomalyOverTimeFunctionInfo) super.clone();
        // Only a HashMap is copied; a null map or a map of another type keeps the same reference
        // in the clone, so changes to it show in both objects.
        if (result != null && extraInfo instanceof HashMap) {
            result.extraInfo = (Map<String, Serializable>) ((HashMap) extraInfo).clone();
        }
        // A null or empty list keeps the original reference; a non-empty one is copied into a new
        // ArrayList holding the same SearchDataTimeFrame objects.
        if (searchDataTimeFrames != null && !searchDataTimeFrames.isEmpty()) {
            result.searchDataTimeFrames = new ArrayList<>(searchDataTimeFrames);
        }
        return result;
    }

    public long getStep() {
        return step;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isNewData() {
        return newData;
    }

    public void setNewData(boolean newData) {
        this.newData = newData;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isForceUseStartTime() {
        return forceUseStartTime;
    }

    public void setForceUseStartTime(boolean forceUseStartTime) {
        this.forceUseStartTime = forceUseStartTime;
    }

    public long getAnomalyStartTime() {
        return anomalyStartTime;
    }

    public void setAnomalyStartTime(long anomalyStartTime) {
        this.anomalyStartTime = anomalyStartTime;
    }

    public Map<String, Serializable> getExtraInfo() {
        return extraInfo;
    }

    /**
     * The given map is stored as is; unless it is a HashMap, clone will not copy it.
     */
    public void setExtraInfo(Map<String, Serializable> extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Creates a HashMap on first use, so values can be added without calling setExtraInfo; a
     * repeated key replaces its earlier value.
     */
    public void addExtraInfo(String key, Serializable value) {
        if (extraInfo == null) {
            extraInfo = new HashMap<>();
        }
        extraInfo.put(key, value);
    }

    public List<SearchDataTimeFrame> getSearchDataTimeFrames() {
        return searchDataTimeFrames;
    }

    public void setSearchDataTimeFrames(List<SearchDataTimeFrame> searchDataTimeFrames) {
        this.searchDataTimeFrames = searchDataTimeFrames;
    }
}
