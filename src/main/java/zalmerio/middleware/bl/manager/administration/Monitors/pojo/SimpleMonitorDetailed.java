/*
 * Holds the settings of a simple monitor, building on MonitorDetailed: which comparison and
 * threshold count as failure, the length and unit of the time frame it checks, and whether a run
 * resumes from the last location. A new instance starts with MORE_THAN, a threshold of 0, HOURS as
 * the unit and resuming on. The interval value starts null. Jackson-ignored int getters give
 * null-safe readings of both numbers.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.AmountValueIndicator;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorTimeFrameInterval;

public class SimpleMonitorDetailed extends MonitorDetailed
{
    private static final long serialVersionUID = -1581989489490327071L;

    public static final String CLASS_KEY = "simpleMonitor";

    private AmountValueIndicator failureMeansIndicator; // <,>
    private Integer failureMeansVal;
    private MonitorTimeFrameInterval timeFrameIntervalUnit = MonitorTimeFrameInterval.HOURS;// hours , min
    private Integer timeFrameIntervalVal;


    protected boolean runFromLastLocation;




    public SimpleMonitorDetailed()
    {
        failureMeansIndicator = AmountValueIndicator.MORE_THAN;
        this.runFromLastLocation = true;
        failureMeansVal = 0;
    }

    /**
     * @return the runFromLastLocation
     */
    public boolean isRunFromLastLocation() {
        return runFromLastLocation;
    }

    /**
     * @param runFromLastLocation the runFromLastLocation to set
     */
    public void setRunFromLastLocation(boolean runFromLastLocation) {
        this.runFromLastLocation = runFromLastLocation;
    }


    public AmountValueIndicator getFailureMeansIndicator()
    {
        return failureMeansIndicator;
    }

    public void setFailureMeansIndicator(AmountValueIndicator failureMeansIndicator)
    {
        this.failureMeansIndicator = failureMeansIndicator;
    }

    public MonitorTimeFrameInterval getTimeFrameIntervalUnit()
    {
        return timeFrameIntervalUnit;
    }

    public void setTimeFrameIntervalUnit(
            MonitorTimeFrameInterval timeFrameIntervalUnit)
    {
        this.timeFrameIntervalUnit = timeFrameIntervalUnit;
    }

    /**
     * Null-safe view for computation: a null interval reads as 0. JsonIgnore keeps Jackson from
     * writing it as an extra property beside timeFrameIntervalVal.
     */
    @JsonIgnore
    public int getTimeFrameIntervalValInt()
    {
        return timeFrameIntervalVal == null?0:timeFrameIntervalVal;
    }

    public Integer getTimeFrameIntervalVal()
    {
        return timeFrameIntervalVal;
    }

    public void setTimeFrameIntervalVal(Integer timeFrameIntervalVal)
    {
        this.timeFrameIntervalVal = timeFrameIntervalVal;
    }

    /**
     * Same null-to-0 mapping for the failure threshold, also hidden from Jackson. The Integer
     * getter below can still return null after setFailureMeansVal(null).
     */
    @JsonIgnore
    public int getFailureMeansValInt()
    {
        return failureMeansVal == null?0:failureMeansVal;
    }

    public Integer getFailureMeansVal()
    {
        return failureMeansVal;
    }

    public void setFailureMeansVal(Integer failureMeansVal)
    {
        this.failureMeansVal = failureMeansVal;
    }
}
