/*
 * Renders the module tree used to assign log collection policies. createMapping records, for each
 * log browser id visible to the user, the id and name of the policy its LogInfo names, and adds
 * logs already on the policy set through setLogCollectionPolicyId to the selected logs, then
 * rebuilds the selected modules from them. getExtraText labels logs on another policy with that
 * policy's name, and checkMember hides proxy and merge logs. setLogCollectionPolicyId must come
 * before createMapping, which compares against it.
 */
package zalmerio.eye.site.ui.tree;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.UserContext;

public class LogCollectionPolicyModuleMemberRenderer extends ModuleMemberRenderer
{
    
    protected String logCollectionPolicyId;
    /**
     * Keyed by log browser id; createMapping fills both maps together, so they hold the same keys.
     */
    protected HashMap lbmIdToLogCollectionPolicyId = new HashMap();
    protected HashMap lbmIdToLogCollectionPolicyName = new HashMap();

    public LogCollectionPolicyModuleMemberRenderer()
    {
    
    }
    
    public LogCollectionPolicyModuleMemberRenderer(zalmerio.eye.Module mod, UserContext userContext, HashMap modules, HashMap logs, boolean addTypeToId, boolean disable, boolean treeNodeExists)
    {
        super(mod, userContext, modules, logs, addTypeToId, disable, treeNodeExists);
    }
    
    protected String getExtraText(ModuleMember member)
    {
        // Module nodes never get the label; a null return adds no text.
        if(member == null || member.getType() == null || member.getType().equals("Module"))
            return null;
        String extraText = null;
        if(lbmIdToLogCollectionPolicyId != null && lbmIdToLogCollectionPolicyName != null)
        {
            String policyId = (String)lbmIdToLogCollectionPolicyId.get(member.getId());
            String policyName = (String)lbmIdToLogCollectionPolicyName.get(member.getId());
            // Example: while this renderer edits policy P1, a log mapped to P2 named Nightly is
            // labelled Current Policy: Nightly; a log already on P1, or with no mapping, gets no
            // label.
            if(policyId != null && policyId.length() > 0 && policyName != null && policyName.length() > 0 && policyId.equals(logCollectionPolicyId) == false)
               extraText = "<span class=\"SMALLTEXT\">&nbsp;<b>Current Policy:&nbsp;" + policyName + "</b></span>"; 
        }

        return extraText;
    }
    
    
   protected boolean checkMember(ModuleMember member, String mdId, String extId)
   {
       if(member == null)
           return false;
       if(super.checkMember(member, mdId, extType) == false)
           return false;
       // Proxy and merge logs are hidden on top of whatever the base check rejects.
       if(member.getType() != null && member.getType().equals("Log"))
       {
            String lbmType = member.getLogType();
            if(lbmType != null && (lbmType.equals("PROXY_LOG_TYPE") || lbmType.equals("MergeLog")))
                return false;
       }
       return true;
   }


    public String getLogCollectionPolicyId()
    {
        return logCollectionPolicyId;
    }

    public void setLogCollectionPolicyId(String logCollectionPolicyId)
    {
        this.logCollectionPolicyId = logCollectionPolicyId;
    }
    
    public void createMapping()
    {
        Set lbmIds = null;
        try
        {
            // If the ids cannot be fetched, the method logs and returns with the maps and the
            // selection left as they were.
            lbmIds = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
        }
        catch(Exception e)
        {
            log.error("Failed to get all log browser ids",e);
            return;
        }
        HashMap logsMap = getLogs();
        boolean logCollectionPolicyLogsUpdated = false;
        if(lbmIds != null && lbmIds.size() > 0)
        {
        
            String lbmId = null;
            LogInfo logInfo = null;
            String logCollectionPolicyId = null;
            LogCollectionPolicy logCollectionPolicy = null;
            LogCollectionSystemManager logCollectionSystemMgr = LogCollectionSystemManager.getInstance();
            LogsManager logsMgr = LogsManager.getInstance();
            for(Iterator it = lbmIds.iterator(); it.hasNext();)
            {
                lbmId = (String)it.next();
                // Blank ids, logs without info and logs without a policy id are skipped, and so is
                // a policy id that does not resolve to a policy, so none of them reach the maps.
                if(lbmId == null || lbmId.length() == 0)
                    continue;
                logInfo = logsMgr.getLogInfo(lbmId);
                logCollectionPolicyId = logInfo != null ? logInfo.getLogCollectionPolicyId() : null;
                if(logCollectionPolicyId == null)
                    continue;
                logCollectionPolicy = logCollectionSystemMgr.getLogCollectionPolicy(logCollectionPolicyId);
                if(logCollectionPolicy != null)
                {
                    lbmIdToLogCollectionPolicyId.put(lbmId, logCollectionPolicy.getId());
                    lbmIdToLogCollectionPolicyName.put(lbmId, logCollectionPolicy.getName());
                    // Compares the policy id from LogInfo; with no policy set on the renderer this
                    // is never true and nothing is selected.
                    if(logCollectionPolicyId.equals(this.logCollectionPolicyId))
                    {
                        // When there is no logs map yet, a new one is created and stored so the
                        // additions are visible through getLogs.
                        if(logs == null)
                        {
                            logsMap = new HashMap();
                            setLogs(logsMap);
                        }
                        // The logs map is used as a set, each id mapped to itself.
                        logsMap.put(lbmId, lbmId);
                        logCollectionPolicyLogsUpdated = true;
                    }
                }
            }   
        }
        // Selected modules are rebuilt from scratch only when at least one log was added;
        // otherwise the existing selection stays.
        if(logCollectionPolicyLogsUpdated)
        {
            HashMap modulesMap = getModules();
            HashMap selectedModules = new HashMap();
            ModuleMemberRenderer.updateSelectedModules(selectedModules, modulesMap, logsMap, getUserContext());
            setSelectedModules(selectedModules);
        }
        
    }

}
