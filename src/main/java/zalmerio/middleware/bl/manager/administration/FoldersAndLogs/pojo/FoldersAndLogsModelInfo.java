/*
 * Plain holder for one tree's state: the full and sub models, the last filter text, a node lookup
 * map keyed by string, and a lazy-loading flag. It only stores values; nothing here builds them or
 * keeps the model and map consistent with each other.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo;

import java.util.Map;

import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;

public class FoldersAndLogsModelInfo {
	
	private TreeDataModel model;
	private TreeDataModel subModel;
	private String lastFilter;
	private Map<String, TreeNodeDataModel> nodesMap;
	private boolean isUsingLazyLoading;
	
	public TreeDataModel getModel() {
		return model;
	}
	public void setModel(TreeDataModel model) {
		this.model = model;
	}
	public Map<String, TreeNodeDataModel> getNodesMap() {
		return nodesMap;
	}
	public void setNodesMap(Map<String, TreeNodeDataModel> nodesMap) {
		this.nodesMap = nodesMap;
	}
	public String getLastFilter() {
		return lastFilter;
	}
	public void setLastFilter(String lastFilter) {
		this.lastFilter = lastFilter;
	}
	public TreeDataModel getSubModel() {
		return subModel;
	}
	public void setSubModel(TreeDataModel subModel) {
		this.subModel = subModel;
	}
	public boolean isUsingLazyLoading() {
		return isUsingLazyLoading;
	}
	public void setUsingLazyLoading(boolean isUsingLazyLoading) {
		this.isUsingLazyLoading = isUsingLazyLoading;
	}

}
