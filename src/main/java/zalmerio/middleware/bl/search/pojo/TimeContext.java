package zalmerio.middleware.bl.search.pojo;

import java.util.List;

/**
 * Wraps the list of advanced time parameters for a search summary.
 */
public class TimeContext {

    /**
     * Time Advanced Params
     */
    protected List<GetTimeAdvancedParams> timeAdvancedParams;

    /**
     * @return the timeAdvancedParams
     */
    public List<GetTimeAdvancedParams> getTimeAdvancedParams() {
        // Returns the stored list itself, which may be null; changes through it affect this
        // object.
        return this.timeAdvancedParams;
    }

    /**
     * @param timeAdvancedParams the timeAdvancedParams to set
     */
    public void setTimeAdvancedParams(List<GetTimeAdvancedParams> timeAdvancedParams) {
        // Stores the caller's list reference without copying.
        this.timeAdvancedParams = timeAdvancedParams;
    }

}
