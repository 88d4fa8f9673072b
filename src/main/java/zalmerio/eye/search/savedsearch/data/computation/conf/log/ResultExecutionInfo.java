/*
 * Execution info of type "result" whose only addition is a fixed interval, stored as an
 * uninterpreted string.
 */
package zalmerio.eye.search.savedsearch.data.computation.conf.log;

public class ResultExecutionInfo extends ExecutionInfo {
    public static final String TYPE = "result";
    protected String fixedInterval;

    public String getFixedInterval() {
        return fixedInterval;
    }

    public void setFixedInterval(String fixedInterval) {
        this.fixedInterval = fixedInterval;
    }
}
