/*
 * Add-log parameters for Windows event logs: the common parameters plus a WinEventLogParams
 * section, with log names or file types mapped to pattern-wizard logs. initSystemWizardLog fills
 * the log names from the wizard logs' default locations and, for a whole group, builds
 * keysToPatternWizards. updateFromBuilder then uses that map to choose the wizard log for a single
 * selection and copies its ids onto a fresh clone of the system parameters. updateBuilder pushes
 * winParams to the builder and regenerates the default pattern and log name when the selection
 * changed.
 */
package zalmerio.middleware.bl.manager.addata.logparams.winevent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.SystemLogParams;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardLog;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroup;

/**
 * General parameters for adding a WinEvent log. 
 * @see WinEventLogParams
 *
 *
 */
public class WinEventAddLogParams extends
        AddLogParams {
    
    private static final long serialVersionUID = -5614105328308842673L;

    protected WinEventLogParams winParams;
    
    /**
     * Maps a wizard log's default location to that wizard log; created only when
     * initSystemWizardLog processes a whole group.
     */
    protected Map<String, PatternWizardLog> keysToPatternWizards;
    
    /**
     * The first systemParams seen; each refresh clones it, so ids stamped for an earlier selection
     * don't carry over.
     */
    protected SystemLogParams originalSystemParams;
    
    @Override
    public void initDefaults() {
        super.initDefaults();
        winParams = createWinLogParams();
    }
    
    public WinEventLogParams createWinLogParams() {
        return new WinEventLogParams();
    }
    
    public WinEventLogParams getWinParams() {
        return winParams;
    }

    public void setWinParams(WinEventLogParams winParams) {
        this.winParams = winParams;
    }

    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder)
            throws Exception {
        super.updateBuilder(builder);
        if (winParams != null) {
            // Checked before winParams overwrites the builder; afterwards the builder's log name
            // would always match.
            boolean isChanged = winParams.isChanged(builder);
            winParams.updateBuilder(builder);
            if (isChanged) {
                // The pattern is regenerated before the log name is created from the new
                // selection.
                builder.updateWithDefaultPattern();
                builder.createDefaultLogName();
            }
        }
    }

    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder)
            throws Exception {
        super.updateFromBuilder(builder);
        if (winParams != null) {
            winParams.updateFromBuilder(builder);
        }
        // The multi-log flag must be current before isMultiLogs is checked below.
        updateMultiLogs(builder);
        
        if (keysToPatternWizards != null && systemParams != null) {
            if (originalSystemParams == null) {
                originalSystemParams = systemParams;
            }
            systemParams = (SystemLogParams)originalSystemParams.clone();
            // Cleared so that a selection with no map entry ends without a wizard log and with
            // unmodified cloned ids.
            patternWizardLog = null;
            // A single selected log or a file source takes the wizard log registered under its key.
            if (!isMultiLogs() && ((winParams.getFilePath() != null && winParams.getFilePath().length() > 0) || (winParams.getLogsNames() != null && winParams.getLogsNames().length == 1))) {
                // In file mode the key is the file type, and a null type gives no match; otherwise
                // it is the single log name. Example: logsNames {"Application"} with no file path
                // gives the key "Application".
                String key = winParams.getFilePath() != null && winParams.getFilePath().length() > 0 ? (winParams.getFileType() == null ? null : winParams.getFileType()) : winParams.getLogsNames()[0];
                if (key != null && key.length() > 0 && keysToPatternWizards.containsKey(key)) {
                    patternWizardLog = keysToPatternWizards.get(key);
                    systemParams.setLogId(patternWizardLog.getId());
                    systemParams.setWizardId(patternWizardLog.getSystemId());
                }
            }
        }
    }
    
    @Override
    public boolean isShowPatternView() {
        // Without a Windows section the pattern view is shown.
        if (winParams != null) {
            return winParams.isShowPatternView();
        }
        return true;
    }
    
    
    @Override
    protected void updateMultiLogs(SimpleLogBrowserBuilder builder) {
        if (winParams != null) {
            setMultiLogs(winParams.isMultiLog());
        } else {
            setMultiLogs(false);
        }
    }
    
    @Override
    protected void initSystemWizardLog(SimpleLogBrowserBuilder builder, PatternWizardSystemGroup group, PatternWizardLog wizardLog) throws Exception {
        // names keeps the order of the wizard logs, and set drops repeated locations.
        List<String> names = new ArrayList<String>();
        Set<String> set = new HashSet<String>();
        if (wizardLog != null) {
            addWinTypeByWizard(wizardLog, names, set);
        } else {
            // With no single wizard log, every log of the group is used and the key map is rebuilt
            // from scratch.
            PatternWizardLog[] logs = group.getLogs();
            if (logs != null) {
                keysToPatternWizards = new HashMap<String, PatternWizardLog>();
                for (PatternWizardLog wizLog: logs) {
                    addWinTypeByWizard(wizLog, names, set);
                }
            }
        }
        // An empty result leaves the existing log names in place.
        if (!names.isEmpty()) {
            winParams.setLogsNames(names.toArray(new String[names.size()]));
        }            
     }
    
    protected void addWinTypeByWizard(PatternWizardLog wizardLog, List<String> list, Set<String> set) {
        String location = wizardLog.getDefaultLogLocation();
        // Ignored when winParams is null or the location is empty. Example: two wizard logs with
        // the same location keep only the first in the list and in the map.
        if (winParams != null && location != null && location.length() > 0) {
            // Если это уже добавляли.
            if (set != null && set.contains(location)) return;
            list.add(location);
            if (set != null) {
                set.add(location);
            }
            
            if (keysToPatternWizards != null) {
                keysToPatternWizards.put(location, wizardLog);
            }
        }
    }
    
    /**
     * Excluded from JSON serialization in both directions.
     */
    @JsonIgnore
    public Map<String, PatternWizardLog> getKeysToPatternWizards() {
        return keysToPatternWizards;
    }

    @JsonIgnore
    public void setKeysToPatternWizards(
            Map<String, PatternWizardLog> keysToPatternWizards) {
        this.keysToPatternWizards = keysToPatternWizards;
    }
    
    
    
}
