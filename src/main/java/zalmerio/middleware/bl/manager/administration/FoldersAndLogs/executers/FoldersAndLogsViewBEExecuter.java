/*
 * Builds the folders-and-logs tree for the view and keeps a FoldersAndLogsModelInfo as the stored
 * model, so later calls can reuse it. buildModel first configures a FoldersAndLogsHelper from the
 * request fields. It then either rebuilds the full tree or reuses the one in the inherited model
 * field, and passes that tree to processModelResponse. That method narrows the tree to a requested
 * root, applies the text search and, when a node limit is set, cuts the tree down for lazy
 * loading.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.localization.LocalizationManager;
import zalmerio.middleware.bl.commons.util.TreeDataModelLoader;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.ILogsSelectedLogic;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.filters.SearchFilter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.FoldersAndLogsModelInfo;

public class FoldersAndLogsViewBEExecuter extends ViewBEExecuter {
	/**
	 * Prefix of the search filter's model configuration key; the view type is appended to it.
	 */
	private static final String CONF_MODEL_KEY = "FoldersAndLogsDetailed";
	/**
	 * Read once per instance from fnl.lazy.load.single.level.mode, false when unset; it is also
	 * handed to extractLazy.
	 */
	private final boolean SINGLE_LEVEL_MODE = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("fnl.lazy.load.single.level.mode", false);

	protected boolean appendType = true;
	protected String remoteAccountId = null;
	protected String rootId;
	protected String childId;

	protected String logTypeFilter;
	protected String filter;
	protected boolean getOnlyFolders;
	protected boolean detailed;
	protected String compKey;
	/**
	 * Largest node count per response, from max.fnl.nodes.in.response; the default of -1 turns off
	 * both the childId shortcut and lazy extraction.
	 */
	protected int maxTreeNodes = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("max.fnl.nodes.in.response", -1);

	FoldersAndLogsHelper helper = new FoldersAndLogsHelper();
	protected boolean showRoot = false;
	protected HttpServletRequest request;
	private ILogsSelectedLogic selectionLogic;

	private SearchFilter searchFilter = new SearchFilter();

	protected FoldersAndLogsModelInfo modelInfo;

	@Override
	protected Object buildModel() throws Exception {

		helper.setSelectionLogic(selectionLogic);
		helper.setAppendType(this.isAppendType());
		helper.setUserData(this.getUserContext());
		helper.setGetOnlyFolders(getOnlyFolders);
		helper.setDetailed(detailed);
		helper.setXplgNodeId(getRemoteAccountId());
		helper.setShowRoot(showRoot);
		helper.setLocalizationService(LocalizationManager.getInstance().getLocalizationService(UserEnvironment.getUserProp(request)));

		// "#" separates entries and "-" splits each entry into a type and an optional sub-type.
		// For "a-x#b#c-y" the helper gets type filter "a#b#c" and sub-type filter "x#y"; an entry
		// without "-" adds only to the type list.
		if (logTypeFilter != null && logTypeFilter.length() > 0) {
			String[] arr = logTypeFilter.split("#");
			StringBuilder filterBuilder = new StringBuilder();
			StringBuilder subFilterBuilder = new StringBuilder();
			for (String str : arr) {
				String[] filters = str.split("-");
				if (filters != null && filters.length > 0) {
					if (filterBuilder.length() > 0) {
						filterBuilder.append("#");
					}
					filterBuilder.append(filters[0]);

					if (filters.length > 1) {
						if (subFilterBuilder.length() > 0) {
							subFilterBuilder.append("#");
						}
						subFilterBuilder.append(filters[1]);
					}
				}
			}
			if (filterBuilder.length() > 0) {
				helper.setLogTypeFilter(filterBuilder.toString());
				if (subFilterBuilder.length() > 0) {
					helper.setLogSubTypeFilter(subFilterBuilder.toString());
				}
			}
		}

		modelInfo = (FoldersAndLogsModelInfo) model;
		TreeDataModel result = null;
		rootId = FoldersAndLogsHelper.getCoreId(rootId);

		TreeDataModel fnlModel = null;
		// The helper rebuilds the whole tree only when there is no rootId or no stored model info,
		// and the rebuild records the current filter as the last one. A request for a sub-root
		// otherwise reuses the stored tree and node map.
		if (rootId == null || rootId.isEmpty() || modelInfo == null) {
			modelInfo = new FoldersAndLogsModelInfo();
			fnlModel = helper.buildModel(); //returns TreeDataModel of model filtered by logTypeFilter if not null 

			modelInfo.setModel(fnlModel);
			modelInfo.setNodesMap(helper.getModelNodesMap());
			modelInfo.setLastFilter(filter);
		}

		if (filter != null && !filter.isEmpty()) {
			searchFilter.setFilterExp(filter);
			searchFilter.setModelConfKey(CONF_MODEL_KEY + viewBuilder.getViewType());
		}

		Map<String, TreeNodeDataModel> nodes = modelInfo.getNodesMap();

		// case when nodes in model is more than allowed
		if (childId != null && !childId.isEmpty() && modelInfo != null && fnlModel != null && nodes != null
				&& this.maxTreeNodes != -1 && nodes.size() > maxTreeNodes && !FoldersAndLogsHelper.getCoreId(childId).equals("rootModule")) {
			// Runs only when the tree was rebuilt on this call, a limit is set and exceeded, and
			// childId is not rootModule; the tree is cut from the full model down to that node.
			// With 5000 nodes, a limit of 1000 and a 40-node result, lazy loading is on because 40
			// < 5000.
			TreeNodeDataModel buttomNode = nodes.get(FoldersAndLogsHelper.getCoreId(childId));
			result = new TreeDataModelLoader().getTreeModelByButtom(fnlModel, buttomNode);
			result.setUsingLazyLoading(result.getAllNodesCount() < modelInfo.getNodesMap().size());
		} else {
			result = processModelResponse(modelInfo, rootId);
		}

		if (result == null) {
			throw new MiddlewareException("Could not build Folders and Logs model");
		}
		return result;
	}

	@Override
	protected Object getStoreModel() {
		// Hands back the model info rather than the returned tree, so the full tree, node map,
		// last filter and filtered sub-model stay together.
		return modelInfo;
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		setCacheKey(cacheKey);
	}

	/**
	 * Picks the root first, then filters, then applies the node limit, so the limit is checked
	 * against the filtered tree.
	 */
	private TreeDataModel processModelResponse(FoldersAndLogsModelInfo modelInfo, String rootId) {

		TreeDataModel result = null;
		TreeDataModelLoader treeDataModelLoader = new TreeDataModelLoader();

		boolean forceLazy = false;

		if (rootId != null) {
			rootId = FoldersAndLogsHelper.getCoreId(rootId);
			forceLazy = (!rootId.equals("rootModule"));
			// A rootId other than rootModule forces lazy extraction; if that node is in the map it
			// becomes the root of a new tree, otherwise the full model is used.
			if (forceLazy && modelInfo.getNodesMap().get(rootId) != null) {
				result = new TreeDataModel();
				result.updateRoot(modelInfo.getNodesMap().get(rootId));
			}
		}
		if (result == null) {
			result = modelInfo.getModel();
		}

		if (filter != null) {
			// When the new filter contains the previous one, ignoring case, the cached sub-model
			// is searched instead of the whole tree: typing "error" after "err" searches only the
			// "err" matches. A null filter clears the cached sub-model.
			if (modelInfo.getLastFilter() != null
					&& filter.toLowerCase().contains(modelInfo.getLastFilter().toLowerCase()) && modelInfo.getSubModel() != null) {
				TreeDataModel subRoot = modelInfo.getSubModel();
				result = treeDataModelLoader.getFilteredTreeDataModel(subRoot, searchFilter);
			} else {
				result = treeDataModelLoader.getFilteredTreeDataModel(result, searchFilter);
			}
			modelInfo.setLastFilter(filter);
			modelInfo.setSubModel(result);
		} else {
			modelInfo.setSubModel(null);
		}

		if (!forceLazy && SINGLE_LEVEL_MODE) {
			forceLazy = (rootId != null && !FoldersAndLogsHelper.getCoreId(rootId).equals("rootModule"));
		}

		// The root is shown when showRoot is set or a sub-root was requested. When nothing is
		// extracted, the inherited storeCache flag is cleared. The model info's lazy flag is only
		// ever set to true here, so it carries over to later calls that reuse the same model info.
		if (this.maxTreeNodes != -1 && (result.getAllNodesCount() > maxTreeNodes || forceLazy)) {
			result = treeDataModelLoader.extractLazy(result, maxTreeNodes, SINGLE_LEVEL_MODE, showRoot || (rootId != null && !rootId.equals("rootModule")));
			modelInfo.setUsingLazyLoading(true);
		} else {
			storeCache = false;
		}
		result.setUsingLazyLoading(modelInfo.isUsingLazyLoading());

		return result;
	}

	public boolean getGetOnlyFolders() {
		return getOnlyFolders;
	}

	public void setGetOnlyFolders(boolean getOnlyFolders) {
		this.getOnlyFolders = getOnlyFolders;
	}

	public boolean isAppendType() {
		return appendType;
	}

	public void setAppendType(boolean appendType) {
		this.appendType = appendType;
	}

	public String getRemoteAccountId() {
		return remoteAccountId;
	}

	public void setRemoteAccountId(String remoteAccountId) {
		this.remoteAccountId = remoteAccountId;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public String getLogTypeFilter() {
		return logTypeFilter;
	}

	public void setLogTypeFilter(String logTypeFilter) {
		this.logTypeFilter = logTypeFilter;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getCompKey() {
		return compKey;
	}

	public void setCompKey(String compKey) {
		this.compKey = compKey;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public boolean isShowRoot() {
		return showRoot;
	}

	public void setShowRoot(boolean showRoot) {
		this.showRoot = showRoot;
	}

	public ILogsSelectedLogic getSelectionLogic() {
		return selectionLogic;
	}

	public void setSelectionLogic(ILogsSelectedLogic selectionLogic) {
		this.selectionLogic = selectionLogic;
	}

	public String getChildId() {
		return childId;
	}

	public void setChildId(String childId) {
		this.childId = childId;
	}

}
