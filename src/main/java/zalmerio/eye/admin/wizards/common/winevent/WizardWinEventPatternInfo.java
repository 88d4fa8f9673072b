package zalmerio.eye.admin.wizards.common.winevent;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

/**
 * Wizard settings of one Windows event log: the machine it is read from,
 * the event source and the event log type (Application, Security, System...).
 */
public class WizardWinEventPatternInfo extends WizardConfigurationPatternInfo {

    /**
     * machine the events are read from ("localhost" for the local machine)
     */
    protected String machineName;

    /**
     * event source within the log; empty for all sources
     */
    protected String eventSource;

    /**
     * the event log name, e.g. Application, Security or System
     */
    protected String logType;

    public WizardWinEventPatternInfo() {
        super();
        setType(WIN_EVENT_TYPE);
    }

    public WizardWinEventPatternInfo(String machineName, String eventSource, String logType) {
        this();
        this.machineName = machineName;
        this.eventSource = eventSource;
        this.logType = logType;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    /**
     * Windows event logs need no text pattern: the machine and the log type are enough.
     */
    public boolean isValid() {
        return this.logType != null && this.logType.length() > 0;
    }

    public String getParametersList() {
        return super.getParametersList() + ", Machine=" + this.machineName + ", LogType=" + this.logType;
    }
}
