/*
 * Turns an array of node ids into a set and hands it to the runner as its selected node ids. A
 * null or empty array leaves the runner's selection as it was.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;

public class ScanDirectoryLogsParams implements DirectoryParamsSection, Serializable
{
    private static final long serialVersionUID = 7872461433960236464L;
    
    protected String[] nodesIds;
    
    
    
    /**
     * Конструктор
     */
    public ScanDirectoryLogsParams()
    {
        super();
    }
    
    
    @Override
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception
    {
        if ((nodesIds != null) && (nodesIds.length > 0)) {
            Set<String> logsIds = new HashSet<String>();
            // Copying into a HashSet drops duplicates and order, so {"a","b","a"} becomes a set of
            // two ids.
            for (int i = 0; i < nodesIds.length; ++i) {
                logsIds.add(nodesIds[i]);
            }
            
            runner.setSelectedNodesIds(logsIds);
        }
    }


    
    /**
     * @return the nodesIds
     */
    public String[] getNodesIds()
    {
        return nodesIds;
    }


    
    /**
     * @param nodesIds the nodesIds to set
     */
    public void setNodesIds(String[] nodesIds)
    {
        this.nodesIds = nodesIds;
    }
    
}
