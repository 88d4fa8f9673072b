/*
 * Holds time frame settings whose numeric and flag defaults come from configuration properties
 * rather than constants. Field initializers run for each new instance, so every object reads the
 * properties when it is constructed. Setters then override the values for that object only. Only
 * the timeframe key starts out null.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.pojo;

import zalmerio.config.Configuration;

public class ExternalTimeFrames {

    protected String timeframeKey;
    /**
     * 60000 ms, one minute, is the fallback handed to the properties manager. This field is a
     * boxed Long, unlike step, so a setter can set it to null.
     */
    protected Long msToRound = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.external.timeframes.msToRound", 60000L);
    protected boolean floorMaxDate = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.external.timeframes.floorMaxDate", true);
    protected boolean setFixedMinMaxDate = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.external.timeframes.setFixedMinMaxDate", true);
    /**
     * The fallback handed to the properties manager here is -1.
     */
    protected long step = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.external.timeframes.step", -1L);

    public String getTimeframeKey() {
        return timeframeKey;
    }

    public void setTimeframeKey(String timeframeKey) {
        this.timeframeKey = timeframeKey;
    }

    public Long getMsToRound() {
        return msToRound;
    }

    public void setMsToRound(Long msToRound) {
        this.msToRound = msToRound;
    }

    public boolean isFloorMaxDate() {
        return floorMaxDate;
    }

    public void setFloorMaxDate(boolean floorMaxDate) {
        this.floorMaxDate = floorMaxDate;
    }

    public boolean isSetFixedMinMaxDate() {
        return setFixedMinMaxDate;
    }

    public void setSetFixedMinMaxDate(boolean setFixedMinMaxDate) {
        this.setFixedMinMaxDate = setFixedMinMaxDate;
    }

    public long getStep() {
        return step;
    }

    public void setStep(long step) {
        this.step = step;
    }
}
