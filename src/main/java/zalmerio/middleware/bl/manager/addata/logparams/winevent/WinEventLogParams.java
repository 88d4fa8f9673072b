/*
 * A Windows event log selection (machine and log names, or a file path with its type, plus a UNC
 * flag) copied to and from a WinEventLogBuilder. createSingleParams reduces the arrays to one
 * machine/log pair, using the first entries or the file path when there are no log names;
 * isChanged and updateBuilder both rely on it. updateFromBuilder turns null builder arrays into
 * empty arrays, and updateBuilder turns empty arrays back into null. isMultiLog and
 * isShowPatternView classify the selection from the array lengths and the file path. The builder
 * methods ignore builders that are not WinEventLogBuilder.
 */
package zalmerio.middleware.bl.manager.addata.logparams.winevent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

/**
 * Parameters for Windows Event Logs.
 * @see WinEventLogBuilder
 *
 *
 */
public class WinEventLogParams implements
        LogParamsSection, Serializable {
    
    private static final long serialVersionUID = 465544675407106523L;

    /**
     * Empty rather than null by default, the same form updateFromBuilder produces for a null
     * builder array.
     */
    protected String[] machinesNames = new String[0];
    
    protected String[] logsNames = new String[0];
    
    // OR
    protected String filePath;
    /**
     * Used as the log type in file mode and as the wizard-lookup key in WinEventAddLogParams.
     */
    protected String fileType;
    
    protected boolean unc = false;
    
    /**
     * True when the UNC flag differs, the builder has no log name, or the derived log name differs
     * ignoring case. Example: builder "application" against derived "Application" is unchanged.
     */
    public boolean isChanged(SimpleLogBrowserBuilder builder) {
        boolean result = false;
        if (builder instanceof WinEventLogBuilder) {
            WinEventLogBuilder winBuilder = (WinEventLogBuilder)builder;
            WinEventSingleParams params = createSingleParams();
            // A UNC change counts as a change without comparing names.
            if (unc != winBuilder.isUNC()) return true;
                
            String logName = winBuilder.getLogName();
            if (logName == null || (params.getLogName() != null && !logName.equalsIgnoreCase(params.getLogName())) ) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Example: machines {"m1","m2"} and logs {"Sys"} give machine "m1", log "Sys" and an empty log
     * type.
     */
    protected WinEventSingleParams createSingleParams() {
        WinEventSingleParams result = new WinEventSingleParams();
        String[] machinesNames = getMachinesNames();
        if (machinesNames != null && machinesNames.length > 0) {
            result.setMachineName(machinesNames[0]);
        }
        String[] logsNames = getLogsNames();
        if (logsNames != null && logsNames.length > 0) {
            result.setLogName(logsNames[0]);
            result.setLogType("");
        } else {
            // No log names: fall back to the file path.
            String filePath = getFilePath();
            if (StringUtil.isNotEmpty(filePath)) {
                // The machine is taken from the path only when machine names exist. It is the text
                // between a leading double backslash and the next backslash, so a path
                // \\host\share\x gives "host".
                if (machinesNames != null && machinesNames.length > 0) {

                    String machine = filePath;
                    machine = StringUtils.substringBetween(machine, "\\\\", "\\");
                    if (machine != null && machine.length() > 0) {
                        result.setMachineName(machine);
                    }
                }
                result.setLogName(filePath);
                result.setLogType(getFileType());
            } else {
                // With neither log names nor a path, empty strings are set so that updateBuilder
                // still overwrites the builder's log name and type.
                result.setLogName("");
                result.setLogType("");
            }
        }
        return result;
    }

    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        if (builder instanceof WinEventLogBuilder) {
            WinEventLogBuilder winBuilder = (WinEventLogBuilder)builder;
            
            WinEventSingleParams params = createSingleParams();
            winBuilder.setConnectionType(isUnc() ? WinEventLogBuilder.WinConnectionType.UNC : WinEventLogBuilder.WinConnectionType.SIMPLE);
            
            String machineName = params.getMachineName();
            // A null machine (no machine names) leaves the builder's machine name as it was.
            if (machineName != null) {
                winBuilder.setMachineName(machineName);
            }
            
            String logName = params.getLogName();
            if (logName != null) {
                winBuilder.setLogName(logName);
                winBuilder.setLogType(params.getLogType());
            }

            
            String[] machinesNames = getMachinesNames();
            // Empty arrays are sent as null, mirroring the empty arrays updateFromBuilder creates
            // from null.
            if (machinesNames != null && machinesNames.length == 0) {
              winBuilder.setMachinesNames(null);
            } else {
                winBuilder.setMachinesNames(machinesNames);
            }
            
            String[] logsNames = getLogsNames();
            if (logsNames != null && logsNames.length == 0) {
              winBuilder.setLogsNames(null);
            } else {
                winBuilder.setLogsNames(logsNames);
            }
           
            // Path and type are always copied, even when null, so a cleared path also clears the
            // builder's.
            winBuilder.setFilePath(getFilePath());
            winBuilder.setFileType(getFileType());
        }
        
    }

    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder)
            throws Exception {
        if (builder instanceof WinEventLogBuilder) {
            WinEventLogBuilder winBuilder = (WinEventLogBuilder)builder;
            setUnc(winBuilder.isUNC());  
            // Null builder arrays become empty arrays so that the length checks elsewhere see zero
            // entries.
            setMachinesNames(winBuilder.getMachinesNames() == null ? new String[0] : winBuilder.getMachinesNames());
            setLogsNames(winBuilder.getLogsNames() == null ? new String[0] : winBuilder.getLogsNames());
            setFilePath(winBuilder.getFilePath());
            setFileType(winBuilder.getFileType());
        }
    }
    
    @JsonIgnore
    public boolean isMultiLog() {
     // Multi-log means more than one machine, more than one log name, or a log name combined with
     // a file path. Example: machines {"a"}, logs {"x"} and no path give false.
     boolean result = getMachinesNames() != null && getMachinesNames().length > 1;
     if (!result && getLogsNames() != null) {
         result = getLogsNames().length > 1 || (getLogsNames().length == 1 && getFilePath() != null && getFilePath().length() > 0);
     }
     return result;
    }
    
    @JsonIgnore
    public boolean isShowPatternView() {
        // True for null log names, exactly one log name without a path, or no log names with a
        // path; false otherwise, such as for two log names or for no names and no path.
        boolean result = true;
        if (getLogsNames() != null) {
            if (getLogsNames().length == 1 && (getFilePath() == null || getFilePath().length() == 0)) {
                result = true;
            } else if (getLogsNames().length == 0 && getFilePath() != null && getFilePath().length() > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
       }

    
    public String[] getMachinesNames() {
        return machinesNames;
    }

    public void setMachinesNames(String[] machinesNames) {
        this.machinesNames = machinesNames;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLogsNames(String[] logsNames) {
        this.logsNames = logsNames;
    }

    public String[] getLogsNames() {
        return logsNames;
    }
    

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Never null, because setUnc stores false for a null argument.
     */
    public Boolean isUnc() {
        return unc;
    }

    public void setUnc(Boolean unc) {
        this.unc = unc == null ? false : unc;
    }
   
}
