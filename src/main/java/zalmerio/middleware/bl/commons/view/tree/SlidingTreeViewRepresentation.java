/*
 * Builds a tree view that collapses a chain of single-child levels under a lone top node. Each
 * level whose node count is -1 and which holds exactly one child becomes a link entry and is
 * skipped. The first level without that shape becomes the only root node. The links are stored on
 * the wrapper's root view. Any other top-level shape falls back to the model's nodes as they are.
 */
package zalmerio.middleware.bl.commons.view.tree;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;

public class SlidingTreeViewRepresentation extends TreeViewRepresentation {

    @Override
    protected List<TreeNodeDataModel> getRootNodes(RootTreeViewWrapper view, TreeDataModel dataModel) throws Exception {

        List<TreeNodeDataModel> nodes = dataModel.getNodes();
        // Example: A (count -1, one child B), B (count -1, one child C), C (count 3) gives links
        // [A, B] and root nodes [C].
        if(nodes != null && nodes.size() == 1) {
            List<TreeNodeDataModel> updateNodes = new ArrayList<>();
            List<LinkTreeNode> linksNodes = new ArrayList<>();
            TreeNodeDataModel node = nodes.get(0);

            while(node != null) {
                // Field lookups are resolved from the first node that has data; a node without
                // data ends the walk with an empty node list.
                if(!isColsInit) {
                    initFields(node.getData());
                }

                if(!isColsInit) {
                    // If the first item has no data - exit
                    break;
                }

                if(node.getNodesCount() == -1 && node.getNodes() != null && node.getNodes().size() == 1) {
                    // There are some additional nodes
                    LinkTreeNode linkNode = createTreeLinkNode(dataModel, node);
                    if(linkNode != null) {
                        linksNodes.add(linkNode);
                    }

                    // Each level node has one additional sub-node
                    node = node.getNodes().get(0);
                }
                else {
                    // No additional nodes left on this level, this level is the
                    // result
                    updateNodes.add(node);
                    break;
                }
            }

            // With nothing collapsed, one link with id root and an empty label is still added, so
            // this path never stores an empty list.
            if(linksNodes.isEmpty()) {
                // Simple add(root) without label
                linksNodes.add(new LinkTreeNode(RootTreeView.ROOT_ID, ""));
            }
            view.getData().setLinksNodes(linksNodes);

            return updateNodes;
        }

        return nodes;
    }

    /**
     * Builds a full node view only to read its id and name; returns null when there is no payload,
     * and that level is then left out of the links.
     */
    protected LinkTreeNode createTreeLinkNode(TreeDataModel dataModel, TreeNodeDataModel node) throws Exception {
        TreeView treeView = createNodeTreeView(dataModel, node);
        if(treeView != null) {
            DataTreeView dataView = (DataTreeView)treeView.getData();
            if(dataView != null) {
                return new LinkTreeNode(treeView.getId(), dataView.getName());
            }
        }

        return null;
    }

}
