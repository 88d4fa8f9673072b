/*
 * Builds a TreeView from a FoldersAndLogs hierarchy, giving each node a DataTreeView of the
 * model's name and mapped type, plus its id and selection flag. buildTree recurses over children,
 * handing each child the query from stepIntoDepth. A height of zero stops a branch, a non-positive
 * depth stops adding children, and each leaf calls stepIntoHeight.
 */
package zalmerio.middleware.bl.manager.administration.view;

import java.util.List;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.tree.DataTreeView;
import zalmerio.middleware.bl.commons.view.tree.DataTreeViewType;
import zalmerio.middleware.bl.commons.view.tree.TreeView;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.FoldersAndLogs;

/**
 * @category Presentation
 */

public class FoldersAndLogsView implements ViewRepresentation {
	public static final String MODEL_CONF_ID="FoldersAndLogs";
	@Override
	public ZalmerioView buildViewFromModel(Object models) {
		// A null query builds the tree without height or depth limits.
		return buildViewFromModel(models, null);
	}

	/**
	 * From a List, only the first element is used as the root; an empty list gives an empty
	 * tree.
	 */
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		
		FoldersAndLogs folderOrLogModel = null;
		if (model instanceof List) {
			@SuppressWarnings("rawtypes")
			List modelsList = (List) model;
			if (!modelsList.isEmpty()) {
				folderOrLogModel =  (FoldersAndLogs) modelsList.get(0);
			}
		} else if (model instanceof FoldersAndLogs) {
			folderOrLogModel = (FoldersAndLogs) model;
		}

		// The root is created before any check, so a null model or an object of another type still
		// yields an empty tree, not null.
		TreeView rootFolder = new TreeView();
		buildTree(folderOrLogModel, rootFolder, query);

		return rootFolder;
	}

	public DataTreeView convertModel(PlainModel model) {
		if (model != null) {
			if (model instanceof FoldersAndLogs) {
				FoldersAndLogs folderOrLog = (FoldersAndLogs) model;
				return new DataTreeView(folderOrLog.getName(),
						convertType(folderOrLog.getType()).toString());
			}
		}
		return null;
	}

	private void buildTree(FoldersAndLogs node, TreeView tree,
			LoadingQuery query) {
		// A stopped branch leaves the TreeView passed in empty, yet the caller still adds it to
		// its parent.
		if ((node == null) || (query != null && query.getHeight() == 0)) {
			return;
		}

		if (node.isHasChildrens()) {
			tree.setData(convertModel(node));
			tree.setId(node.getId());
			tree.setSelected(node.isSelected());
			@SuppressWarnings("rawtypes")
			List children = node.getChildren();
			if (children != null) {
				// Depth is checked before each child, and the loop stops once it is not positive,
				// after this node's own data is already set.
				for (int i = 0; i < children.size()
						&& (query == null || query.getDepth() > 0); i++) {
					TreeView childNode = new TreeView();
					FoldersAndLogs childObj = (FoldersAndLogs) children.get(i);
					buildTree(childObj, childNode, query == null ? null : query.stepIntoDepth());
					tree.addTreeNode(childNode);
				}

			}
		} else {
			tree.setData(convertModel(node));
			tree.setId(node.getId());
			tree.setSelected(node.isSelected());
			if (query != null) {
				// Its result is not kept, so the height limit can act only through changes this
				// call makes to the query itself.
				query.stepIntoHeight();
			}
		}
	}

	public DataTreeViewType convertType(String type) {
		if(type!=null){
			// Matching ignores case: "Module" in any case maps to Folder, and a type equal in any
			// case to the string form of DataTreeViewType.Log maps to Log. Any other type, or
			// null, gives null.
			if(type.toLowerCase().equals("Module".toLowerCase())){
				return DataTreeViewType.Folder;
			}else if(type.toLowerCase().equals(DataTreeViewType.Log.toString().toLowerCase())){
				return DataTreeViewType.Log;
			}
		}
		return null;
	}

	@Override
	public ViewType getViewType() {
		return null;
	}
}
