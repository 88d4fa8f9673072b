/*
 * Builds the monitor tree for a view request and, when caching is configured on, reuses an earlier
 * result held in a MonitorViewCacheWrapper read from the inherited model field. buildModel
 * rebuilds through MonitorsHandler when no cached tree exists or VerifierManager's last-modified
 * stamp has changed. It then applies the text filter, narrows to the requested root monitor and
 * trims large trees with TreeDataModelLoader.extractLazy. The new wrapper goes into resultCache
 * and is handed back through getStoreModel, so the filter, root id and detail flag must be set
 * before buildModel runs.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.util.TreeDataModelLoader;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.filters.SearchFilter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.Monitor;

public class MonitorsViewBEExeucter extends ViewBEExecuter {
    protected static final String MONITOR_VIEW_RESULT_CACHE_KEY = "MonitorViewResultCache";

    private static final String CONF_MODEL_KEY = "MonitorsDetailed";

    /**
     * Off by default; when false, buildModel returns the handler's tree unchanged, with no
     * filtering, root lookup or trimming.
     */
    protected boolean enableCache = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("middleware.monitors.list.enableCache", false);
    /**
     * Node count at which a freshly built tree is treated as lazy, kept in the cache and trimmed;
     * the default -1 turns off both lazy mode and reuse of a cached tree.
     */
    protected int maxTreeNodes = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsInt("middleware.monitors.max.fnl.nodes.in.response", -1);
    /**
     * Node count at or above which a filtered lazy tree is trimmed again; -1 disables that second
     * trim.
     */
    protected int maxTreeFilterNodes = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsInt("middleware.monitors.max.fnl.nodes.in.filter.response", -1);
    protected boolean isDetailed;
    protected MonitorViewCacheWrapper resultCache = null;
    protected String rootMonitorId = null;
    protected String filter;
    protected SearchFilter searchFilter;

    /**
     * The search filter is created only with caching on, and buildModel touches it only inside
     * cache-enabled branches.
     */
    public MonitorsViewBEExeucter() {
        if (isEnableCache()) {
            searchFilter = new SearchFilter();
            setCacheKey(MONITOR_VIEW_RESULT_CACHE_KEY);
        }
    }

    private boolean isEnableCache() {
        return enableCache;
    }

    /**
     * A cached tree is reused only with lazy mode configured and an unchanged verifier stamp, and
     * then only for filtered or root-scoped requests; a plain request always rebuilds. Example
     * with maxTreeNodes 500: a 600-node tree is lazy, stored whole and trimmed before return,
     * while a 400-node tree is returned whole and the wrapper keeps no tree.
     */
    @Override
    protected Object buildModel() throws Exception {
        MonitorsHandler handler = new MonitorsHandler();
        TreeDataModelLoader treeDataModelLoader = new TreeDataModelLoader();
        handler.setDetailed(isDetailed);

        TreeDataModel result = null;
        Object tmpModel = model;
        // Compared with the stamp saved in the wrapper; a mismatch leaves result null and forces a
        // rebuild.
        long lastVerifierModified = VerifierManager.getInstance().getLastVerifierModified();
        MonitorViewCacheWrapper monitorViewCacheWrapper = null;
        if (isEnableCache()) {
            if (maxTreeNodes >= 0 && (tmpModel instanceof MonitorViewCacheWrapper)) {
                monitorViewCacheWrapper = (MonitorViewCacheWrapper) tmpModel;
                if (monitorViewCacheWrapper.lastVerifierModified == lastVerifierModified) {
                    result = monitorViewCacheWrapper.treeModel;
                }
            }
            // With a filter, the search filter is prepared for this view type; with neither a
            // filter nor a root id, the cached tree is dropped so the plain view is rebuilt.
            if (StringUtil.isNotEmpty(filter)) {
                searchFilter.setFilterExp(filter);
                searchFilter.setModelConfKey(CONF_MODEL_KEY + viewBuilder.getViewType());
            } else if (StringUtil.isEmpty(rootMonitorId)) {
                result = null;
            }
        }
        boolean isLazy = false;
        if (result == null) {
            result = handler.buildModel(getUserContext());
            if (result != null && maxTreeNodes >= 0) {
                if (result.getAllNodesCount() >= maxTreeNodes) {
                    isLazy = true;
                }
            }
        } else {
            // A reused tree was only ever stored when it was lazy, so it stays lazy.
            isLazy = true;
        }
        if (isEnableCache()) {
            // Only lazy results are kept; for smaller trees the wrapper holds null, so the next
            // call rebuilds.
            resultCache = new MonitorViewCacheWrapper(isLazy ? result : null, lastVerifierModified);
            if (StringUtil.isNotEmpty(filter)) {
                // The full tree is filtered when there is no earlier filter or sub-model, or the
                // new filter does not contain the last one (ignoring case). A longer filter that
                // contains the last one refilters the last sub-model, and an identical one reuses
                // it. Example: last filter "cpu", new filter "cpu load" filters only the earlier
                // "cpu" result.
                if (monitorViewCacheWrapper == null || monitorViewCacheWrapper.getLastFilter() == null
                                || !filter.toLowerCase().contains(monitorViewCacheWrapper.getLastFilter().toLowerCase())
                                || monitorViewCacheWrapper.getSubModel() == null) {
                    result = treeDataModelLoader.getFilteredTreeDataModel(result, searchFilter);
                } else if (!filter.toLowerCase().equals(monitorViewCacheWrapper.getLastFilter().toLowerCase())) {
                    TreeDataModel subRoot = monitorViewCacheWrapper.getSubModel();
                    result = treeDataModelLoader.getFilteredTreeDataModel(subRoot, searchFilter);
                } else {
                    result = monitorViewCacheWrapper.getSubModel();
                }
                // Filter state is recorded for every filtered call, seeding the sub-model for the
                // next one.
                this.resultCache.setLastFilter(filter);
                this.resultCache.setSubModel(result);
            }
        }
        if (isEnableCache()) {
            // The requested monitor is searched only in the first two levels, so a deeper id
            // yields an empty tree.
            if (rootMonitorId != null) {
                // Look for the requested root among the top-level nodes, then among their children
                List<TreeNodeDataModel> nodes = result.getNodes();
                TreeNodeDataModel root = null;
                if (nodes != null) {
                    boolean found = false;
                    for (TreeNodeDataModel node : nodes) {
                        Monitor monitor = (Monitor) node.getData();
                        if (monitor.getId().equals(rootMonitorId)) {
                            root = node;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (TreeNodeDataModel node : nodes) {
                            if (found) {
                                break;
                            }
                            List<TreeNodeDataModel> childNodes = node.getNodes();
                            if (childNodes != null) {
                                for (TreeNodeDataModel childNode : childNodes) {
                                    Monitor monitor = (Monitor) childNode.getData();
                                    if (monitor.getId().equals(rootMonitorId)) {
                                        root = childNode;
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A fresh model is returned even when no match is found, leaving it empty rather
                // than falling back to the whole tree.
                result = new TreeDataModel();
                if (root != null) {
                    result.updateRoot(root);
                }
                if (isLazy && StringUtil.isNotEmpty(filter) && maxTreeFilterNodes >= 0
                                && result.getAllNodesCount() >= maxTreeFilterNodes) {
                    result = treeDataModelLoader.extractLazy(result, maxTreeFilterNodes, true, true);
                }
            } else if (isLazy) {
                // Unfiltered lazy trees are always cut to maxTreeNodes; filtered ones are cut only
                // when they reach maxTreeFilterNodes, with single-level mode read from
                // configuration on each call.
                if (StringUtil.isEmpty(filter)) {
                    result = treeDataModelLoader.extractLazy(result, maxTreeNodes, true, false);
                } else if (maxTreeFilterNodes >= 0 && result.getAllNodesCount() >= maxTreeFilterNodes) {
                    boolean singleLevelMode = Configuration.getInstance().getPropertiesManager()
                                    .getPropertyAsBoolean("middleware.monitors.max.fnl.nodes.in.filter.singleLevelMode.response",
                                                    false);
                    result = treeDataModelLoader.extractLazy(result, maxTreeFilterNodes, singleLevelMode, false);
                }
                result.setUsingLazyLoading(true);
            }
        }
        return result;
    }

    public boolean isDetailed() {
        return isDetailed;
    }

    public void setDetailed(boolean detailed) {
        this.isDetailed = detailed;
    }

    /**
     * Hands the wrapper built in buildModel to the base class; it stays null until buildModel runs
     * with caching enabled.
     */
    @Override
    protected Object getStoreModel() {
        return resultCache;
    }

    public String getRootMonitorId() {
        return rootMonitorId;
    }

    public void setRootMonitorId(String rootMonitorId) {
        this.rootMonitorId = rootMonitorId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Cache entry holding the full lazy tree, the verifier stamp it was built against, the last
     * filter text and the result that filter produced.
     */
    protected static class MonitorViewCacheWrapper {
        protected TreeDataModel treeModel = null;
        private TreeDataModel subModel;
        protected long lastVerifierModified = -1;
        protected String lastFilter = null;

        public MonitorViewCacheWrapper(TreeDataModel treeModel, long lastVerifierModified) {
            this.treeModel = treeModel;
            this.lastVerifierModified = lastVerifierModified;
        }

        public TreeDataModel getTreeModel() {
            return treeModel;
        }

        public void setTreeModel(TreeDataModel treeModel) {
            this.treeModel = treeModel;
        }

        public TreeDataModel getSubModel() {
            return subModel;
        }

        public void setSubModel(TreeDataModel subModel) {
            this.subModel = subModel;
        }

        public long getLastVerifierModified() {
            return lastVerifierModified;
        }

        public void setLastVerifierModified(long lastVerifierModified) {
            this.lastVerifierModified = lastVerifierModified;
        }

        public String getLastFilter() {
            return lastFilter;
        }

        public void setLastFilter(String lastFilter) {
            this.lastFilter = lastFilter;
        }
    }
}
