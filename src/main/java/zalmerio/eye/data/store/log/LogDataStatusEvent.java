/*
 * Event object that carries the LogDataInfo whose status changed to LogDataStatusEventListener
 * implementations.
 */
package zalmerio.eye.data.store.log;

public class LogDataStatusEvent {

    protected LogDataInfo logDataInfo;

    public LogDataStatusEvent() {
    }

    public LogDataStatusEvent(LogDataInfo logDataInfo) {
        this.logDataInfo = logDataInfo;
    }

    public LogDataInfo getLogDataInfo() {
        return logDataInfo;
    }

    public void setLogDataInfo(LogDataInfo logDataInfo) {
        this.logDataInfo = logDataInfo;
    }

}
