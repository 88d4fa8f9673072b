package zalmerio.eye.computation.execution;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ExecutionResultFilter;
import zalmerio.eye.util.XMLUtil;

/**
 * <p>Computation execution result data definition.</p>
 *
 * <p>The information contains:
 * <ul><li>what computation has been executed</li>
 * <li>what data ranges are available</li>
 * <li>whether the statistics and anomaly analyses have been ran</li>
 * </ul></p>
 *
 *
 * @see ExecutionResult
 */
public class ComputationExecutionResult extends ExecutionResult {
	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 6881786323319822977L;
	 /**
     * The statistics ran attribute key.
     */
    public static final String STATISTICS_RAN_ATT = "statisticsRan";
    /**
     * The anomaly ran attribute key.
     */
    public static final String ANOMALY_RAN_ATT = "anomalyRan";
    /**
     * The statistics computation logic key attribute key.
     */
    public static final String STATISTICS_COMP_LOGIC_KEYS_ATT = "statisticsCompLogicKeys";
    /**
     * The anomalies computation logic key attribute key.
     */
    public static final String ANOMALIES_COMP_LOGIC_KEYS_ATT = "anomaliesCompLogicKeys";

    // default attribute ====================================================
    /**
     * The execution flag. Defines whether the results already contain
     *  the statistics analysis.
     */
    protected boolean statisticsRan = false;
    /**
     * The execution flag. Defines whether the results already contain
     *  the anomaly analysis.
     */
    protected boolean anomalyRan = false;
    /**
     * The computation logic keys, used by the statistics analysis.
     */
    protected String statisticsCompLogicKeys = null;
    /**
     * The computation logic keys, used by the anomalies analysis.
     */
    protected String anomaliesCompLogicKeys = null;

    /**
     * Constructor.
     *
     */
    public ComputationExecutionResult(){ }

    /**
     * Constructor.
     *
     * @param computationConfigId   the configuration id.
     * @param computationConfigName the configuration name.
     * @param type                  the type.
     * @param executionStatus       the execution status.
     */
    public ComputationExecutionResult(String computationConfigId, String computationConfigName,
                                      String type, DataStatus executionStatus){
        super(computationConfigId, computationConfigName, type, executionStatus, 0, 0);
    }

    /**
     * Constructor.
     *
     * @param computationConfigId   the configuration id.
     * @param computationConfigName the configuration name.
     * @param type                  the type.
     * @param executionStatus       the execution status.
     * @param dataStartTime         the execution data range start.
     * @param dataEndTime           the execution data range end.
     */
    public ComputationExecutionResult(String computationConfigId, String computationConfigName,
                                      String type, DataStatus executionStatus,
                                      long dataStartTime, long dataEndTime){
        super(computationConfigId, computationConfigName, type, executionStatus,
            dataStartTime, dataEndTime);
    }

    // -----------------------
    // XML
    // -----------------------

    /**
     * Sets the object parameters, based on the provided XML element definition.
     *
     * @param elem the execution result XML element definition.
     */
    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        setStatisticsRan(XMLUtil.getAttribute(elem, STATISTICS_RAN_ATT, false));
        setAnomalyRan(XMLUtil.getAttribute(elem, ANOMALY_RAN_ATT, false));
        // Absent key attributes are read as null, not as empty strings.
        setStatisticsCompLogicKeys(XMLUtil.getAttribute(elem, STATISTICS_COMP_LOGIC_KEYS_ATT, null));
        setAnomaliesCompLogicKeys(XMLUtil.getAttribute(elem, ANOMALIES_COMP_LOGIC_KEYS_ATT, null));
    }

    /**
     * Returns the execution result XML element definition.
     *
     * @param doc the document to create the element for.
     * @return the execution result XML element definition.
     */
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        // The class key is written as a fixed string, so renaming or moving this class breaks
        // reading elements already stored.
        elem.setAttribute("classKey", "zalmerio.eye.computation.execution.ComputationExecutionResult");
        elem.setAttribute(STATISTICS_RAN_ATT, String.valueOf(isStatisticsRan()));
        elem.setAttribute(ANOMALY_RAN_ATT, String.valueOf(isAnomalyRan()));
        // Null key lists are left out, so reading back gives null through the null default.
        if(statisticsCompLogicKeys != null)
            elem.setAttribute(STATISTICS_COMP_LOGIC_KEYS_ATT, statisticsCompLogicKeys);
        if(anomaliesCompLogicKeys != null)
            elem.setAttribute(ANOMALIES_COMP_LOGIC_KEYS_ATT, anomaliesCompLogicKeys);
        return elem;
    }

    // -----------------------
    // LOGIC
    // -----------------------

    /**
     * Checks if the object accepted by the provided computation report filter definition
     *
     * @param filter the filter to be tested.
     * @param ignoreTimeConstraints defines whether the time related filter parameters should be taken into account.
     *
     * @return true - if the filter is matched.
     */
     public boolean accept(ExecutionResultFilter filter, boolean ignoreTimeConstraints){
        boolean result = super.accept(filter, ignoreTimeConstraints);
        // Extra checks apply only when the parent accepts and the filter is this subtype.
        if(result && filter instanceof ComputationExecutionResultFilter){
            ComputationExecutionResultFilter f = (ComputationExecutionResultFilter) filter;
            // should we check whether the anomalies have been ran?
            if(f.isCheckAnomalyRan()){
                String keys = f.getAnomaliesCompLogicKeys();
                // With keys given, the ran flag is ignored; the result is rejected when the
                // filter's whole key string equals one stored key.
                if(keys != null && keys.length() > 0){
                    // check if not ran for the provided logic keys
                    String resultKeys = getAnomaliesCompLogicKeys();
                    // With no stored keys the result is accepted, because nothing has been
                    // recorded for that key.
                    if(resultKeys != null && resultKeys.length() > 0){
                        // Only exact matches count: a filter key of "a,b" never equals a single
                        // stored key "a".
                        String[] resultKeysArr = resultKeys.split(",");
                        for(int i = 0; i < resultKeysArr.length; i++){
                            if(resultKeysArr[i].equals(keys)){
                                result = false;
                                break;
                            }
                        }
                    }
                } else
                    result = (this.isAnomalyRan() == f.isAnomalyRan());
            }
            // should we check whether the statistics have been ran?
            if(result && f.isCheckStatisticsRan()){
                String keys = f.getStatisticsCompLogicKeys();
                if(keys != null && keys.length() > 0){
                    // check if not ran for the provided logic keys
                    String resultKeys = getStatisticsCompLogicKeys();
                    if(resultKeys != null && resultKeys.length() > 0){
                        String[] resultKeysArr = resultKeys.split(",");
                        for(int i = 0; i < resultKeysArr.length; i++){
                            if(resultKeysArr[i].equals(keys)){
                                result = false;
                                break;
                            }
                        }
                    }

                } else
                    result = (this.isStatisticsRan() == f.isStatisticsRan());
            }
        }
        return result;
    }

    // -----------------------
    // Methods
    // -----------------------

    /**
     * Adds the computation logic key to the comma separated list.
     *
     * @param key - the computation logic key.
     */
    public void addStatisticsCompLogicKey(String key){
        // Empty or null lists take the key alone, so no leading comma appears; duplicates are not
        // checked.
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
        // Same rule as for statistics keys: the first key has no comma, and a repeated key is
        // appended again.
        if(anomaliesCompLogicKeys == null || anomaliesCompLogicKeys.length() == 0)
            anomaliesCompLogicKeys = key;
        else
            anomaliesCompLogicKeys = anomaliesCompLogicKeys + "," + key;
    }

    // ------------------------------------
    // Getters & Setters
    // -----------------------------------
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

    public boolean isAnomalyRan() {
        return anomalyRan;
    }

    public void setAnomalyRan(boolean anomalyRan) {
        this.anomalyRan = anomalyRan;
    }

    public boolean isStatisticsRan() {
        return statisticsRan;
    }

    public void setStatisticsRan(boolean statisticsRan) {
        this.statisticsRan = statisticsRan;
    }
}
