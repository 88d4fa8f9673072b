/*
 * Builds a tree of FoldersAndLogs nodes from the site's module hierarchy, starting at a module id
 * and recursing through each module's members, and serves it from the cached model. buildModel
 * builds the full tree from the root module. filter does one of three things: it returns a subtree
 * of the cached model, rebuilds a tree in which filters mark the selected nodes, or builds a tree
 * from a remote node's modules. Remote builds set xplgNodeId and remoteModules only for the length
 * of one filter call, and getModule reads them, so loadModuleTree must run inside that window to
 * use the remote lookup. When excludeLog is set through its setter, Log nodes are dropped from
 * every folder's children.
 */
package zalmerio.middleware.bl.manager.administration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jfree.util.Log;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.FoldersAndLogs;
import zalmerio.middleware.common.ZalmeRioResponse;

public class FoldersAndLogsRepository extends ModelRepository<FoldersAndLogs> {

    /**
     * The cache key is the class's toString, so it reads as "class " followed by the fully
     * qualified class name.
     */
    public static final String CACHE_KEY = FoldersAndLogsRepository.class.toString();

    /**
     * Null for local builds; while it is non-null, getModule resolves module members from this
     * remote node's module map instead of local site management.
     */
    private String xplgNodeId;
    private SiteManagment siteManagment = SiteManagment.getInstance();
    /**
     * Remote module map keyed by module id. getModule loads it lazily, and filter clears it before
     * and after each remote build.
     */
    private HashMap remoteModules;
    private boolean excludeLog;


    public FoldersAndLogsRepository(UserData userData) {
        super(userData, CACHE_KEY);
    }


    /**
     * Builds the whole tree from the module with id rootModule, with no filters.
     */
    @Override
    public FoldersAndLogs buildModel() {
        return getModuleTree("rootModule", null);
    }

    /**
     * The request type chooses the path: a String[] builds a remote tree, a String selects a
     * subtree of the cached model, and anything else leaves only the filters to act.
     */
    @Override
    public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
        String rootId=null;
        FoldersAndLogs rootFolder = null;
        if(query!=null){
            Object request = query.getRequest();
            if(request instanceof String[]) {
                String[] ids = (String[]) query.getRequest();
                // ids[0] is the root module id and ids[1] the remote node id; the request's
                // filters are not applied on this path.
                rootId = ids[0];
                this.xplgNodeId = ids[1];
                this.remoteModules = null;
                try {
                    return getModuleTree(rootId, null);
                } finally {
                    this.xplgNodeId = null;
                    this.remoteModules = null;
                }
            }else if(request instanceof String){
                rootId = (String) request;
                // Finds the subtree in the cached model by id. It is null when the id is absent,
                // and it is returned as it is when no filters are given.
                rootFolder = getFilteredModel(model,rootId);

            }
        }
        if(filters!=null){

            // A subtree that was found is rebuilt from the source with the filters applied. When
            // the id was not found, or no String request came, the whole tree from the model's
            // root id is rebuilt instead; for example, filters with a request "abc" that is
            // missing from the model yield the full filtered tree.
            if(rootFolder!=null) {
                rootFolder = getModuleTree(rootId, filters);
            }else{
                rootFolder = getModuleTree(model.getId(),filters);
            }
        }
        // With no id and no filters the cached model is returned untouched; otherwise the result
        // is the subtree or the rebuilt tree, which may be null.
        if(rootId==null && filters==null){
            return model;
        }else {
            return rootFolder;
        }

    }

    /**
     * Depth-first pre-order search that returns the first node whose id equals filteredId, or null
     * if none matches or root is null.
     */
    private FoldersAndLogs getFilteredModel(FoldersAndLogs root, String filteredId) {
       if(root==null)
       {
           return null;
       }

       if(root.getId().equals(filteredId)){
           return root;
       }

       for(Iterator iterator = root.getChildren().iterator(); iterator.hasNext();) {
           FoldersAndLogs child = (FoldersAndLogs) iterator.next();
           FoldersAndLogs found = getFilteredModel(child, filteredId);
           if(found != null) {
               return found;
           }
       }

        return null;
    }


    /**
     * Resolves the module locally, then builds its tree. A load failure leaves the module null,
     * which yields a null tree, and any exception while building is logged and also yields null
     * instead of propagating.
     */
    public FoldersAndLogs getModuleTree(String moduleId, List<ModelFilter> filters)  {
        Module module = null;
        try {
            module = SiteManagment.getInstance().getModuleFromId(moduleId);
        } catch (IOException e) {
            Log.error("Could not load root module from file", e);
        }
        FoldersAndLogs foldersAndLogs = null;
        try {
            foldersAndLogs = loadModuleTree(module, filters);
        } catch (Exception e) {
            Log.error("Failed to load folder tree of Module [id: "+moduleId+"] RemoteId [id: "+xplgNodeId+"]",e);
        }
        return foldersAndLogs;
    }

    public void addFolderOrLog(ZalmeRioResponse response, FoldersAndLogs folderOrLog) {

    }

    // recursive function for building object tree
    private FoldersAndLogs loadModuleTree(ModuleMember node, List<ModelFilter> filters) throws Exception {
        FoldersAndLogs folder = null;
        if(node==null){
            return null;
        }
        // Module nodes become folders marked as having children, with selection set from the
        // filters and each member converted recursively.
        if(node.getType().equals("Module")) {
            Module mod = getModule(node);
            List children = mod.getModuleMembers(userData.getUserContext());
            folder = convertFromModuleMemeber(mod);
            if(runFilters(filters, folder)){
                folder.setSelected(true);
            }else{
                folder.setSelected(false);
            }
            folder.setHasChildrens(true);
            if(children!=null) {
                for (int i = 0; i < children.size(); i++) {
                    ModuleMember childObj = (ModuleMember) children.get(i);
                    FoldersAndLogs folderOrLogChild = loadModuleTree(childObj, filters);
                    // Null children are dropped, as is a child that equals the folder itself by
                    // FoldersAndLogs.equals.
                    if(folderOrLogChild != null && !folderOrLogChild.equals(folder)) {
                        if(excludeLog){
                            if(!folderOrLogChild.getType().equals("Log")){
                                folder.addChild(folderOrLogChild);
                            }
                        }else{
                            folder.addChild(folderOrLogChild);
                        }
                    }
                }

            }
            return folder;
        }else{
            // Any other member becomes a leaf; its selection is set to true only on a match and
            // otherwise keeps its constructed value.
            FoldersAndLogs folderOrLog = convertFromModuleMemeber(node);
            if(runFilters(filters, folderOrLog)){
                folderOrLog.setSelected(true);
            }
            return folderOrLog;
        }
    }


    /**
     * Returns null unless the member's type is Module. A member that already is a Module is used
     * directly; otherwise it is looked up by id locally or, during a remote build, in the remote
     * map, where a missing id gives null.
     */
    private Module getModule(ModuleMember member) throws Exception {
        Module mod = null;
        if (member == null  || member.getType()==null || !member.getType().equals("Module")) {
            return null;
        } else {
            if (member instanceof Module) {
                mod = (Module) member;
            } else {
                if (xplgNodeId == null) {
                    mod = siteManagment.getModuleFromId(member.getId());
                } else {
                    // The remote module map is fetched once per remote tree request and reused for
                    // the lookups within that request.
                    if (remoteModules == null) {
                        remoteModules = siteManagment.getRemoteModulesFromNodeId(xplgNodeId);
                    }
                    mod = (Module) remoteModules.get(member.getId());
                }
            }
        }
        return mod;
    }


    /**
     * Copies the id, name, description and type; a null member gives null.
     */
    private FoldersAndLogs convertFromModuleMemeber(ModuleMember mod){
        FoldersAndLogs foldersAndLogs = null;
        if(mod!=null){
            foldersAndLogs = new FoldersAndLogs(mod.getId(),mod.getName(),mod.getDescription(),mod.getType());
        }
        return foldersAndLogs;

    }

    public boolean isExcludeLog() {
        return excludeLog;
    }

    public void setExcludeLog(boolean excludeLog) {
        this.excludeLog = excludeLog;
    }
}
