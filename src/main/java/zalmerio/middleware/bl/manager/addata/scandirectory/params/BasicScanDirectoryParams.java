/*
 * Holds the basic scan options (a log collection policy id, application tag ids and a parent
 * folder id) and copies them onto a UIScanDirectoryRunner. The constructor fills the policy and
 * parent folder with fixed defaults. updateConfiguration writes the tags and policy into the
 * runner's ScanConfiguration, creating one if the runner has none, and turns the folder id into
 * the runner's parent module id.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params;

import java.io.Serializable;

import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class BasicScanDirectoryParams implements DirectoryParamsSection, Serializable
{
    private static final long serialVersionUID = 596811239826492334L;
    
    private String logCollectionPolicyId;
    
    private String[] apptagsIds;
    
    private String parentFolderId;

    
    /**
     * Конструктор
     */
    public BasicScanDirectoryParams()
    {
        // Fields start null here, so both defaults are applied at construction.
        init();
    }
    
    /**
     * Инициализация
     */
    public void init()
    {
        // Defaults replace only null or empty values, so calling init again after the setters
        // restores any that were set to null or empty.
        if ((getLogCollectionPolicyId() == null) || (getLogCollectionPolicyId().length() == 0)) {
            setLogCollectionPolicyId("defaultLogCollectionPolicy");
        }
        
        if ((getParentFolderId() == null) || (getParentFolderId().length() == 0)) {
            setParentFolderId("Module-rootModule");
        }
    }

    
    public String getLogCollectionPolicyId()
    {
        return logCollectionPolicyId;
    }

    
    public void setLogCollectionPolicyId(String logCollectionPolicyId)
    {
        this.logCollectionPolicyId = logCollectionPolicyId;
    }

    
    public String[] getApptagsIds()
    {
        return apptagsIds;
    }

    
    public void setApptagsIds(String[] apptagsIds)
    {
        this.apptagsIds = apptagsIds;
    }

    
    public String getParentFolderId()
    {
        return parentFolderId;
    }

    
    public void setParentFolderId(String parentFolderId)
    {
        this.parentFolderId = parentFolderId;
    }

    
    @Override
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception
    {
        // A runner without a configuration gets a new one attached, so later sections that read
        // getScanConf write into the same object.
        ScanConfiguration config = runner.getScanConf();
        if (config == null) {
            config = new ScanConfiguration();
            runner.setScanConf(config);
        }
        
        // A null or empty array leaves the online logs application untouched. Ids are joined by
        // commas, so {"a","b"} gives "a,b". A comma is added only once the builder is non-empty,
        // so {"", "b"} gives "b".
        if ((apptagsIds != null) && (apptagsIds.length > 0)) {
            StringBuilder appTagsStr = new StringBuilder();
            for (String id : apptagsIds) {
                if (appTagsStr.length() > 0) {
                    appTagsStr.append(",");
                }
                appTagsStr.append(id);
            }
            
            config.setOnlineLogsApplication(appTagsStr.toString());
        }
        if (getLogCollectionPolicyId() != null) {
            config.setCollectionPolicy(getLogCollectionPolicyId());
        }
        
        
        // The runner's parent module id is the result of FoldersAndLogsHelper.getCoreId, not the
        // raw folder id.
        if (parentFolderId != null) {
            String id = FoldersAndLogsHelper.getCoreId(parentFolderId);
            runner.setParentModuleId(id);
        }
        
    }
    
}
