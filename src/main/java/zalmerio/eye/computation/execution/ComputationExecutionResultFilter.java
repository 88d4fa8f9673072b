package zalmerio.eye.computation.execution;

import zalmerio.eye.reports.ExecutionResultFilter;

/**
 * <p>Filter for the computation execution result.</p>
 *
 * @see zalmerio.eye.reports.ExecutionResultFilter
 */
public class ComputationExecutionResultFilter extends ExecutionResultFilter {
    // default attributes ====================================================
    /**
     * checkStatisticsRan defines whether the desired filter should be applied upon
     * the statistics previous runs.
     */
    protected boolean checkStatisticsRan;
    /**
     * statisticsRan defines whether the desired statistics computation has already
     * been ran on the selected data range.
     */
    protected boolean statisticsRan;
    /**
     * checkAnomalyRan defines whether the desired filter should be applied upon
     *  the anomaly previous runs.
     */
    protected boolean checkAnomalyRan;
    /**
     * anomalyRan defines whether the desired anomaly computation has already
     * been ran on the selected data range.
     */
    protected boolean anomalyRan;
    /**
     * The desired statistics computation logic keys.
     */
    protected String statisticsCompLogicKeys;
    /**
     * The desired anomalies computation logic keys.
     */
    protected String anomaliesCompLogicKeys;

    /**
     * Default Constructor.
     */
    public ComputationExecutionResultFilter(){
    	super();
    	// Results marked dirty are left out unless the caller changes this after construction.
    	setNonDirtyOnly();// defaults to non-dirty only
    }

    /**
     * Constructor.
     *
     * @param dateStartTime  the filtered time range start.
     * @param dateEndTime    the filtered time range end.
     */
    public ComputationExecutionResultFilter(long dateStartTime, long dateEndTime){
        super(dateStartTime, dateEndTime);
        // Same non-dirty default as the no-argument constructor.
        setNonDirtyOnly();// defaults to non-dirty only
    }

    // ----------------------------------------
    // Methods
    // --------------------------------------

    /**
     * Adds the computation logic key to the comma separated list.
     *
     * @param key - the computation logic key.
     */
    public void addStatisticsCompLogicKey(String key){
        // The list builds up as "a,b"; accept compares the whole filter string against each stored
        // key, so more than one key here never matches.
        if(statisticsCompLogicKeys == null || statisticsCompLogicKeys.length() == 0)
            statisticsCompLogicKeys = key;
        else
            statisticsCompLogicKeys = statisticsCompLogicKeys + "," + key;
    }

    /**
     * Adds the computation logic key to the comma separated list.
     *
     * @param key - the computation logic key.
     */
    public void addAnomaliesCompLogicKey(String key){
        // Same comma rule as for statistics keys; the whole string is matched as one key.
        if(anomaliesCompLogicKeys == null || anomaliesCompLogicKeys.length() == 0)
            anomaliesCompLogicKeys = key;
        else
            anomaliesCompLogicKeys = anomaliesCompLogicKeys + "," + key;
    }
    // --------------------------------------------
    // Getters and setters ========================
    // --------------------------------------------
    public boolean isAnomalyRan() {
        return anomalyRan;
    }

    public void setAnomalyRan(boolean anomalyRan) {
        this.anomalyRan = anomalyRan;
    }

    public boolean isCheckAnomalyRan() {
        return checkAnomalyRan;
    }

    public void setCheckAnomalyRan(boolean checkAnomalyRan) {
        this.checkAnomalyRan = checkAnomalyRan;
    }

    public boolean isCheckStatisticsRan() {
        return checkStatisticsRan;
    }

    public void setCheckStatisticsRan(boolean checkStatisticsRan) {
        this.checkStatisticsRan = checkStatisticsRan;
    }

    public boolean isStatisticsRan() {
        return statisticsRan;
    }

    public void setStatisticsRan(boolean statisticsRan) {
        this.statisticsRan = statisticsRan;
    }

    public String getStatisticsCompLogicKeys() {
        return statisticsCompLogicKeys;
    }

    public void setStatisticsCompLogicKeys(String statisticsCompLogicKeys) {
        this.statisticsCompLogicKeys = statisticsCompLogicKeys;
    }

    public String getAnomaliesCompLogicKeys() {
        return anomaliesCompLogicKeys;
    }

    public void setAnomaliesCompLogicKeys(String anomaliesCompLogicKeys) {
        this.anomaliesCompLogicKeys = anomaliesCompLogicKeys;
    }
}
