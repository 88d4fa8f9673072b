package zalmerio.middleware.bl.manager.addata.logparams.winevent;

import java.io.Serializable;

/**
 * One Windows event log source picked out of a WinEventLogParams selection: the machine, the log
 * name (or file path) and the log type (or file type).
 */
public class WinEventSingleParams implements Serializable {

    private static final long serialVersionUID = -8164095338012263717L;

    protected String machineName;
    protected String logName;
    protected String logType;

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }
}
