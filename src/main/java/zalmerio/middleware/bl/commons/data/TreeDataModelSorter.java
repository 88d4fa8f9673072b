/*
 * Sorts a tree model in place. Each node list is ordered with the given comparator, and then the
 * code recurses into every non-null node's child list, so siblings at every depth follow the same
 * order.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class TreeDataModelSorter {
    
    /**
     * A null model or a null comparator makes this a no-op.
     */
    public static void sort(TreeDataModel treeDataModel,
            Comparator<TreeNodeDataModel> comparator) {
        if(treeDataModel == null || comparator == null) {
            return;
        }
        sortNodes(treeDataModel.getNodes(), comparator);
    }

    private static void sortNodes(List<TreeNodeDataModel> nodes,
            Comparator<TreeNodeDataModel> comparator) {
        // A null or empty list ends the recursion for that branch.
        if(CollectionUtils.isEmpty(nodes)) {
            return;
        }
        Collections.sort(nodes, comparator);
        for(TreeNodeDataModel node : nodes) {
            if(node != null) {
                sortNodes(node.getNodes(), comparator);
            }
        }
    }

}
