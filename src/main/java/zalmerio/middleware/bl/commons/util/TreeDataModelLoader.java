/*
 * Builds trimmed copies of a TreeDataModel in three ways. One is a lazily loaded copy capped by an
 * element count. Another is a filtered copy that keeps nodes accepted by an Accept filter plus
 * their ancestors. The last is a copy holding only the path down to one given node. Each public
 * method walks the root's top-level node list and hands each node or list to a private recursive
 * helper, while loadSingleRoot does the per-level copying for the lazy paths.
 */
package zalmerio.middleware.bl.commons.util;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.Accept;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;

public class TreeDataModelLoader {

	/**
	 * Running total of nodes copied by the lazy walk; it is shared by every recursion level and
	 * carries over across extractLazy calls on the same instance.
	 */
	private int lazyCounter = 0;
	
	public TreeDataModel extractLazy(TreeDataModel root, int elementsLimit){
		return extractLazy(root, elementsLimit, false, false);
	}
	
	/**
	 * In single-level mode only the top-level nodes are copied, with their children cut off; with
	 * rootIncluded the first top node also gets its own children copied one level deep. Otherwise
	 * the walk descends under the elementsLimit budget.
	 */
	public TreeDataModel extractLazy(TreeDataModel root, int elementsLimit, boolean singleLevelMode, boolean rootIncluded){
		TreeDataModel result = new TreeDataModel();
		if (root != null){
			List<TreeNodeDataModel> childRoots = root.getNodes();
			if (singleLevelMode){
				List<TreeNodeDataModel> singleLevelChilds = this.loadSingleRoot(childRoots);
				result.setNodes(singleLevelChilds);
				if (rootIncluded && singleLevelChilds.size() > 0){
					TreeNodeDataModel subRootLoaded = singleLevelChilds.get(0);
					// Index 0 exists here because a non-empty loaded list means the source list
					// held at least one node.
					TreeNodeDataModel subRoot = childRoots.get(0);
					List<TreeNodeDataModel> childchildRoots = subRoot.getNodes();
					childchildRoots = loadSingleRoot(childchildRoots);
					subRootLoaded.setNodes(childchildRoots);
				}
			}
			else
				if (childRoots!=null){
					List<TreeNodeDataModel> childResult = extractLazy(childRoots, elementsLimit);
					if (childResult != null){
						result.setNodes(childResult);
					}
				}
		}
		return result;
	}
	
	/**
	 * Copies up to elementLimit nodes of this level, adds them to lazyCounter, then descends into
	 * the source children of each copied node while the budget allows; returns null for a null
	 * list.
	 */
	private List<TreeNodeDataModel> extractLazy(List<TreeNodeDataModel> rootsChilds, int elementLimit){
		if (rootsChilds==null) return null;
		List<TreeNodeDataModel> result = this.loadSingleRoot(rootsChilds, elementLimit);
		this.lazyCounter += result.size();
		// The budget is checked once per call, before descending, so siblings still load after an
		// earlier sibling pushed the counter past the limit. Example with limit 5 and three roots
		// of four children each: the top call copies 3 (counter 3) and descends; the three child
		// calls copy 4 each, taking the counter to 7, 11 and 15, and none goes deeper.
		if (this.lazyCounter < elementLimit)
			for (int i = 0; i < result.size(); i++){
				List<TreeNodeDataModel> childNodes = rootsChilds.get(i).getNodes();
				// EMPTY_NODES_LIST marks a node known to have no children, so there is nothing to
				// descend into.
				if (childNodes != null && childNodes != TreeNodeDataModel.EMPTY_NODES_LIST){
					TreeNodeDataModel resultNode = result.get(i);
					List<TreeNodeDataModel> resultChilds = this.extractLazy(childNodes, elementLimit);
					if (resultChilds != null){
						resultNode.setNodes(resultChilds);
					}
				}
			}
		return result;
	}

	private boolean childCompleted;
	
	private class Found{
		public boolean found = false;
	}
	
	public TreeDataModel getFilteredTreeDataModel(TreeDataModel model, Accept filter){
		TreeDataModel result = new TreeDataModel();
		if (filter == null)
			return model;
		if (model != null){
			List<TreeNodeDataModel> childRoots = model.getNodes();
			if (childRoots != null){
				for (TreeNodeDataModel childRoot : childRoots){
					TreeNodeDataModel filteredChildRoot = getFilteredTreeNodeDataModel(childRoot, filter);
					if (filteredChildRoot != null)
						result.addNode(filteredChildRoot);
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps a node when the filter accepts it or any descendant is kept. A node with kept children
	 * is rebuilt with its data, roles and only those children. For each kept child, count adds the
	 * size of that child's source child list, or 1 for a leaf, then 1 for the node itself, so two
	 * kept leaves give 3.
	 */
	private TreeNodeDataModel getFilteredTreeNodeDataModel(TreeNodeDataModel model, Accept filter){
		if (model == null)
			return null;
		boolean filterAccepted = filter.accept(model);
		TreeNodeDataModel dataModel = new TreeNodeDataModel();
		// A childless node is returned as the original instance, not a copy, when accepted.
		if (model.getNodesCount() > 0){
			List<TreeNodeDataModel> childNodes = model.getNodes();
			if (childNodes != null){
				int count = 0;
				for(TreeNodeDataModel childNode : childNodes){
					TreeNodeDataModel childDataModel = this.getFilteredTreeNodeDataModel(childNode, filter);
					if (childDataModel != null){
						dataModel.addNode(childDataModel);
						if (childNode.getNodes() != TreeNodeDataModel.EMPTY_NODES_LIST && childNode.getNodes() != null)
							count += childNode.getNodes().size();
						else
							count++;
					}
				}
				if (count > 0){
					dataModel.setData(model.getData());
					dataModel.setRoles(model.getRoles());
					count++;
					dataModel.setAllChildNodesCount(count);
				}
			}
			// An accepted node whose children were all rejected is returned as a full copy,
			// children included.
			if (filterAccepted && dataModel.getNodes().size() == 0){
				return model.copy();
			}
			return dataModel.getNodes().size() > 0 ? dataModel : null;
		}
		else
			return filterAccepted ? model : null;
	}
	
	//gets subtree looking up by subroot (buttomNode). copies
	public TreeDataModel getTreeModelByButtom(TreeDataModel root, TreeNodeDataModel buttomNode){
		TreeDataModel result = new TreeDataModel();
		if (root != null){
			List<TreeNodeDataModel> rootChilds = root.getNodes();
			if (rootChilds != null){
				for (TreeNodeDataModel treeNodeDataModel : rootChilds) {
					TreeNodeDataModel resultNode = getTreeModelByButtom(treeNodeDataModel, buttomNode);
					if (resultNode != null){
						result.addNode(resultNode);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Matches buttomNode by reference and builds a copy of the path leading to it. Nodes on the
	 * path carry their siblings in copy(false) form, and the path child is swapped in where its
	 * data is the same object.
	 */
	private TreeNodeDataModel getTreeModelByButtom(TreeNodeDataModel root, TreeNodeDataModel buttomNode){
		if (root == null)
			return null;
		if (root == buttomNode)
			return root.copy();
		TreeNodeDataModel result = root.copy(false);
		List<TreeNodeDataModel> childs = root.getNodes();
		if (childs != null && childs.size() > 0){
			for (TreeNodeDataModel child : childs) {
				TreeNodeDataModel lookedUpNode = this.getTreeModelByButtom(child, buttomNode);
				if (lookedUpNode != null){
					List<TreeNodeDataModel> resultChilds = new ArrayList<TreeNodeDataModel>();
					List<TreeNodeDataModel> rootsChilds = root.getNodes();
					for (TreeNodeDataModel rootChild : rootsChilds) {
						if (lookedUpNode.getData() != rootChild.getData()){
							resultChilds.add(rootChild.copy(false));
						}
						else 
							resultChilds.add(lookedUpNode);
					}
					result.setNodes(resultChilds);
					// Only the first child whose subtree contains the target is used.
					break;
				}
			}
		}
		return (result.getNodes() != null && result.getNodes().size() > 0) ? result : null;
	}
	
	private List<TreeNodeDataModel> loadSingleNode(TreeNodeDataModel root){
		List<TreeNodeDataModel> result = null;
		if (root != null){
			result = new ArrayList<TreeNodeDataModel>();
			List<TreeNodeDataModel> rootsChilds = root.getNodes();
			for (TreeNodeDataModel rootChild : rootsChilds) {
				result.add(rootChild.copy());
			}
		}
		return result;
	}
	
	private List<TreeNodeDataModel> loadSingleRoot(List<TreeNodeDataModel> rootsChilds){
		return loadSingleRoot(rootsChilds, -1);
	}
	
	/**
	 * An elementLimit of -1 means no cap; otherwise at most elementLimit nodes are copied. Each
	 * copy gets a null child list unless its source used EMPTY_NODES_LIST, which tells extractLazy
	 * that children exist but are not loaded.
	 */
	private List<TreeNodeDataModel> loadSingleRoot(List<TreeNodeDataModel> rootsChilds, int elementLimit){
		List<TreeNodeDataModel> result = new ArrayList<TreeNodeDataModel>();
		if (rootsChilds != null){
			for (TreeNodeDataModel childNode : rootsChilds) {
				if (result.size() == elementLimit && elementLimit != -1)
					return result;
				TreeNodeDataModel copiedNode = childNode.copy();
				if (childNode.getNodes() != TreeNodeDataModel.EMPTY_NODES_LIST)
					copiedNode.setNodes(null);
				result.add(copiedNode);				
			}
		}
		return result;
	}
	
}
