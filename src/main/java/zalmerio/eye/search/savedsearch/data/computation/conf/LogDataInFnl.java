/*
 * Holds the log name and log path copied out of a log persistence's log info by
 * ModuleConfHelper.getLogDataFromModuleConf.
 */
package zalmerio.eye.search.savedsearch.data.computation.conf;

public class LogDataInFnl {
    protected String fnlLogPath;
    protected String logName;

    public String getFnlLogPath() {
        return fnlLogPath;
    }

    public void setFnlLogPath(String fnlLogPath) {
        this.fnlLogPath = fnlLogPath;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }
}
