/*
 * Specializes ModuleMemberRenderer for search-engine screens by filtering members on their index
 * settings and optionally appending index status to Log members. checkMember applies the
 * superclass check first, then judges Log members with SearchEngineAdminHelper.checkLogIndex and
 * other members by their module's checkModuleIndex verdict, cached per module id in
 * indexedModules. The usingIndex and textIndexed flags feed both checks, and showIndexingInfo with
 * indexer drives getExtraText, so the setters belong before rendering. The static updateModulesMap
 * and isModuleUseIndexing walk the module hierarchy from the site roots and write mixed and fully
 * indexing module ids into two maps the caller supplies.
 */
package zalmerio.eye.site.ui.tree;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;

public class SearchEngineModuleMemberRenderer extends ModuleMemberRenderer
{
    protected boolean usingIndex;
    protected boolean textIndexed;
    protected boolean all;

    protected boolean searchEngineManagement;
    protected boolean showIndexingInfo;

    protected IndexAdapter indexer;
    /**
     * Caches the checkModuleIndex verdict per module id for this renderer's lifetime, so each
     * module is checked once and flags changed afterwards do not affect modules already cached.
     */
    protected HashMap indexedModules = new HashMap();

    public SearchEngineModuleMemberRenderer()
    {
    }

    public SearchEngineModuleMemberRenderer(zalmerio.eye.Module mod,
                                            UserContext userContext,
                                            HashMap modules,
                                            HashMap logs,
                                            boolean addTypeToId,//indicates whether suffix type must be attached to member id
                                            boolean disable,
                                            boolean treeNodeExists)
    {
        super(mod, userContext, modules, logs, 
                addTypeToId, disable, treeNodeExists);
    }

    /**
     * Adds status only for Log members, and only when showIndexingInfo is on and an indexer is
     * set. In progress wins over indexed, which wins over interrupted; any other state, or no
     * index information, leaves the result null.
     */
    protected String getExtraText(ModuleMember member)
    {
        String extraText = null;
        if(showIndexingInfo && indexer != null &&
           member.getType().equals("Log"))
        {
            IndexInformation info = indexer.getIndexInformation(new IndexedObject(member.getId()));
            if(info != null)
            {
                if(info.isInProgress())
                {
                    extraText = "In Progress";
                }
                else if(info.isIndexed())
                {
                    // The last indexing time always uses this fixed month/day/year pattern,
                    // whatever date format is configured elsewhere.
                    extraText = "Indexed " +
                                "(" + DateUtil.formatDate(info.getLastIndexed(), "MM/dd/yyyy HH:mm:ss") + ")";
                }
                else if(info.isInterrupted())
                {
                   extraText = "Interrupted";
                }
            }
        }
        if(extraText != null && extraText.length() > 0)
        {
           // The status is wrapped in small bold HTML with spacing so it can follow the member
           // name; a null result stays null and gets no wrapper.
           extraText = "<span class=\"SMALLTEXT\"> &nbsp; - &nbsp; <b>" + extraText + "</b></span>";
        }
        return extraText;
    }
    
    /**
     * Members failing the base check are rejected before any index lookup. Log members are then
     * decided by checkLogIndex alone, and every other member by the index setting of the module it
     * resolves to.
     */
    protected boolean checkMember(ModuleMember member, String mdId, String extId)
    {
        if(member == null)
        {
            return false;
        }

        if(!super.checkMember(member, mdId, extId))
        {
            return false;
        }

        if(member.getType() != null &&
           member.getType().equals("Log"))
        {
            return SearchEngineAdminHelper.checkLogIndex(member, userContext, usingIndex, textIndexed);
        }
        
        zalmerio.eye.Module mod = null;
        
        // A failure to resolve the module is logged and leaves mod null, so the member is hidden
        // rather than the render failing.
        try
        {
            mod = getModule(member);    
        }
        catch(Exception e)
        {
            log.error("Failed to get module from member " + member.getName(), e);
        }
        
        if(mod == null)
        {
            return false;
        }
        
        boolean result; 
        if(indexedModules.containsKey(mod.getId()))
        {
            result = ((Boolean)indexedModules.get(mod.getId())).booleanValue();
        }
        else
        {
            result = SearchEngineAdminHelper.checkModuleIndex(mod, userContext, usingIndex, textIndexed);
            indexedModules.put(mod.getId(), new Boolean(result));
        }

        return result;
    }

    public boolean isAll()
    {
        return all;
    }

    public void setAll(boolean all)
    {
        this.all = all;
    }

    public IndexAdapter getIndexer()
    {
        return indexer;
    }

    public void setIndexer(IndexAdapter indexer)
    {
        this.indexer = indexer;
    }

    public boolean isSearchEngineManagement()
    {
        return searchEngineManagement;
    }

    public void setSearchEngineManagement(boolean searchEngineManagement)
    {
        this.searchEngineManagement = searchEngineManagement;
    }

    public boolean isShowIndexingInfo()
    {
        return showIndexingInfo;
    }

    public void setShowIndexingInfo(boolean showIndexingInfo)
    {
        this.showIndexingInfo = showIndexingInfo;
    }

    public boolean isTextIndexed()
    {
        return textIndexed;
    }

    public void setTextIndexed(boolean textIndexed)
    {
        this.textIndexed = textIndexed;
    }

    public boolean isUsingIndex()
    {
        return usingIndex;
    }

    public void setUsingIndex(boolean usingIndex)
    {
        this.usingIndex = usingIndex;
    }
    
    /**
     * Starts from every site root and ignores each root's own result; callers use only what
     * isModuleUseIndexing writes into the two maps.
     */
    public static void updateModulesMap(HashMap selectedModules, HashMap modules, UserContext userContext)
    {
        SiteManagment mgmt = SiteManagment.getInstance();
        zalmerio.eye.Module[] roots = mgmt.getRoots();
        if(roots != null)
        {
            zalmerio.eye.Module root = null;
            for(int i = 0; i < roots.length; i++)
            {
                root = roots[i];
                isModuleUseIndexing(mgmt, root, selectedModules, modules);
            }
        }
    }
    
    /**
     * Checks if the specified module has children that use indexing
     * @return 0 - if the module has no descendants that use indexing
     *         1 - if all children use indexing
     *         2 - if some children use indexing and some not
     */
    public static int isModuleUseIndexing(SiteManagment mgmt, zalmerio.eye.Module module,
                                             HashMap selectedModules, HashMap modules)
    {
        // count tallies indexing logs and fully indexing child modules, invalidTypesCount tallies
        // logs left out of the comparison, and result becomes 2 when any child module is mixed.
        List members = module.getModuleMembers();
        int count = 0;
        int invalidTypesCount = 0;
        int result = -1;
        ModuleMember member = null;
        for(int i = 0; i < members.size(); i++)
        {
            member = (ModuleMember)members.get(i);
            if(member.getType().equals("Log"))
            {
               String logType = member.getLogType();
               // Logs with no log type, or with one of these three types, count neither for nor
               // against indexing.
               if(logType == null || logType.equals("MergeLog") || 
                  logType.equals("PROXY_LOG_TYPE") ||
                  logType.equals("ONLINE_DB_CACHE_LOG_TYPE"))
               {
                  invalidTypesCount++;
               }
               else
               {   
                  if(member.isUseIndexing())
                  {
                     count++;
                  }
               }   
            }
            else if(member.getType().equals("Module"))
            {
                try
                {
                    // A child module that cannot be found, throws or returns 0 adds nothing to
                    // count, so it weighs as a non-indexing member.
                    zalmerio.eye.Module mod = mgmt.getModuleFromId(member.getId());
                    if(mod != null)
                    {
                       int childResult = isModuleUseIndexing(mgmt, mod, selectedModules, modules);
                       if(childResult == 1)
                       {    
                          count++;
                          // Only child modules whose whole subtree indexes go into
                          // selectedModules, keyed and valued by their id.
                          selectedModules.put(member.getId(), member.getId());
                       }   
                       else if(childResult == 2)
                       {    
                          // A mixed child makes this module mixed too, so mixed status propagates
                          // up to the roots.
                          result = childResult;
                       }   
                    }
                }
                catch(Exception e)
                {
                    log.error("Failed to get module " + member.getId(), e);
                }    
            }    
        }
        
        // Example: two indexing logs, one MergeLog and one non-indexing log give count 2,
        // invalidTypesCount 1 and size 4; 3 < 4, so the module id goes into modules and 2 is
        // returned. Without the non-indexing log, 3 < 3 fails and 1 is returned. A module with no
        // members or only excluded logs returns 0.
        if((count > 0 && (count + invalidTypesCount < members.size())) || (result == 2))
        {
           modules.put(module.getId(), module.getId());
           return 2;
        }   
        else if(count == 0)
        { 
           return 0;
        } else   
        {   
           return 1;
        }
    }
}
