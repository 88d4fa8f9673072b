/*
 * Carries the logs chosen in the scan dialog and writes them to the runner as a set of selected
 * node ids.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;

/**
 * Logs to Scfn dialog data
 * 
 *
 */
public class ScanLogParams implements DirectoryParamsSection, Serializable
{
    private static final long serialVersionUID = -3589523994296893512L;

    protected String[] selectedLogs;
    
    /**
     * Конструктор
     */
    public ScanLogParams()
    {
    }
    
    
    @Override
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception
    {
        // The runner's selection is replaced on every call: a null array yields an empty set.
        // Duplicates collapse, so {"x","x","y"} gives two ids.
        if (selectedLogs != null) {
            Set<String> set = new HashSet<String>(Arrays.asList(selectedLogs));
            runner.setSelectedNodesIds(set);
        }
        else {
            runner.setSelectedNodesIds(new HashSet<String>());
        }
    }


    
    /**
     * @return the selectedLogs
     */
    public String[] getSelectedLogs()
    {
        return selectedLogs;
    }


    
    /**
     * @param selectedLogs the selectedLogs to set
     */
    public void setSelectedLogs(String[] selectedLogs)
    {
        this.selectedLogs = selectedLogs;
    }

}
