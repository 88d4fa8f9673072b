/*
 * Carries the time-frame settings that BridgeUtil.getBridgeTimeFramesInfo derives from a search
 * request: the over-time step and whether it was chosen automatically, the converted time frames,
 * and flags for splitting by frame and for adding the current time. All state is plain mutable
 * fields with a getter and setter each, and no accessor reads any other field.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.common;

import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;

public class BridgeTimeFramesInfo {

    protected boolean isOvertimeAuto = false;
    /**
     * -1 means no over-time step was found; BridgeUtil replaces a -2 from the query with the
     * result's own step and sets isOvertimeAuto.
     */
    protected long overTimeStep = -1;
    /**
     * Stays null when BridgeUtil is told not to collect time frames; otherwise a possibly empty
     * set.
     */
    protected BridgeTimeFrames timeFrames = null;
    /**
     * BridgeUtil overwrites this only when the request carries time-frame info; otherwise it stays
     * true.
     */
    protected boolean shouldAddCurrentTime = true;
    /**
     * Set true by BridgeUtil once at least one time frame converts successfully.
     */
    boolean hasIntervalsForStatistics = false;
    protected boolean shouldSplitByTimeFrames = false;

    public boolean isOvertimeAuto() {
        return isOvertimeAuto;
    }

    public void setOvertimeAuto(boolean overtimeAuto) {
        isOvertimeAuto = overtimeAuto;
    }

    public long getOverTimeStep() {
        return overTimeStep;
    }

    public void setOverTimeStep(long overTimeStep) {
        this.overTimeStep = overTimeStep;
    }

    public BridgeTimeFrames getTimeFrames() {
        return timeFrames;
    }

    public void setTimeFrames(BridgeTimeFrames timeFrames) {
        this.timeFrames = timeFrames;
    }

    public boolean isShouldAddCurrentTime() {
        return shouldAddCurrentTime;
    }

    public void setShouldAddCurrentTime(boolean shouldAddCurrentTime) {
        this.shouldAddCurrentTime = shouldAddCurrentTime;
    }

    public boolean isHasIntervalsForStatistics() {
        return hasIntervalsForStatistics;
    }

    public void setHasIntervalsForStatistics(boolean hasIntervalsForStatistics) {
        this.hasIntervalsForStatistics = hasIntervalsForStatistics;
    }

    public boolean isShouldSplitByTimeFrames() {
        return shouldSplitByTimeFrames;
    }

    public void setShouldSplitByTimeFrames(boolean shouldSplitByTimeFrames) {
        this.shouldSplitByTimeFrames = shouldSplitByTimeFrames;
    }
}
